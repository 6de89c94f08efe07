/*
 * Lets the user pick a position on a Google Map and saves it through WatchFaceDataService.
 * onCreate asks the map fragment for the map asynchronously. onMapReady keeps the map, registers
 * this activity as the click and marker-drag listener, and places a draggable marker at the
 * coordinates last stored in the app preferences. A tap on the map replaces that marker and a
 * finished drag moves it, and both save the new position. onDestroy detaches the listeners.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.maps;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.service.WatchFaceDataService;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

    private static final String TAG = "MapsActivity";
    /**
     * Null until onMapReady runs; onDestroy checks it because the activity can be destroyed before
     * the map is delivered.
     */
    private GoogleMap mMap;
    /**
     * The single marker shown on the map; onMapClick removes it before adding the replacement, so
     * at most one marker is on the map.
     */
    Marker mCurrLocationMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // If the layout has no fragment with this id, the map never loads and none of the map
        // callbacks below fire.
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing the markers and detaching both listeners stops the map from calling back into
        // this activity after it is gone.
        if (mMap != null) {
            mMap.clear();
            mMap.setOnMapClickListener(null);
            mMap.setOnMarkerDragListener(null);
        }
        super.onDestroy();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Adds a draggable marker at the last saved position and moves the camera over it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Toast.makeText(getBaseContext(), R.string.gmapsHowTo, Toast.LENGTH_LONG).show();
        mMap = googleMap;

        // setMyLocationEnabled needs a location permission, so the blue dot is turned on only when
        // fine or coarse location is granted; the rest of the setup runs either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG,"onMapReady: Location not granted for maps access!");
        } else {
            // Visualise current position with a small blue circle
            mMap.setMyLocationEnabled(true);
        }

        // configure map controls and listeners
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerDragListener(this);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // get last saved position
        SharedPreferences prefs = AbstractMobileApplication.getInstance().getPrefs();
        // Both keys default to 0, so with nothing saved yet the marker and camera land on latitude
        // 0, longitude 0.
        float lat = prefs.getFloat("WEATHER_POSITION_LAT", 0);
        float lon = prefs.getFloat("WEATHER_POSITION_LON", 0);
        LatLng position = new LatLng(lat, lon);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.title(getResources().getString(R.string.gmapsPosition));
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        // Draggable, so that onMarkerDragEnd is called when the user moves this marker.
        markerOptions.draggable(true);

        mCurrLocationMarker = mMap.addMarker(markerOptions);
        // newLatLng only recentres the view and keeps the current zoom level; moveCamera jumps
        // there without animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(position)); // move the camera over the last weather position
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Null only before onMapReady has added the first marker; removing the old marker first
        // keeps a single marker on the map.
        if (mCurrLocationMarker != null)
            mCurrLocationMarker.remove();

        Logger.d(TAG,"onMapClick: position updated to " + latLng);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(getResources().getString(R.string.gmapsPosition));
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        markerOptions.draggable(true);
        mCurrLocationMarker = mMap.addMarker(markerOptions);
        // The coordinates are narrowed from double to float, so the saved value keeps only about
        // seven significant digits.
        WatchFaceDataService.saveLocation((float)latLng.latitude, (float)latLng.longitude);
    }

    /**
     * Drag start and intermediate moves are ignored; only the final position is saved, in
     * onMarkerDragEnd.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // The dragged marker is the one created in onMapReady or onMapClick; its final position is
        // saved with the same float narrowing as a tap.
        LatLng latLng = marker.getPosition();
        Logger.d(TAG,"onMarkerDragEnd: position updated to " + latLng);
        WatchFaceDataService.saveLocation((float)latLng.latitude, (float)latLng.longitude);
    }
}
