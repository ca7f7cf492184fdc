/*
 * Backs a ListView of itinerary routes. Each route row shows total distance, total duration,
 * walking distance and transport modes, and an optional footer row shows an "all results" label.
 * hasAllResults decides whether the footer exists, and getCount, getItemViewType and getView all
 * depend on it. The two view types keep route rows and the footer from being recycled into each
 * other.
 */
package com.qualeren.qualeren.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.itinerary.ItineraryRoute;

import java.util.Collections;
import java.util.List;

public class RouteAdapter extends BaseAdapter {

    /**********************/
    /**** ATTRIBUTES ******/
    /**********************/
    /*** Model ***/
    public List<ItineraryRoute> routes = Collections.emptyList();
    /**
     * While false, one footer row is appended after the routes.
     */
    public boolean hasAllResults = false;
    /*** Context ***/
    private Context mContext;
    /*** LayoutInflater ***/
    private LayoutInflater mInflater;

    /**********************/
    /**** CONSTRUCTOR *****/
    /**********************/
    public RouteAdapter(Context context){
        mContext = context;
    }

    /**
     * This constructor supplies the inflater directly. The context-only constructor creates one
     * lazily in getView.
     */
    public RouteAdapter(List<ItineraryRoute> routes, LayoutInflater inflater) {
        this.routes = routes;
        mInflater = inflater;
    }

    /**********************/
    /**** DATA SOURCE *****/
    /**********************/
    @Override
    public int getCount() {
        int footerRows = hasAllResults ? 0 : 1;
        // Three routes without all results give 4 rows. An empty route list gives 0 rows, with no
        // footer either.
        return routes.size() > 0 ? routes.size() + footerRows : 0;
    }

    @Override
    public Object getItem(int i) {
        return routes.get(i);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row, and only while results are incomplete, is the footer type: with 4
        // rows, position 3 is type 1.
        return !hasAllResults && position == getCount()-1 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {

            // The inflater is created on first use when only a context was given.
            if(mInflater == null && mContext != null)
                mInflater = LayoutInflater.from(mContext);
            // Views are inflated without a parent. A convertView is reused only for the same view
            // type because getViewTypeCount returns 2.
            if(getItemViewType(i) == 0) {
                convertView = mInflater.inflate(R.layout.subcell_details_route_item, null);
            }
            else
            {
                convertView = mInflater.inflate(R.layout.subcell_details_route_item_all_results, null);
            }
        }

        // Strings and colors come from App.getContext(), not mContext, because mContext is null
        // when the inflater constructor is used.
        if(getItemViewType(i) == 0) {
            TextView total_distance = (TextView) convertView.findViewById(R.id.subcell_details_distance_textView);
            Spannable distance = new SpannableString(String.format("%s %s", App.getContext().getResources().getString(R.string.results_routes_total_distance), routes.get(i).getFormattedTotalDistance()));
            // Each label is built as "label value". The whole text is first colored with the
            // primary color, then the label prefix is recolored. For a label of length 8,
            // characters 0 to 8 take the secondary color and the rest stay primary.
            distance.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.primary_text)), 0, distance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This secondary span covers only the label's length, so it must match the label
            // string passed to String.format above.
            distance.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.secondary_text)), 0, App.getContext().getResources().getString(R.string.results_routes_total_distance).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            total_distance.setText(distance);

            TextView total_duration = (TextView) convertView.findViewById(R.id.subcell_details_duration_textView);
            Spannable duration = new SpannableString(String.format("%s %s", App.getContext().getResources().getString(R.string.results_routes_total_durations), routes.get(i).getFormattedTotalDuration()));
            duration.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.primary_text)), 0, duration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            duration.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.secondary_text)), 0, App.getContext().getResources().getString(R.string.results_routes_total_durations).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            total_duration.setText(duration);

            TextView walking_distance = (TextView) convertView.findViewById(R.id.subcell_details_distance_walking_textView);
            Spannable walking = new SpannableString(String.format("%s %s", App.getContext().getResources().getString(R.string.results_routes_walking_distance), routes.get(i).getFormattedWalkingDistance()));
            walking.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.primary_text)), 0, walking.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            walking.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.secondary_text)), 0, App.getContext().getResources().getString(R.string.results_routes_walking_distance).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            walking_distance.setText(walking);

            TextView transport_modes = (TextView) convertView.findViewById(R.id.subcell_details_routes_connexions_textView);
            Spannable modes = new SpannableString(String.format("%s %s", App.getContext().getResources().getString(R.string.results_routes_transport_modes), routes.get(i).getFormattedTransportModes()));
            modes.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.primary_text)), 0, modes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            modes.setSpan(new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.secondary_text)), 0, App.getContext().getResources().getString(R.string.results_routes_transport_modes).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            transport_modes.setText(modes);
        }
        else{
            // The footer row only sets its label text and reads no route.
            TextView allresults = (TextView)  convertView.findViewById(R.id.subcell_details_route_item_all_results_textView);
            allresults.setText(App.getContext().getResources().getString(R.string.results_routes_all_results));
        }

        return convertView;
    }
}
