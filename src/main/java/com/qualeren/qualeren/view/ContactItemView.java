/*
 * List row with an icon, a title and an optional subtitle. Every constructor inflates the same
 * layout into this LinearLayout, looks up the three children and applies the asset fonts, and the
 * setters then only update those children.
 */
package com.qualeren.qualeren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeren.qualeren.R;

public class ContactItemView extends LinearLayout{

    ImageView mImageView;
    TextView mTitleView;
    TextView mSubtitleView;

    public ContactItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    public ContactItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    
    public ContactItemView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Inflating with this as root attaches the layout's children here, which the findViewById
        // calls below depend on.
        inflate(getContext(), R.layout.view_list_contact_item, this);
        mImageView = (ImageView) findViewById(R.id.image);
        mTitleView = (TextView) findViewById(R.id.title);
        mSubtitleView = (TextView) findViewById(R.id.subtitle);

        // Each new view loads both typefaces from the assets again.
        mTitleView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/IndigoSansRegular.otf"));
        mSubtitleView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/IndigoSansLight.otf"));

        setOrientation(HORIZONTAL);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        // A null subtitle sets GONE so the row takes no space for it; an empty string still leaves
        // the view visible.
        if(subtitle == null) {
            mSubtitleView.setVisibility(View.GONE);
        } else {
            mSubtitleView.setText(subtitle);
            mSubtitleView.setVisibility(View.VISIBLE);
        }
    }

    public void setIcon(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }
}
