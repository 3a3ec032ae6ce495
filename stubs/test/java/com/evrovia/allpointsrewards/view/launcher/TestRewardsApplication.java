/*
 * Part of the device stand-in for Robolectric. Robolectric creates Test<Application> in place of the
 * manifest's RewardsApplication when it exists; this one does what a device does and Robolectric doesn't:
 * the device has an ANDROID_ID, and the manifest's content providers (WorkManager's and Picasso's
 * initializers among them) are created before Application.onCreate. Then RewardsApplication runs as it is.
 */
package com.evrovia.allpointsrewards.view.launcher;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;
import com.squareup.picasso.Picasso;
import java.lang.reflect.Field;
import java.util.Map;

public class TestRewardsApplication extends RewardsApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2d9a7b3e64");
        WorkManagerImpl.setDelegate(null); // a new Application a test: drop the last one's WorkManager, as a new process has none
        try {
            Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            workManager.setAccessible(true);
            workManager.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache"); // and FileProvider's roots in the last one's folders
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field picasso = Picasso.class.getDeclaredField("singleton"); // and the last one's Picasso, as the app sets its own
            picasso.setAccessible(true);
            picasso.set(null, null);
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
