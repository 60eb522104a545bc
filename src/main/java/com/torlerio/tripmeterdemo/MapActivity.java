/*
 * Shows one recorded track on a Google map: the file path comes from the "filename" extra, the
 * MapView is created in code and added to a container, and onMapReady starts a background task
 * that parses trkpt lines into points. When parsing ends, drawing is posted back to the UI thread,
 * which adds the polyline and the start and finish markers and fits the camera to all points. The
 * polyline holds a zoom-dependent simplification of the points that onCameraIdle recomputes
 * whenever the zoom changes. Buttons zoom by one level, reset the bearing and pick a map layer
 * saved through MainActivity, and each lifecycle callback is forwarded to the MapView.
 */
package com.torlerio.tripmeterdemo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.RoundCap;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/********************************************************************
* Map activity.
********************************************************************/
public class MapActivity extends AppCompatActivity implements
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveCanceledListener,
        OnMapReadyCallback {

    //Instance variables
    private GoogleMap map;
    /**
     * Created in onCreate rather than inflated from the layout, so every lifecycle method below
     * forwards its call to it.
     */
    private MapView mapView;
    /**
     * Holds the tile layer of types 3 to 8 so applyMapType can remove it before installing another
     * layer.
     */
    private TileOverlay tileOverlay;
    /**
     * Set by drawTrack; stays null until the loaded points are drawn, which is why onCameraIdle
     * checks it.
     */
    private Polyline trackLine;

    /**
     * Full path received from FilesActivity; handed to TrackLoadTask once the map is ready.
     */
    String filename = "";
    /**
     * Filled by loadPoints on the task's worker thread; the drawing and camera code read it after
     * loadPoints posts fitCameraToPoints to the UI thread.
     */
    private List<LatLng> points = new LinkedList<>();
    /**
     * Starting zoom used for the first simplification of the path. onCameraIdle() compares against it to skip
     * recomputing when the zoom has not changed.
     */
    private float zoomLevel = 16.0f;

    /****************************************************************
    * Set the finish marker on the map.
    * @param point Coordinates of point
    ****************************************************************/
    private void addFinishMarker(LatLng point) {
        if(map == null) {
            return;
        }

        // Converts 24 dp to pixels so the icon keeps the same physical size across screen
        // densities; scaling without filtering gives a square bitmap of imgSize pixels.
        int imgSize = MainActivity.dpToPx(24);
        Bitmap srcBmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.point_finish_opt);
        Bitmap scaledBmp = Bitmap.createScaledBitmap(srcBmp, imgSize, imgSize, false);

        // Anchor (0, 1) puts the icon's bottom-left corner on the point, and z-index 1002 keeps
        // the finish marker above the start marker at 1001 and the line at 1000.
        map.addMarker(new MarkerOptions()
                .position(point)
                .draggable(false)
                .zIndex(1002)
                .anchor(0.0f, 1.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(scaledBmp)));
    }

    /****************************************************************
    * Set the track line on the map.
    ****************************************************************/
    private void drawTrack() {
        if(map == null) {
            return;
        }

        // Width is 5 dp in pixels; geodesic false draws straight segments between points rather
        // than great-circle arcs.
        PolylineOptions line = new PolylineOptions()
                .width(MainActivity.dpToPx(5))
                .color(getResources().getColor(R.color.material_red))
                .endCap(new RoundCap())
                .jointType(JointType.ROUND)
                .zIndex(1000)
                .geodesic(false);

        // The line is added even when there are no points, so onCameraIdle() can update it later.
        trackLine = map.addPolyline(line);

        // The first and last loaded points mark the start and the finish.
        if(points.size() > 0) {
            addStartMarker(points.get(0));
            addFinishMarker(points.get(points.size() - 1));
            // The line holds a simplified path for the current zoomLevel, not the raw points. onCameraIdle()
            // redoes this whenever the zoom changes.
            trackLine.setPoints(MainActivity.simplifyPath(points, zoomLevel));
        }
    }

    /****************************************************************
    * Set the start marker on the map.
    * @param point Coordinates of point
    ****************************************************************/
    private void addStartMarker(LatLng point) {
        if(map == null) {
            return;
        }

        // The start icon is 19 dp and centred on the point, unlike the 24 dp finish icon that is
        // anchored at its bottom-left corner.
        int imgSize = MainActivity.dpToPx(19);
        Bitmap srcBmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.point_start_opt);
        Bitmap scaledBmp = Bitmap.createScaledBitmap(srcBmp, imgSize, imgSize, false);

        map.addMarker(new MarkerOptions()
                .position(point)
                .draggable(false)
                .zIndex(1001)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(scaledBmp)));
    }

    /****************************************************************
    * Zoom by one zoom level.
    * @param zoom_in Zoom in (true) or out (false)
    ****************************************************************/
    private void zoomBy(boolean zoom_in) {
        // Steps one whole level from the current, possibly fractional zoom, e.g. 15.4 becomes 16.4
        // when zooming in or 14.4 when zooming out.
        float zoom = map.getCameraPosition().zoom;

        if (zoom_in) {
            zoom = zoom + 1.0f;
        } else {
            zoom = zoom - 1.0f;
        }

        // A step past 18 is ignored rather than clamped: at 17.5, plus gives 18.5 and nothing
        // happens; zooming out has no lower bound here.
        if (zoom > 18.0f) {
            return;
        }

        //Limited OpenTopoMap zoom level
        if (MainActivity.getMapType() == 6) {
            // Layer type 6 is capped lower, at 16, matching the max zoom preference applyMapType
            // sets for that type.
            if (zoom > 16.0f) {
                return;
            }
        }

        zoomTo(zoom);
    }

    /****************************************************************
    * Read points stored in the file.
    * @param filename Filename
    * @return boolean
    ****************************************************************/
    private boolean loadPoints(String filename) {
        // Stays true when a number fails to parse, since only open and read errors clear it;
        // points parsed before the bad line are kept.
        boolean loaded = true;

        // Runs on the task's worker thread; try-with-resources closes the reader on every path out
        // of the block.
        try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
            String line;

            while ((line = in.readLine()) != null) {
                // Only lines that contain a trkpt tag are read, and each must hold the tag with
                // its lat attribute followed by its lon attribute on the same line.
                if(line.contains("<trkpt ")) {
                    // Example: the line <trkpt lat="0.5" lon="1.5"><ele> splits on the
                    // quote-bracket pair to <trkpt lat="0.5" lon="1.5, then on spaces to lat="0.5"
                    // and lon="1.5; dropping five characters gives 0.5" and 1.5, and the trailing
                    // quote is cut from the latitude only.
                    String value = line.split("\"><")[0];
                    String lat_str = value.split(" ")[1].substring(5);
                    String lon_str = value.split(" ")[2].substring(5);
                    lat_str = lat_str.substring(0, lat_str.length() - 1);
                    double latitude = Double.parseDouble(lat_str);
                    double longitude = Double.parseDouble(lon_str);
                    points.add(new LatLng(latitude, longitude));
                }
            }
        } catch (FileNotFoundException e) {
            MainActivity.logMessage("File not found: " + e);
            loaded = false;
        } catch (IOException e) {
            MainActivity.logMessage("IO error: " + e);
            loaded = false;
        } catch (NumberFormatException e) {
            MainActivity.logMessage("double parsing error: " + e);
        }

        // Drawing touches the map, so it is posted to the UI thread. It is posted even after a
        // logged error; a file that could not be opened or read returns false.
        runOnUiThread(this::fitCameraToPoints);

        return loaded;
    }

    /****************************************************************
    * Fit all points on the screen.
    ****************************************************************/
    private void fitCameraToPoints() {
        // Draws the line and markers before moving the camera; loadPoints posts this to the UI
        // thread even when no points were read.
        drawTrack();
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        // The counter only tells whether any point was included, since LatLngBounds.Builder.build
        // throws IllegalStateException when nothing was added.
        int i = 0;
        for (LatLng point : points) {
            boundsBuilder.include(point);
            i++;
        }

        if(i > 0) {
            // 150 pixels of padding keep the track away from the screen edges.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 150));
        }
    }

    /****************************************************************
    * Set map on layer selected.
    * @param dialog Dialog
    * @param which Layer (item) chosen
    ****************************************************************/
    private void onLayerSelected(DialogInterface dialog, int which) {
        // which is the dialog row index, and MAP_TYPES turns it into the stored type; choosing the
        // type already in use only closes the dialog.
        if (MainActivity.getMapType() != MainActivity.MAP_TYPES[which]) {
            MainActivity.saveMapType(MainActivity.MAP_TYPES[which]);
            applyMapType();
        }

        dialog.dismiss();
    }

    /****************************************************************
    * Point the map to North.
    ****************************************************************/
    private void resetNorth() {
        if (map == null) {
            return;
        }

        try {
            CameraPosition newPos = new CameraPosition.Builder() // Create new camera
                    .target(map.getCameraPosition().target)   // Use current target
                    .bearing(0.0f)        // Reset bearing/rotation/compass heading
                    .zoom(map.getCameraPosition().zoom)  // Use current zoom
                    .build();
            // Animates only the bearing back to 0 over 250 ms while keeping target and zoom;
            // onCameraMove turns the compass icon along the way.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(newPos), 250, null);
        } catch (IllegalStateException e) {
            //The map is not yet ready!
            MainActivity.logMessage("map not ready");
        }
    }

    /****************************************************************
    * Rotate the north pointer.
    * @param newRot New rotation
    ****************************************************************/
    private void rotateCompass(float newRot) {
        ImageView imgCompass = (ImageView) findViewById(R.id.north_pointer_icon);
        // The icon turns opposite to the camera bearing so it keeps pointing north; a bearing of
        // 90 gives a rotation of 270 degrees.
        float currentRot = 360.0f - newRot;
        imgCompass.setRotation(currentRot);
    }
    
    /****************************************************************
    * Set the map type.
    ****************************************************************/
    private void applyMapType() {
        if (map == null) {
            return;
        }

        // Style resource used only by the default vector layer; night mode swaps in the night
        // style.
        int tmpStyle = R.raw.map_style_simple_green;

        if(MainActivity.isNightMode(getApplicationContext())) {
            tmpStyle = R.raw.map_style_night;
        }

        // The previous tile layer is removed first so layers do not stack when switching.
        if(tileOverlay != null) {
            tileOverlay.remove();
        }

        // The cap is reset to 18 on every call, because type 6 lowers it to 16 and leaving that
        // type must restore it.
        map.setMaxZoomPreference(18.0f);
        TextView tv_credits = (TextView) findViewById(R.id.tv_map_credits);
        // Credits are hidden by default and shown, with clickable links, only for the tile layers
        // below.
        tv_credits.setVisibility(View.GONE);

        switch(MainActivity.getMapType()) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                map.setPadding(MainActivity.dpToPx(4), 0, 0, 0);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.setPadding(MainActivity.dpToPx(4), 0, 0, 0);
                break;
            case 3:
                tv_credits.setText(R.string.here_credits);
                tv_credits.setVisibility(View.VISIBLE);
                tv_credits.setMovementMethod(LinkMovementMethod.getInstance());
                // MAP_TYPE_NONE drops the base map so only the tile overlay is drawn; tile layers
                // add 6 dp of bottom padding on top of the 4 dp left padding every type uses.
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setPadding(MainActivity.dpToPx(4),0,0, MainActivity.dpToPx(6));
                // Tiles of 256 by 256 pixels come from TileUrlProvider, given the same type number
                // as the case.
                tileOverlay = map.addTileOverlay(new TileUrlProvider(this, 256, 256, 3).createTileOverlayOptions());
                break;
            case 4:
                tv_credits.setText(R.string.esri_credits);
                tv_credits.setVisibility(View.VISIBLE);
                tv_credits.setMovementMethod(LinkMovementMethod.getInstance());
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setPadding(MainActivity.dpToPx(4),0,0, MainActivity.dpToPx(6));
                tileOverlay = map.addTileOverlay(new TileUrlProvider(this, 256, 256, 4).createTileOverlayOptions());
                break;
            case 5:
                tv_credits.setText(R.string.osm_credits);
                tv_credits.setVisibility(View.VISIBLE);
                tv_credits.setMovementMethod(LinkMovementMethod.getInstance());
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setPadding(MainActivity.dpToPx(4),0,0, MainActivity.dpToPx(6));
                tileOverlay = map.addTileOverlay(new TileUrlProvider(this, 256, 256, 5).createTileOverlayOptions());
                break;
            case 6:
                tv_credits.setText(R.string.otm_credits);
                tv_credits.setVisibility(View.VISIBLE);
                tv_credits.setMovementMethod(LinkMovementMethod.getInstance());
                //Limited OpenTopoMap zoom level
                if (map.getCameraPosition().zoom > 16.0f) {
                    // The camera is brought down before the cap is lowered, animating for example
                    // from 17.2 to 16.
                    zoomTo(16.0f);
                }
                map.setMaxZoomPreference(16.0f);
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setPadding(MainActivity.dpToPx(4),0,0, MainActivity.dpToPx(6));
                tileOverlay = map.addTileOverlay(new TileUrlProvider(this, 256, 256, 6).createTileOverlayOptions());
                break;
            case 7:
                tv_credits.setText(R.string.thf_credits);
                tv_credits.setVisibility(View.VISIBLE);
                tv_credits.setMovementMethod(LinkMovementMethod.getInstance());
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setPadding(MainActivity.dpToPx(4),0,0, MainActivity.dpToPx(6));
                tileOverlay = map.addTileOverlay(new TileUrlProvider(this, 256, 256, 7).createTileOverlayOptions());
                break;
            case 8:
                tv_credits.setText(R.string.arcgis_credits);
                tv_credits.setVisibility(View.VISIBLE);
                tv_credits.setMovementMethod(LinkMovementMethod.getInstance());
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setPadding(MainActivity.dpToPx(4),0,0, MainActivity.dpToPx(6));
                tileOverlay = map.addTileOverlay(new TileUrlProvider(this, 256, 256, 8).createTileOverlayOptions());
                break;
            default:
                // Any type not listed above uses the normal base map with the green or night style
                // chosen earlier.
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                MapStyleOptions mapStyle = MapStyleOptions.loadRawResourceStyle(this, tmpStyle);
                map.setMapStyle(mapStyle);
                map.setPadding(MainActivity.dpToPx(4),0,0,0);
        }
    }
    
    /****************************************************************
    * Zoom to a zoom level.
    * @param zoom Zoom level
    ****************************************************************/
    private void zoomTo(float zoom) {
        // Keeps target and bearing and animates to the new zoom over 250 ms; zoom bounds are not
        // checked here but by zoomBy and applyMapType before they call it.
        CameraPosition newPos = new CameraPosition.Builder() // Create new camera
                .target(map.getCameraPosition().target)   // Use current target
                .bearing(map.getCameraPosition().bearing)  // Use current bearing/rotation/compass heading
                .zoom(zoom)  // Set new zoom
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(newPos), 250, null); // Set CameraUpdate for new position over 250mS
    }

    /****************************************************************
    * Display a message on the screen.
    * @param message Message to be displayed
    * @param duration Duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG)
    * @param context Context
    ****************************************************************/
    private void showToast(final String message, final int duration, final Context context) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }
    
    /****************************************************************
    * Called when the layers button is pushed.
    * @param view View
    ****************************************************************/
    public void layersClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
        // The current map type is used as the preselected row index, and the lambda passes the
        // chosen row on to onLayerSelected.
        builder.setSingleChoiceItems(R.array.menu_map_type, MainActivity.getMapType(), (dialog, which) -> {
            onLayerSelected(dialog, which);
        });
        builder.show();
    }

    /****************************************************************
    * Called when the minus button is pushed.
    * @param view View
    ****************************************************************/
    public void minusClick(View view) {
        zoomBy(false);
    }

    /****************************************************************
    * Called when the north button is pushed.
    * @param view View
    ****************************************************************/
    public void northClick(View view) {
        resetNorth();
    }

    /****************************************************************
    * Called when the plus button is pushed.
    * @param view View
    ****************************************************************/
    public void plusClick(View view) {
        zoomBy(true);
    }

    /****************************************************************
    * Called when the mapView is ready.
    * @param map Map
    ****************************************************************/
    @Override
    public void onMapReady(GoogleMap map) {
        // Once the map is stored, the null guards in the drawing and layer methods let their work
        // through.
        this.map = map;
        // The layer is applied before the listeners are set and before loading starts, so the
        // track is drawn over the chosen base map.
        applyMapType();

        this.map.setOnCameraMoveListener(this);
        this.map.setOnCameraIdleListener(this);
        this.map.setOnCameraMoveStartedListener(this);
        this.map.setOnCameraMoveCanceledListener(this);
        
        // The activity's own north, plus and minus buttons stand in for the built-in controls
        // turned off here; tilt is disabled as well.
        this.map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.setIndoorEnabled(false);
        this.map.getUiSettings().setIndoorLevelPickerEnabled(false);
        this.map.getUiSettings().setTiltGesturesEnabled(false);

        // Loading starts only here, after map is set, so fitCameraToPoints can call map.moveCamera
        // without a null check.
        new TrackLoadTask(this).execute(filename);
    }

    /****************************************************************
    * Overriding 'Map is idle'.
    ****************************************************************/
    @Override
    public void onCameraIdle() {
        // Fires after every camera movement, including the fit after loading; comparing with
        // zoomLevel skips recomputing when only the target or bearing changed.
        float zoom = map.getCameraPosition().zoom;

        if(zoom != zoomLevel) {
            zoomLevel = zoom;

            if(points.size() > 0) {
                if(trackLine != null) {
                    // Each zoom change reruns simplification over all raw points, which stay
                    // unchanged in points.
                    trackLine.setPoints(MainActivity.simplifyPath(points, zoom));
                }
            }
        }
    }

    /****************************************************************
    * Called on create.
    * @param savedInstanceState Saved bundle
    ****************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

        setContentView(R.layout.activity_map);

        Intent intent = getIntent();
        // A missing extra gives null, which makes FileReader throw inside the task; doInBackground
        // catches it and the error toast is shown.
        filename = intent.getStringExtra("filename");

        // The MapView is built in code and given savedInstanceState through its own onCreate;
        // getMapAsync later calls onMapReady on the UI thread.
        mapView = new MapView(this);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        if(mapView != null) {
            ViewGroup parentViewGroup = (ViewGroup) mapView.getParent();

            if(parentViewGroup != null) {
                parentViewGroup.removeView(mapView);
            }
            
            LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_map_container);
            // The map fills the container view reserved in the activity layout.
            llContainer.addView(mapView);
        }
    }

    /****************************************************************
    * Called before the activity is destroyed.
    ****************************************************************/
    @Override
    public void onDestroy() {
        if(mapView != null) {
            // Each lifecycle call is forwarded to mapView, which does not receive them by itself.
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    /****************************************************************
    * Called when low on memory.
    ****************************************************************/
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    /****************************************************************
    * Called on pause.
    ****************************************************************/
    @Override
    protected void onPause() {
        // The exit animation is set before the pause is forwarded to mapView and the superclass.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        // No null check is needed because onCreate always assigns mapView before any resume or
        // pause.
        mapView.onPause();
        super.onPause();
    }

    /****************************************************************
    * Called on resume.
    ****************************************************************/
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /****************************************************************
    * Called on start.
    ****************************************************************/
    @Override
    protected void onStart() {
        super.onStart();
        
        if(mapView != null) {
            mapView.onStart();
        }
    }

    /****************************************************************
    * Called on stop.
    ****************************************************************/
    @Override
    public void onStop() {
        super.onStop();

        if(mapView != null) {
            mapView.onStop();
        }
    }

    /****************************************************************
    * Camera listener callback, not used.
    ****************************************************************/
    @Override
    public void onCameraMoveCanceled() {
    }

    /****************************************************************
    * Camera listener callback, not used.
    * @param reason Reason code
    ****************************************************************/
    @Override
    public void onCameraMoveStarted(int reason) {
    }

    /****************************************************************
    * Called when the screen is moved.
    ****************************************************************/
    @Override
    public void onCameraMove() {
        // Runs on every camera frame while moving, so the compass follows rotation gestures and
        // the animated north reset.
        rotateCompass(map.getCameraPosition().bearing);
    }
    
    /********************************************************************
    * Background task for loading a track from the local storage.
    ********************************************************************/
    private static class TrackLoadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Weak so the running task does not keep a closed activity in memory; each callback reads
         * it again and stops if it is gone or finishing.
         */
        private WeakReference<MapActivity> activityRef;
        private ProgressDialog progressDialog;

        TrackLoadTask(MapActivity mapActivity) {
            activityRef = new WeakReference<>(mapActivity);
            // The dialog is created with the activity now; onPreExecute sets it up and shows it,
            // and onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activityRef.get());
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            final MapActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                // A null result counts as failure in onPostExecute, which itself returns early
                // when the activity is finishing.
                return null;
            }

            String filename = params[0];

            try {
                // loadPoints runs on this worker thread and posts its own drawing to the UI thread
                // before returning.
                return activity.loadPoints(filename);
            } catch (Exception e) {
                Log.e("BackgroundImportPoints", "Error: ", e);
                // Any other exception, such as a null path or a trkpt line with too few fields,
                // becomes null and leads to the error toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            final MapActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            try {
                // Any exception while dismissing is ignored so the result is still reported.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                //Nothing to do
            }
            
            // Only null or false shows the error. A bad number that loadPoints logged itself still
            // returns true.
            if(result == null || !result) {
                // onPostExecute already runs on the UI thread, so posting only queues the toast
                // after the current work.
                activity.runOnUiThread(() -> {
                    activity.showToast(activity.getString(R.string.error), Toast.LENGTH_LONG, activity);
                });
            }
        }

        @Override
        protected void onPreExecute() {
            final MapActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            //Show spinner animation
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            // Neither outside taps nor the back key cancel it, so it stays until onPostExecute
            // dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
