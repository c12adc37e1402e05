/*
 * Shows a map where the user picks a point and returns that point's coordinates to the hosting
 * FrameAC. The "currentLocation" argument, a "lat,lon" string, sets the first camera view and an
 * "Actual" marker, and each time the camera stops, newLocation is overwritten with the map centre.
 * Pressing the accept action hands newLocation back. The MapView gets every lifecycle call
 * forwarded to it. Once location permission is granted, the user's own position is shown, and the
 * first position fix moves the camera only when no starting location was passed.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.Manifest.permission;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

public class GOLocation extends GSFragmentWithExtras implements OnMapReadyCallback,
        GoogleMap.OnMyLocationChangeListener,GoogleMap.OnCameraIdleListener,CustomMenuHandler{

    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's location
     * request.
     */
    static int PERMISSON_REQUEST_LOCATION=100;
    MapView mapView;
    GoogleMap googleMap=null;
    /**
     * Starting "lat,lon" text from the arguments, or null when the key is absent.
     */
    String currentLocation;
    /**
     * Picked centre returned on accept. It stays null until a non-empty currentLocation is copied
     * in or the camera first goes idle.
     */
    String newLocation;


    public GOLocation() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below would not be called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.obra_location, container, false);
        // getArguments() must be non-null, so the fragment needs an arguments bundle even when it
        // has no starting location.
        currentLocation = getArguments().getString("currentLocation");
        getActivity().getActionBar().setTitle("Coordenadas");

        // Rebuilds the action bar so this fragment's accept item replaces the previous screen's
        // items.
        getActivity().invalidateOptionsMenu();
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // Must receive the saved state before getMapAsync so the map can restore itself.
        mapView.onCreate(savedInstanceState);

        Log.d("GOLC","Calling GetMapAsync");
        mapView.getMapAsync(this);

        return rootView;
    }

    /**
     * The Maps API requires the host to forward each lifecycle call to the MapView, and these
     * overrides do so.
     */
    @Override
    public void onStart() {
        mapView.onStart();
        super.onStart();
    }


    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }


    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("GOLC","Ready!");
        this.googleMap = googleMap;
        // Default view covers a wide area around the centre of Spain
        double lat=40,lon=-3;
        double area=8;
        // An empty string is treated like null and keeps the default view. A string without
        // exactly one comma is still copied to newLocation but gives no marker or zoom.
        if(currentLocation!=null && currentLocation.length()>0) {
            String[] latlon = currentLocation.split(",");
            if(latlon.length==2) {
                lat = Double.parseDouble(latlon[0]);
                lon = Double.parseDouble(latlon[1]);
                // For example, "41.5,2.1" gives bounds from (41.49, 2.09) to (41.51, 2.11), while
                // the default gives (32, -11) to (48, 5).
                area=0.01;
                LatLng latlng = new LatLng(lat,lon);
                googleMap.addMarker(new MarkerOptions().position(latlng).title("Actual"));
            }
            newLocation=currentLocation;
        }
        // The map may be ready before its view is laid out, so it is given the screen's size.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.builder().include(new LatLng(lat-area,lon-area)).include(new LatLng(lat+area,lon+area)).build(),
                getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 0));
        // newLocation follows the map centre whether or not location may be used.
        googleMap.setOnCameraIdleListener(this);
        Context ctxt=getActivity();
        // The request is made only when both fine and coarse location are denied. If either is
        // granted, the location layer is set up straight away.
        if(ctxt.checkSelfPermission(permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_DENIED
            && ctxt.checkSelfPermission(permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String []{permission.ACCESS_FINE_LOCATION,permission.ACCESS_COARSE_LOCATION},PERMISSON_REQUEST_LOCATION);
            return;
        }
        setupMap();
    }

    protected void setupMap(){
        try {
            // Throws SecurityException without permission, which is caught and logged here instead
            // of stopping the fragment.
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationChangeListener(this);
        } catch(SecurityException e) {
            Log.e("GOLC","Exception adding user location",e);
        }
    }


    @Override
    public DummyMenu getMenu() {
        DummyMenu menu = new DummyMenu();
        // Uses the same R.id.edit that edit_menu inflates, so both menu paths reach
        // onActionSelected.
        menu.addItem(R.id.edit, R.mipmap.ic_action_accept);
        return menu;
    }

    @Override
    public boolean onActionSelected(int id) {
        if (id == R.id.edit) {
            // Returns result code 1 with the last idle map centre, which is null if the camera
            // never settled and no start was given.
            Log.d("GOLC","Done!");
            Log.d("GOLC","Exiting with center at "+newLocation);
            ((FrameAC)getActivity()).popAndReturResult(1,newLocation);
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.edit).setIcon(R.mipmap.ic_action_accept);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_menu, menu);
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the superclass does not handle go to onActionSelected, and true is reported
        // whatever that returns.
        if(!super.onOptionsItemSelected(item)) {
            onActionSelected(item.getItemId());
        }
       return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode==PERMISSON_REQUEST_LOCATION) {
            for (int permResult:grantResults) {
                // Either granted permission is enough. The return keeps setupMap from running a
                // second time when both are granted.
                if(permResult== PackageManager.PERMISSION_GRANTED) {
                    try {
                        setupMap();
                        return;
                    } catch(SecurityException e){}
                }
            }

        }
    }


    @Override
    public void unWindFromFragment(Fragment frag) {

    }

    @Override
    public void onMyLocationChange(Location location) {
        Log.d("GOLC","My Location updated: " + String.format((java.util.Locale) null,"%g, %g",location.getLatitude(),location.getLongitude()));
        // Only a null start recentres the map, so an empty-string argument does not. Removing the
        // listener makes the camera jump to the first fix only, not follow later ones.
        if(currentLocation==null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.builder().include(new LatLng(location.getLatitude() - 0.01, location.getLongitude() - 0.01)).include(new LatLng(location.getLatitude() + 0.01, location.getLongitude() + 0.01)).build(),
                    0);
            googleMap.animateCamera(cameraUpdate);
            googleMap.setOnMyLocationChangeListener(null);
        }
    }

    @Override
    public void onCameraIdle() {
        CameraPosition cp = googleMap.getCameraPosition();
        // A null Locale applies no localisation, so the decimal point stays "." and the comma
        // stays a clear separator. %g keeps six significant digits, so 41.385064 becomes
        // "41.3851".
        newLocation= String.format((java.util.Locale) null,"%g,%g",cp.target.latitude,cp.target.longitude);

        Log.d("GOLC","Camera Location updated: "+newLocation);
    }

}
