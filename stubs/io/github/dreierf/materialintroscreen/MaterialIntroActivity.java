/*
 * Stand-in for the materialintroscreen library, which no package registry serves: shows the
 * slides one at a time with a button that goes on, and calls onFinish() after the last one.
 */
package io.github.dreierf.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends AppCompatActivity {
    private final List<SlideFragment> slides = new ArrayList<>();
    private int position = -1;
    private int containerId;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        nextButton = new Button(this);
        nextButton.setTextColor(Color.WHITE);
        nextButton.setOnClickListener(v -> {
            if (position < slides.size() - 1) {
                showSlide(position + 1);
            } else {
                onFinish();
            }
        });
        root.addView(nextButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Adds a slide; the first one added is shown at once. */
    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        if (position < 0) {
            showSlide(0);
        }
        updateButtonText();
    }

    /** Called when the user goes on from the last slide. */
    public void onFinish() {
    }

    private void showSlide(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(containerId, slide).commitNow();
        updateButtonText();
        nextButton.setBackgroundColor(ContextCompat.getColor(this, slide.getArguments().getInt(SlideFragment.BUTTONS_COLOR)));
    }

    private void updateButtonText() {
        nextButton.setText(position < slides.size() - 1 ? "Next" : "Done");
    }
}
