/*
 * Shows one of four tutorial pages, chosen by the page number in the arguments: an image, a text,
 * and buttons whose visibility depends on the page and on App.containsAccountFeature. Before
 * leaving for the home, sign-in or sign-up screen, the buttons clear a first-use flag in shared
 * preferences. Go moves the host TutoActivity on to the next page. On page 3 it instead opens the
 * home screen or goes back, depending on whether the fragment came from getPage.
 */
package com.qualeren.qualeren.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.SignInActivity;
import com.qualeren.qualeren.activity.SignUpActivity;
import com.qualeren.qualeren.activity.TutoActivity;

/**
 * A {@link Fragment} containing a tutorial step
 */
public class TutoScreenFragment extends Fragment {

    /**
     * Without arguments, the fragment shows the last page, 3, and counts as not opened from the
     * tutorial, so Go then acts as Back.
     */
    private int mPage = 3;
    private boolean mFromTutoActivity = false;

    /**
     * Always marks the fragment as opened from the tutorial, so Go on page 3 opens the home screen
     * and finishes the activity.
     */
    @NonNull
    public static Fragment getPage(int page) {

        TutoScreenFragment fragment = new TutoScreenFragment();

        Bundle args = new Bundle();
        args.putInt("TUTO_SCREEN_PAGE", page);
        args.putBoolean("FROM_TUTO_ACTIVITY_KEY", true);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPage = getArguments().getInt("TUTO_SCREEN_PAGE", mPage);
            mFromTutoActivity = getArguments().getBoolean("FROM_TUTO_ACTIVITY_KEY", mFromTutoActivity);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tuto_screen, container, false);

        ImageView image = (ImageView) rootView.findViewById(2131558686);
        TextView text = (TextView) rootView.findViewById(R.id.text);
        View connectButton = rootView.findViewById(R.id.connect_btn);
        View signUpButton = rootView.findViewById(R.id.sign_up_btn);
        View discoverButton = rootView.findViewById(R.id.discover_btn);
        View goBtn = rootView.findViewById(R.id.go_btn);

        image.setImageResource(getDrawableContent());
        text.setText(getStringContent());

        connectButton.setVisibility(isExtraBtnShown() ? View.VISIBLE : View.GONE);
        signUpButton.setVisibility(isExtraBtnShown() ? View.VISIBLE : View.GONE);
        discoverButton.setVisibility(isDiscoverShown() ? View.VISIBLE : View.GONE);
        goBtn.setVisibility(isGoShown() ? View.VISIBLE : View.GONE);

        goBtn.setBackgroundResource(getDrawableGoBackGround());

        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFirstUse();
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().finish();
            }
        });
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below page 3 the host must be a TutoActivity, or the cast throws; on page 3,
                // only the fragment's origin decides between the home screen and Back.
                if (mPage < 3) ((TutoActivity) getActivity()).nextPage();
                else if (mFromTutoActivity) {
                    saveFirstUse();
                    startActivity(new Intent(getActivity(), HomeActivity.class));
                    getActivity().finish();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
        // Sign-in and sign-up start their screens without finishing the host, so going back
        // returns to this page; the first-use flag is cleared either way.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFirstUse();
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFirstUse();
                startActivity(new Intent(getActivity(), SignUpActivity.class));
            }
        });
        return rootView;
    }

    @StringRes
    private int getStringContent() {
        // Pages 0 to 2 map to contents 1 to 3; page 3 and any other number fall to content 4, and
        // getDrawableContent follows the same mapping.
        switch (mPage) {
            case 0:
                return R.string.content_1;
            case 1:
                return R.string.content_2;
            case 2:
                return R.string.content_3;
            default:
                return R.string.content_4;
        }
    }

    @DrawableRes
    private int getDrawableContent() {
        switch (mPage) {
            case 0:
                return R.drawable.ic_content_1;
            case 1:
                return R.drawable.ic_content_2;
            case 2:
                return R.drawable.ic_content_3;
            default:
                return R.drawable.ic_content_4;
        }
    }

    private boolean isDiscoverShown() {
        // Page 0 shows exactly one of Discover and Go: Discover without the account feature, Go
        // with it. Pages 1 to 3 always show Go.
        return mPage == 0 && !App.containsAccountFeature();
    }
    
    private boolean isGoShown() {
        return (mPage == 0 && App.containsAccountFeature()) || mPage != 0;
    }

    private boolean isExtraBtnShown() {
        // Connect and sign-up appear only on page 3, which is also the only page whose Go button
        // gets the go background instead of the next one.
        return mPage == 3;
    }

    @DrawableRes
    private int getDrawableGoBackGround() {
        return mPage == 3 ? R.drawable.tuto_go_btn : R.drawable.tuto_next_btn;
    }

    /**
     * Update the shared preferences to mark that the first use is over
     */
    private void saveFirstUse() {
        SharedPreferences sp = App.getContext().getSharedPreferences();
        // apply writes in the background; storing false under FIRST_USE_KEY marks the first use as
        // over.
        sp.edit().putBoolean("FIRST_USE_KEY", false).apply();
    }
}
