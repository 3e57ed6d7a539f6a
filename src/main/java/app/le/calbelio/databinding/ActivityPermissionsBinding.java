/*
 * Binds the permissions screen layout: a root coordinator layout; an app bar with a collapsing
 * toolbar, header image and toolbar; and the included permissions content layout, whose own
 * binding is created during mapping. Views are collected once into a six-slot array and handed to
 * the base constructor. No variables are declared, so the dirty flag only tracks whether a rebind
 * is pending. Execution and invalidation are forwarded to the included binding so both settle
 * together.
 */
package app.le.calbelio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import app.calbelio.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class ActivityPermissionsBinding extends BaseActivityPermissionsBinding {

    /**
     * Six slots: 0 is the root, 1 the included content binding, and 2 to 5 the views found by id.
     */
    private static final ViewDataBinding.IncludedLayouts includes = new ViewDataBinding.IncludedLayouts(6);
    private static final SparseIntArray viewIds;
    static {
        // The view in slot 0 includes content_permissions, whose binding is placed in slot 1.
        includes.setIncludes(0, new String[]{"content_permissions"}, new int[]{1},
                new int[]{R.layout.content_permissions});
        viewIds = new SparseIntArray();
        viewIds.put(R.id.app_bar, 2);
        viewIds.put(R.id.toolbar_layout, 3);
        viewIds.put(R.id.bgheader, 4);
        viewIds.put(R.id.toolbar, 5);
    }

    private final CoordinatorLayout coordinatorLayout;

    /**
     * -1 sets every bit, so the binding starts dirty until executeBindings() clears it.
     */
    private long dirtyFlags = -1L;

    public ActivityPermissionsBinding(DataBindingComponent bindingComponent,
                                      View root) {
        // ViewDataBinding.mapBindings walks the root and fills the six slots before the private
        // constructor runs.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, includes, viewIds));
    }

    private ActivityPermissionsBinding(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Local field count is 1. Slot numbers follow the tables above; for example, bindings[3]
        // is the collapsing toolbar registered under R.id.toolbar_layout.
        super(bindingComponent, root, 1
                , (AppBarLayout) bindings[2]
                , (ImageView) bindings[4]
                , (BaseContentPermissionsBinding) bindings[1]
                , (Toolbar) bindings[5]
                , (CollapsingToolbarLayout) bindings[3]
        );
        this.coordinatorLayout = (CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        // Records this binding on the root view.
        setRootTag(root);
        // Marks this binding and the included one dirty, and schedules the first rebind.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared under the lock, so a concurrent invalidateAll() either lands before this or
            // leaves the flag set afterwards.
            this.dirtyFlags = 0;
        }
        // The included binding runs its pending work here, as part of this pass.
        ViewDataBinding.executeBindingsOn(this.contentPermissions);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Checked outside the lock; reports pending work even when only the included binding is
        // dirty.
        return this.contentPermissions.hasPendingBindings();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value means pending. The value 2 differs from the 1 the other bindings
            // use but has the same effect here.
            this.dirtyFlags = 2;
        }
        // The included binding is marked too, so hasPendingBindings() stays true until both are cleared.
        this.contentPermissions.invalidateAll();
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
