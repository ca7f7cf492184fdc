/*
 * Collects a trip request (departure and arrival as address and city, or the device position) plus
 * optional leave and return times, time types and transport modes, then opens
 * ItineraryRoutesActivity with the resolved ends. A search resolves the departure first and then
 * the arrival. Each end comes either from LocationManager (last known fix or a fresh update) or
 * from a geocoding call: one match is taken directly and several are offered in a list dialog. The
 * date, address and transport dialogs are child fragments that write back into this fragment's
 * fields and call its methods through getParentFragment. Transport choices persist as a bit mask
 * in shared preferences.
 */
package com.qualeren.qualeren.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.mikepenz.materialdrawer.R;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.activity.ItineraryRoutesActivity;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.model.itinerary.Geoloc;
import com.qualeren.qualeren.model.itinerary.ItineraryTransportMode;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.view.StateToolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements LocationListener itself so a position fix can resume the search flow in
 * onLocationChanged. The nested dialogs cast their parent fragment to this class, so they must be
 * shown through its child fragment manager.
 */
public class ItineraryFragment extends Fragment implements LocationListener {

    private EditText mDepartAddressField;
    private EditText mDepartCityField;
    private EditText mArrivalAddressField;
    private EditText mArrivalCityField;

    private CompoundButton mAdvancedSearchButton;
    private CompoundButton mRoundTripButton;

    private Button mLeaveDateButton;
    private Button mBackDateButton;

    private LocationManager mLocationManager;
    /**
     * Resolved ends of the trip. onResume clears them, selectDepartAddress, selectArrivalAddress
     * or onLocationChanged fill them, and startRouteFetch reads them.
     */
    private LatLng mDepartCoordinates;
    private LatLng mArrivalCoordinates;
    private String mArrivalAddress;
    private String mDepartAddress;

    /**
     * Both dates start at the moment the fragment is built. Only the date picker's OK replaces
     * them.
     */
    private Date mLeaveDate = new Date();
    private Date mBackDate = new Date();

    private Spinner mOutwardSpinner;
    private Spinner mReturnSpinner;
    /**
     * Recomputed from the address text on every checkGeolocUseAndFetch call, so the field text,
     * not these values, decides whether the device position is used.
     */
    private boolean mDepartUseUserGeoloc = false;
    private boolean mArrivalUseUserGeoloc = false;

