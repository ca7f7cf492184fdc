/*
 * Shows the About screen as a three-row list. The first row is a logo that cannot be clicked. The
 * second opens the terms URL from ApiManager in WebViewActivity, and the third opens the website
 * link in an external app through ACTION_VIEW. When the host activity is created, the fragment
 * switches the host's toolbar to a white style with the about title and icon.
 */
package com.qualeren.qualeren.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.activity.WebViewActivity;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.StateToolbar;

public class AboutFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The toolbar calls run only when the host is the expected activity subclass and its
            // toolbar is a StateToolbar.
            StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
            tb.showTitle();
            tb.setWhite();
            tb.setTitle(R.string.about_title);
            tb.showIcon();
        } catch (ClassCastException e)
        {
            // Host activity has no StateToolbar; leave the toolbar unchanged
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);
        ListView listView=(ListView)v.findViewById(android.R.id.list);
        listView.setAdapter(new AboutAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the adapter's rows. Row 0, the logo, is disabled by isEnabled,
                // so it never reaches here; 1 is terms and 2 is the website.
                if (position == 1)
                {
                    // Passes the localized terms title with the URL so the web view screen can
                    // show both.
                    startActivity(WebViewActivity.makeIntent(getActivity(), getString(R.string.about_terms_conditions), ApiManager.getTermsUrl()));
                }
                else if ( position == 2 ) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.about_go_to_website_link))));
                }
            }
        });
        return v;
    }


    private class AboutAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count is fixed at three; getView and the click listener both map rows by
            // these positions.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data objects and are identified by position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables row 0, so the logo row is neither clickable nor highlighted.
            return position != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Each call inflates a new view rather than reusing convertView, with a separate
            // layout for each position.
            if (position == 0) {
                v = getActivity().getLayoutInflater().inflate(R.layout.item_about_logo, parent, false);
            } else if (position == 1) {
                v = getActivity().getLayoutInflater().inflate(R.layout.item_about_terms, parent, false);
            } else {
                // Every position past 1 gets the link layout with its title and subtitle set in
                // code; the logo and terms rows show only their layouts' own content.
                v = getActivity().getLayoutInflater().inflate(R.layout.item_about_link, parent, false);
                String title, subtitle;
                title = getString(R.string.about_go_to_website);
                subtitle = getString(2131100123);
                ((TextView) v.findViewById(R.id.title)).setText(title);
                ((TextView) v.findViewById(R.id.subtitle)).setText(subtitle);
            }
            return v;
        }
    }
}
