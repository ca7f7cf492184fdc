/*
 * Collapsing header over a ListView. init inflates the subclass's header into a stub at full
 * height and puts an empty dummy view of that height at the top of the list so rows start below
 * it. As the list scrolls, the listener turns the dummy's hidden height into a progress value and
 * passes it, capped at mMaxProgress, to updateHeader; a scroll that stops partway snaps fully open
 * or closed. A footer sized in updateFooter gives short content enough room to scroll the header
 * closed.
 */
package com.qualeren.qualeren.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.applidium.library.SectionAdapter;
import com.qualeren.qualeren.R;

public abstract class HeaderListLayout extends FrameLayout {

	protected Context mContext;
	protected ListView mListView;
	private HeaderListLayoutAdapter mAdapter;

	protected View mHeader;
	protected int mMaxProgress;

	private View mFooter;
	
	private OnScrollListener mScrollListener = null;

	public HeaderListLayout(Context context) {
		super(context);
		init(context);
	}

	public HeaderListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HeaderListLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Calls updateFooter first so the footer view is added before setAdapter, which older ListView
	 * versions require for header and footer views.
	 */
	public void setListAdapter(HeaderListLayoutAdapter adapter) {
		mAdapter = adapter;
		updateFooter();
		mListView.setAdapter(adapter);
	}

	public View getHeader() {
		return mHeader;
	}

