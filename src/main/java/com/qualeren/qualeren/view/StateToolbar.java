/*
 * Toolbar with its own centered logo and title views and two color schemes. States are packed into
 * ints, content in the low four bits and color in the next four; setContentFlag and setColorFlag
 * each mask out their own bits, so content and color change independently. The toolbar starts
 * white and showing the logo. setTitle writes to the custom title view, and hideIcon and showIcon
 * stash and restore the navigation icon.
 */
package com.qualeren.qualeren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeren.qualeren.R;

public class StateToolbar extends Toolbar {

	private TextView titleView;
	private ImageView logoView;
	
	private Drawable icon;
	
	private boolean hidden = false;
	
	public StateToolbar(Context context) {
		super(context);
		init();
	}
	
	public StateToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public StateToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Both views must exist before setColorFlag, which sets the title's text color.
	 */
	private void init() {
		logoView = new ImageView(getContext());
		logoView.setImageResource(R.drawable.small_logo);
		logoView.setLayoutParams(new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		logoView.setVisibility(View.GONE);
		
		titleView = new TextView(getContext());
		titleView.setLayoutParams(new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		titleView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/IndigoSansLight.otf"));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setVisibility(View.GONE);
		
		addView(logoView);
		addView(titleView);
		
		setColorFlag(STATE_TOOLBAR_WHITE);
		setContentFlag(STATE_TOOLBAR_LOGO);
	}
	
	private void setColorFlag(int state) {
		// e.g. STATE_TOOLBAR_BLUE is 0x20 and 0x20 & 0xF0 keeps 0x20; a value matching neither
		// scheme leaves the colors unchanged.
		int color = state & 0xF0;
		if (color == STATE_TOOLBAR_WHITE) {
			setBackgroundResource(android.R.color.white);
			titleView.setTextColor(getResources().getColor(R.color.dim_grey));
		} else if (color == STATE_TOOLBAR_BLUE) {
			setBackgroundResource(R.color.qualeren_blue);
			titleView.setTextColor(getResources().getColor(android.R.color.white));
		}
	}
	
	private void setContentFlag(int state) {
		int content = state & 0x0F;
		if (content == STATE_TOOLBAR_TITLE) {
			logoView.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
		} else if (content == STATE_TOOLBAR_LOGO) {
			titleView.setVisibility(View.GONE);
			logoView.setVisibility(View.VISIBLE);
		}
	}

	private final static int STATE_TOOLBAR_LOGO = 0x00000001;
	private final static int STATE_TOOLBAR_TITLE = 0x00000002;
	
	private final static int STATE_TOOLBAR_WHITE = 0x00000010;
	private final static int STATE_TOOLBAR_BLUE = 0x00000020;

	@Override
	public void setTitle(CharSequence title) {
		// Only the text changes; the title appears only after showTitle.
		titleView.setText(title);
	}
	
	public void showTitle() {
		setContentFlag(STATE_TOOLBAR_TITLE);
	}
	
	public void showLogo() {
		setContentFlag(STATE_TOOLBAR_LOGO);
	}

	public void hideIcon() {
		Drawable iconDrawable = getNavigationIcon();
		// The icon is stashed only when one is showing, so a second hideIcon, which finds null,
		// keeps the icon stashed by the first.
		if((icon == null || icon != iconDrawable) && iconDrawable != null) icon = iconDrawable;
		setNavigationIcon(null);
	}
	
	public void showIcon() {
		// Does nothing if no icon was ever stashed.
		if(icon != null) setNavigationIcon(icon);
	}
	
	public void setBlue() {
		setColorFlag(STATE_TOOLBAR_BLUE);
	}

	public void setWhite() {
		setColorFlag(STATE_TOOLBAR_WHITE);
	}

	public void setGrey() {
		// Only the background changes; the title keeps the text color of the last white or blue
		// scheme.
		setBackgroundResource(R.color.grey_background);
	}

}
