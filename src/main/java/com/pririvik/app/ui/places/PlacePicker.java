/*
 * Runs a full-screen place picker in which the user chooses a location by autocomplete search, by
 * tapping the map, from the device's position or from a list of nearby places. Every route ends in
 * selectPlace(Location), which records the choice in a static field, updates the header text,
 * moves the map marker and asks PlaceFinder for nearby places. Map readiness (getMapAsync) and
 * Google API connection arrive asynchronously, so initMap and the location callbacks each check
 * what is already known before selecting anything. After RESULT_OK the caller reads the choice
 * through getLocation, and IntentBuilder produces the launching intent with its optional extras.
 */
package com.pririvik.app.ui.places;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.googleapis.PlaceFinder;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.recyclerview.decoration.SimpleDividerItemDecoration;
import com.pririvik.app.ui.views.PririvikImageView;
import com.pririvik.app.util.Utils;

import java.util.List;

public class PlacePicker extends BaseFragmentActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener
{
    /**
     * Spans latitudes -85 to 85 and every longitude, so the region handed to the autocomplete
     * adapter covers nearly the whole globe.
     */
    private static final LatLngBounds BOUNDS_GREATER = new LatLngBounds(
            new LatLng(-85, -180), new LatLng(85, 180));
    /**
     * Extra keys shared by IntentBuilder and this activity; initMap uses the starting position
     * only when both coordinate keys are present.
     */
    private static final String LATITUDE = "LATITUDE";
    private static final String LONGITUDE = "LONGITUDE";
    private static final String SHOW_ONLY_CITIES = "SHOW_ONLY_CITIES";
    private static final float DEFAULT_DETAIL_ZOOM = 12;

    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;
    private Marker marker;
   /**
    * Static, so the current selection outlives the activity and getLocation can read it after
    * finish; the nearby-places callback also compares against it to drop stale responses.
    */
   private static Location location;

    /**
     * Last fused-provider fix, kept so initMap can use it if the fix arrived before the map was
     * ready.
     */
    private android.location.Location myLocation;


