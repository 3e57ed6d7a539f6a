/*
 * Stand-in for the multiapppicker library, which no package registry serves: reads the apps
 * that the picker returned.
 */
package com.mcsoft.multiapppicker;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AppPickerResult {
    private AppPickerResult() {
    }

    public static List<AppInfo> getSelectedApps(Intent data) {
        List<AppInfo> apps = new ArrayList<>();
        ArrayList<String> packages = data.getStringArrayListExtra(AppPickerActivity.EXTRA_SELECTED);
        if (packages != null) {
            for (String packageName : packages) {
                apps.add(new AppInfo(packageName));
            }
        }
        return apps;
    }
}
