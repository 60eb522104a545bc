/*
 * Stand-in for the map that Google Play services draws: it keeps the state that the app sets
 * through GoogleMap (camera, map type, max zoom, style, UI settings, polylines, markers,
 * tile overlays) and calls the camera listeners after each camera change, as a map does. It draws
 * nothing. The library's delegate interfaces are implemented as proxies, because their inner names
 * are shrunk.
 */
package playservices;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapDelegateStandIn {

    /** A line on the map with the points it holds now. */
    public static class Line {
        public final PolylineOptions options;
        public List<LatLng> points;

        Line(PolylineOptions options) {
            this.options = options;
            this.points = new ArrayList<>(options.getPoints());
        }
    }

    /** A camera update as CameraUpdateFactory made it: the factory method and its arguments. */
    private static class CameraCall {
        final String method;
        final Object[] args;

        CameraCall(String method, Object[] args) {
            this.method = method;
            this.args = args;
        }
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final View view;
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    public float maxZoom = MAX_ZOOM;
    public MapStyleOptions style;
    public final Map<String, Boolean> uiSettings = new HashMap<>();
    public final List<Line> lines = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    private final List<Object> cameraListeners = new ArrayList<>();

    MapDelegateStandIn(View view) {
        this.view = view;
        // The factories make their updates and icons through a static delegate that Play services
        // would set: here each call is kept as a record that moveCamera reads back.
        setFactoryDelegate(CameraUpdateFactory.class, (method, args) -> ObjectWrapper.wrap(new CameraCall(method.getName(), args)));
        setFactoryDelegate(BitmapDescriptorFactory.class, (method, args) -> ObjectWrapper.wrap(args == null ? null : args[0]));
    }

    public IGoogleMapDelegate delegate() {
        return proxy(IGoogleMapDelegate.class, this::onMapCall);
    }

    private Object onMapCall(Method method, Object[] args) {
        switch (method.getName()) {
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            // The animated move jumps at once, like moveCamera. The duration and callback are
            // ignored, so the callback's onFinish is never called, unlike on a real map.
            case "animateCameraWithDurationAndCallback":
                moveTo(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            case "setMaxZoomPreference":
                maxZoom = (Float) args[0];
                return null;
            case "setPadding":
                // Padding is dropped, whereas a real map shifts its visible centre and its bounds
                // fitting by the padding.
                return null;
            case "setMapStyle":
                style = (MapStyleOptions) args[0];
                // Always reports success, where a real map returns false for a style it cannot
                // parse.
                return true;
            case "setIndoorEnabled":
                // Indoor maps are not kept; the call just returns true.
                return true;
            case "getUiSettings":
                return proxy(method.getReturnType(), this::onUiSettingsCall);
            case "addPolyline":
                Line line = new Line((PolylineOptions) args[0]);
                lines.add(line);
                return proxy(method.getReturnType(), (m, a) -> onLineCall(line, m, a));
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                // Marker calls are ignored and give null, unlike a real Marker, whose setters
                // change it and whose getters return its state.
                return proxy(method.getReturnType(), (m, a) -> null);
            case "addTileOverlay":
                TileOverlayOptions overlay = (TileOverlayOptions) args[0];
                tileOverlays.add(overlay);
                // TileOverlay.remove() is the only call without arguments that the app makes
                return proxy(method.getReturnType(), (m, a) -> a == null && tileOverlays.remove(overlay));
            default:
                if (method.getName().startsWith("setOnCamera")) {
                    setCameraListener(args[0]);
                    return null;
                }
                throw new UnsupportedOperationException("map stand-in: " + method.getName());
        }
    }

    private Object onUiSettingsCall(Method method, Object[] args) {
        // the app only switches controls off: setCompassEnabled(false) is kept as CompassEnabled=false
        uiSettings.put(method.getName().substring(3), (Boolean) args[0]);
        return null;
    }

    private Object onLineCall(Line line, Method method, Object[] args) {
        // Polyline.setPoints: the one call with a list of LatLng
        if (args != null && args.length == 1 && args[0] instanceof List
                && method.getGenericParameterTypes()[0] instanceof ParameterizedType
                && ((ParameterizedType) method.getGenericParameterTypes()[0]).getActualTypeArguments()[0] == LatLng.class) {
            @SuppressWarnings("unchecked")
            List<LatLng> points = (List<LatLng>) args[0];
            line.points = new ArrayList<>(points);
        }
        return null;
    }

    /** The listener wrappers of GoogleMap hold the app's listener in a field. */
    private void setCameraListener(Object wrapper) {
        if (wrapper == null) {
            return;
        }
        for (Field field : wrapper.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                Object value = field.get(wrapper);
                if (value instanceof GoogleMap.OnCameraIdleListener || value instanceof GoogleMap.OnCameraMoveListener
                        || value instanceof GoogleMap.OnCameraMoveStartedListener || value instanceof GoogleMap.OnCameraMoveCanceledListener) {
                    cameraListeners.add(value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void moveTo(CameraCall update) {
        CameraPosition next;
        if (update.method.equals("newCameraPosition")) {
            next = (CameraPosition) update.args[0];
        } else if (update.method.equals("newLatLngBounds")) {
            next = fit((LatLngBounds) update.args[0], (Integer) update.args[1]);
        } else {
            throw new UnsupportedOperationException("map stand-in: camera update " + update.method);
        }
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);

        // As on a map, the listeners hear of the move after it, on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Object listener : new ArrayList<>(cameraListeners)) {
                if (listener instanceof GoogleMap.OnCameraMoveStartedListener) {
                    ((GoogleMap.OnCameraMoveStartedListener) listener).onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
            }
            for (Object listener : new ArrayList<>(cameraListeners)) {
                if (listener instanceof GoogleMap.OnCameraMoveListener) {
                    ((GoogleMap.OnCameraMoveListener) listener).onCameraMove();
                }
            }
            for (Object listener : new ArrayList<>(cameraListeners)) {
                if (listener instanceof GoogleMap.OnCameraIdleListener) {
                    ((GoogleMap.OnCameraIdleListener) listener).onCameraIdle();
                }
            }
        });
    }

    /** The camera that shows the bounds in the map's view, in Web Mercator, 256 dp a tile. */
    private CameraPosition fit(LatLngBounds bounds, int paddingPx) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // A map that has not been laid out falls back to the screen size, where a real map throws
        // IllegalStateException for newLatLngBounds before layout.
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double zoomX = log2((width - 2.0 * paddingPx) / metrics.density / 256.0 / (lngSpan / 360.0));
        double zoomY = log2((height - 2.0 * paddingPx) / metrics.density / 256.0 / ((north - south) / (2 * Math.PI)));
        double centerLat = Math.toDegrees(2 * Math.atan(Math.exp((north + south) / 2)) - Math.PI / 2);
        double centerLng = bounds.southwest.longitude + lngSpan / 2;
        if (centerLng > 180) {
            centerLng -= 360;
        }
        float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
        return new CameraPosition(new LatLng(centerLat, centerLng), zoom, camera.tilt, camera.bearing);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private interface CallHandler {
        Object call(Method method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, CallHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "stand-in " + type.getSimpleName();
                case "asBinder":
                    return null;
                default:
                    return handler.call(method, args);
            }
        });
    }

    /** Hands a factory the proxy of its delegate through its one static setter (shrunk name). */
    private static void setFactoryDelegate(Class<?> factory, CallHandler handler) {
        for (Method setter : factory.getDeclaredMethods()) {
            Class<?>[] types = setter.getParameterTypes();
            if (Modifier.isStatic(setter.getModifiers()) && setter.getReturnType() == void.class
                    && types.length == 1 && types[0].isInterface()) {
                try {
                    setter.invoke(null, proxy(types[0], handler));
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no delegate setter in " + factory + " " + Arrays.toString(factory.getDeclaredMethods()));
    }
}