    private TextView txtCurrentLocationTitle, txtCurrentLocationDetail;
    private ProgressBar autocompleteProgress, nearbyProgressbar;
    private RecyclerView nearbyList;
    private NearbyPlacesAdapter nearbyPlacesAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_picker_activity_layout);
        overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.nothing);

        // Cleared so a selection from an earlier picker is not returned, and so onLocationChanged
        // sees null and may auto-select the device position.
        location=null;
        autocompleteProgress = (ProgressBar) findViewById(R.id.progressBar);
        nearbyProgressbar = (ProgressBar) findViewById(R.id.nearbyProgressbar);
        txtCurrentLocationTitle = (TextView) findViewById(R.id.txtPlaceTitle);
        txtCurrentLocationDetail = (TextView) findViewById(R.id.txtPlaceDetail);

        txtCurrentLocationTitle.setTextColor(ContextCompat.getColor(this, R.color.blue_normal));
        ImageView imgPlaceIcon = (ImageView) findViewById(R.id.imgPlaceIcon);
        // The cast holds only while the icon's parent in the layout is a RelativeLayout; any other
        // parent throws ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgPlaceIcon.getLayoutParams();
        layoutParams.leftMargin = Utils.convertDpToPixel(5);

        // Accepts the currently selected location as the result
        findViewById(R.id.placeListItemContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries no data; the caller reads the selection from getLocation,
                // which is null if nothing was ever selected.
                setResult(RESULT_OK);
                finish();
            }
        });

        nearbyList = (RecyclerView) findViewById(R.id.nearbyList);
        nearbyList.setLayoutManager(new LinearLayoutManager(this));
        nearbyList.addItemDecoration(new SimpleDividerItemDecoration(this));
        nearbyPlacesAdapter = new NearbyPlacesAdapter();
        nearbyList.setAdapter(nearbyPlacesAdapter);

        // enableAutoManage ties the client to this activity's lifecycle and routes connection
        // failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        final AutoCompleteTextView mAutocompleteView = (AutoCompleteTextView) findViewById(R.id.autocomplete_places);
        final PlaceAutocompleteAdapter mAdapter = new PlaceAutocompleteAdapter(this, android.R.layout.simple_list_item_1,
                mGoogleApiClient, BOUNDS_GREATER, null);
        mAutocompleteView.setAdapter(mAdapter);
        mAutocompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Autocomplete items only carry an id, so the full details are fetched
                // asynchronously by selectPlace(String).
                final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
                selectPlace(item.placeId.toString());
            }
        });

        mGoogleApiClient.connect();

        ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                initMap();
            }
        });
    }

    /**
     * Called both when the map is ready and when the API connection fails; it returns early if the
     * map has not arrived yet.
     */
    private void initMap() {
        if (mMap == null) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        // A position passed in the intent takes precedence, and the device location is then never
        // auto-selected here.
        if (bundle != null && bundle.containsKey(LATITUDE) && bundle.containsKey(LONGITUDE)) {
            selectPlace(new LatLng(bundle.getDouble(LATITUDE), bundle.getDouble(LONGITUDE)));
        }
        else {
            // Covers the case where the fused provider delivered a fix before the map was ready.
            if (myLocation != null) {
                selectPlace(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            }
            // One-shot listener: the first my-location update from the map selects that point and
            // then unregisters itself.
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(android.location.Location location) {
                    selectPlace(new LatLng(location.getLatitude(), location.getLongitude()));
                    mMap.setOnMyLocationChangeListener(null);
                }
            });
        }

        // The my-location layer and its button are enabled only once fine-location permission is
        // granted.
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                android.location.Location location = mMap.getMyLocation();
                if (location != null) {
                    selectPlace(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                // Returning false lets the map carry out its default behaviour of moving the
                // camera to the user's position.
                return false;
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                selectPlace(latLng);
            }
        });
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);

    }

    /**
     * Shows both the list spinner and the search spinner while the detail lookup runs; the
     * callback passes whatever it receives, including null, to selectPlace(Location).
     */
    private void selectPlace(String placeID) {
        setUpdating();

        autocompleteProgress.setVisibility(View.VISIBLE);

        PlaceFinder.findPlaceDetail(placeID, new Callback<Location>() {
            @Override
            public void call(Location location) {
                autocompleteProgress.setVisibility(View.GONE);
                selectPlace(location);
            }
        });
    }

    /**
     * The new Location has only coordinates and no placeName, so the header falls back to the
     * "select this location" text with the raw coordinates.
     */
    private void selectPlace(LatLng latLng) {
        Location location = new Location();
        location.latitude = latLng.latitude;
        location.longitude = latLng.longitude;

        selectPlace(location);
    }

    /**
     * setUpdating and the static assignment come before the nearby request, so the callback's
     * identity check can recognise a selection that a later one has replaced.
     */
    private void selectPlace(final Location location) {
        setUpdating();
        PlacePicker.location = location;
        // A null place clears the nearby list, hides the spinner and shows the "unknown" title
        // without moving the map.
        if (location == null) {
            nearbyPlacesAdapter.setLocation(null);
            nearbyList.setVisibility(View.VISIBLE);
            nearbyProgressbar.setVisibility(View.GONE);

            txtCurrentLocationTitle.setText(R.string.unknown);
            txtCurrentLocationDetail.setVisibility(View.GONE);
        }
        else {
            moveCameraTo(location.latitude, location.longitude);
            txtCurrentLocationDetail.setVisibility(View.VISIBLE);
            if (Utils.isNotEmpty(location.placeName)) {
                txtCurrentLocationTitle.setText(location.placeName);
                txtCurrentLocationDetail.setText(location.placeAddress);
            }
            else {
                txtCurrentLocationTitle.setText(R.string.select_this_location);
                // Plain double concatenation; a tap at latitude 48.2, longitude 16.37 displays
                // "(48.2,16.37)".
                txtCurrentLocationDetail.setText("(" + location.latitude + "," + location.longitude + ")");
            }

            boolean showOnlyCities = getIntent().getBooleanExtra(SHOW_ONLY_CITIES, false);

            PlaceFinder.findNearbyPlaces(location.latitude, location.longitude, showOnlyCities, new Callback<List<Location>>() {
                @Override
                public void call(List<Location> locations) {
                    // Reference equality drops responses for a place that has since been
                    // superseded; a null list leaves the spinner showing.
                    if (locations != null && PlacePicker.location == location) {
                        nearbyPlacesAdapter.setLocation(locations);
                        nearbyList.setVisibility(View.VISIBLE);
                        nearbyProgressbar.setVisibility(View.GONE);
                    }
                }
            } );
        }
    }

    /**
     * Puts the header and nearby list into a loading state; selectPlace(Location) or its callbacks
     * restore them.
     */
    private void setUpdating() {
        nearbyList.setVisibility(View.GONE);
        nearbyProgressbar.setVisibility(View.VISIBLE);
        txtCurrentLocationTitle.setText(R.string.updating_location);
        txtCurrentLocationDetail.setVisibility(View.GONE);
    }

    private void moveCameraTo(double latitude, double longitude) {
        moveCameraTo(new LatLng(latitude, longitude));
    }

    /**
     * The previous marker is removed first, so at most one marker is shown; the camera animates to
     * the target at zoom 12.
     */
    private void moveCameraTo(LatLng target) {
        if (mMap != null) {
            if (marker != null) {
                marker.remove();
            }
            marker = mMap.addMarker(new MarkerOptions().position(target).draggable(true));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(target)
                    .zoom(DEFAULT_DETAIL_ZOOM)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }






    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The map is still set up after a failure, so tapping the map keeps working without the
        // Places and location services.
        showToast(R.string.google_api_connection_error);
        initMap();
    }


    /**
     * Read by the caller after RESULT_OK; it returns the last selection, or null if none was made.
     */
    public static Location getLocation() {
        return location;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Location permission is requested only after the client connects, because the update
        // request needs a connected client; result[0] belongs to the single permission passed.
        PermissionsRequest.request(this, R.string.permission_location_map, true, new PermissionsCallback() {
            @Override
            public void onResult(Boolean... result) {
                if (result[0]) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), PlacePicker.this);
                }
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Auto-selects the device position only if nothing is selected yet and no starting latitude
     * was supplied, then stops updates so only the first fix is used.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {

        myLocation = location;
        if (PlacePicker.location == null && !getIntent().hasExtra(LATITUDE)) {
            selectPlace(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-out animation that mirrors the slide-in from onCreate.
        overridePendingTransition(R.anim.nothing,R.anim.slide_out_to_bottom);
    }

    /**
     * Lists the nearby places from the latest accepted response; a null list yields zero items.
     */
    class NearbyPlacesAdapter extends RecyclerView.Adapter<NearbyPlacesAdapter.ViewHolder> {

        private List<Location> locations;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.place_list_item, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the clicked view, so the chosen nearby place becomes
                    // the static selection before the activity finishes with RESULT_OK.
                    int itemPosition = nearbyList.getChildAdapterPosition(v);
                    PlacePicker.location = locations.get(itemPosition);
                    setResult(RESULT_OK);
                    finish();
                }
            });
            return new ViewHolder(view);
        }

        /**
         * The list is replaced as a whole and every row is rebound.
         */
        public void setLocation(List<Location> locations) {
            this.locations = locations;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Location location = locations.get(position);
            holder.placeIcon.displayImage(location.placeIcon);
            holder.placeTitle.setText(location.placeName);
            holder.placeDetail.setText(location.placeAddress);
        }

        @Override
        public int getItemCount() {
            return locations == null ? 0 : locations.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView placeTitle, placeDetail;
            PririvikImageView placeIcon;

            public ViewHolder(View itemView) {
                super(itemView);
                placeTitle = (TextView) itemView.findViewById(R.id.txtPlaceTitle);
                placeDetail = (TextView) itemView.findViewById(R.id.txtPlaceDetail);
                placeIcon = (PririvikImageView) itemView.findViewById(R.id.imgPlaceIcon);
            }
        }
    }

    /**
     * Builds the launching intent; the coordinate extras are added only when a LatLng was set,
     * while the cities-only flag is always written and defaults to false.
     */
    public static class IntentBuilder {
        private LatLng latLng;
        private boolean showCitiesOnly;

        public Intent build(Activity activity) {
            Intent intent = new Intent(activity, PlacePicker.class);
            if (latLng != null) {
                intent.putExtra(LATITUDE, latLng.latitude);
                intent.putExtra(LONGITUDE, latLng.longitude);
            }
            intent.putExtra(SHOW_ONLY_CITIES, showCitiesOnly);
            return intent;
        }

        public void setLatLng(LatLng latLng) {
            this.latLng = latLng;
        }
        public void setShowCitiesOnly(boolean showCitiesOnly) {
            this.showCitiesOnly = showCitiesOnly;
        }
    }
}
