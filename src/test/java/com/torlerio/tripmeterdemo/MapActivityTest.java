package com.torlerio.tripmeterdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playservices.MapDelegateStandIn;
import playservices.ShadowMapView;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    static final List<LatLng> TRACK = Arrays.asList(new LatLng(48.1, 11.5), new LatLng(48.11, 11.52),
            new LatLng(48.12, 11.51), new LatLng(48.125, 11.53), new LatLng(48.13, 11.55));

    static String gpx(List<LatLng> points) {
        StringBuilder sb = new StringBuilder("<gpx>\n<trk><trkseg>\n");
        for (LatLng p : points) {
            sb.append("<trkpt lat=\"").append(p.latitude).append("\" lon=\"").append(p.longitude).append("\"><ele>500</ele></trkpt>\n");
        }
        return sb.append("</trkseg></trk></gpx>\n").toString();
    }

    MapActivity activity;
    MapDelegateStandIn map;

    /** Opens the map from the gpx row's link on the files screen, and waits until the track is drawn. */
    void openMap(String gpxContent) throws IOException {
        File file = new File(TrackFileWriter.getTrackDirectory(), FilesActivityTest.GPX);
        if (gpxContent != null) {
            FilesActivityTest.write(file, gpxContent);
        } else {
            // listed, but not readable as a file
            file.mkdirs();
        }
        FilesActivity files = FilesActivityTest.openFiles();
        FilesActivityTest.row(files, 0).findViewById(R.id.show_map).performClick();
        Intent intent = shadowOf(files).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        ViewGroup container = activity.findViewById(R.id.ll_map_container);
        waitFor(() -> Shadow.<ShadowMapView>extract(container.getChildAt(0)).map != null
                && !Shadow.<ShadowMapView>extract(container.getChildAt(0)).map.lines.isEmpty());
        map = Shadow.<ShadowMapView>extract(container.getChildAt(0)).map;
    }

    /** The track loads on a background thread: runs the main thread's tasks until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void click(String text) {
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.north_pointer_icon).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button instanceof Button && ((Button) button).getText().toString().equals(text)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void showsTheTrackWithMarkersAndFitsTheCamera() throws IOException {
        openMap(gpx(TRACK));

        assertEquals(1, map.lines.size());
        MapDelegateStandIn.Line line = map.lines.get(0);
        assertEquals(activity.getResources().getColor(R.color.material_red), line.options.getColor());
        assertEquals(MainActivity.simplifyPath(TRACK, map.camera.zoom), line.points);
        assertEquals(TRACK.get(0), line.points.get(0));
        assertEquals(TRACK.get(4), line.points.get(line.points.size() - 1));

        assertEquals(2, map.markers.size());
        assertEquals(TRACK.get(0), map.markers.get(0).getPosition());
        assertEquals(TRACK.get(4), map.markers.get(1).getPosition());

        LatLng target = map.camera.target;
        assertTrue(target.latitude > 48.1 && target.latitude < 48.13);
        assertTrue(target.longitude > 11.5 && target.longitude < 11.55);
        assertTrue(map.camera.zoom > 2);

        // the please-wait dialog is gone and the map's own controls are off
        Dialog wait = ShadowDialog.getLatestDialog();
        assertFalse(wait.isShowing());
        assertEquals(Boolean.FALSE, map.uiSettings.get("CompassEnabled"));
        assertEquals(Boolean.FALSE, map.uiSettings.get("ZoomControlsEnabled"));
    }

    @Test
    public void badNumberKeepsThePointsBeforeIt() throws IOException {
        openMap(gpx(TRACK.subList(0, 2)) .replace("</trkseg>", "<trkpt lat=\"4x.1\" lon=\"11.6\"><ele>1</ele></trkpt>\n</trkseg>")
                + gpx(TRACK.subList(2, 5)));

        assertEquals(TRACK.subList(0, 2), map.lines.get(0).points);
        assertEquals(TRACK.get(1), map.markers.get(1).getPosition());
    }

    @Test
    public void unreadableFileShowsTheErrorOnAnEmptyMap() throws IOException {
        openMap(null);

        assertTrue(map.lines.get(0).points.isEmpty());
        assertTrue(map.markers.isEmpty());
        assertFalse(activity.isFinishing());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomButtonsStopAtTheMaximumAndNorthResetsTheBearing() throws IOException {
        openMap(gpx(TRACK));
        float zoom = map.camera.zoom;

        click("+");
        assertEquals(zoom + 1, map.camera.zoom, 0.001f);
        // the line is simplified again for the new zoom
        assertEquals(MainActivity.simplifyPath(TRACK, zoom + 1), map.lines.get(0).points);
        click("−");
        click("−");
        assertEquals(zoom - 1, map.camera.zoom, 0.001f);

        // a step above 18 is not taken
        for (int i = 0; i < 25; i++) {
            click("+");
        }
        assertTrue(map.camera.zoom > 17.0f && map.camera.zoom <= 18.0f);
        float top = map.camera.zoom;

        // the user turns the map: the compass icon turns against the camera's bearing; north resets it
        new GoogleMap(map.delegate()).moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(map.camera.target, map.camera.zoom, 0, 90)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(270.0f, activity.findViewById(R.id.north_pointer_icon).getRotation(), 0.001f);
        activity.findViewById(R.id.north_pointer_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.0f, map.camera.bearing, 0.001f);
        assertEquals(top, map.camera.zoom, 0.001f);
    }

    AlertDialog chooseLayer(int position) {
        click(activity.getString(R.string.layers));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(MainActivity.getMapType(), list.getCheckedItemPosition());
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void layersSwitchTheMapTypeOrTileOverlayAndAreRemembered() throws IOException {
        openMap(gpx(TRACK));
        TextView credits = activity.findViewById(R.id.tv_map_credits);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
        assertNotNull(map.style);
        assertEquals(View.GONE, credits.getVisibility());

        // OpenTopoMap: a tile overlay with its credits, and zoom kept at 16 at the most
        assertFalse(chooseLayer(6).isShowing());
        assertEquals(6, MainActivity.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType);
        assertEquals(1, map.tileOverlays.size());
        assertEquals(activity.getString(R.string.otm_credits), credits.getText().toString());
        assertEquals(View.VISIBLE, credits.getVisibility());
        assertEquals(16.0f, map.maxZoom, 0.001f);
        for (int i = 0; i < 10; i++) {
            click("+");
        }
        assertTrue(map.camera.zoom > 15.0f && map.camera.zoom <= 16.0f);

        // Google terrain: the overlay is removed
        chooseLayer(1);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType);
        assertTrue(map.tileOverlays.isEmpty());
        assertEquals(View.GONE, credits.getVisibility());
        assertEquals(18.0f, map.maxZoom, 0.001f);

        // opened again later, the map shows the remembered type
        activity.finish();
        openMap(gpx(TRACK));
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType);
        chooseLayer(2);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
    }

    @Test
    public void simplifyPathKeepsTheEndsAndMorePointsAtHigherZoom() {
        // a zigzag of 1 km along a parallel, 20 m to each side
        List<LatLng> zigzag = new java.util.ArrayList<>();
        for (int i = 0; i <= 100; i++) {
            zigzag.add(new LatLng(48.0 + (i % 2) * 0.0002, 11.0 + i * 0.0001));
        }
        List<LatLng> far = MainActivity.simplifyPath(zigzag, 10);
        List<LatLng> near = MainActivity.simplifyPath(zigzag, 18);

        assertEquals(Arrays.asList(zigzag.get(0), zigzag.get(100)), far);
        assertEquals(zigzag, near);
        // points on a straight line are dropped at every zoom
        List<LatLng> straight = Arrays.asList(new LatLng(1, 1), new LatLng(2, 2), new LatLng(3, 3));
        assertEquals(Arrays.asList(straight.get(0), straight.get(2)), MainActivity.simplifyPath(straight, 21));
        assertEquals(TRACK.subList(0, 2), MainActivity.simplifyPath(TRACK.subList(0, 2), 5));
    }

    @Test
    public void tileUrlOfEachTileType() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        String[] expected = {
                "https://1.base.maps.ls.hereapi.com/maptile/2.1/maptile/newest/normal.day/7/3/5/256/png8?apiKey=",
                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/7/5/3",
                "https://tile.openstreetmap.org/7/3/5.png",
                "https://tile.opentopomap.org/7/3/5.png",
                "https://tile.thunderforest.com/outdoors/7/3/5.png?apikey=",
                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/7/5/3"};
        for (int type = 3; type <= 8; type++) {
            TileUrlProvider provider = new TileUrlProvider(context, 256, 256, type);
            assertEquals(expected[type - 3], provider.getTileUrl(3, 5, 7).toString());
            assertEquals(provider, provider.createTileOverlayOptions().getTileProvider());
        }
        assertNull(new TileUrlProvider(context, 256, 256, 0).getTileUrl(3, 5, 7));
    }
}
