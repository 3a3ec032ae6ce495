// Stands for the connection to the Google Play services process behind every Play services client
// (GoogleApi, the base of FusedLocationProviderClient, SettingsClient and GeofencingClient). There is
// no such process under Robolectric, so a client is built without connecting; its calls are
// answered by the other shadows of this folder.
package stubs.playservices;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApi.class, isInAndroidSdk = false)
public class ShadowGoogleApi {

    @Implementation
    protected void __constructor__(Context context, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {
    }

    @Implementation
    protected void __constructor__(Activity activity, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {
    }

    @Implementation
    protected void __constructor__(Context context, Api<?> api, Looper looper) {
    }
}
