package app.le.calbelio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.e_2;

import app.calbelio.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class ActivityPermissionsBinding extends BaseActivityPermissionsBinding {

    /**
     * Six slots: 0 is the root, 1 the included content_permissions, 2-5 the ids below.
     */
    private static final ViewDataBinding.j includes = new ViewDataBinding.j(6);
    private static final SparseIntArray viewIds;
    static {
        // Slot 1 holds the included layout; the constructor casts it to
        // BaseContentPermissionsBinding.
        includes.a(0, new String[]{"content_permissions"}, new int[]{1},
                new int[]{R.layout.content_permissions});
        viewIds = new SparseIntArray();
        viewIds.put(R.id.app_bar, 2);
        viewIds.put(R.id.toolbar_layout, 3);
        viewIds.put(R.id.bgheader, 4);
        viewIds.put(R.id.toolbar, 5);
    }

    private final CoordinatorLayout coordinatorLayout;

    /**
     * -1 sets every bit, so the binding starts dirty until a() clears it.
     */
    private long dirtyFlags = -1L;

    public ActivityPermissionsBinding(e_2 bindingComponent,
                                      View root) {
        // 6 must equal the highest slot index used (5) plus one.
        this(bindingComponent, root, ViewDataBinding.a(bindingComponent, root, 6, includes, viewIds));
    }

    private ActivityPermissionsBinding(e_2 bindingComponent, View root,
            Object[] bindings) {
        // Each cast must match the view type at its slot, or construction throws
        // ClassCastException.
        super(bindingComponent, root, 1
                , (AppBarLayout) bindings[2]
                , (ImageView) bindings[4]
                , (BaseContentPermissionsBinding) bindings[1]
                , (Toolbar) bindings[5]
                , (CollapsingToolbarLayout) bindings[3]
        );
        this.coordinatorLayout = (CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        a(root);
        d();
    }

    @Override
    protected void a() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
        // Own flags are cleared under the lock; the included binding is handled outside it.
        ViewDataBinding.d(this.contentPermissions);
    }

    @Override
    public boolean c() {
        synchronized (this) {
            // Dirty while either this binding or the included one is dirty.
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return this.contentPermissions.c();
    }

    @Override
    public void d() {
        synchronized (this) {
            this.dirtyFlags = 2;
        }
        // The included binding is marked too, so c() stays true until both are cleared.
        this.contentPermissions.d();
        e();
    }

}
