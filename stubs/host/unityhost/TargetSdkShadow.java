/*
 * Plays the device's part that Robolectric lacks: PackageManager.getTargetSdkVersion (read by the web view kit's
 * edge-to-edge check): the package's targetSdkVersion, as its manifest gives it. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package unityhost;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class TargetSdkShadow extends ShadowApplicationPackageManager {
    @Implementation
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        return getApplicationInfo(packageName, 0).targetSdkVersion;
    }
}
