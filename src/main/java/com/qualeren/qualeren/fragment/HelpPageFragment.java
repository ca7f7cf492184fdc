/*
 * Shows one help page. newInstance stores a drawable ID and a string ID in the arguments so they
 * survive when the fragment is recreated, and onCreateView reads them back to set the image and
 * the light-font text.
 */
package com.qualeren.qualeren.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.R;

public class HelpPageFragment extends Fragment {

    public static HelpPageFragment newInstance(int drawableId, int stringId) {
        HelpPageFragment f = new HelpPageFragment();

        Bundle args = new Bundle();
        args.putInt("image_source", drawableId);
        args.putInt("text_source", stringId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(com.qualeren.qualeren.R.layout.fragment_help_page, container, false);

        // This id resolves against the imported library R class, while the layout and the text id
        // use the app's R class by its full name.
        ImageView view = (ImageView) root.findViewById(R.id.image);
        view.setImageResource(getArguments().getInt("image_source"));

        TextView textView = (TextView) root.findViewById(com.qualeren.qualeren.R.id.text);
        // The typeface is loaded from assets again on each view creation, rather than cached.
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/IndigoSansLight.otf"));
        textView.setText(getArguments().getInt("text_source"));

        return root;
    }
}