    private View root;
    /**
     * One flag per transport mode, indexed by enum ordinal. The transport dialog's OK replaces the
     * whole array.
     */
    boolean[] mTransportsMode = new boolean[ItineraryTransportMode.values().length];
    /**
     * Static so the static getTransportName can reach it from the transport dialog's adapter. It
     * is shared by every instance and refilled by setTransportsName.
     */
    static List<String> mTransportsName = new ArrayList<>(ItineraryTransportMode.values().length);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Throws ClassCastException when the host is not a VinciActivity or its toolbar is not
            // a StateToolbar; that case is caught below.
            StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
            tb.showTitle();
            tb.setWhite();
            tb.setTitle(getArguments().getString("title_name"));
            tb.showIcon();
        } catch (ClassCastException e) {
            // Host has no StateToolbar, leave the toolbar as is
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept because updateOptions, startSearch and the network callbacks look views up from it
        // later.
        root = inflater.inflate(R.layout.fragment_itinerary, container, false);

        mDepartAddressField = (EditText) root.findViewById(R.id.depart_address);
        mDepartCityField = (EditText) root.findViewById(R.id.depart_city);
        mArrivalAddressField = (EditText) root.findViewById(R.id.arrival_address);
        mArrivalCityField = (EditText) root.findViewById(R.id.arrival_city);

        mAdvancedSearchButton = (CheckBox) root.findViewById(R.id.advanced_search);
        mRoundTripButton = (CompoundButton) root.findViewById(R.id.return_via);

        // One listener serves both checkboxes, and either change re-evaluates both visibility
        // groups, because return options depend on both boxes.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateOptions();
            }
        };

        mAdvancedSearchButton.setOnCheckedChangeListener(listener);
        mRoundTripButton.setOnCheckedChangeListener(listener);

        View transports = root.findViewById(R.id.transports);
        transports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransportsDialogFragment dialog = new TransportsDialogFragment();
                // The dialog edits a copy, kept in its arguments so that a recreated dialog has it
                // too. Cancel then leaves this fragment's flags unchanged, and only OK replaces them.
                Bundle args = new Bundle();
                args.putBooleanArray("preferences", mTransportsMode.clone());
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "transports");
            }
        });

        // Loaded before any transport dialog can open, so the copy handed to the dialog reflects
        // the saved choice. setTransportsName needs resources, which are available here.
        loadTransportsPreferences();
        setTransportsName();

        View geolocButton = root.findViewById(R.id.depart_gps_address);
        geolocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only writes the position marker text. checkGeolocUseAndFetch later recognises
                // that exact string and uses the device location instead of geocoding.
                geolocUser();
            }
        });

        View switchPlaces = root.findViewById(R.id.switch_itinerary_addresses);
        switchPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps text and flags. The flags are recomputed from the text at search time, so
                // the swapped text is what counts.
                String tempAddress = mArrivalAddressField.getText().toString();
                String tempCity = mArrivalCityField.getText().toString();
                boolean tempUserGeoloc = mArrivalUseUserGeoloc;
                mArrivalAddressField.setText(mDepartAddressField.getText().toString());
                mArrivalCityField.setText(mDepartCityField.getText().toString());
                mArrivalUseUserGeoloc = mDepartUseUserGeoloc;
                mDepartAddressField.setText(tempAddress);
                mDepartCityField.setText(tempCity);
                mDepartUseUserGeoloc = tempUserGeoloc;
            }
        });

        mBackDateButton = (Button) root.findViewById(R.id.return_time_button);
        mBackDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReturnDatePicker();
            }
        });

        mLeaveDateButton = (Button) root.findViewById(R.id.leave_time_button);
        mLeaveDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeaveDatePicker();
            }
        });

        // Gives both date buttons their initial text before the user picks anything.
        refreshDateButtons();
        View searchButton = root.findViewById(R.id.itinerary_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        mOutwardSpinner = (Spinner) root.findViewById(R.id.leave_type);
        mReturnSpinner = (Spinner) root.findViewById(R.id.return_type);
        // One adapter feeds both spinners. startRouteFetch only checks whether position 0 is
        // selected, so the array's first entry decides the meaning of the two "_type_depart"
        // extras.
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.araivedeparture_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOutwardSpinner.setAdapter(adapter);
        mReturnSpinner.setAdapter(adapter);

        // Uses the application context, so the manager is not tied to this fragment's activity.
        mLocationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the previous search's ends so a new search cannot reuse stale coordinates, then
        // re-applies view visibility from the current checkbox states.
        mDepartCoordinates = null;
        mArrivalCoordinates = null;
        mDepartAddress = null;
        mArrivalAddress = null;
        updateOptions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fix still awaited for a search is of no use once the form is gone.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Order matters. updateSearchOptions shows or hides the whole advanced group, including views
     * updateAROptions also handles, and updateAROptions then hides those again unless round trip
     * is also checked. Reversed, the return views would show with round trip unchecked.
     */
    private void updateOptions() {
        updateSearchOptions();
        updateAROptions();
    }

    private void updateSearchOptions() {
        if (mAdvancedSearchButton.isChecked()) {
            root.findViewById(R.id.leave_title).setVisibility(View.VISIBLE);
            root.findViewById(2131558665).setVisibility(View.VISIBLE);
            root.findViewById(R.id.leave_date_layout).setVisibility(View.VISIBLE);
            root.findViewById(2131558657).setVisibility(View.VISIBLE);
            root.findViewById(2131558658).setVisibility(View.VISIBLE);
            root.findViewById(2131558661).setVisibility(View.VISIBLE);
            root.findViewById(R.id.return_type_layout).setVisibility(View.VISIBLE);
            root.findViewById(R.id.transports).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.leave_title).setVisibility(View.GONE);
            root.findViewById(2131558665).setVisibility(View.GONE);
            root.findViewById(R.id.leave_date_layout).setVisibility(View.GONE);
            root.findViewById(2131558657).setVisibility(View.GONE);
            root.findViewById(2131558658).setVisibility(View.GONE);
            root.findViewById(2131558661).setVisibility(View.GONE);
            root.findViewById(R.id.return_type_layout).setVisibility(View.GONE);
            root.findViewById(R.id.transports).setVisibility(View.GONE);
        }
    }

    private void updateAROptions() {
        // Return views show only when both boxes are checked. With advanced on and round trip off,
        // they stay gone even though updateSearchOptions just made them visible.
        if (mAdvancedSearchButton.isChecked() && mRoundTripButton.isChecked()) {
            root.findViewById(2131558657).setVisibility(View.VISIBLE);
            root.findViewById(2131558661).setVisibility(View.VISIBLE);
            root.findViewById(R.id.return_type_layout).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(2131558657).setVisibility(View.GONE);
            root.findViewById(2131558661).setVisibility(View.GONE);
            root.findViewById(R.id.return_type_layout).setVisibility(View.GONE);
        }
    }

    private void geolocUser() {
        // The city is cleared because the marker text alone identifies a position-based departure.
        mDepartAddressField.setText(R.string.geoloc_address);
        mDepartCityField.setText("");
    }

    private void showLeaveDatePicker() {
        showDatePicker(mLeaveDate, true);
    }

    private void showReturnDatePicker() {
        showDatePicker(mBackDate, false);
    }

    /**
     * isLeave tells the dialog which of the two date fields its OK writes. Both pickers use the
     * tag "time".
     */
    private void showDatePicker(Date date, boolean isLeave) {
        DialogFragment dialog = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        args.putBoolean("isLeave", isLeave);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "time");
    }

    private void refreshDateButtons() {
        // TIME_12_24 unset (null) or "12" means 12-hour display; any other value gives 24-hour.
        String timeS = android.provider.Settings.System.getString(getActivity().getContentResolver(), android.provider.Settings.System.TIME_12_24);
        boolean is24h= !(timeS == null || timeS.equals("12"));

        // The resource format receives the date pattern and the time pattern as its two arguments.
        // In 12-hour mode "hh" gives hours 01 to 12, so 14:05 shows as "02:05" followed by the
        // locale's PM marker.
        String dateFormatString = String.format(getResources().getString(R.string.dateFormat_withTime),
                "dd/MM/yyyy",
                is24h ? "HH:mm" : "hh:mm a");

        // Formatted with the default locale, so the AM/PM marker follows the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
        mLeaveDateButton.setText(dateFormat.format(mLeaveDate));
        mBackDateButton.setText(dateFormat.format(mBackDate));
    }

    /**
     * Static so the system can recreate it from its arguments. It reaches the form only through
     * getParentFragment.
     */
    public static class DatePickerDialogFragment extends DialogFragment {

        private Date mCurrentDate;
        private boolean mIsLeave;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // A window feature has to be requested before content is added, so it is done here,
            // before onCreateView's view is installed.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.time_picker, container, false);

            final DatePicker datePicker = (DatePicker) view.findViewById(R.id.picker_date);
            Calendar calendar = Calendar.getInstance();
            // The date and the field it is for come through the arguments, so a dialog the
            // system recreates has them too.
            mCurrentDate = (Date) getArguments().getSerializable("date");
            mIsLeave = getArguments().getBoolean("isLeave");
            calendar.setTime(mCurrentDate);
            datePicker.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            final TimePicker timePicker = (TimePicker) view.findViewById(R.id.picker_time);
            String timeS = android.provider.Settings.System.getString(getActivity().getContentResolver(), android.provider.Settings.System.TIME_12_24);
            boolean is24h= !(timeS == null || timeS.equals("12"));

            timePicker.setIs24HourView(is24h);
            // setCurrentHour always takes 0 to 23, whatever the display mode. HOUR_OF_DAY fits
            // both.
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            Button button = (Button) view.findViewById(R.id.picker_ok);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts from the current instant and overwrites only the date, hour and
                    // minute. Seconds and milliseconds come from the moment OK is pressed: picking
                    // 14:05 at 09:12:37.250 gives 14:05:37.250.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    // Writes the chosen field directly on the parent, then refreshes its buttons
                    // so the new value shows at once.
                    if (mIsLeave)
                        ((ItineraryFragment) getParentFragment()).mLeaveDate = calendar.getTime();
                    else
                        ((ItineraryFragment) getParentFragment()).mBackDate = calendar.getTime();
                    ((ItineraryFragment) getParentFragment()).refreshDateButtons();
                    dismiss();
                }
            });
            button = (Button) view.findViewById(R.id.picker_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return view;
        }
    }

    /**
     * The caller assigns the address list after newInstance and before show. Only the
     * departure/arrival flag travels in the arguments.
     */
    public static class AddressListDialogFragment extends DialogFragment {

        private boolean mDepartureSelection;
        public List<Geoloc.Address> addresses;
        /**
         * The adapter reads the outer list on each call, so an assignment made before show is
         * enough.
         */
        private AddressAdapter mAdapter = new AddressAdapter();

        public static AddressListDialogFragment newInstance(boolean isDepartureSelection) {
            AddressListDialogFragment frag = new AddressListDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("isDeparture", isDepartureSelection);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mDepartureSelection = getArguments().getBoolean("isDeparture");
            // A dialog the system recreates has lost its addresses, and the form its search, so it
            // closes as on cancel.
            if (addresses == null) {
                addresses = new ArrayList<>();
                dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_title, null);

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(mDepartureSelection ? getResources().getString(R.string.geoloc_departure_select) :
                    getResources().getString(R.string.geoloc_arrival_select));

            ListView list = (ListView) view.findViewById(R.id.content_list_view);
            list.setAdapter(mAdapter);
            list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_color)));
            list.setDividerHeight(1);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A departure pick goes on to resolve the arrival; an arrival pick opens the
                    // routes screen. Either way, this dialog closes.
                    ItineraryFragment itineraryFragment = (ItineraryFragment) getParentFragment();
                    if (mDepartureSelection)
                        itineraryFragment.selectDepartAddress(addresses.get(i));
                    else
                        itineraryFragment.selectArrivalAddress(addresses.get(i));
                    dismiss();
                }
            });

            // Hides the host's loader so the form leaves its busy state when the user abandons the
            // choice.
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().findViewById(R.id.itinerary_loader).setVisibility(View.GONE);
                            dismiss();
                        }
                    }
            );
            builder.setView(view);
            Dialog dialog = builder.create();
            // Hides the loader on any key event and returns false, so the dialog still handles the
            // key normally; back, for instance, still closes it.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    getActivity().findViewById(R.id.itinerary_loader).setVisibility(View.GONE);
                    return false;
                }
            });
            return dialog;
        }

        private class AddressAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return addresses.size();
            }

            @Override
            public Object getItem(int i) {
                return addresses.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Reuses a recycled row view when the list supplies one.
                if (view == null) {
                    view = getActivity().getLayoutInflater()
                            .inflate(2130903128, null);
                }

                TextView title = (TextView) view.findViewById(2131558695);
                title.setText(addresses.get(i).getDisplayAddress());
                return view;
            }
        }
    }

    /**
     * Returns null when the names list holds fewer entries than the position, for instance before
     * setTransportsName has run.
     */
    private static String getTransportName(int position) {
        return (position < mTransportsName.size() ? mTransportsName.get(position) : null);
    }

    /**
     * Cleared first because the list is static and would otherwise grow on every view creation.
     * Names are added in enum declaration order, and a mode with no case here adds no entry.
     */
    private void setTransportsName() {
        mTransportsName.clear();
        for (ItineraryTransportMode mode : ItineraryTransportMode.values()) {
            switch (mode) {
                case BUS:
                    mTransportsName.add(getResources().getString(R.string.itinerary_bus));
                    break;
                case METRO:
                    mTransportsName.add(getResources().getString(R.string.itinerary_metro));
                    break;
                case TRAIN:
                    mTransportsName.add(getResources().getString(R.string.itinerary_train));
                    break;
                case RER:
                    mTransportsName.add(getResources().getString(R.string.itinerary_rer));
                    break;
                case VOITURE:
                    mTransportsName.add(getResources().getString(R.string.itinerary_car));
                    break;
                case TRAMWAY:
                    mTransportsName.add(getResources().getString(R.string.itinerary_tramway));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Edits only the array passed in its arguments. OK hands that array to the parent; cancel
     * discards it.
     */
    public static class TransportsDialogFragment extends DialogFragment {

        private boolean[] mPreferences;
        private TransportsAdapter mAdapter;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mPreferences = getArguments().getBooleanArray("preferences");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_title, null);

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(getResources().getString(R.string.itinerary_transports_title));

            ListView list = (ListView) v.findViewById(R.id.content_list_view);
            mAdapter = new TransportsAdapter();
            // A row click flips the stored flag through the checkbox, whose own listener then
            // writes mPreferences.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CompoundButton check = ((CompoundButton) view.findViewById(R.id.transport_check));
                    check.setChecked(!mPreferences[position]);
                }
            });
            list.setAdapter(mAdapter);

            builder.setView(v);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ItineraryFragment itineraryFragment = (ItineraryFragment) getParentFragment();
                        // The parent takes this very array object, then persists it as a bit mask.
                        itineraryFragment.mTransportsMode = mPreferences;
                        itineraryFragment.saveTransportsPreferences();
                        dismiss();
                    }
                }
            );
            builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }
            );
            return builder.create();
        }

        private class TransportsAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return mPreferences.length;
            }

            @Override
            public Object getItem(int position) {
                // Rows need no item object; getView reads mPreferences by position.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater()
                            .inflate(R.layout.transport_list_item, null);
                }
                TextView name = (TextView) convertView.findViewById(R.id.transport_title);
                name.setText(getTransportName(position));

                CompoundButton check = ((CompoundButton) convertView.findViewById(R.id.transport_check));
                // The listener is removed before setChecked so that binding a recycled row does
                // not fire the previous row's listener and write into the wrong position.
                check.setOnCheckedChangeListener(null);
                check.setChecked(mPreferences[position]);
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mPreferences[position] = isChecked;
                        // Redraws the rows so every checkbox matches the array.
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            }
        }
    }

    private void startSearch() {
        // Each end needs at least an address or a city. The departure is checked first, so only
        // one alert shows at a time.
        if ((mDepartAddressField.getText() == null || mDepartAddressField.getText().length() == 0)
                && (mDepartCityField.getText() == null || mDepartCityField.getText().length() == 0)) {
            DialogFragment dialog = AlertDialogFragment.newInstance(R.string.itinerary_title,
                    R.string.itinerary_departure_fields_required);
            dialog.show(getChildFragmentManager(), "dialog");
        } else if ((mArrivalAddressField.getText() == null || mArrivalAddressField.getText().length() == 0)
                && (mArrivalCityField.getText() == null || mArrivalCityField.getText().length() == 0)) {
            DialogFragment dialog = AlertDialogFragment.newInstance(R.string.itinerary_title,
                    R.string.itinerary_arrival_fields_required);
            dialog.show(getChildFragmentManager(), "dialog");
        } else {
            // The loader stays visible until startRouteFetch, an error path, or the address
            // dialog's cancel hides it.
            root.findViewById(R.id.itinerary_loader).setVisibility(View.VISIBLE);
            // The departure is resolved first. The arrival follows from selectDepartAddress or
            // onLocationChanged.
            checkGeolocUseAndFetch(true);
        }
    }

    /**
     * Once the departure is set, the arrival is resolved next.
     */
    private void selectDepartAddress(Geoloc.Address address) {
        mDepartCoordinates = address.getLocation();
        mDepartAddress = address.getDisplayAddress();
        checkGeolocUseAndFetch(false);
    }

    private void selectArrivalAddress(Geoloc.Address address) {
        mArrivalCoordinates = address.getLocation();
        mArrivalAddress = address.getDisplayAddress();
        startRouteFetch();
    }

    /**
     * Both flags are refreshed from the current text. The depart argument chooses which pair of
     * fields this call resolves.
     */
    private void checkGeolocUseAndFetch(boolean depart) {
        mDepartUseUserGeoloc = mDepartAddressField.getText().toString().equals(getResources().getString(R.string.geoloc_address));
        mArrivalUseUserGeoloc = mArrivalAddressField.getText().toString().equals(getResources().getString(R.string.geoloc_address));
        boolean useGeoloc = depart ? mDepartUseUserGeoloc : mArrivalUseUserGeoloc;
        EditText addressField = depart ? mDepartAddressField : mArrivalAddressField;
        EditText cityField = depart ? mDepartCityField : mArrivalCityField;

        if (useGeoloc) {
            // Tries GPS's last known fix first, then the network provider's.
            Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown == null) {
                lastKnown = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastKnown != null) {
                onLocationChanged(lastKnown);
            } else {
                // Listens on both providers with no minimum time and a 500-metre minimum distance.
                // The first fix from either one continues the flow, since onLocationChanged
                // removes both registrations.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 500, this);
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 500, this);
            }
        } else {
            // The address goes under "chp1" and the city under "chp2". An empty field is left out,
            // so a city alone still makes a valid query.
            Map<String, String> query = new HashMap<>();
            if (!TextUtils.isEmpty(addressField.getText()))
                query.put("chp1", addressField.getText().toString());
            if (!TextUtils.isEmpty(cityField.getText()))
                query.put("chp2", cityField.getText().toString());
            ApiManager.getGeolocApiManager().getGeoloc(query, new Callback<Geoloc>() {
                @Override
                public void success(Geoloc geoloc, Response response) {
                    // A non-empty error text from the service ends the flow and is shown as is.
                    if (!TextUtils.isEmpty(geoloc.getError())) {
                        root.findViewById(R.id.itinerary_loader).setVisibility(View.GONE);
                        DialogFragment alert = AlertDialogFragment.newInstance(R.string.app_name,
                                geoloc.getError());
                        alert.show(getChildFragmentManager(), "error");
                    } else {
                        // No match stops the search, exactly one continues without asking, and
                        // several open the address list dialog.
                        if (geoloc.getAddresses().size() == 0) {
                            root.findViewById(R.id.itinerary_loader).setVisibility(View.GONE);
                            DialogFragment alert = AlertDialogFragment.newInstance(R.string.itinerary_title,
                                    R.string.itinerary_no_address_found);
                            alert.show(getChildFragmentManager(), "no_adress");
                        } else if (geoloc.getAddresses().size() == 1) {
                            if (depart)
                                selectDepartAddress(geoloc.getAddresses().get(0));
                            else
                                selectArrivalAddress(geoloc.getAddresses().get(0));
                        } else {
                            DialogFragment dialog = AddressListDialogFragment.newInstance(depart);
                            ((AddressListDialogFragment) dialog).addresses = geoloc.getAddresses();
                            dialog.show(getChildFragmentManager(), "address_fragment");
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The flow stops here too: the loader is hidden and the user told.
                    root.findViewById(R.id.itinerary_loader).setVisibility(View.GONE);
                    DialogFragment alert = AlertDialogFragment.newInstance(R.string.itinerary_title,
                            R.string.generic_error);
                    alert.show(getChildFragmentManager(), "error");
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removed first so later fixes cannot run the flow a second time.
        mLocationManager.removeUpdates(this);
        // When both ends use the position, both get the same coordinates and the route screen
        // opens at once. Otherwise only one end uses it and the matching branch below continues.
        if (mArrivalUseUserGeoloc && mDepartUseUserGeoloc) {
            mArrivalCoordinates = new LatLng(location.getLatitude(), location.getLongitude());
            mArrivalAddress = getResources().getString(R.string.geoloc_address);
            mDepartCoordinates = new LatLng(location.getLatitude(), location.getLongitude());
            mDepartAddress = getResources().getString(R.string.geoloc_address);
            startRouteFetch();
        } else {
            // Reached after a departure-by-position search, and it goes on to geocode the arrival.
            if (mDepartUseUserGeoloc) {
                mDepartCoordinates = new LatLng(location.getLatitude(), location.getLongitude());
                mDepartAddress = getResources().getString(R.string.geoloc_address);
                checkGeolocUseAndFetch(false);
            }
            // Reached when only the arrival uses the position, after the departure was already
            // resolved, so the route can be fetched.
            if (mArrivalUseUserGeoloc) {
                mArrivalCoordinates = new LatLng(location.getLatitude(), location.getLongitude());
                mArrivalAddress = getResources().getString(R.string.geoloc_address);
                startRouteFetch();
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    private void startRouteFetch() {
        // Hides the loader before leaving, so the form is idle when the user comes back.
        root.findViewById(R.id.itinerary_loader).setVisibility(View.GONE);
        Intent intent = new Intent(getActivity(), ItineraryRoutesActivity.class);
        intent.putExtra("depart_geoloc", mDepartCoordinates);
        intent.putExtra("depart_address", mDepartAddress);
        intent.putExtra("arrival_geoloc", mArrivalCoordinates);
        intent.putExtra("arrival_address", mArrivalAddress);
        intent.putExtra("is_advanced", mAdvancedSearchButton.isChecked());
        // Dates travel as epoch milliseconds.
        intent.putExtra("leave_date", mLeaveDate.getTime());
        intent.putExtra("leave_type_depart", mOutwardSpinner.getSelectedItemPosition() == 0);
        intent.putExtra("can_return", mRoundTripButton.isChecked());
        intent.putExtra("return_date", mBackDate.getTime());
        intent.putExtra("return_type_depart", mReturnSpinner.getSelectedItemPosition() == 0);
        // The boolean array indexed by enum ordinal, not the saved bit mask.
        intent.putExtra("transports", mTransportsMode);
        startActivity(intent);
    }

    private void loadTransportsPreferences() {
        // -1 marks that nothing has been saved yet, and then every mode is enabled.
        long val = App.getContext().getSharedPreferences().getLong("ITINERARY_TRANSPORTS_KEY", -1);
        Log.d("VP", "Preferences to load : " + val);
        if (val == -1) {
            for (int i = 0; i < mTransportsMode.length; ++i) {
                mTransportsMode[i] = true;
            }
        } else {
            for (ItineraryTransportMode mode : ItineraryTransportMode.values()) {
                // ordinal picks the array slot and index picks the bit. A saved value of 5 enables
                // the modes whose index is 0 or 2.
                mTransportsMode[mode.ordinal()] = ((1L << mode.index) & val) != 0;
            }
        }
    }

    private void saveTransportsPreferences() {
        // Each enabled mode sets the bit at its index
        long valueToSave = 0;
        for (ItineraryTransportMode mode : ItineraryTransportMode.values()) {
            // Each enabled mode adds its own power of two. Modes with index 1 and 3 enabled give 2
            // + 8 = 10, which loadTransportsPreferences decodes back.
            valueToSave += (mTransportsMode[mode.ordinal()] ? 1L : 0) << mode.index;
        }
        SharedPreferences prefs = App.getContext().getSharedPreferences();
        Log.d("VP", "Preferences to save : " + valueToSave);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("ITINERARY_TRANSPORTS_KEY", valueToSave);
        // commit writes synchronously, so the mask is stored before the dialog closes.
        editor.commit();
    }
}
