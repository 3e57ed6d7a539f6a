/*
 * Binds the main layout, a root RelativeLayout holding one fragment container, from a two-slot
 * array. Slot 0 goes to the base class as rootLayout; slot 1 is passed along but not kept. With no
 * variables, execution only clears the dirty flag that invalidateAll() sets.
 */
package app.le.calbelio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import app.calbelio.R;

public class LayoutMainBinding extends BaseLayoutMainBinding {

    /**
     * Null because this layout includes no other layout.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIds;
    static {
        viewIds = new SparseIntArray();
        // Only the container is found by id; slot 0 is the root view.
        viewIds.put(R.id.fragment_container, 1);
    }

    /**
     * -1 sets every bit, so the binding starts dirty until executeBindings() clears it.
     */
    private long dirtyFlags = -1L;

    public LayoutMainBinding(DataBindingComponent bindingComponent,
                             View root) {
        // Two slots: 0 is the root and 1 is the fragment container.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, includes, viewIds));
    }
    private LayoutMainBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (RelativeLayout) bindings[0]
                , (FrameLayout) bindings[1]
        );
        // rootLayout is assigned by the base constructor, so its tag can only be cleared after
        // super returns.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing to bind beyond resetting the flag.
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // A single bit marks the pending rebind; hasPendingBindings() reports true until executeBindings() resets it.
            this.dirtyFlags = 1;
        }
        // Schedules executeBindings(); the constructor relies on this to run the first pass.
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so every id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
