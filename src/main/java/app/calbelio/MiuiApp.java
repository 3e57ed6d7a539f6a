/*
 * On application start-up, when a stored boolean flag reads true or is absent, rewrites the stored
 * values of six handle-action preferences using a fixed table of old codes to new ones. The
 * preference keys come from string resources. Reads and writes go through the shared
 * PreferenceStore instance, with this application as context. Values that match none of the ten
 * codes are left untouched.
 */
package app.calbelio;

import android.app.Application;

import app.le.calbelio.util.PreferenceStore;

import java.text.NumberFormat;

public final class MiuiApp extends Application {
   /**
    * Preference key of the boolean read by needsMigration; assigned once in the constructor.
    */
   private final String migrationFlagKey;

   public MiuiApp() {
      this.migrationFlagKey = "needs_migration";
   }

   // Rewrites stored handle actions from their old codes to the new ones.
   private final void migrateHandleActions() {
      // First entry of the short action values array, used only to build the fallback string for a
      // key with no stored value.
      int backAction = this.getResources().getIntArray(R.array.handle_actions_values_short)[0];
      int[] titleIds = new int[]{R.string.title_left_handle_action,
              R.string.title_right_handle_action,
              R.string.title_bottom_handle_action,
              R.string.title_left_handle_hold_action,
              R.string.title_right_handle_hold_action,
              R.string.title_bottom_handle_hold_action};
      int length = titleIds.length;

      for(int index = 0; index < length; ++index) {
         int titleId = titleIds[index];
         String key = this.getString(titleId);
         // Formatted with the default locale's NumberFormat, which can insert grouping characters;
         // the result is only the fallback for a missing key.
         String defValue = NumberFormat.getInstance().format(backAction);
         String oldValue = PreferenceStore.INSTANCE.getString(key, defValue, this);
         // Guards the string switch, which would throw NullPointerException on a null value.
         if (oldValue != null) {
            // A case writes only when the stored value equals one of the ten old codes exactly.
            // The last case needs no break because nothing follows it.
            switch(oldValue) {
               case "1719":
                  PreferenceStore.INSTANCE.putString(key, "1709", this);
                  break;
               case "2387":
                  PreferenceStore.INSTANCE.putString(key, "2307", this);
                  break;
               case "3454":
                  PreferenceStore.INSTANCE.putString(key, "3404", this);
                  break;
               case "4233":
                  PreferenceStore.INSTANCE.putString(key, "4203", this);
                  break;
               case "4521":
                  PreferenceStore.INSTANCE.putString(key, "4501", this);
                  break;
               case "4526":
                  PreferenceStore.INSTANCE.putString(key, "4506", this);
                  break;
               case "6840":
                  PreferenceStore.INSTANCE.putString(key, "6800", this);
                  break;
               case "7972":
                  PreferenceStore.INSTANCE.putString(key, "7902", this);
                  break;
               case "8235":
                  PreferenceStore.INSTANCE.putString(key, "8205", this);
                  break;
               case "9328":
                  PreferenceStore.INSTANCE.putString(key, "9308", this);
            }
         }
      }

   }

   private final boolean needsMigration() {
      // A missing flag counts as true, so storage with no flag runs the migration.
      return PreferenceStore.INSTANCE.getBoolean(this.migrationFlagKey, true, this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Runs after super.onCreate(), on the main thread, before any activity is created.
      if (this.needsMigration()) {
         this.migrateHandleActions();
      }

   }
}
