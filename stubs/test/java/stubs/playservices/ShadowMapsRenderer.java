// Stands for the Google Maps renderer that Google Play services loads into the app: the creator
// (com.google.android.gms.maps.internal.zzbz hands it out) behind MapsInitializer, MapView,
// SupportMapFragment, CameraUpdateFactory and BitmapDescriptorFactory. The maps library's own classes
// run as they are against it: a MapView or SupportMapFragment gets a plain view, and getMapAsync
// calls back on the main looper with a GoogleMap on a StandInGoogleMap, which draws nothing and
// keeps the markers, camera, settings and listeners. Tests read the maps and tap them through the
// static members here.
package stubs.playservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzbz;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = zzbz.class, isInAndroidSdk = false)
public class ShadowMapsRenderer {

    private static final zze creator = proxy(zze.class, (self, method, args) -> {
        Class<?> kind = method.getReturnType();
        if (kind == IMapViewDelegate.class) {
            return new MapHost((Context) ObjectWrapper.unwrap((IObjectWrapper) args[0]), (GoogleMapOptions) args[1]).delegate(kind);
        } else if (kind == IMapFragmentDelegate.class) {
            return new MapHost(null, null).delegate(kind);
        } else if (kind == ICameraUpdateFactoryDelegate.class) {
            return proxy(kind, (factory, update, values) -> cameraUpdate(update.getName(), values));
        } else if (kind == com.google.android.gms.internal.maps.zze.class) {
            // BitmapDescriptorFactory: a descriptor only needs to wrap something.
            return proxy(kind, (factory, descriptor, values) -> ObjectWrapper.wrap(descriptor.getName()));
        }
        return null;
    });

    @Implementation
    protected static zze zza(Context context) {
        return creator;
    }

    /** The markers on the maps of this test or run, in the order they were added. */
    public static List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (StandInGoogleMap map : StandInGoogleMap.all()) {
            markers.addAll(map.markers());
        }
        return markers;
    }

    /** The maps made so far, in the order their MapView or SupportMapFragment made them. */
    public static List<GoogleMap> getMaps() {
        List<GoogleMap> maps = new ArrayList<>();
        for (StandInGoogleMap map : StandInGoogleMap.all()) {
            maps.add(map.map);
        }
        return maps;
    }

    /** A tap on a map (one of getMaps()) at this point: its OnMapClickListener. */
    public static void clickMap(GoogleMap map, LatLng point) {
        for (StandInGoogleMap standIn : StandInGoogleMap.all()) {
            if (standIn.map == map) {
                standIn.clickMap(point);
            }
        }
    }

    /** A CameraUpdate wraps the change it makes to the camera. */
    private static IObjectWrapper cameraUpdate(String name, Object[] values) {
        UnaryOperator<CameraPosition> change;
        switch (name) {
            case "newCameraPosition": change = camera -> (CameraPosition) values[0]; break;
            case "newLatLngZoom": change = camera -> new CameraPosition((LatLng) values[0], (Float) values[1], camera.tilt, camera.bearing); break;
            default: change = camera -> camera;
        }
        return ObjectWrapper.wrap(change);
    }

    static void onMainLooper(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /** An implementation of a Play services interface: the handler answers, and null becomes the return type's zero. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
                }
            }
            Object answer = method.getName().equals("asBinder") ? null : handler.invoke(self, method, args == null ? new Object[0] : args);
            Class<?> kind = method.getReturnType();
            if (answer != null || !kind.isPrimitive() || kind == void.class) {
                return answer;
            }
            return kind == boolean.class ? (Object) false : kind == float.class ? (Object) 0f : kind == long.class ? (Object) 0L : kind == double.class ? (Object) 0d : (Object) 0;
        });
    }

    /** What a MapView (IMapViewDelegate) or a SupportMapFragment (IMapFragmentDelegate) talks to: a plain view and one map. */
    private static final class MapHost implements InvocationHandler {
        private final StandInGoogleMap map = new StandInGoogleMap();
        private final Context context;

        MapHost(Context context, GoogleMapOptions options) {
            this.context = context;
            map.start(options);
        }

        Object delegate(Class<?> kind) {
            return proxy(kind, this);
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getMap": return map.delegate;
                case "getMapAsync":
                    onMainLooper(() -> {
                        try {
                            ((zzap) args[0]).zza(map.delegate);
                        } catch (RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                case "getView": return ObjectWrapper.wrap(new FrameLayout(context));
                case "onCreateView":
                    return ObjectWrapper.wrap(new FrameLayout(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0])).getContext()));
                case "onInflate": map.start((GoogleMapOptions) args[1]); return null;
                case "isReady": return true;
                default: return null; // the lifecycle: nothing to draw
            }
        }
    }
}
