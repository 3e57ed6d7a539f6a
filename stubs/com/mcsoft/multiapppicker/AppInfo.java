/*
 * Stand-in for the multiapppicker library, which no package registry serves: one app that the
 * picker returned.
 */
package com.mcsoft.multiapppicker;

public final class AppInfo {
    public final String packageName;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }
}
