/*
 * Sends each launch either through three intro slides or straight on to the permissions or main
 * screen. onCreate loads the default shared preferences into sharedPrefs and then reads the
 * show_intro_screens flag. When the slides finish, onFinish moves on and clears that flag.
 * openNextScreen picks the destination through shouldShowPermissions, which needs sharedPrefs to
 * be set first, and then finishes this activity so back does not return here.
 */
package app.le.calbelio.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.calbelio.R;
import app.le.calbelio.util.PreferenceStore;

import io.github.dreierf.materialintroscreen.MaterialIntroActivity;
import io.github.dreierf.materialintroscreen.SlideFragmentBuilder;

public final class MiIntroActivity extends MaterialIntroActivity {


    /**
     * Default shared preferences, assigned in onCreate. shouldShowPermissions and onFinish both
     * read it, so they must run after onCreate.
     */
    private SharedPreferences sharedPrefs;

    /**
     * Decides whether the permissions screen comes next. Once usage_counter_new is above 10, the
     * permissions flag is written false and the answer is false. Otherwise the stored flag
     * decides, with true as the default. Example: an old counter of 11 is copied over and 11 > 10,
     * so the screen is skipped for good; at 10 the stored flag still decides.
     */
    private final boolean shouldShowPermissions() {
        // Carry the old int counter over to the long one
        int counter = PreferenceStore.INSTANCE.getInt("usage_counter", 0, this);
        // The copy runs on every call while the old counter is positive, so it overwrites
        // usage_counter_new each time.
        if (counter > 0) {
            PreferenceStore.INSTANCE.putLong("usage_counter_new", counter, this);
        }
        long newCounter = PreferenceStore.INSTANCE.getLong("usage_counter_new", 0L, this);
        if (newCounter > 10) {
            PreferenceStore.INSTANCE.putBoolean(PermissionsActivity.Companion.getShowPermissionsKey(), false, this);
            return false;
        }

        //noinspection ConstantConditions
        return sharedPrefs.getBoolean(PermissionsActivity.Companion.getShowPermissionsKey(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        //noinspection ConstantConditions
        boolean shouldShowIntro = sharedPrefs.getBoolean("show_intro_screens", true);

        // Slides show until onFinish() writes the flag false. After that every launch skips
        // straight to the next screen.
        if (shouldShowIntro) {
            addIntroSlides();
        } else {
            openNextScreen();
        }
    }

    @Override
    public void onFinish() {
        // openNextScreen starts the next activity and finishes this one before the flag is
        // written. apply() saves the flag asynchronously.
        super.onFinish();
        openNextScreen();

        //noinspection ConstantConditions
        sharedPrefs.edit().putBoolean("show_intro_screens", false).apply();
    }

    private final void addIntroSlides() {
        SlideFragmentBuilder backSlide = new SlideFragmentBuilder();
        backSlide.image(R.drawable.showcase_back);
        backSlide.backgroundColor(R.color.colorPrimary);
        backSlide.buttonsColor(R.color.colorPrimaryLight);
        backSlide.title(getString(R.string.intro_title_back));
        backSlide.description(getString(R.string.intro_description_back));
        addSlide(backSlide.build());

        SlideFragmentBuilder recentSlide = new SlideFragmentBuilder();
        recentSlide.image(R.drawable.showcase_recent);
        recentSlide.backgroundColor(R.color.colorPrimary);
        recentSlide.buttonsColor(R.color.colorPrimaryLight);
        recentSlide.title(getString(R.string.intro_title_recent));
        recentSlide.description(getString(R.string.intro_description_recent));
        addSlide(recentSlide.build());

        SlideFragmentBuilder handleSlide = new SlideFragmentBuilder();
        handleSlide.image(R.drawable.handle_action_customizations);
        handleSlide.backgroundColor(R.color.colorPrimary);
        handleSlide.buttonsColor(R.color.colorPrimaryLight);
        handleSlide.title(getString(R.string.intro_title_handle_customizations));
        handleSlide.description(getString(R.string.intro_description_handle_customizations));
        addSlide(handleSlide.build());
    }

    private final void openNextScreen() {
        if (shouldShowPermissions()) {
            startActivity(new Intent(this, PermissionsActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
