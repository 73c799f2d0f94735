/*
 * The Unity host: plays the Unity engine's part. It starts the platform server stand-in, sets up the phone (Phone),
 * launches the manifest's launcher activity under Robolectric and runs the calls file named by -Dcalls (see README),
 * one static call a line.
 */
package unityhost;

import static unityhost.Settle.settle;

import com.zalvovan.core.ConfigurationImpl;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private PlatformServer server;

    @Test
    public void run() throws Exception {
        server = PlatformServer.start();
        ConfigurationImpl.getInstance().setGMC2Url(server.url());
        Phone.install();
        String launcher = launcher();
        Robolectric.buildActivity(Class.forName(launcher).asSubclass(android.app.Activity.class)).setup();
        settle();
        System.out.println("activity up: " + launcher);
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) return;
        for (String line : Files.readAllLines(new File(calls).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                call(line);
            } catch (Throwable e) {
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            settle();
        }
    }

    /** The activity with action MAIN and category LAUNCHER in src/main/AndroidManifest.xml. */
    private static String launcher() throws Exception {
        Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        NodeList acts = m.getElementsByTagName("activity");
        for (int i = 0; i < acts.getLength(); i++) {
            Element a = (Element) acts.item(i);
            String xml = nodeNames(a);
            if (xml.contains("android.intent.action.MAIN") && xml.contains("android.intent.category.LAUNCHER")) {
                String n = a.getAttribute("android:name");
                return n.startsWith(".") ? m.getAttribute("package") + n : n;
            }
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    private static String nodeNames(Element a) {
        StringBuilder b = new StringBuilder();
        for (String tag : new String[]{"action", "category"}) {
            NodeList l = a.getElementsByTagName(tag);
            for (int i = 0; i < l.getLength(); i++) b.append(((Element) l.item(i)).getAttribute("android:name")).append(' ');
        }
        return b.toString();
    }

    private void call(String line) throws Exception {
        List<String> t = new ArrayList<>();
        List<Boolean> quoted = new ArrayList<>();
        for (int i = 0; i < line.length(); ) {
            char ch = line.charAt(i);
            if (Character.isWhitespace(ch)) { i++; continue; }
            int j = i;
            if (ch == '"') {
                for (j = i + 1; line.charAt(j) != '"'; j++) if (line.charAt(j) == '\\') j++;
                t.add((String) new JSONTokener(line.substring(i, ++j)).nextValue());
            } else {
                while (j < line.length() && !Character.isWhitespace(line.charAt(j))) j++;
                t.add(line.substring(i, j));
            }
            quoted.add(ch == '"');
            i = j;
        }
        Class<?> cls = Class.forName(t.get(0));
        int n = t.size() - 2;
        Method m = null;
        for (Method x : cls.getMethods()) if (ok(x, t.get(1), n)) { m = x; break; }
        if (m == null) for (Method x : cls.getDeclaredMethods()) if (ok(x, t.get(1), n)) { m = x; break; }
        if (m == null) throw new NoSuchMethodException(t.get(0) + "." + t.get(1) + " with " + n + " arguments");
        m.setAccessible(true);
        Object[] args = new Object[n];
        for (int k = 0; k < n; k++) {
            String s = t.get(k + 2).replace("${server}", server.url());
            args[k] = convert(m.getParameterTypes()[k], s, quoted.get(k + 2));
        }
        Object r = m.invoke(null, args);
        if (m.getReturnType() != void.class) System.out.println("= " + r);
    }

    private static boolean ok(Method m, String name, int n) {
        return m.getName().equals(name) && m.getParameterCount() == n && Modifier.isStatic(m.getModifiers());
    }

    private static Object convert(Class<?> type, String s, boolean quoted) {
        if (!type.isPrimitive() && !quoted && s.equals("null")) return null;
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == long.class || type == Long.class) return Long.parseLong(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == float.class || type == Float.class) return Float.parseFloat(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        return s;
    }
}
