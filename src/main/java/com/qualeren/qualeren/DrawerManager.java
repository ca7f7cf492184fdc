/*
 * Builds and refreshes a navigation drawer whose rows come from a menu configuration loaded for a
 * location. A Builder from over() creates the Drawer for an activity, doing() supplies the action
 * listener, and using() loads the menu, fills a new adapter and builds the drawer. The adapter is
 * kept in a static field so that refresh() can later rebuild the same rows in place. Each row
 * inflates and binds its own layout, and a row's tag decides what a click does: a
 * TargetConfiguration opens co-stat or a fragment, while a Class opens that fragment. Switch rows
 * report toggles through the listener rather than through item clicks.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.adapter.DrawerAdapter;
import com.qualeren.qualeren.fragment.AccountFragment;
import com.qualeren.qualeren.fragment.TutoScreenFragment;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.configuration.TargetConfiguration;
import com.qualeren.qualeren.model.configuration.home.ButtonConfiguration;
import com.qualeren.qualeren.model.configuration.home.HomeConfiguration;
import com.qualeren.qualeren.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawerManager {

    /**
     * Adapter of the most recently built drawer. It stays null until using() has run, and each
     * later using() replaces it; MenuItem rows also notify it directly when they expand or
     * collapse.
     */
    private static DrawerAdapter mAdapter;

    /**
     * Rebuilds the rows of the existing adapter from the menu for the given location, for example
     * after account data changes. Before any drawer is built it does nothing, and the listener
     * passed here becomes the target of the rebuilt switch rows.
     */
    public static void refresh(String location, DrawerManager.OnDrawerActionListener listener) {
        if (mAdapter != null)
            Builder.makeList(mAdapter, ConfigHandler.loadMenu(location), listener);
    }

    /**
     * Entry point of the fluent setup: over(activity).doing(listener).using(location).
     */
    public static Builder over(VinciActivity activity) {
        return new Builder(activity);
    }

    /**
     * Callbacks the drawer needs from its host: the two launch methods come from row clicks in
     * handleOnItemClick, and onAutomaticAccessSwitched comes from a switch row toggling.
     */
    public interface OnDrawerActionListener {
        void onLaunchCoStat();
        void onLaunchFragment(Class<? extends Fragment> target, Bundle args, String title);
        void onAutomaticAccessSwitched(boolean isEnabled);
    }

    /**
     * Row with a switch that shows whether the stored account's hasService3_0() is true. It is
     * enabled only while account info exists, and its changes go to the listener set by
     * withListener.
     */
    public static class SwitchItem extends ListItem<SwitchItem> {

        private CompoundButton.OnCheckedChangeListener mListener;

        @Override
        public String getType() {
            return "Switch Item";
        }

        public int getLayoutRes() {
            return R.layout.drawer_list_item_switch_layout;
        }

        @Override
        public boolean isEnabled() {
            return AccountInfo.getAccountInfo() != null;
        }

        public SwitchItem withListener(CompoundButton.OnCheckedChangeListener listener) {
            this.mListener = listener;
            return this;
        }

        @Override
        public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(getLayoutRes(), parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // The old listener is removed before rebinding so that the setChecked below does not
            // fire a toggle the user never made on this recycled view; the listener is attached
            // again only after the state is set.
            vh.switchView.setOnCheckedChangeListener(null);

            AccountInfo info = AccountInfo.getAccountInfo();

            // bind the data to the view
            vh.imageView.setImageDrawable(getIcon());
            vh.textView.setText(getName());
            // Without account info the switch is disabled and shown unchecked.
            vh.switchView.setEnabled(info != null);
            vh.switchView.setChecked(info != null && info.hasService3_0());
            if (mListener != null) vh.switchView.setOnCheckedChangeListener(mListener);

            return convertView;
        }

        //The static viewHolder class
        private static class ViewHolder {
            ImageView imageView;
            TextView textView;
            SwitchCompat switchView;

            public ViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.icon);
                textView = (TextView) view.findViewById(R.id.name);
                switchView = (SwitchCompat) view.findViewById(R.id.name_switch);
            }
        }
    }

    /**
     * Plain icon-and-name row, used both for top-level sections and for the children of a
     * MenuItem.
     */
    public static class DefaultItem extends ListItem<DefaultItem> {

        private int colorRes = 0;

        @Override
        public String getType() {
            return "Default Item";
        }

        public int getLayoutRes() {
            return R.layout.drawer_list_item_layout;
        }

        @Override
        public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(getLayoutRes(), parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // bind the data to the view
            vh.imageView.setImageDrawable(getIcon());
            vh.textView.setText(getName());
            // A colorRes of 0 removes the background, which clears any submenu colour that a
            // recycled view still carries from an earlier child row.
            convertView.setBackgroundResource(colorRes);

            return convertView;
        }

        public DefaultItem withBackgroundColor(int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        //The static viewHolder class
        private static class ViewHolder {
            ImageView imageView;
            TextView textView;

            public ViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.icon);
                textView = (TextView) view.findViewById(R.id.name);
            }
        }
    }

    /**
     * Expandable section row whose children are counted only while it is expanded. A tap on the
     * row toggles that state and rebinds the whole list.
     */
    public static class MenuItem extends ListItem<MenuItem> {

        private boolean expanded = false;
        /**
         * Arrow state last applied to the view. When it differs from expanded, the next bind
         * animates the arrow instead of setting it directly.
         */
        private boolean actualState = expanded;

        private List<IDrawerItem> children;

        @Override
        public String getType() {
            return "Menu Item";
        }

        public int getLayoutRes() {
            return R.layout.drawer_list_item_menu_layout;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(getLayoutRes(), parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // bind the data to the view
            vh.imageView.setImageDrawable(getIcon());
            vh.textView.setText(getName());

            // Example: a collapsed row has both flags false, and a tap sets expanded to true and
            // notifies the adapter. On the rebind the flags differ, so the arrow turns from 0 to
            // 180 degrees over 150 ms and actualState becomes true. Later binds then just set 180.
            if (expanded != actualState) {
                ((ViewHolder) convertView.getTag()).arrowView.animate().rotation(actualState ? 0f : 180f).setDuration(150).start();
                actualState = expanded;
            } else vh.arrowView.setRotation(expanded ? 180f : 0f);

            // The row handles its own taps, so tapping a menu row toggles it. A fresh listener is
            // attached on every bind because the view may be recycled from another row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a row with at least one child can toggle, because isEnabled() is always
                    // true here.
                    if (isEnabled() && children != null && children.size() > 0) {
                        expanded = !expanded;
                        // Goes through the static adapter, so the toggle rebinds the drawer built
                        // last.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }

        public MenuItem withChildren(List<IDrawerItem> children) {
            this.children = children;
            return this;
        }

        /**
         * Returns zero while collapsed or without children. With the list from makeList, two
         * children give 4 entries when expanded, because a divider precedes each child.
         */
        public int getCount() {
            return children != null && expanded ? children.size() : 0;
        }

        /**
         * The expanded flag is not checked here, so i must simply lie below the children size.
         */
        public IDrawerItem get(int i) {
            return children == null ? null : children.get(i);
        }

        //The static viewHolder class
        private static class ViewHolder {
            ImageView imageView, arrowView;
            TextView textView;

            public ViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.icon);
                textView = (TextView) view.findViewById(R.id.name);
                arrowView = (ImageView) view.findViewById(R.id.arrow);
            }
        }
    }

    /**
     * Header row showing the account name and avatar, or a prompt when no account is stored. It
     * extends BaseItem directly, so it has no icon of its own.
     */
    public static class ProfileItem extends BaseItem<ProfileItem> {

        private String subname;
        private boolean hasAccount;

        public ProfileItem() {

        }

        /**
         * The tag chosen here is a Class, so handleOnItemClick takes its plain fragment branch
         * with an empty Bundle and an empty title. Because a tag is always set,
         * BaseItem.isEnabled() is true for this row.
         */
        public ProfileItem withAccount(AccountInfo info) {
            if (info != null) {
                hasAccount = true;
                this.subname = App.getContext().getString(R.string.drawer_manager_profile_button_subname_with_account);
                withName(info.getName());
                withTag(AccountFragment.class);
            } else {
                this.subname = App.getContext().getString(R.string.drawer_manager_profile_button_subname_without_account);
                withName(App.getContext().getString(R.string.user_account_button_value_without_account));
                withTag(TutoScreenFragment.class);
            }

            return this;
        }

        @Override
        public String getType() {
            return "Profile Item";
        }

        public int getLayoutRes() {
            return R.layout.drawer_list_item_profile_layout;
        }

        @Override
        public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(getLayoutRes(), parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // bind the data to the view
            vh.textView.setText(getName());
            vh.subtextView.setText(subname);

            // The avatar follows the account stored at bind time, not the info given to
            // withAccount. Without an account the image view is left as it is.
            AccountInfo accountInfo = AccountInfo.getAccountInfo();
            if (accountInfo != null) {
                File avatar = App.getAvatarFile(App.getContext(), accountInfo.getPhone());
                if (avatar.exists()) {
                    Bitmap bm = BitmapUtils.decodeSampledBitmap(App.getContext(), Uri.fromFile(avatar));
                    // If decoding fails, the view keeps whatever image it already had.
                    if (bm != null) vh.imageView.setImageBitmap(bm);
                } else vh.imageView.setImageResource(R.drawable.profile_image);
            }

            return convertView;
        }

        //The static viewHolder class
        private static class ViewHolder {
            ImageView imageView;
            TextView textView, subtextView;

            public ViewHolder(View view) {
                imageView = (ImageView) view.findViewById(com.mikepenz.materialdrawer.R.id.profileIcon);
                textView = (TextView) view.findViewById(R.id.name);
                subtextView = (TextView) view.findViewById(com.mikepenz.materialdrawer.R.id.email);

            }
        }
    }

    /**
     * Separator row that only swaps in this app's divider layout.
     */
    private static class DividerItem extends DividerDrawerItem {

        @Override
        public int getLayoutRes() {
            return R.layout.drawer_list_divider;
        }

    }

    /**
     * One-shot builder: using() releases its references, so the same instance cannot build a
     * second drawer.
     */
    public static class Builder {

        private Drawer mDrawer;
        private Activity context;
        private OnDrawerActionListener mListener;

        /**
         * Creates the Drawer with the activity, its toolbar and the drawer background colour;
         * nothing is built until using().
         */
        public Builder(VinciActivity activity) {
            super();
            this.context = activity;
            this.mDrawer = new Drawer()
                    .withActivity(activity)
                    .withToolbar(activity.getToolbar())
                    .withSliderBackgroundColorRes(R.color.drawer_background);
        }

        public Builder doing(OnDrawerActionListener listener) {
            this.mListener = listener;
            return this;
        }

        /**
         * Loads the menu for the location, fills a new static adapter, builds the drawer and turns
         * on the drawer toggle indicator.
         */
        public void using(String location) {
            // The listener is copied into a final local because the click listener still needs it
            // after mListener is cleared below. makeAdapter reads mListener directly, which works
            // only because it runs before the clearing.
            final OnDrawerActionListener listener = mListener;
            mDrawer
                    .withAdapter(makeAdapter(ConfigHandler.loadMenu(location)))
                    .withOnDrawerItemClickListener(getOnDrawerItemClickListener(listener))
                    .build()
                    .getActionBarDrawerToggle()
                    .setDrawerIndicatorEnabled(true);

            // Dropping the references lets go of the activity once the drawer is built.
            context = null;
            mDrawer = null;
            mListener = null;
        }

        /* ######## OnDrawerActionListener ######## */

        private Drawer.OnDrawerItemClickListener getOnDrawerItemClickListener(final OnDrawerActionListener listener) {
            return new Drawer.OnDrawerItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                    handleOnItemClick(parent, position, listener);
                }
            };
        }

        @SuppressWarnings("unchecked")
        private void handleOnItemClick(AdapterView<?> parent, int position, OnDrawerActionListener listener) {
            // The clicked row is read from the adapter and cast to BaseItem, whose tag selects the
            // action; a row without a tag does nothing.
            BaseItem clickedItem = ((BaseItem) parent.getAdapter().getItem(position));
            if (clickedItem.getTag() != null) {
                if (clickedItem.getTag() instanceof TargetConfiguration) {
                    TargetConfiguration conf = (TargetConfiguration) clickedItem.getTag();
                    // A configuration with no target that is flagged as co-stat opens co-stat. Any
                    // other configuration launches its target with the bundle it makes and the row
                    // name as title.
                    if (conf.getTarget() == null && conf.isCoStat())
                        listener.onLaunchCoStat();
                    else
                        listener.onLaunchFragment(conf.getTarget(), conf.makeBundle(), clickedItem.getName());
                }
                // a plain fragment class used as tag
                else try {
                    // Generic types are erased, so the cast only checks that the tag is a Class. A
                    // tag of any other type throws ClassCastException, and the click is ignored.
                    listener.onLaunchFragment((Class<? extends Fragment>) clickedItem.getTag(), new Bundle(), "");
                } catch (ClassCastException e) {
                    // do nothing
                }
            }
        }

        /* ######## Making adapter ######## */

        @SuppressWarnings("unchecked")
        private DrawerAdapter makeAdapter(HomeConfiguration conf) {
            // Each build replaces the static adapter, so later refresh() calls and MenuItem taps
            // act on this drawer.
            mAdapter = new DrawerAdapter(context);
            ArrayList<IDrawerItem> items = new ArrayList<>();
            // The empty list is handed to the adapter first, then filled in place by makeList,
            // which reads it back through getDrawerItems().
            mAdapter.setDrawerItems(items);
            makeList(mAdapter, conf, mListener);
            return mAdapter;
        }

        /**
         * Clears and refills the adapter's items, then notifies the adapter: an optional profile
         * row, a divider, then one row per section, each followed by a divider. For a plain
         * section A and a section B with two children, with the account feature on, the list is
         * Profile, Divider, A, Divider, B, Divider. B then holds Divider, child, Divider, child.
         */
        @SuppressWarnings("unchecked")
        private static void makeList(DrawerAdapter mAdapter, HomeConfiguration conf, OnDrawerActionListener listener) {
            // One checked-change wrapper is shared by every switch row; with no listener it is
            // null and switch rows report nothing.
            CompoundButton.OnCheckedChangeListener l = listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onAutomaticAccessSwitched(isChecked);
                }
            };

            ArrayList<IDrawerItem> items = mAdapter.getDrawerItems();
            Context context = mAdapter.getContext();
            items.clear();

            if (App.containsAccountFeature())
                items.add(new ProfileItem().withAccount(AccountInfo.getAccountInfo()));

            items.add(new DividerItem());

            for (ButtonConfiguration c : conf.getSections()) {
                // Account-related sections are hidden entirely when the app lacks the account
                // feature.
                if (c.isAccountRelated() && !App.containsAccountFeature()) continue;
                // A switch key takes precedence over children, and children take precedence over a
                // plain row.
                if (c.getSwitchKey() != null) {
                    items.add(new SwitchItem().withListener(l).withIcon(c.getDrawable(context)).withName(c.getDisplayName(context)).withTag(c.getTarget()));
                    items.add(new DividerItem());
                } else if (c.getChildren() != null) {
                    List<IDrawerItem> subItems = new ArrayList<>();
                    for (ButtonConfiguration c1 : c.getChildren()) {
                        // Each child is preceded by a divider and gets the submenu background
                        // colour.
                        subItems.add(new DividerItem());
                        subItems.add(new DefaultItem().withIcon(c1.getDrawable(context)).withName(c1.getDisplayName(context)).withTag(c1.getTarget()).withBackgroundColor(R.color.drawers_menu_secondary_submenu));
                    }
                    items.add(new MenuItem().withIcon(c.getDrawable(context)).withName(c.getDisplayName(context)).withTag(c.getTarget()).withChildren(subItems));
                    items.add(new DividerItem());
                } else {
                    items.add(new DefaultItem().withIcon(c.getDrawable(context)).withName(c.getDisplayName(context)).withTag(c.getTarget()));
                    items.add(new DividerItem());
                }
            }

            //  and update the changed
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shared name and tag storage for all rows. The tag both enables a row and tells
     * handleOnItemClick what to launch, and the with* methods return the subclass type T for
     * chaining.
     */
    private static abstract class BaseItem<T> implements IDrawerItem {

        private String text;
        private int textRes = 0;
        private Object tag;

        public void setTag(Object obj) {
            this.tag = obj;
        }

        public T withTag(Object tag) {
            setTag(tag);
            //noinspection unchecked
            return (T) this;
        }

        public T withName(String text) {
            setName(text);
            //noinspection unchecked
            return (T) this;
        }

        public String getName() {
            return text;
        }

        public void setName(String text) {
            this.textRes = 0;
            this.text = text;
        }

        public Object getTag() {
            return tag;
        }

        /**
         * A row without a tag is disabled unless a subclass overrides this, as SwitchItem and
         * MenuItem do.
         */
        @Override
        public boolean isEnabled() {
            return getTag() != null;
        }

        /**
         * Every row reports -1, so rows cannot be told apart by identifier.
         */
        @Override
        public int getIdentifier() {
            return -1;
        }
    }

    /**
     * Adds an icon to BaseItem for the rows that show one.
     */
    public static abstract class ListItem<T> extends BaseItem<T> {

        private Drawable icon;

        public ListItem() {

        }

        public T withIcon(Drawable icon) {
            setIcon(icon);
            //noinspection unchecked
            return (T) this;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }
    }

}
