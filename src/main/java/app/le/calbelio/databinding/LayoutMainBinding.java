package app.le.calbelio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.e_2;

import app.calbelio.R;

public class LayoutMainBinding extends BaseLayoutMainBinding {

    private static final ViewDataBinding.j includes = null;
    private static final SparseIntArray viewIds;
    static {
        viewIds = new SparseIntArray();
        viewIds.put(R.id.fragment_container, 1);
    }

    /**
     * -1 sets every bit, so the binding starts dirty until a() clears it.
     */
    private long dirtyFlags = -1L;

    public LayoutMainBinding(e_2 bindingComponent,
                             View root) {
        // 2 slots: 0 is rootLayout and 1 is fragment_container.
        this(bindingComponent, root, ViewDataBinding.a(bindingComponent, root, 2, includes, viewIds));
    }
    private LayoutMainBinding(e_2 bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (RelativeLayout) bindings[0]
                , (FrameLayout) bindings[1]
        );
        // rootLayout was assigned from slot 0 by the base constructor, so it is set before its tag
        // is cleared.
        this.rootLayout.setTag(null);
        a(root);
        d();
    }

    @Override
    protected void a() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean c() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void d() {
        synchronized (this) {
            // A single bit marks the pending rebind; c() reports true until a() resets it.
            this.dirtyFlags = 1;
        }
        e();
    }

}
