/*
 * Stand-in for the materialintroscreen library, which no package registry serves: collects what
 * one intro slide shows.
 */
package io.github.dreierf.materialintroscreen;

import android.os.Bundle;

public class SlideFragmentBuilder {
    private final Bundle args = new Bundle();

    /** The slide's image. */
    public SlideFragmentBuilder image(int drawable) {
        args.putInt(SlideFragment.IMAGE, drawable);
        return this;
    }

    /** The slide's background colour resource. */
    public SlideFragmentBuilder backgroundColor(int color) {
        args.putInt(SlideFragment.BACKGROUND_COLOR, color);
        return this;
    }

    /** The colour resource of the buttons under the slide. */
    public SlideFragmentBuilder buttonsColor(int color) {
        args.putInt(SlideFragment.BUTTONS_COLOR, color);
        return this;
    }

    /** The title. */
    public SlideFragmentBuilder title(String title) {
        args.putString(SlideFragment.TITLE, title);
        return this;
    }

    /** The description. */
    public SlideFragmentBuilder description(String description) {
        args.putString(SlideFragment.DESCRIPTION, description);
        return this;
    }

    public SlideFragment build() {
        SlideFragment slide = new SlideFragment();
        slide.setArguments(new Bundle(args));
        return slide;
    }
}
