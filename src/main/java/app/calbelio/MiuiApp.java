package app.calbelio;

import android.app.Application;
import android.content.Context;

import app.le.calbelio.util.PreferenceStore;

import kotlin.jvm.internal.Intrinsics;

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
         Intrinsics.checkNotNullExpressionValue(key, "getString(it)");
         // Formatted with the default locale's NumberFormat, so the default string follows that
         // locale's digits and grouping.
         String defValue = NumberFormat.getInstance().format(type);
         Intrinsics.checkNotNullExpressionValue(defValue, "NumberFormat.getInstance().format(backAction)");
         String oldValue = PreferenceStore.INSTANCE.getString(key, defValue, (Context) this);
         // A null result skips the key and nothing is written for it.
         if (oldValue != null) {
            // Each listed old code is replaced by exactly one new code; any value matching no
            // case, the default included, stays as stored.
            switch(oldValue) {
               case "1719":
                  PreferenceStore.INSTANCE.putString(key, "1709", (Context)this);
                  break;
               case "2387":
                  PreferenceStore.INSTANCE.putString(key, "2307", (Context)this);
                  break;
               case "3454":
                  PreferenceStore.INSTANCE.putString(key, "3404", (Context)this);
                  break;
               case "4233":
                  PreferenceStore.INSTANCE.putString(key, "4203", (Context)this);
                  break;
               case "4521":
                  PreferenceStore.INSTANCE.putString(key, "4501", (Context)this);
                  break;
               case "4526":
                  PreferenceStore.INSTANCE.putString(key, "4506", (Context)this);
                  break;
               case "6840":
                  PreferenceStore.INSTANCE.putString(key, "6800", (Context)this);
                  break;
               case "7972":
                  PreferenceStore.INSTANCE.putString(key, "7902", (Context)this);
                  break;
               case "8235":
                  PreferenceStore.INSTANCE.putString(key, "8205", (Context)this);
                  break;
               case "9328":
                  PreferenceStore.INSTANCE.putString(key, "9308", (Context)this);
            }
         }
      }

   }

   /**
    * The flag defaults to true, so a store that never held it counts as needing migration.
    */
   private final boolean needsMigration() {
      return PreferenceStore.INSTANCE.getBoolean(this.migrationFlagKey, true, (Context)this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      if (this.needsMigration()) {
         this.migrateHandleActions();
      }

   }
}