	/**
	 * Runs from every constructor, so the four abstract getters are called before a subclass's own
	 * field initializers run and must not rely on them.
	 */
	protected void init(Context context) {
		mContext = context;
		LayoutInflater.from(context)
				.inflate(R.layout.header_list_layout, this);
		mListView = (ListView) this.findViewById(android.R.id.list);
		mScrollListener = initOnScrollListener(mListView);
		int minHeaderHeight = getMinHeaderHeight();
		int maxHeaderHeight = getMaxHeaderHeight();
		// e.g. max 200 and min 56 px give 144: scrolling the list by 144 px fully collapses the
		// header.
		mMaxProgress = maxHeaderHeight - minHeaderHeight;

		ViewStub headerStub = (ViewStub) (this.findViewById(R.id.header_stub));
		// The layout resource must be set before inflate, which replaces the stub with the
		// inflated header and returns it.
		headerStub.setLayoutResource(getHeaderLayoutResId());
		mHeader = ((ViewStub) (this.findViewById(R.id.header_stub))).inflate();

		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, maxHeaderHeight);
		mHeader.setLayoutParams(params);
		setupHeader(params);
	}

	private void setupHeader(ViewGroup.LayoutParams params) {
		// The dummy has the real header's size, so it reserves the header's space in the list, and
		// the amount of it scrolled out of view measures the collapse.
		View dummyHeader = new View(mContext);
		dummyHeader.setTag("dummy_header");
		dummyHeader.setLayoutParams(new ListView.LayoutParams(
				params.width, params.height));
		mListView.addHeaderView(dummyHeader);
		mListView.setOnScrollListener(mScrollListener);
	}

	protected abstract int getHeaderLayoutResId();

	protected abstract void updateHeader(int progress);

	protected abstract int getMaxHeaderHeight();

	protected abstract int getMinHeaderHeight();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The footer depends on the measured height, so it is recomputed after every measure.
		updateFooter();
	}

    private interface OnScrollListener extends AbsListView.OnScrollListener{};
	
	private OnScrollListener initOnScrollListener(final ListView listView) {
        return new OnScrollListener() {

            // Pixels of the dummy header scrolled above the list's top, last computed while it was
            // visible.
            private int mProgress;
            private int mFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view,
                    int scrollState) {
                // Only while the dummy header is the first visible row and scrolling has stopped:
                // with mMaxProgress 144, progress 60 (below 72) snaps back fully open, 100 scrolls
                // to offset −144 so the header is fully collapsed, and 144 or more needs no snap.
                if (mFirstVisibleItem <= 0
                        && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (mProgress < mMaxProgress / 2) {
                        smoothScrollToPositionFromTop(mListView, 0, 0, 200);
                    } else {
                        if (mProgress < mMaxProgress) {
                            smoothScrollToPositionFromTop(mListView, 0,
                                    -mMaxProgress, 200);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view,
                    int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                mFirstVisibleItem = firstVisibleItem;
                // Position 0 is the dummy header, so a top of −50 gives progress 50; once it has
                // scrolled off entirely the header is held fully collapsed.
                if (firstVisibleItem <= 0) {
                    View firstView = listView.getChildAt(0);
                    mProgress = firstView == null ? 0 : -firstView.getTop();
                    updateHeader(Math.min(mProgress, mMaxProgress));
                } else {
                    updateHeader(mMaxProgress);
                }
            }
        };
    }
	
	/**
     * Smoothly scrolls the list so that the given adapter position is displayed
     * <code>offset</code> pixels from the top edge of the view. The scroll is
     * posted to a handler and runs later, so this method returns immediately.
     */
    private void smoothScrollToPositionFromTop(final ListView listView,
            final int position, final int offset, final int duration) {
        // The Handler binds to the calling thread's Looper, the UI thread for these scroll
        // callbacks, so the scroll starts after the current callback returns.
        new Handler().post(new Runnable() {
        	
            @Override
            public void run() {
                listView.smoothScrollToPositionFromTop(position, offset, duration);
            }
        });
    }

	private void updateFooter() {
		// Example: view 1000 px, min header 56, rows 300, no padding gives a 644 px footer; with
		// the 200 px dummy the list spans 1144 px, exactly 144 more than the view, so the header
		// can just fully collapse. Taller content clamps this to 0.
		int requiredFooterHeight = Math.max(0,
				getMeasuredHeight()
						- getMinHeaderHeight()
						- getListViewContentHeight(getMeasuredHeight())
						- getPaddingTop()
						- getPaddingBottom()
						- mListView.getPaddingTop()
						- mListView.getPaddingBottom());

		if (mFooter == null) {
			mFooter = new View(mContext);
			mListView.addFooterView(mFooter);
		}

		ListView.LayoutParams footerLayoutParams = new ListView.LayoutParams(
				mListView.getWidth(), requiredFooterHeight);
		mFooter.setLayoutParams(footerLayoutParams);
	}

	private int getListViewContentHeight(int max) {
		int contentHeight = 0;
		// Stops summing once the total passes max, since any larger total already yields a zero
		// footer; with no adapter yet the height is 0.
		if (mAdapter != null && mListView != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				int height = mAdapter.getViewHeight(i, mListView);
				contentHeight += height;
				if (contentHeight > max) {
					return contentHeight;
				}
			}
		}
		return contentHeight;
	}

	public static abstract class HeaderListLayoutAdapter extends SectionAdapter {

		private SparseIntArray mViewHeights = new SparseIntArray();

		private final HeaderListLayout mHeaderLayout;

		public HeaderListLayoutAdapter(HeaderListLayout headerLayout) {
			mHeaderLayout = headerLayout;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Cleared after super so later getViewHeight calls re-measure rows from the new data
			// before updateFooter resizes the footer.
			mViewHeights.clear();
			mHeaderLayout.updateFooter();
		}

		/**
		 * Get the measured height of the view at the given position. Heights
		 * are cached until the data set changes.
		 * 
		 * @param i
		 *            the position of the item.
		 * @param parent
		 *            the AdapterView.
		 */
		public int getViewHeight(int i, ListView parent) {
			// −1 marks a position that has not been measured yet.
			int height = mViewHeights.get(i, -1);

			if (height <= -1) {
				// Passing null as convertView gets a fresh view, which is measured and then not
				// kept.
				final View view = getView(i, null, parent);
				if (view != null) {
					// We check that our view has a layout params. Otherwise we
					// create a default one.
					if (view.getLayoutParams() == null) {
						view.setLayoutParams(new ListView.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
					}

					// Measure the view without constraints to get its natural
					// height.
					view.measure(
							View.MeasureSpec.makeMeasureSpec(0,
									View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0,
									View.MeasureSpec.UNSPECIFIED));

					height = view.getMeasuredHeight();
					mViewHeights.put(i, height);
				} else {
					// A null view counts as 0 and is not cached, so the adapter is asked again
					// next time.
					height = 0;
				}
			}
			return height;
		}
	}

}
