/*
 * Checks how JSONCommand turns a response into its result. The errorCode, errorMsg and body fields
 * come from the envelope. Code 97 sets a static app-update flag, and code 98 marks that API as
 * under maintenance until a later success. An unreachable server gives -1 and an unparsable answer
 * gives -2. A newer data version makes the command fetch GetRawData from the configured ServerUrl
 * before its callback fires. Responses come either from setTestResultData or from a local HTTP
 * server.
 */
package app.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.RawData;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class JSONCommandTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The data version read inside the result callback shows whether raw data was installed before
     * the command fired.
     */
    int versionAtFire = -1;

    @After
    public void tearDown() {
        JSONCommand.needAppUpdate = false;          // static flags outlive a test
        JSONCommand.maintenanceUrls.clear();
        // Set only by the raw-data test; it names a server that is stopped on the next line.
        PrefUtil.removeConfigValue(ctx, "ServerUrl");
        if (server != null) server.stop(0);
    }

    /** Executes c and idles the main looper until it fires; asserts it fired exactly once. */
    JSONCommand run(JSONCommand c) throws InterruptedException {
        int[] fired = {0};
        c.setOnCommandResult(cmd -> {
            fired[0]++;
            versionAtFire = RawData.getInstance().getDataVersion();
        });
        c.execute();
        // Polls for the callback by idling the main looper every 5 ms, giving up after 30 s; the
        // assert below then catches a command that never fired.
        for (long end = System.currentTimeMillis() + 30000; fired[0] == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle runs anything posted after the callback, so a second firing would show in
        // the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fired[0]);
        return c;
    }

    /**
     * The envelope is handed in as the command's result instead of fetched, so url is only the
     * API's name.
     */
    JSONCommand fake(String url, String envelope) throws Exception {
        JSONCommand c = new JSONCommand(ctx, url);
        c.setTestResultData(new JSONObject(envelope));
        return run(c);
    }

    /** Local server answering every path with the given body; returns its base URL. */
    String serve(String answer) throws Exception {
        // Port 0 lets the system pick a free port; each request's path is recorded for the
        // assertions.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void envelopeSetsCodeMessageBodyAndFlags() throws Exception {
        JSONCommand ok = fake("t/Ok", "{errorCode:0, errorMsg:'', body:{a:5}}");
        assertEquals(0, ok.getErrorCode());
        assertEquals(5, ok.getBody().getInt("a"));
        assertFalse(JSONCommand.isNeedAppUpdate());

        JSONCommand upd = fake("t/Upd", "{errorCode:97, errorMsg:'update please'}");
        assertEquals(97, upd.getErrorCode());
        assertEquals("update please", upd.getErrorMsg());
        assertTrue(JSONCommand.isNeedAppUpdate());

        assertEquals(98, fake("t/Maint", "{errorCode:98, errorMsg:'down'}").getErrorCode());
        assertTrue(JSONCommand.isMaintenanceAPI("t/Maint"));
        assertFalse(JSONCommand.isMaintenanceAPI("t/Ok"));
        // A later success on the same API clears its maintenance mark.
        fake("t/Maint", "{errorCode:0, body:{}}");
        assertFalse(JSONCommand.isMaintenanceAPI("t/Maint"));
    }

    @Test
    public void unreachableServerGivesMinusOneWithServerErrorMessage() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there when the command
        // connects.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        JSONCommand c = run(new JSONCommand(ctx, "http://127.0.0.1:" + port + "/Ping"));
        assertEquals(-1, c.getErrorCode());
        assertTrue(c.getErrorMsg(), c.getErrorMsg().startsWith(ctx.getString(R.string.json_err_server_error)));
    }

    @Test
    public void unparsableAnswerGivesMinusTwoWithInvalidFormatMessage() throws Exception {
        JSONCommand c = run(new JSONCommand(ctx, serve("not json") + "Ping"));
        assertEquals(-2, c.getErrorCode());
        assertEquals(ctx.getString(R.string.json_err_invalid_format), c.getErrorMsg());
    }

    @Test
    public void newerDataVersionInstallsRawDataBeforeFiring() throws Exception {
        int expected = RawData.getInstance().getDataVersion() + 1;
        String app = AppInfo.getInstance().getVersion();
        // Builds the version as the app version's part before its first '.' plus the next data
        // version; for example, app "3.1" with data version 12 gives "3.13".
        String version = app.substring(0, app.indexOf('.')) + "." + expected;
        String base = serve("{errorCode:0, version:'" + version + "', body:{pets:[{id:'rawTestPet'}]}}");
        PrefUtil.setConfigString(ctx, "ServerUrl", base);

        JSONCommand c = fake("t/Login", "{errorCode:0, version:'" + version + "', body:{}}");
        assertEquals(0, c.getErrorCode());
        // Only GetRawData reached the server; the Login answer itself was faked.
        assertEquals("[/GetRawData]", requests.toString());
        assertEquals(expected, RawData.getInstance().getDataVersion());
        // Raw data was already installed when the callback ran, not only after it.
        assertEquals(expected, versionAtFire);
        assertNotNull(RawData.getInstance().findPetData("rawTestPet"));
    }
}
