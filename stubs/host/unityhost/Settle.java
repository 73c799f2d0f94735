/*
 * The one wait of the tests and the Unity host: runs the main looper until it is idle, the server stand-in answers
 * nothing and the SDK's Volley queue (ZalvovanRequestQueue) has no unfinished request, all for a short quiet time.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.network.ZalvovanRequestQueue;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import platformserver.PlatformServer;

public final class Settle {
    private static final long LIMIT = 20_000, QUIET = 100;
    /** Volley requests queued and not yet finished (REQUEST_FINISHED comes after delivery), with the app of their test. */
    private static final Map<Request<?>, Object> open = new ConcurrentHashMap<>();
    private static RequestQueue hooked;

    private Settle() {}

    /** Waits until all is quiet (20 s at most). */
    public static void settle() { quiet(() -> true); }

    /** Waits until all is quiet and done holds; fails after 20 s. */
    public static void until(BooleanSupplier done) {
        if (!quiet(done)) throw new AssertionError("timed out; messages " + UnityPlayer.messages);
    }

    /** The last message to Unity ("gameObject|method|message") that p accepts, once quiet. */
    public static String message(Predicate<String> p) {
        String[] got = new String[1];
        until(() -> {
            got[0] = null;
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) if (p.test(m)) got[0] = m;
            }
            return got[0] != null;
        });
        return got[0];
    }

    /**
     * The system's part for the activities that the app started (a calls file's line or a test): each started intent
     * that resolves to an activity of the app's manifest launches that activity, then all settles; any other (for
     * another app) is dropped. Until none is left, once the app has settled; returns "intent -> activity" for each.
     */
    public static List<String> deliver() throws ClassNotFoundException {
        List<String> done = new ArrayList<>();
        settle();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
            boolean ours = r != null && r.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName());
            if (ours) Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), i).setup();
            String what = i.getData() != null ? i.getDataString() : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            done.add(what + " -> " + (ours ? r.activityInfo.name : "another app"));
            settle();
        }
        return done;
    }

    /** The last NMGMessage to Unity for handlerNum h, once quiet. */
    public static JSONObject reply(int h) {
        return json(message(m -> { JSONObject o = json(m); return o != null && o.optInt("handlerNum", -1) == h; }));
    }

    private static JSONObject json(String m) {
        try {
            return new JSONObject(m.substring(m.indexOf('{')));
        } catch (Exception e) {
            return null; // not an NMGMessage
        }
    }

    private static boolean quiet(BooleanSupplier done) {
        long end = System.currentTimeMillis() + LIMIT, since = System.currentTimeMillis();
        try {
            while (true) {
                ShadowLooper main = shadowOf(Looper.getMainLooper());
                boolean busy = !main.isIdle() || !PlatformServer.start().idle() || volleyBusy();
                main.idle();
                long now = System.currentTimeMillis();
                if (busy) since = now;
                else if (now - since >= QUIET && done.getAsBoolean()) return true;
                if (now > end) return done.getAsBoolean();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return done.getAsBoolean();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request of this test is unfinished; the queue is hooked once it exists (created on the SDK's first request). */
    private static boolean volleyBusy() throws ReflectiveOperationException {
        Field f = ZalvovanRequestQueue.class.getDeclaredField("requestQueue");
        f.setAccessible(true);
        RequestQueue q = (RequestQueue) f.get(ZalvovanRequestQueue.getInstance());
        if (q != null && q != hooked) {
            hooked = q;
            q.addRequestEventListener((r, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) open.put(r, RuntimeEnvironment.getApplication());
                else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) open.remove(r);
            });
            Field c = RequestQueue.class.getDeclaredField("mCurrentRequests"); // those queued before the hook
            c.setAccessible(true);
            Set<?> current = (Set<?>) c.get(q);
            synchronized (current) {
                for (Object r : current) open.putIfAbsent((Request<?>) r, RuntimeEnvironment.getApplication());
            }
        }
        // a request left by an earlier test (its delivery dropped with that test's looper) does not count
        return open.containsValue(RuntimeEnvironment.getApplication());
    }
}
