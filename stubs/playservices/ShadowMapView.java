/*
 * Stand-in for the map host, Google Play services, which cannot run here: a Robolectric shadow of
 * MapView whose lifecycle calls do nothing and whose getMapAsync hands the callback a real
 * GoogleMap built on MapDelegateStandIn. Wired for every Robolectric run in robolectric.properties.
 */
package playservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {

    @RealObject
    private MapView realMapView;

    /** The map's state: camera, type, shapes and overlays. */
    public MapDelegateStandIn map;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new MapDelegateStandIn(realMapView);
        }
        GoogleMap googleMap = new GoogleMap(map.delegate());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
    }

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Implementation
    protected void onStart() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onStop() {
    }

    @Implementation
    protected void onDestroy() {
    }

    @Implementation
    protected void onLowMemory() {
    }
}
