// Stands for one map of the Google Maps renderer (the IGoogleMapDelegate behind a GoogleMap, with
// the IMarkerDelegate of each marker and the IUiSettingsDelegate): it draws nothing, it keeps what
// the app sets (markers, camera, map type, layers, UI settings, listeners) and answers it back.
// ShadowMapsRenderer makes one per MapView or SupportMapFragment.
package stubs.playservices;

import android.app.Application;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import org.robolectric.RuntimeEnvironment;

/**
 * Answers a GoogleMap from kept state alone; unlike the real renderer, camera moves and animations
 * finish at once, zoom limits are fixed, and taps reach listeners only through clickMap.
 */
final class StandInGoogleMap {

    private static final List<StandInGoogleMap> maps = new ArrayList<>();
    // The maps belong to one application, so a new test starts with none.
    private static Application owner;

    final IGoogleMapDelegate delegate = ShadowMapsRenderer.proxy(IGoogleMapDelegate.class, (self, method, args) -> answer(method, args));
    final GoogleMap map = new GoogleMap(delegate);
    private final Map<String, Object> settings = new HashMap<>();
    private final Map<String, Object> uiSettings = new HashMap<>();
    private final IUiSettingsDelegate ui = ShadowMapsRenderer.proxy(IUiSettingsDelegate.class, (self, method, args) -> property(uiSettings, method, args, true));
    private final Map<String, Object> listeners = new HashMap<>();
    private final List<zzt> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int markerCount;

    StandInGoogleMap() {
        all().add(this);
        settings.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
        settings.put("IndoorEnabled", true);
        settings.put("BuildingsEnabled", true);
    }

    static List<StandInGoogleMap> all() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            maps.clear();
        }
        return maps;
    }

    void start(GoogleMapOptions options) {
        if (options != null && options.getCamera() != null) {
            camera = options.getCamera();
        }
        if (options != null && options.getMapType() != -1) {
            settings.put("MapType", options.getMapType());
        }
    }

    List<Marker> markers() {
        List<Marker> wrapped = new ArrayList<>();
        for (zzt marker : markers) {
            wrapped.add(new Marker(marker));
        }
        return wrapped;
    }

    @SuppressWarnings("unchecked")
    private Object answer(Method method, Object[] args) throws RemoteException {
        String name = method.getName();
        switch (name) {
            case "addMarker": return addMarker((MarkerOptions) args[0]);
            case "clear": markers.clear(); return null;
            case "getCameraPosition": return camera;
            case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                // The camera takes its target at once and a callback's onFinish runs before the
                // call returns, where the real map animates and reports later.
                camera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0])).apply(camera);
                if (args[args.length - 1] instanceof zzc) {
                    ((zzc) args[args.length - 1]).onFinish();
                }
                return null;
            // Fixed limits here, where the real map's zoom limits depend on map type and place.
            case "getMaxZoomLevel": return 21f;
            case "getMinZoomLevel": return 2f;
            case "getUiSettings": return ui;
            case "getMyLocation": return Boolean.TRUE.equals(settings.get("MyLocationEnabled")) ? ShadowFusedLocationProviderClient.getLocation() : null;
            case "setOnMapLoadedCallback":
                // Nothing to load: the map counts as loaded at once.
                if (args[0] != null) {
                    ShadowMapsRenderer.onMainLooper(() -> {
                        try {
                            ((zzal) args[0]).onMapLoaded();
                        } catch (RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
                return null;
            default:
                if (name.startsWith("setOn")) {
                    listeners.put(name, args[0]);
                    return null;
                }
                return property(settings, method, args, false);
        }
    }

    /** setX(value) keeps X, and isX() or getX() gives it back (else unset for a boolean); a setter answering a boolean answers true. */
    private static Object property(Map<String, Object> values, Method method, Object[] args, Object unset) {
        String name = method.getName();
        if (name.startsWith("set") && args.length == 1) {
            values.put(name.substring(3), args[0]);
            return method.getReturnType() == boolean.class ? (Object) true : null;
        }
        String key = name.startsWith("is") ? name.substring(2) : name.startsWith("get") ? name.substring(3) : name;
        if (args.length == 0 && values.containsKey(key)) {
            return values.get(key);
        }
        return method.getReturnType() == boolean.class ? unset : null;
    }

    private zzt addMarker(MarkerOptions options) {
        Map<String, Object> values = new HashMap<>();
        values.put("Id", "m" + markerCount++);
        values.put("Position", options.getPosition());
        values.put("Title", options.getTitle());
        values.put("Snippet", options.getSnippet());
        values.put("Draggable", options.isDraggable());
        values.put("Visible", options.isVisible());
        values.put("Flat", options.isFlat());
        values.put("Rotation", options.getRotation());
        values.put("Alpha", options.getAlpha());
        values.put("ZIndex", options.getZIndex());
        zzt marker = ShadowMapsRenderer.proxy(zzt.class, (self, method, args) -> {
            switch (method.getName()) {
                case "remove": markers.remove(self); return null;
                case "zzj": return args.length == 0 ? (Object) System.identityHashCode(self) : (Object) (args[0] == self); // hashCode(), equals(other)
                case "zze": values.put("Tag", args[0]); return null; // setTag
                case "zzk": return values.get("Tag"); // getTag
                case "zzg": values.put("Icon", args[0]); return null; // setIcon
                default: return property(values, method, args, false);
            }
        });
        markers.add(marker);
        return marker;
    }

    void clickMap(LatLng point) {
        zzaj listener = (zzaj) listeners.get("setOnMapClickListener");
        try {
            if (listener != null) {
                listener.onMapClick(point);
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
