/*
 * Exercises push registration, allow settings, remote and local notifications, pictures and the
 * notification permission through NMGPushNotificationUnity. FirebaseMessaging.receive feeds remote
 * messages, and a local PlatformServer records registered tokens and clicks in PushRoutes. The
 * public static helpers act as the system: notifications() reads the shade, click() fires a
 * notification's content intent and follows PushNotificationActivity, later() moves the clock and
 * fires alarms that have come due, and answerPermission() completes the dialog. setUp creates the
 * session, waits with settle(), then wipes the stored push preferences and the captured messages,
 * so each test starts unregistered with an empty message list.
 */
package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unityhost.Settle.settle;
import static unityhost.Settle.until;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.pushnotification.PushNotificationActivity;
import com.zalvovan.pushnotification.remote.NotificationClickReceiver;
import com.zalvovan.pushnotification.remote.PushNotificationMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;

import platformserver.PlatformServer;
import platformserver.PushRoutes;

/** The push jobs through the nmg_* bridge. The static helpers play the system's part (shade, clicks, permission dialog) for the tests and the host. */
@RunWith(RobolectricTestRunner.class)
public class NMGPushNotificationUnityTest {
    /**
     * A game push whose characterTitle holds NMG_KEY_CHARACTER: with the character name set to
     * "Bob" the shade shows "Hi Bob", and pushId and abTest come back in the click report, with
     * abTest sent as the number 2.
     */
    private static final String MSG = "{\"pushSendType\":\"game\",\"title\":\"Hi\",\"characterTitle\":\"Hi NMG_KEY_CHARACTER\","
            + "\"message\":\"Energy is full\",\"pushId\":\"p1\",\"abTest\":\"2\",\"executeUrl\":\"https://example.com/event\"}";

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The shade: "id title|text; " per posted notification (group summaries left out), "id title|text|picture WxH; " with a picture. */
    public static String notifications() {
        // Builds one entry per active notification; an empty shade gives "", which several tests
        // compare against.
        StringBuilder b = new StringBuilder();
        for (StatusBarNotification s : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            // EXTRA_PICTURE is null when no picture was attached, and then no picture suffix is
            // added.
            Bitmap picture = s.getNotification().extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
            // Only ids above 0 count. Example: id 1 titled "Hi Bob" with text "Energy is full" and
            // no picture gives "1 Hi Bob|Energy is full; ".
            if (s.getId() > 0) b.append(s.getId()).append(' ').append(s.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append('|').append(s.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(picture == null ? "" : "|picture " + picture.getWidth() + "x" + picture.getHeight()).append("; ");
        }
        return b.toString();
    }

    /** The user taps notification id: its activity intent runs; returns the URL that was opened (or null). */
    public static String click(int id) throws Exception {
        for (StatusBarNotification s : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            // If no posted notification has this id, nothing is sent and the steps below see no
            // started activity.
            if (s.getId() == id) s.getNotification().contentIntent.send();
        }
        // The content intent is expected to start PushNotificationActivity; building and setting
        // it up from that intent runs its handling of the click.
        Robolectric.buildActivity(PushNotificationActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        // Runs the work the activity posted, so the screen it opens has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent it returns, so this is the activity opened
        // after PushNotificationActivity; its data is the opened URL.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    /** The screen that the app opened last (an intent), or null. */
    public static String screen() {
        // Consumes the next started intent, so repeated calls step through the opened screens one
        // by one; toUri(0) gives the whole intent as one string.
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null ? null : i.toUri(0);
    }

    /** Time passes: the alarms that come due go off. */
    public static void later(int seconds) {
        // Moving the paused main looper forward also moves SystemClock, so the trigger times below
        // are compared against the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Fires only alarms due by now: later(6) fires an alarm due within the next six
            // seconds and leaves later ones scheduled.
            if (a.triggerAtTime <= SystemClock.elapsedRealtime()) alarms.fireAlarm(a);
        }
        // Runs the work the fired alarms posted, so their notifications are in the shade when the
        // call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the permission dialog that PushNotificationActivity opened. */
    public static void answerPermission(boolean grant) {
        // Builds the activity from the intent that requestNotificationPermission started, just as
        // the system would show its dialog.
        PushNotificationActivity a = Robolectric.buildActivity(PushNotificationActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // The grant happens before the result callback, so a permission check made inside it
        // already sees the new state.
        if (grant) shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Results use the Android values: 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; the
        // test expects the same values as permissionResultCode.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{grant ? 0 : -1});
    }

    @Before
    public void setUp() throws Exception {
        // Here the configuration gets the server's base URL, not the settings path the session
        // tests use.
        ConfigurationImpl.getInstance().setGMC2Url(PlatformServer.start().url());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Field f = NotificationClickReceiver.class.getDeclaredField("mOnNewIntentReceiver"); // per-test app: register again
        f.setAccessible(true);
        // A static field needs a null target in Field.set; clearing it lets the receiver be
        // registered again with this test's application.
        f.set(null, null);
        NMGSessionUnity.nmg_session_createSession("Game", 1);
        // Waits for createSession's reply before the preferences it wrote are cleared below.
        settle();
        app().getSharedPreferences("marblePush.ko_Kr.real", 0).edit().clear().commit(); // the first createSession auto-registers
        UnityPlayer.messages.clear();
    }

    /**
     * The newest captured message; the tests also pass it as the assertion message, so a failure
     * shows what arrived.
     */
    private String lastMessage() { return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1); }

    @Test
    public void registrationAndAutoRegister() throws Exception {
        assertFalse(NMGPushNotificationUnity.nmg_pushnotification_isRegistered());
        NMGPushNotificationUnity.nmg_pushnotification_registerForRemoteNotification(2);
        settle();
        // The registration reply goes to handler 2 with result code 0 in the listed domain.
        assertTrue(lastMessage(), lastMessage().contains("\"handlerNum\":2,\"result\":{\"domain\":\"ZALVOVAN_DOMAIN\",\"code\":0"));
        assertTrue(NMGPushNotificationUnity.nmg_pushnotification_isRegistered());
        // a refreshed token is registered again only while registration is automatic
        PushNotificationMessagingService service = Robolectric.buildService(PushNotificationMessagingService.class).create().get();
        service.onNewToken("t-auto");
        app().getSharedPreferences("marblePush.ko_Kr.real", 0).edit().putBoolean("callRegister", false).apply();
        net.zalvovan.Configuration.setUsePush(false); // the old API's setting turns automatic registration off too
        service.onNewToken("t-nopush");
        net.zalvovan.Configuration.setUsePush(true);
        NMGPushNotificationUnity.nmg_pushnotification_disableAutoRegister();
        service.onNewToken("t-off");
        // Waits for pending uploads, so only the token sent while registration was automatic can
        // be among the server's devices.
        settle();
        assertTrue(PushRoutes.devices.containsKey("t-auto"));
        assertFalse(PushRoutes.devices.containsKey("t-nopush") || PushRoutes.devices.containsKey("t-off"));
    }

    @Test
    public void allowSettings() throws Exception {
        NMGPushNotificationUnity.nmg_pushnotification_registerForRemoteNotification(1);
        settle();
        NMGPushNotificationUnity.nmg_pushnotification_setAllowPushNotification("{\"Notice\":1,\"Game\":2,\"NightNotice\":0}", 3);
        // Without Game and NightNotice this payload gets no reply at all, so handler 4 never
        // appears.
        NMGPushNotificationUnity.nmg_pushnotification_setAllowPushNotification("{\"Notice\":1}", 4); // bad: no reply
        settle();
        NMGPushNotificationUnity.nmg_pushnotification_getAllowPushNotification(5);
        settle();
        // Three messages: register (1), the first setAllow (3) and getAllow (5); index 1 being
        // handler 3 shows handler 4 was skipped.
        assertEquals(3, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(1).contains("\"handlerNum\":3"));
        assertTrue(lastMessage(), lastMessage().contains("\"handlerNum\":5") && lastMessage().contains("\"code\":0")
                && lastMessage().contains("\"Notice\":1") && lastMessage().contains("\"Game\":2") && lastMessage().contains("\"NightNotice\":0"));
    }

    @Test
    public void remoteMessageForegroundSwitchesCharacterNameAndClick() throws Exception {
        NMGPushNotificationUnity.nmg_pushnotification_setPushCharacterName("Bob");
        assertEquals("Bob", NMGPushNotificationUnity.nmg_pushnotification_getPushCharacterName());
        // The app is in the foreground and the game switch is off, so the message is dropped and
        // the shade stays empty.
        FirebaseMessaging.receive(MSG); // in the foreground with the game switch off: not shown
        assertEquals("", notifications());
        NMGPushNotificationUnity.nmg_pushnotification_setEnabledForegroundGameNotification(true);
        assertTrue(NMGPushNotificationUnity.nmg_pushnotification_enabledForegroundGameNotification());
        assertFalse(NMGPushNotificationUnity.nmg_pushnotification_enabledForegroundNoticeNotification());
        FirebaseMessaging.receive(MSG);
        // Only pushSendType contains "game", so this is the same message sent as a notice, which
        // is dropped because the notice switch is still off.
        FirebaseMessaging.receive(MSG.replace("game", "notice"));
        assertEquals("1 Hi Bob|Energy is full; ", notifications());
        // The click opens the message's executeUrl and, after settle(), reports gameCode, pushId
        // and abTest to the server.
        assertEquals("https://example.com/event", click(1));
        settle();
        assertTrue(PushRoutes.clicks.contains("{\"gameCode\":\"" + ConfigurationImpl.getInstance().getGameCode() + "\",\"pushId\":\"p1\",\"abTest\":2}"));
    }

    @Test
    public void pictures() throws Exception {
        NMGPushNotificationUnity.nmg_pushnotification_setEnabledForegroundNoticeNotification(true);
        NMGPushNotificationUnity.nmg_localpushnotification_setEnabledForegroundLocalNotification(true);
        // The remote picture is downloaded from the local server's route; the shade is expected to
        // show it at 200x100.
        FirebaseMessaging.receive("{\"pushSendType\":\"notice\",\"title\":\"Event\",\"message\":\"Banner\",\"fileUrl\":\"" + PlatformServer.start().url() + "/exit/banner.png\"}");
        int local = NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification(5, 7, "{\"title\":\"Local\",\"message\":\"Photo\",\"fileUrl\":\"calls/social.png\"}");
        // Lets the local alarm fire; the remote picture loads on its own, so until() polls the
        // shade for it.
        later(6);
        until(() -> notifications().contains("Event|Banner|picture 200x100; "));
        // The local picture comes from a bundled path and is expected at 2x2, under the id the set
        // call returned.
        assertTrue(notifications(), notifications().contains(local + " Local|Photo|picture 2x2; "));
    }

    @Test
    public void localNotifications() throws Exception {
        String payload = "{\"title\":\"Local\",\"message\":\"Come back\"}";
        // A payload without title and message is refused with -5 and schedules nothing.
        assertEquals(-5, NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification(5, 7, "{}"));
        int first = NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification(5, 7, payload);
        int second = NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification(5, 7, payload);
        // The first cancel succeeds; a second cancel of the same id returns false, as it is no
        // longer scheduled.
        assertTrue(NMGPushNotificationUnity.nmg_localpushnotification_cancelLocalNotification(first));
        assertFalse(NMGPushNotificationUnity.nmg_localpushnotification_cancelLocalNotification(first));
        // The second notification fires here but is not shown, and it does not come back later.
        later(6);
        assertEquals("", notifications()); // foreground, local switch off
        NMGPushNotificationUnity.nmg_localpushnotification_setEnabledForegroundLocalNotification(true);
        assertTrue(NMGPushNotificationUnity.nmg_localpushnotification_enabledForegroundLocalNotification());
        int third = NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification(5, 7, payload);
        NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification(5, 7, payload);
        NMGPushNotificationUnity.nmg_localpushnotification_cancelLocalNotification(third);
        later(6);
        // Ids run in sequence, so the one after third is the one shown; if third were 4, the shade
        // would read "5 Local|Come back; ".
        assertEquals((third + 1) + " Local|Come back; ", notifications());
        NMGPushNotificationUnity.nmg_localpushnotification_setLocalNotification(5, 7, payload);
        assertTrue(NMGPushNotificationUnity.nmg_localpushnotification_cancelAllLocalNotifications());
        // cancelAll removes every pending alarm, including the one set just before it.
        assertEquals(0, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void permissionAndSettings() {
        // Before any answer the permission code is -1, the same value a denial reports.
        assertEquals(-1, NMGPushNotificationUnity.nmg_pushnotification_getCurrentNotificationPermissionCode());
        NMGPushNotificationUnity.nmg_pushnotification_requestNotificationPermission(8);
        answerPermission(false);
        NMGPushNotificationUnity.nmg_pushnotification_requestNotificationPermission(9);
        answerPermission(true);
        assertEquals(0, NMGPushNotificationUnity.nmg_pushnotification_getCurrentNotificationPermissionCode());
        // Each request reports the user's answer to its own handler: 8 got the denial, 9 the
        // grant.
        assertEquals("[Game|OnNMGMessage|{\"handlerNum\":8,\"permissionResultCode\":-1}, Game|OnNMGMessage|{\"handlerNum\":9,\"permissionResultCode\":0}]",
                UnityPlayer.messages.toString());
        NMGPushNotificationUnity.nmg_pushnotification_openAppNotificationSettings();
        // Opening the settings starts the system's app notification screen with this package in
        // EXTRA_APP_PACKAGE.
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
