/*
 * Runs UnityHost on calls/start.txt with System.out captured, then checks that the launcher
 * activity came up and that the createSession line printed "= true".
 */
package unityhost;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {
    @Test
    public void startsTheLauncherAndRunsACallsFile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setProperty("calls", "calls/start.txt");
        System.setOut(new PrintStream(out, true));
        try {
            new UnityHost().run();
        } finally {
            // Restored in finally so that later tests print normally and never inherit the calls
            // property.
            System.setOut(console);
            System.clearProperty("calls");
        }
        String printed = out.toString();
        console.print(printed);
        assertTrue(printed.contains("activity up: "));
        assertTrue(printed.contains("> net.zalvovan.NMUnityPlayerActivity nm_session_createSession \"Game\"\n= true"));
    }
}
