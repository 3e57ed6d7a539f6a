/*
 * Stand-in for the materialintroscreen library, which no package registry serves: one intro
 * slide, its image above its title and description on its background colour.
 */
package io.github.dreierf.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class SlideFragment extends Fragment {
    static final String IMAGE = "image";
    static final String BACKGROUND_COLOR = "background_color";
    static final String BUTTONS_COLOR = "buttons_color";
    static final String TITLE = "title";
    static final String DESCRIPTION = "description";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(ContextCompat.getColor(requireContext(), args.getInt(BACKGROUND_COLOR)));
        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt(IMAGE));
        layout.addView(image);
        TextView title = new TextView(getContext());
        title.setText(args.getString(TITLE));
        title.setTextSize(24);
        layout.addView(title);
        TextView description = new TextView(getContext());
        description.setText(args.getString(DESCRIPTION));
        layout.addView(description);
        int padding = (int) (32 * getResources().getDisplayMetrics().density);
        for (TextView text : new TextView[]{title, description}) {
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setPadding(padding, padding / 2, padding, 0);
        }
        return layout;
    }
}
