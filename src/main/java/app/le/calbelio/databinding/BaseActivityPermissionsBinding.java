/*
 * Abstract base for the permissions screen binding. It exposes the included content binding, the
 * toolbar and the collapsing toolbar layout as public final fields. The app bar and header image
 * arrive in the constructor but are not kept.
 */
package app.le.calbelio.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public abstract class BaseActivityPermissionsBinding extends ViewDataBinding {
    public final BaseContentPermissionsBinding contentPermissions;
    public final Toolbar toolbar;
    public final CollapsingToolbarLayout toolbarLayout;

    protected BaseActivityPermissionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                             AppBarLayout appBarLayout, ImageView bgheader, BaseContentPermissionsBinding contentPermissions, Toolbar toolbar,
                                             CollapsingToolbarLayout toolbarLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentPermissions = contentPermissions;
        // Registers the included binding as contained by this one; the field is assigned first, so
        // the stored reference is the one registered.
        setContainedBinding(this.contentPermissions);
        this.toolbar = toolbar;
        this.toolbarLayout = toolbarLayout;
    }
}
