package app.calbelio;

import android.app.Application;
import android.content.Context;

import app.le.calbelio.util.PreferenceStore;

import f.r.d.g_2;

import java.text.NumberFormat;

/**
 * Application that rewrites stored handle action codes on start while the migration flag reads
 * true.
 */
public final class MiuiApp extends Application {
   private final String migrationFlagKey;

   public MiuiApp() {
      this.migrationFlagKey = "needs_migration";
   }

   // Rewrites stored handle actions from their old codes to the new ones.
   private final void migrateHandleActions() {
      byte backAction = 0;
      // Keys with no stored value fall back to the first entry of handle_actions_values_short.
      int type = this.getResources().getIntArray(R.array.handle_actions_values_short)[backAction];
      Integer[] titleIds = new Integer[]{R.string.title_left_handle_action,
              R.string.title_right_handle_action,
              R.string.title_bottom_handle_action,
              R.string.title_left_handle_hold_action,
              R.string.title_right_handle_hold_action,
              R.string.title_bottom_handle_hold_action};
      int length = titleIds.length;

      for(int index = 0; index < length; ++index) {
         int titleId = ((Number) titleIds[index]).intValue();
         String key = this.getString(titleId);
         g_2.a(key, "getString(it)");
         // Formatted with the default locale's NumberFormat, so the default string follows that
         // locale's digits and grouping.
         String defValue = NumberFormat.getInstance().format(type);
         g_2.a(defValue, "NumberFormat.getInstance().format(backAction)");
         String oldValue = PreferenceStore.instance.getString2(key, defValue, (Context) this);
         // A null result skips the key and nothing is written for it.
         if (oldValue != null) {
            // Each listed old code is replaced by exactly one new code; any value matching no
            // case, the default included, stays as stored.
            switch(oldValue) {
               case "1719":
                  PreferenceStore.instance.putString(key, "1709", (Context)this);
                  break;
               case "2387":
                  PreferenceStore.instance.putString(key, "2307", (Context)this);
                  break;
               case "3454":
                  PreferenceStore.instance.putString(key, "3404", (Context)this);
                  break;
               case "4233":
                  PreferenceStore.instance.putString(key, "4203", (Context)this);
                  break;
               case "4521":
                  PreferenceStore.instance.putString(key, "4501", (Context)this);
                  break;
               case "4526":
                  PreferenceStore.instance.putString(key, "4506", (Context)this);
                  break;
               case "6840":
                  PreferenceStore.instance.putString(key, "6800", (Context)this);
                  break;
               case "7972":
                  PreferenceStore.instance.putString(key, "7902", (Context)this);
                  break;
               case "8235":
                  PreferenceStore.instance.putString(key, "8205", (Context)this);
                  break;
               case "9328":
                  PreferenceStore.instance.putString(key, "9308", (Context)this);
            }
         }
      }

   }

   /**
    * The flag defaults to true, so a store that never held it counts as needing migration.
    */
   private final boolean needsMigration() {
      return PreferenceStore.instance.getBoolean2(this.migrationFlagKey, true, (Context)this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      if (this.needsMigration()) {
         this.migrateHandleActions();
      }

   }
}
