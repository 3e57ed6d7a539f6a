/*
 * Stand-in for the multiapppicker library, which no package registry serves: lists the installed
 * launchable apps by label and returns the one the user taps.
 */
package com.mcsoft.multiapppicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPickerActivity extends AppCompatActivity {
    static final String EXTRA_SELECTED = "selected_packages";
    private static final String THEME = "theme";
    private static final String HEADER_COLOR = "header_color";
    private static final String HEADER_TEXT_COLOR = "header_text_color";
    private static final String ITEM_TEXT_COLOR = "item_text_color";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle settings = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        if (settings.containsKey(THEME)) {
            setTheme(settings.getInt(THEME));
        }
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> launchable = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        List<String[]> apps = new ArrayList<>();
        for (ResolveInfo info : launchable) {
            apps.add(new String[]{info.loadLabel(pm).toString(), info.activityInfo.packageName});
        }
        Collections.sort(apps, (x, y) -> x[0].compareToIgnoreCase(y[0]));
        List<String> labels = new ArrayList<>();
        for (String[] app : apps) {
            labels.add(app[0]);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(this);
        header.setText("Choose an app");
        header.setTextSize(20);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(settings.getInt(HEADER_COLOR, Color.DKGRAY));
        header.setTextColor(settings.getInt(HEADER_TEXT_COLOR, Color.WHITE));
        root.addView(header);
        final int itemTextColor = settings.getInt(ITEM_TEXT_COLOR, Color.BLACK);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTextColor(itemTextColor);
                return item;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<String> selected = new ArrayList<>();
            selected.add(apps.get(position)[1]);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED, selected));
            finish();
        });
        root.addView(list);
        setContentView(root);
    }

    /** Collects the picker's settings and starts it for a result. */
    public static class Builder {
        private final Activity activity;
        private final Bundle settings = new Bundle();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public void setTheme(int theme) {
            settings.putInt(THEME, theme);
        }

        /** Colour of the header. */
        public void setHeaderColor(int color) {
            settings.putInt(HEADER_COLOR, color);
        }

        /** Colour of the header's text. */
        public void setHeaderTextColor(int color) {
            settings.putInt(HEADER_TEXT_COLOR, color);
        }

        /** Colour of the apps' labels. */
        public void setItemTextColor(int color) {
            settings.putInt(ITEM_TEXT_COLOR, color);
        }

        // Settings the picker keeps without applying them
        public void a(Integer value) {
            settings.putInt("a_value", value == null ? 0 : value);
        }

        public void a(boolean flag) {
            settings.putBoolean("a_flag", flag);
        }

        public void b(boolean flag) {
            settings.putBoolean("b_flag", flag);
        }

        public void c(boolean flag) {
            settings.putBoolean("c_flag", flag);
        }

        public void d(boolean flag) {
            settings.putBoolean("d_flag", flag);
        }

        public void show(int requestCode) {
            activity.startActivityForResult(new Intent(activity, AppPickerActivity.class).putExtras(settings), requestCode);
        }
    }
}
