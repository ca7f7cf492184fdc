/*
 * A floating action menu that inflates its layout, loads the parking-menu configuration for the
 * last known location, and adds one image button per configured filter at the top of the
 * container. After the first layout pass it measures how far each filter button sits from the menu
 * button. It then moves each button onto the menu button, so the menu starts collapsed, and builds
 * matching expand and collapse animations. Tapping the menu button switches between those
 * animations. Tapping a filter button toggles its selected picture and reports the filter index,
 * its reflected field and the new state to the registered listener.
 */
package com.qualeren.qualeren.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.ConfigHandler;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.configuration.map.FilterConfiguration;
import com.qualeren.qualeren.model.configuration.map.PictoMenuConfiguration;
import com.qualeren.qualeren.model.configuration.map.VPMenuParkingConfiguration;

import java.lang.reflect.Field;
import java.util.List;

public class VinciFabMenu extends LinearLayout
{
    ViewGroup mFabContainer;
    ImageView mFilterMenuButton;
    ImageView[] mFilterButtons;
    /**
     * Vertical distance from each filter button's laid-out position to the menu button, indexed
     * like mFilterButtons; it is filled only in the first pre-draw pass.
     */
    float[] FabButtonOffsets;
    private Context mContext;
    private VPMenuParkingConfiguration mConfig;
    /**
     * Starts false because the pre-draw pass places every filter button on top of the menu button,
     * which is the collapsed position.
     */
    private boolean mFabExpanded = false;
    private AnimatorSet mExpandAnimatorSet;
    private AnimatorSet mCollapseAnimatorSet;
    private onFilterClickListener mOnFilterClickListener;

    public interface onFilterClickListener{
        public void onFilterClick(int filterIndex, Field fieldToFilter, boolean filterState);
    }


    public VinciFabMenu(Context context) {
        super(context);
       init(context);
    }

    public VinciFabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VinciFabMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reinstalls every click listener, not only the filter ones; each filter's selected flag lives
     * in its own listener, so the new listeners start with every flag false.
     */
    public void setOnFilterClickListener(onFilterClickListener listener){
        mOnFilterClickListener = listener;
        setAllButtonListeners();
    }

