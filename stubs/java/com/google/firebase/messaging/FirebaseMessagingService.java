/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the app's service declared in the manifest with
 * the action com.google.firebase.MESSAGING_EVENT gets the token and the messages.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;
import java.util.function.Consumer;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Creates the app's messaging service, as Android would for Firebase's intent, and hands it one event. */
    static void dispatch(Consumer<FirebaseMessagingService> event) {
        // Runs on the calling thread; Firebase delivers these callbacks on a background thread.
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
            if (found.isEmpty()) {
                return;
            }
            FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(found.get(0).serviceInfo.name)
                    .getDeclaredConstructor().newInstance();
            service.attachBaseContext(app);
            service.onCreate();
            event.accept(service);
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
