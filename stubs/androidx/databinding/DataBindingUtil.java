// Stand-in for the data binding runtime: inflates a layout and hands its root to the build's mappers.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    /** DataBinderMapperImpl of this package is written at build time by stubs/databinding_gen.py. */
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        boolean attached = parent != null && attachToParent;
        int index = attached ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        return (T) sMapper.getDataBinder(null, attached ? parent.getChildAt(index) : view, layoutId);
    }
}
