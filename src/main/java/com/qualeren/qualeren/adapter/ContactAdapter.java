/*
 * Feeds a ListView with contact entries, one ContactItemView per ContactConfiguration. Each row
 * shows a title, an icon and, for call or mail targets, a subtitle. The subtitle is built by
 * loading a phone or mail configuration for the app's last location and inserting its URL into the
 * item's subtitle format.
 */
package com.qualeren.qualeren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.ConfigHandler;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.configuration.contact.ContactConfiguration;
import com.qualeren.qualeren.model.configuration.contact.MailConfiguration;
import com.qualeren.qualeren.model.configuration.contact.PhoneConfiguration;
import com.qualeren.qualeren.view.ContactItemView;

import java.util.List;

public class ContactAdapter extends BaseAdapter {

    /**********************/
    /**** ATTRIBUTES ******/
    /**********************/
    /*** Context ***/
    private final Context mContext;
    /*** Model ***/
    private final List<ContactConfiguration> mContactList;

    /**********************/
    /**** CONSTRUCTOR *****/
    /**********************/
    public ContactAdapter(Context context, List<ContactConfiguration> contactList) {
        this.mContext = context;
        this.mContactList = contactList;
    }

    /**********************/
    /**** DATA SOURCE *****/
    /**********************/
    @Override
    public boolean isEnabled(int position) {
        // Rows without a target cannot be tapped.
        ContactConfiguration item = mContactList.get(position);
        return item.getTarget() != null;
    }

    @Override
    public int getCount() {
        return mContactList.size();
    }

    @Override
    public Object getItem(int position) {
        return mContactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so equal items get equal ids.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Reused views are cast directly, so the subcell_contact_item layout root has to be a
        // ContactItemView.
        ContactItemView contactItemView = (ContactItemView) (convertView == null ? LayoutInflater.from(mContext).inflate(R.layout.subcell_contact_item, viewGroup, false) : convertView);
        ContactConfiguration item = mContactList.get(position);
        contactItemView.setTitle(item.getTitle(mContext));
        // The subtitle is cleared first so a recycled view does not keep the previous row's
        // subtitle when this row has none.
        contactItemView.setSubtitle(null);
        String secondLabel = null;
        // A subtitle is only built for targets without a nested target. The template picks the
        // configuration type, and the content names the file to load.
        if (item.getTarget() != null && item.getTarget().getTarget() == null) {
            String template = item.getTarget().getTemplate();
            String filename = item.getTarget().getContent();
            if ("contactCall".equals(template)) {
                PhoneConfiguration phone = ConfigHandler.load(App.getLastLocation(), filename, PhoneConfiguration.class);
                secondLabel = phone.getURL(mContext);
            } else if ("contactMail".equals(template)) {
                MailConfiguration mail = ConfigHandler.load(App.getLastLocation(), filename, MailConfiguration.class);
                secondLabel = mail.getURL(mContext);
            }
            // The item's subtitle is used as a format string, with the loaded URL filling its
            // placeholder.
            if (secondLabel != null)
                contactItemView.setSubtitle(String.format(item.getSubtitle(mContext), secondLabel));
        }
        contactItemView.setIcon(item.getImage(mContext));
        return contactItemView;
    }
}
