/*
 * Feeds a RecyclerView with a list of font sizes and tracks two selections: the size already
 * applied, marked by a check icon, and a size tapped but not yet confirmed. Binding finds the row
 * holding the very object in currentSelectedSize and stores its holder in both references. Clicks
 * move the pending reference, restyle rows, then ask the activity to update its preview and save
 * bar. confirmMayApplySize then promotes the pending row to applied. Both references are lateinit,
 * so onClick relies on the selected row having been bound first.
 */
package com.veldaren.rocketl.customcontent.sms.customizetheme

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.R.id
import com.veldaren.rocketl.settings.SettingsItemPresenter

class SizeSelectionAdapter(customizeThemeActivity: CustomizeThemeActivity,
                           private val sizes: List<CustomThemeUtility.Companion.Size>,
                           var currentSelectedSize: CustomThemeUtility.Companion.Size)
    : RecyclerView.Adapter<SizeSelectionAdapter.SizeHolder>() {
    private val customizeThemeActivity: CustomizeThemeActivity
    /**
     * Holder of the row shown as applied; set in bindSize for the row matching currentSelectedSize
     * and again in confirmMayApplySize.
     */
    lateinit var appliedSizeRef: SizeHolder
    /**
     * Holder of the tapped, unconfirmed row; it is the same holder as appliedSizeRef whenever
     * nothing is pending.
     */
    lateinit var mayApplySizeRef: SizeHolder
    private val settingsItemPresenter: SettingsItemPresenter

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeHolder {
        return SizeHolder(parent.inflate(R.layout.item_size_selector, false))
    }

    override fun getItemCount(): Int {
        return sizes.size
    }

    override fun onBindViewHolder(holder: SizeHolder, position: Int) {
        val size = sizes[position]
        holder.bindSize(customizeThemeActivity, size)
    }

    /**
     * Falls back to currentSelectedSize until a row matching it has been bound.
     */
    val appliedSize: CustomThemeUtility.Companion.Size
        get() = if (::appliedSizeRef.isInitialized) {
            appliedSizeRef.size!!
        } else currentSelectedSize

    val mayApplySize: CustomThemeUtility.Companion.Size
        get() = if (::mayApplySizeRef.isInitialized) {
            mayApplySizeRef.size!!
        } else currentSelectedSize

    /**
     * Moves the check icon from the applied row to the pending row and hides the pending row's
     * premium badge; does nothing before any row has been bound.
     */
    fun confirmMayApplySize() {
        if (::mayApplySizeRef.isInitialized) {
            val mayApply = mayApplySizeRef
            appliedSizeRef.view.findViewById<View>(id.check_icon).visibility = View.GONE
            appliedSizeRef.view.findViewById<View>(id.premium_icon).visibility = View.INVISIBLE

            mayApply.view.findViewById<View>(id.check_icon).visibility = View.VISIBLE
            mayApply.view.findViewById<View>(id.premium_icon).visibility = View.GONE
            mayApply.view.findViewById<View>(id.check_icon).background = mayApply.view.context.getDrawable(R.drawable.baseline_check_circle_white_24)

            // Afterwards both references hold the same holder, so the next click sees no pending
            // choice.
            appliedSizeRef = mayApply
            mayApplySizeRef = mayApply
            // Keeps currentSelectedSize in step, so later rebinding marks this size as selected.
            currentSelectedSize = mayApply.size!!
        }
    }

    /**
     * Reports premium for the pending size, or for currentSelectedSize when no row has been bound
     * yet.
     */
    val isMayApplySizePremium: Boolean
        get() = if (::mayApplySizeRef.isInitialized) {
            mayApplySizeRef.size!!.isPremium
        } else currentSelectedSize.isPremium

    inner class SizeHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var size: CustomThemeUtility.Companion.Size? = null
        private var customizeThemeActivity: CustomizeThemeActivity? = null
        fun bindSize(customizeThemeActivity: CustomizeThemeActivity, size: CustomThemeUtility.Companion.Size) {
            this.size = size
            this.customizeThemeActivity = customizeThemeActivity
            setTextAndSize()

            // Identity comparison: a row is marked only when it holds the same Size object, not
            // merely an equal one.
            if (size === currentSelectedSize) {
                view.findViewById<View>(id.check_icon).visibility = View.VISIBLE
                view.findViewById<View>(id.premium_icon).visibility = View.GONE
                view.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.cs_elem_selected)
                view.findViewById<TextView>(id.size_name).setTextColor(ContextCompat.getColorStateList(view.context, R.color.cs_white))

                // Rebinding the selected row points both references back to it, which also drops
                // any pending choice.
                appliedSizeRef = this
                mayApplySizeRef = this
            } else {
                // The premium badge appears only for premium sizes while the purchase flag from
                // SettingsItemPresenter is false.
                if (size.isPremium && !settingsItemPresenter.isIapPurchased) {
                    view.findViewById<View>(id.premium_icon).visibility = View.VISIBLE
                }
            }
        }

        private fun setTextAndSize() {
            view.findViewById<TextView>(id.size_name).text =
                when (size!!.sizeName) {
                    CustomThemeUtility.Companion.Size.SMALL.sizeName -> customizeThemeActivity?.getString(R.string.small)
                            ?: size!!.sizeName
                    CustomThemeUtility.Companion.Size.REGULAR.sizeName -> customizeThemeActivity?.getString(R.string.regular)
                            ?: size!!.sizeName
                    CustomThemeUtility.Companion.Size.MEDIUM.sizeName -> customizeThemeActivity?.getString(R.string.medium)
                            ?: size!!.sizeName
                    CustomThemeUtility.Companion.Size.LARGE.sizeName -> customizeThemeActivity?.getString(R.string.large)
                            ?: size!!.sizeName
                    else -> size!!.sizeName
                }
            // Uses scaled pixels so each label previews its own size; a fontSize of 18f renders as
            // 18sp.
            view.findViewById<TextView>(id.size_name).setTextSize(TypedValue.COMPLEX_UNIT_SP, size!!.fontSize)
        }

        override fun onClick(v: View) {
            // Tapping a row other than the applied one makes it the pending row and turns the
            // applied row unhighlighted with a black check.
            if (appliedSizeRef != this) {
                // Skips the reset when nothing was pending, because the applied row is restyled
                // below anyway.
                if (mayApplySizeRef != appliedSizeRef) {
                    mayApplySizeRef.view.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.cs_elem_selector)
                    mayApplySizeRef.view.findViewById<TextView>(id.size_name).setTextColor(ContextCompat.getColorStateList(view.context, com.tenor.android.core.R.color.black))
                }
                // Reports the tapped size before the references change.
                CustomThemeUtility.trackSize(size!!, true)
                mayApplySizeRef = this
                mayApplySizeRef.view.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.cs_elem_selected)
                mayApplySizeRef.view.findViewById<TextView>(id.size_name).setTextColor(ContextCompat.getColorStateList(view.context, R.color.cs_white))
                appliedSizeRef.view.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.cs_elem_selector)
                appliedSizeRef.view.findViewById<TextView>(id.size_name).setTextColor(ContextCompat.getColorStateList(view.context, com.tenor.android.core.R.color.black))
                appliedSizeRef.view.findViewById<View>(id.check_icon).background = appliedSizeRef.view.context
                        .getDrawable(R.drawable.baseline_check_circle_black_24)
            } else {
                // Tapping the applied row cancels any pending choice: it re-highlights the applied
                // row with a white check and resets the old pending row.
                appliedSizeRef.view.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.cs_elem_selected)
                appliedSizeRef.view.findViewById<TextView>(id.size_name).setTextColor(ContextCompat.getColorStateList(view.context, R.color.cs_white))
                appliedSizeRef.view.findViewById<View>(id.check_icon).background = appliedSizeRef.view.context
                        .getDrawable(R.drawable.baseline_check_circle_white_24)

                if (mayApplySizeRef != appliedSizeRef) {
                    mayApplySizeRef.view.backgroundTintList = ContextCompat.getColorStateList(view.context, R.color.cs_elem_selector)
                    mayApplySizeRef.view.findViewById<TextView>(id.size_name).setTextColor(ContextCompat.getColorStateList(view.context, com.tenor.android.core.R.color.black))
                }
                // Pending and applied now match, so confirmMayApplySize would leave the selection
                // unchanged.
                mayApplySizeRef = appliedSizeRef
            }
            // Runs for both branches; in the cancel branch this row's size is the applied size, so
            // the preview reverts.
            customizeThemeActivity?.setPreviewTextSize(size!!)
            customizeThemeActivity?.showOrHideSaveBar()
        }

        init {
            // Every holder handles its own row clicks, so onClick always knows which size was
            // tapped.
            view.setOnClickListener(this)
        }
    }

    init {
        this.customizeThemeActivity = customizeThemeActivity
        // Fetches the presenter once; bindSize reads its purchase flag for every non-selected row.
        settingsItemPresenter = SettingsItemPresenter.getInstance(LauncherApp.application)
    }
}
