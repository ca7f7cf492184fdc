/*
 * Lists contact entries read from a per-country configuration file, whose name arrives in the
 * "target_content" argument, and acts on taps. An entry with no nested target and template
 * "contactCall" opens the dialer with the number from its phone configuration. Template
 * "contactMail" opens an email chooser addressed from its mail configuration. The country comes
 * from App.getLastLocation once per view creation and is reused for every lookup on tap.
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
import android.widget.ListView;
import android.widget.Toast;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.ConfigHandler;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.adapter.ContactAdapter;
import com.qualeren.qualeren.model.configuration.contact.ContactConfiguration;
import com.qualeren.qualeren.model.configuration.contact.ContactsConfiguration;
import com.qualeren.qualeren.model.configuration.contact.MailConfiguration;
import com.qualeren.qualeren.model.configuration.contact.PhoneConfiguration;
import com.qualeren.qualeren.view.StateToolbar;

public class ContactFragment extends Fragment {

    private String country;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        country = App.getLastLocation();

        // getArguments must be set by whoever creates this fragment. A missing "target_content"
        // key fails immediately with an explicit message, before any view is populated.
        String filename = getArguments().getString("target_content");
        if (filename == null) {
            throw new NullPointerException("A filename must be provided from the configuration");
        }

        ListView listView = (ListView) root.findViewById(android.R.id.list);
        // The configuration file is parsed into ContactsConfiguration, and its contact list
        // becomes the adapter items.
        listView.setAdapter(new ContactAdapter(
                getActivity(),
                ConfigHandler.load(
                        country,
                        filename,
                        ContactsConfiguration.class).getContacts()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactConfiguration item = (ContactConfiguration) parent.getAdapter().getItem(position);

                // Only entries without a nested target are handled. Those with one, and any
                // template other than the two below, do nothing on tap.
                if (item.getTarget().getTarget() == null) {
                    String template = item.getTarget().getTemplate();
                    String filename = item.getTarget().getContent();

                    if ("contactCall".equals(template)) {
                        PhoneConfiguration conf = ConfigHandler.load(country, filename, PhoneConfiguration.class);
                        // When the phone configuration says its URL is not accessible, a long
                        // toast is shown instead of opening the dialer.
                        if (conf.isURLAccessible()) {
                            // ACTION_DIAL only pre-fills the dialer. The user still places the
                            // call, so no call permission is involved.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + conf.getURL(getActivity())));
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), R.string.contact_not_supported, Toast.LENGTH_LONG).show();
                        }
                    } else if ("contactMail".equals(template)) {
                        MailConfiguration conf = ConfigHandler.load(country, filename, MailConfiguration.class);
                        String mail = conf.getURL(getActivity());
                        // The address and subject are encoded separately, so characters such as
                        // "?" or "&" in either one cannot break the mailto query.
                        String uriText =
                                "mailto:" + Uri.encode(mail) +
                                        "?subject=" + Uri.encode(getString(R.string.mail_subject));
                        // SENDTO with a mailto URI limits the chooser to apps that handle email.
                        // The chooser title is a fixed English string.
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse(uriText));
                        startActivity(Intent.createChooser(sendIntent, "Send email"));
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
            tb.showTitle();
            tb.setWhite();
            tb.setTitle(R.string.title_contact_fragment);
            tb.showIcon();
        } catch (ClassCastException ignored) {
        }
    }

}
