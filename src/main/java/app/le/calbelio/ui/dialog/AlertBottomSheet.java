/*
 * Builds a bottom sheet dialog with an optional icon, title and message and up to two buttons that
 * report clicks to a listener. create writes all content into static fields and returns a new
 * fragment. onCreateView inflates the layout, and bindViews reads those statics into the views.
 * Because the content is static rather than per instance, a sheet shows whatever the most recent
 * create call stored at the moment its view is created. Every instance also shares one click
 * handler.
 */
package app.le.calbelio.ui.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;

import app.calbelio.R;

public final class AlertBottomSheet extends BottomSheetDialogFragment {

    /**
     * Callbacks for the two buttons. Each one is called before the sheet dismisses itself.
     */
    public interface ButtonClickListener {
        public void onNegativeClick();

        public void onPositiveClick();
    }

    // Dialog content is shared through static fields set by create
    private static Drawable dialogIcon;
    private static String titleText;
    private static String msgText;
    private static String positiveText;
    private static String negativeText;
    private static ButtonClickListener clickHandler;

    private HashMap viewCache;

    /**
     * Holds the inflated root from onCreateView, which is the same view returned to the fragment.
     */
    private View dialogView;

    public static final void setDialogIcon(Drawable dialogIcon) {
        AlertBottomSheet.dialogIcon = dialogIcon;
    }

    public static final void setClickHandler(ButtonClickListener clickHandler) {
        AlertBottomSheet.clickHandler = clickHandler;
    }

    public static final void setMsgText(String msgText) {
        AlertBottomSheet.msgText = msgText;
    }

    public static final void setNegativeText(String negativeText) {
        AlertBottomSheet.negativeText = negativeText;
    }

    public static final void setPositiveText(String positiveText) {
        AlertBottomSheet.positiveText = positiveText;
    }

    public static final void setTitleText(String titleText) {
        AlertBottomSheet.titleText = titleText;
    }

    public static final ButtonClickListener getClickHandler() {
        return clickHandler;
    }

    /**
     * Each optional part is hidden when its static is null or empty, except the message, which
     * keeps the layout's own text. The positive button is always shown and takes positiveText as
     * given. Example: create(null, "Title", "", "OK", null, h) shows only the title and an OK
     * button.
     */
    private final void bindViews(View view) {
        ImageView dlgIcon = view.findViewById(R.id.dlg_icon);
        if (dialogIcon != null) {
            dlgIcon.setImageDrawable(dialogIcon);
        } else {
            dlgIcon.setVisibility(View.GONE);
        }
        TextView dlgTitle = view.findViewById(R.id.dlg_header);
        if (!TextUtils.isEmpty(titleText)) {
            dlgTitle.setText(titleText);
        } else {
            dlgTitle.setVisibility(View.GONE);
        }
        TextView dlgMessage = view.findViewById(R.id.dlg_msg);
        if (!TextUtils.isEmpty(msgText)) {
            dlgMessage.setText(msgText);
        }
        Button btnPositive = view.findViewById(R.id.btn_positive);
        btnPositive.setText(positiveText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // A null handler is allowed. dismiss() runs either way.
                if (clickHandler != null) {
                    clickHandler.onPositiveClick();
                }
                dismiss();
            }
        });
        Button btnNegative = view.findViewById(R.id.btn_negative);
        // An empty or null negative label hides the button entirely, so the sheet then offers a
        // single action.
        if (!TextUtils.isEmpty(negativeText)) {
            btnNegative.setText(negativeText);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    if (clickHandler != null) {
                        clickHandler.onNegativeClick();
                    }
                    dismiss();
                }
            });
        } else {
            btnNegative.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown. The statics are left untouched, so a sheet recreated later
        // shows the same content unless create was called again in between.
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot set to false because the fragment attaches the
        // returned view itself.
        dialogView = inflater.inflate(R.layout.botton_sheet_dialog, container, false);
        bindViews(dialogView);
        return dialogView;
    }

    /**
     * Does nothing when the cache was never created.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * All six statics are overwritten, nulls included, so nothing from an earlier call carries
     * over. The Bundle passed to setArguments() is empty.
     */
    public static AlertBottomSheet create(Drawable dialogIcon, String titleText, String msgText, String positiveButtonText, String negativeButtonText, ButtonClickListener clickHandler) {
        AlertBottomSheet.setDialogIcon(dialogIcon);
        AlertBottomSheet.setTitleText(titleText);
        AlertBottomSheet.setMsgText(msgText);
        AlertBottomSheet.setPositiveText(positiveButtonText);
        AlertBottomSheet.setNegativeText(negativeButtonText);
        AlertBottomSheet.setClickHandler(clickHandler);
        Bundle args = new Bundle();
        AlertBottomSheet instance = new AlertBottomSheet();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Shorthand for the six-argument create with no icon, so the icon view is hidden.
     */
    public static AlertBottomSheet create(String titleText, String msgText, String positiveButtonText, String negativeButtonText, ButtonClickListener clickHandler) {
        return create(null, titleText, msgText, positiveButtonText, negativeButtonText, clickHandler);
    }
}
