/*
 * Binds the same banner layout as the other binding class: no bindable variables, and one dirty
 * flag to track. The root FrameLayout fills slot 0, and the card, close button and header text
 * fill slots 1 to 3. invalidateAll marks the flag and requests a rebind, and executeBindings does
 * nothing except reset the flag to zero.
 */
package com.veldaren.rocketl.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.myhomescreen.messenger.home.emoji.lite.R;

public class ViewEmojiUnlimitedBannerBindingPtImpl extends ViewEmojiUnlimitedBannerBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each child id its slot in the bindings array; the root takes slot 0 and so has no
     * entry here.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.bannerCard, 1);
        sViewsWithIds.put(R.id.bannerCloseBtn, 2);
        sViewsWithIds.put(R.id.bannerHeaderText, 3);
    }

    public ViewEmojiUnlimitedBannerBindingPtImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: one for the root and one for each of the three mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ViewEmojiUnlimitedBannerBindingPtImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[1]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.FrameLayout) bindings[0]
            );
        // Removes the tag that mapBindings consumed, which leaves the root free for setRootTag to
        // point at this binding.
        this.bannerRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit is enough because the layout has no variables.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Until executeBindings first runs, the initial all-ones value keeps this returning
            // true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No bound expressions exist, so resetting the flag completes the binding pass.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
