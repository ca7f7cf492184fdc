/*
 * Shared base of item detail screens. Subclasses supply the item's coordinates, phone number and
 * distance computation, and this class supplies the user's position and the dial and directions
 * intents. setView reads the last known position and hands it to computeDistance; call and
 * itinerary build their intents from the subclass getters each time they run.
 */
package com.qualeren.qualeren.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import com.qualeren.qualeren.utils.PhoneFormatter;

/**
 * Base of the detail screens for one located item. A subclass sets its layout, loads its item and
 * then calls setView, which computes the distance from the user's last known location. The call
 * and itinerary actions are public (View) handlers, reachable with android:onClick="call" and
 * android:onClick="itinerary" in a subclass layout.
 */
public abstract class DetailActivity extends VinciActivity {

    /**
     * Called at most once per setView, and only with a non-null location.
     */
    protected abstract void computeDistance(Location userLocation);

    protected abstract Double getItemLatitude();

    protected abstract Double getItemLongitude();

    protected abstract String getItemPhone();

    /**
     * Must run after the subclass has loaded its item, since computeDistance reads it.
     */
    protected void setView() {
        Location userLocation = getLastKnownLocation();
        if (userLocation != null)
            computeDistance(userLocation);
    }

    /**
     * GPS first, network as fallback. Returns null when neither provider has a fix, and then no
     * distance is computed.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnown == null)
            lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return lastKnown;
    }

    public void call(View view) {
        String phone = getItemPhone();
        // ACTION_DIAL only opens the dialer with the number; nothing happens without a number.
        if (phone != null && !phone.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // PhoneFormatter reformats the number before it is parsed as the dial URI.
            intent.setData(Uri.parse(PhoneFormatter.intentFormattedPhone(phone)));
            startActivity(intent);
        }
    }

    public void itinerary(View view) {
        // Coordinates go into daddr as "lat,lng": 50.85 and 4.35 give daddr=50.85,4.35.
        // ACTION_VIEW leaves the system to choose the app that opens the URI.
        String uri = "http://maps.google.com/maps?daddr=" + getItemLatitude() + "," + getItemLongitude();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