    protected void init(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.fab_menu, this);
        mFabContainer = (LinearLayout)findViewById(R.id.fab_container);
        mFilterMenuButton = (ImageView)findViewById(R.id.filter_menu_button);
        // The filter list read from this configuration drives both the buttons built here and the
        // lookups in each filter click, so both use the same indexes.
        mConfig = ConfigHandler.<VPMenuParkingConfiguration>load(App.getLastLocation(), "VPMenuParking.json", VPMenuParkingConfiguration.class);
        buildAllFilters();
    }

    private void buildAllFilters(){
        List<FilterConfiguration> filterConfigurations = mConfig.getFilterConfigurations();
        mFilterButtons = new ImageView[filterConfigurations.size()];
        // Walking backwards while inserting at position 0 leaves the buttons in list order at the
        // top of the container: with three filters, 2 is inserted, then 1 before it, then 0 before
        // that, giving 0, 1, 2.
        for ( int i = filterConfigurations.size() - 1; i >= 0; i--) {
            mFilterButtons[i] = new ImageView(mContext);
            LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageViewLayoutParams.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.fab_margin_bottom), 0, 0);
            mFilterButtons[i].setLayoutParams(imageViewLayoutParams);
            mFilterButtons[i].setImageDrawable(filterConfigurations.get(i).getDisplayPicto().getNormalDrawable(mContext));
            mFabContainer.addView(mFilterButtons[i], 0);
        }

        setUpFabMenu();
        setAllButtonListeners();
    }

    private void setUpFabMenu() {
        // Offsets need laid-out Y positions, which exist only after layout has run, so the work
        // waits for the first pre-draw callback; the animator sets are created there and do not
        // exist before it.
        mFabContainer.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Remove the listener so it won't be called for every frame.
                        mFabContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Get the offset of each button from the menu button and store it in FabButtonOffsets.
                        FabButtonOffsets = new float[mFilterButtons.length];

                        for(int i = 0; i < mFilterButtons.length; i++){
                            // Example: a menu button at y=600 and a filter button at y=400 give an
                            // offset of 200, so translating by 200 draws the button over the menu
                            // button.
                            FabButtonOffsets[i] = mFilterMenuButton.getY() - mFilterButtons[i].getY();
                            // Use the offset as a translation for each button, which moves
                            // the button onto the menu button.
                            mFilterButtons[i].setTranslationY(FabButtonOffsets[i]);
                        }

                        // Create the expand and collapse animators.
                        createExpandAnimatorSet();
                        createCollapseAnimatorSet();

                        // Returning true lets the current frame draw with the new translations
                        // already applied.
                        return true;
                    }
                });
    }

    private void createCollapseAnimatorSet() {
        mCollapseAnimatorSet = new AnimatorSet();

        Animator[] animators = new Animator[mFilterButtons.length];

        for( int i = 0; i < mFilterButtons.length; i++){
            animators[i] = createCollapseAnimator(mFilterButtons[i], FabButtonOffsets[i]);
        }

        mCollapseAnimatorSet.playTogether(animators);
    }

    private Animator createCollapseAnimator(View view, float animOffset) {
        // Animates from the laid-out position (0) down to the offset, hiding the button behind the
        // menu button; all buttons run together with the platform's medium animation duration.
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0f, animOffset)
                .setDuration(getResources()
                        .getInteger(android.R.integer.config_mediumAnimTime));
    }

    private void createExpandAnimatorSet() {
        mExpandAnimatorSet = new AnimatorSet();

        Animator[] animators = new Animator[mFilterButtons.length];

        for( int i = 0; i < mFilterButtons.length; i++){
            animators[i] = createExpandAnimator(mFilterButtons[i], FabButtonOffsets[i]);
        }

        mExpandAnimatorSet.playTogether(animators);
    }

    private Animator createExpandAnimator(View view, float animOffset) {
        // The reverse of the collapse animator: it runs from the offset back to 0, the button's
        // laid-out position.
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, animOffset, 0f)
                .setDuration(getResources()
                        .getInteger(android.R.integer.config_mediumAnimTime));
    }

    private void setAllButtonListeners() {
        mFilterMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFabExpanded)
                    collapseFab();
                else expandFab();
            }
        });

        for( int i = 0; i < mFilterButtons.length; i++ ){
            mFilterButtons[i].setOnClickListener(getFilterClickListener(i));
        }
    }

    private OnClickListener getFilterClickListener(final int filterIndex){
        return new OnClickListener() {
            boolean selected = false;
            @Override
            public void onClick(View v) {
                // The flag is captured per listener, so each filter toggles on its own; the
                // drawable is switched before the callback whether or not a listener is set.
                selected = !selected;
                FilterConfiguration filterConfiguration = mConfig.getFilterConfigurations().get(filterIndex);
                PictoMenuConfiguration pictoMenuConfiguration = filterConfiguration.getDisplayPicto();
                ((ImageView)v).setImageDrawable(selected ?  pictoMenuConfiguration.getSelectedDrawable(mContext) : pictoMenuConfiguration.getNormalDrawable(mContext));
                if( mOnFilterClickListener != null ){
                    Field fieldToFilter = filterConfiguration.getFilterField();
                    mOnFilterClickListener.onFilterClick(filterIndex, fieldToFilter, selected);
                }
            }
        };
    }


    public void collapseFab() {
        // The guard makes repeated calls harmless and keeps the flag, icon and animation in step;
        // expandFab uses the same guard.
        if ( mFabExpanded ) {
            mFabExpanded = false;
            // Set the menu button background to the collapsed icon.
            mFilterMenuButton.setBackgroundResource(R.drawable.voa_fab_collapse_icon);
            // Start the collapse animation.
            mCollapseAnimatorSet.start();
        }
    }

    public void expandFab() {
        if (!mFabExpanded) {
            mFabExpanded = true;
            // Set the menu button background to the expanded icon.
            mFilterMenuButton.setBackgroundResource(R.drawable.voa_fab_expand_icon);
            // Start the expand animation.
            mExpandAnimatorSet.start();
        }
    }
}
