/*
 * Binds the permissions content layout from one twenty-slot array: a scroll view root, five plain
 * row layouts and fourteen views registered by id. The id-registered views go up to the base
 * class, which keeps nine of them as public fields. The root and row layouts are held privately
 * and only have their tags cleared. With no variables or observed fields, binding work is just
 * clearing the dirty flag. After the first execution, only invalidateAll() makes
 * hasPendingBindings() true again.
 */
package app.le.calbelio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import app.calbelio.R;

public class ContentPermissionsBinding extends BaseContentPermissionsBinding {

    /**
     * Null because this layout includes no other layout.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIds;
    static {
        // Ids map to slots 6 to 19. Slots 0 to 5 have no entry here; the constructor reads them as
        // the scroll view and the five row layouts.
        viewIds = new SparseIntArray();
        viewIds.put(R.id.tvNeededPermissions, 6);
        viewIds.put(R.id.accessibility_row, 7);
        viewIds.put(R.id.title_accessibility, 8);
        viewIds.put(R.id.overlay_row, 9);
        viewIds.put(R.id.title_draw_over_other_apps, 10);
        viewIds.put(R.id.popup_row, 11);
        viewIds.put(R.id.title_display_popup_window, 12);
        viewIds.put(R.id.lbl_optional_permissions, 13);
        viewIds.put(R.id.battery_optimizations_row, 14);
        viewIds.put(R.id.title_battery_optimizations, 15);
        viewIds.put(R.id.autostart_row, 16);
        viewIds.put(R.id.title_autostart, 17);
        viewIds.put(R.id.kill_prevention_suggestion_miui, 18);
        viewIds.put(R.id.btn_go, 19);
    }

    private final NestedScrollView scrollView;
    private final RelativeLayout rowOne;
    private final RelativeLayout rowTwo;
    private final RelativeLayout rowThree;
    private final RelativeLayout rowFour;
    private final RelativeLayout rowFive;

    /**
     * -1 sets every bit, so the binding starts dirty until executeBindings() clears it.
     */
    private long dirtyFlags = -1L;

    public ContentPermissionsBinding(DataBindingComponent bindingComponent,
                                     View root) {
        // Twenty slots cover indices 0 to 19, the highest slot number in the table.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, includes, viewIds));
    }
    private ContentPermissionsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not slot order. For example,
        // accessibilityRow comes from slot 7, autostartRow from slot 16 and the battery row from
        // slot 14. The title views come from slots 8, 17, 15, 12 and 10.
        super(bindingComponent, root, 0
                , (CardView) bindings[7]
                , (CardView) bindings[16]
                , (CardView) bindings[14]
                , (Button) bindings[19]
                , (TextView) bindings[18]
                , (TextView) bindings[13]
                , (CardView) bindings[9]
                , (CardView) bindings[11]
                , (TextView) bindings[8]
                , (TextView) bindings[17]
                , (TextView) bindings[15]
                , (TextView) bindings[12]
                , (TextView) bindings[10]
                , (TextView) bindings[6]
        );
        this.scrollView = (NestedScrollView) bindings[0];
        // Every view read from the array here has its tag cleared, the root and the rows alike.
        this.scrollView.setTag(null);
        this.rowOne = (RelativeLayout) bindings[1];
        this.rowOne.setTag(null);
        this.rowTwo = (RelativeLayout) bindings[2];
        this.rowTwo.setTag(null);
        this.rowThree = (RelativeLayout) bindings[3];
        this.rowThree.setTag(null);
        this.rowFour = (RelativeLayout) bindings[4];
        this.rowFour.setTag(null);
        this.rowFive = (RelativeLayout) bindings[5];
        this.rowFive.setTag(null);
        // Records this binding on the root view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing is bound, so clearing the flag is the whole execution.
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
        // Returns false for every id, since the layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change is handled.
        return false;
    }
}
