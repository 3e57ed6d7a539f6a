/*
 * Abstract base for the main layout binding; it keeps only the root RelativeLayout.
 */
package app.le.calbelio.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

public abstract class BaseLayoutMainBinding extends ViewDataBinding {
    public final RelativeLayout rootLayout;

    protected BaseLayoutMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                    RelativeLayout rootLayout, FrameLayout fragmentContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
    }
}
