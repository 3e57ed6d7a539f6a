/*
 * Abstract base for the permissions content binding. It exposes nine views as public final fields:
 * five permission card rows, the btnGo button and three text views. The constructor takes fourteen
 * views; the five title text views fill its parameter list but are not stored.
 */
package app.le.calbelio.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

public abstract class BaseContentPermissionsBinding extends ViewDataBinding {
    public final CardView accessibilityRow;
    public final CardView autostartRow;
    public final CardView batteryOptimizationsRow;
    public final Button btnGo;
    public final TextView killPreventionSuggestion;
    public final TextView lblOptionalPermissions;
    public final CardView overlayRow;
    public final CardView popupRow;
    public final TextView tvNeededPermissions;

    /**
     * Parameters come in alphabetical order by name, and the subclass must pass its slots in that
     * order. Swapping two views of the same type would compile but bind the wrong view.
     */
    protected BaseContentPermissionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                            CardView accessibilityRow, CardView autostartRow, CardView batteryOptimizationsRow,
                                            Button btnGo, TextView killPreventionSuggestion, TextView lblOptionalPermissions,
                                            CardView overlayRow, CardView popupRow, TextView titleAccessibility, TextView titleAutostart,
                                            TextView titleBatteryOptimizations, TextView titleDisplayPopupWindow, TextView titleDrawOverOtherApps,
                                            TextView tvNeededPermissions) {
        super(_bindingComponent, _root, _localFieldCount);
        this.accessibilityRow = accessibilityRow;
        this.autostartRow = autostartRow;
        this.batteryOptimizationsRow = batteryOptimizationsRow;
        this.btnGo = btnGo;
        this.killPreventionSuggestion = killPreventionSuggestion;
        this.lblOptionalPermissions = lblOptionalPermissions;
        this.overlayRow = overlayRow;
        this.popupRow = popupRow;
        this.tvNeededPermissions = tvNeededPermissions;
    }
}
