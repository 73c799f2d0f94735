/*
 * Plays the device's part that Robolectric lacks: PackageManager.getTargetSdkVersion (read by the web view kit's
 * edge-to-edge check). Registered for every run in src/test/resources/robolectric.properties.
 */
package unityhost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class TargetSdkShadow extends ShadowApplicationPackageManager {
    @Implementation
    protected int getTargetSdkVersion(String packageName) {
        return 34;
    }
}
