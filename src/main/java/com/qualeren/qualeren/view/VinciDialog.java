/*
 * Dialog body inflated from view_dialog, with a toolbar above a content container. The
 * constructor's isFullScreen flag picks the fullscreen container or the regular one, and that
 * choice holds for the view's life. Content, the toolbar title, the back icon and the valid or
 * help menus are then set through the helpers.
 */
package com.qualeren.qualeren.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeren.qualeren.R;

public class VinciDialog extends RelativeLayout {

	protected Context mContext;

	protected Toolbar mToolbar;
	protected ViewGroup mContainer;
	protected boolean mIsFullScreen;

	public VinciDialog(Context context, boolean isFullScreen) {
		super(context);
		init(context, isFullScreen);
	}

	protected void init(Context context, boolean isFullScreen) {
		mContext = context;
		mIsFullScreen = isFullScreen;

		LayoutInflater.from(context).inflate(R.layout.view_dialog, this);

		// In fullscreen the scroll container is hidden and the fullscreen container shown;
		// otherwise the regular container is used as laid out.
		if (mIsFullScreen) {
			findViewById(R.id.scroll_container).setVisibility(View.GONE);
			mContainer = (ViewGroup) findViewById(R.id.fullscreen_container);
			mContainer.setVisibility(View.VISIBLE);
		} else {
			mContainer = (ViewGroup) findViewById(R.id.container);
		}

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
	}

	/**
	 * The title goes into a toolbar_title TextView inside the toolbar, not into Toolbar's own
	 * title.
	 */
	public void setToolbarTitle(String title) {
		((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(title);
	}

	public void setToolbarTitle(int titleRes) {
		((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(mContext
				.getString(titleRes));
	}

	public void enableBackButton(boolean enabled) {
		if (enabled) {
			mToolbar.setNavigationIcon(mContext.getResources().getDrawable(
					R.drawable.ic_action_previous_item));
		} else {
			mToolbar.setNavigationIcon(null);
		}
	}

	public void setBackButtonClickListener(OnClickListener onClickListener) {
		mToolbar.setNavigationOnClickListener(onClickListener);
	}

	public void enableValidButton(boolean enabled) {
		if (enabled) {
			// inflateMenu adds items to any already shown, so the valid and help menus can appear
			// together.
			mToolbar.inflateMenu(R.menu.menu_valid);
		} else {
			// Clearing removes every item, including those added by enableHelpButton.
			mToolbar.getMenu().clear();
		}
	}

	public void enableHelpButton(boolean enabled) {
		if (enabled) {
			mToolbar.inflateMenu(R.menu.menu_help);
		} else {
			mToolbar.getMenu().clear();
		}
	}

	public void addContent(int res) {
		mContainer.setVisibility(View.VISIBLE);
		// Inflating with mContainer as root attaches the content to it.
		LayoutInflater.from(mContext).inflate(res, mContainer);
	}

	public void addContent(View view) {
		mContainer.setVisibility(View.VISIBLE);
		mContainer.addView(view);
	}

	public void setToolbarOnClickListener(OnClickListener l) {
		mToolbar.setOnClickListener(l);
	}

	public void setMenuButtonClickListener(Toolbar.OnMenuItemClickListener l) {
		mToolbar.setOnMenuItemClickListener(l);
	}

}
