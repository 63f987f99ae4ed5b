/*
 * Checks the absence-notice screen end to end against a local HttpServer, started once per class,
 * that records whatever the screen posts. Https requests to the school's host reach it through a
 * process-wide URL stream handler. Before each test the personal data is written to the default
 * preferences, and the recorded path, body and reply status are reset. optout types the reason and
 * clicks send; resultAfterSending then waits for the result text while pumping the main looper.
 * The three static volatile fields are shared between the server's thread and the test thread.
 */
package de.zenvilio.zeignerschule.zenkel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptoutActivityTest {

    /**
     * The server's handler thread writes these and the test thread reads them, hence volatile.
     * status is the HTTP code of the next reply: 200 before each test, 500 in the failure test.
     */
    static HttpServer server;
    static volatile String postedPath;
    static volatile String postedBody;
    static volatile int status;

    /** The school's form, on this machine: https://www.school.example/... is sent to it. */
    @BeforeClass
    public static void startSchoolServer() throws IOException {
        // Port 0 lets the system pick a free port, which is published through the
        // school.server.port property further down; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read before replying, so the whole form post is kept as a UTF-8
                // string to compare with the expected URL-encoded fields.
                postedBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            postedPath = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            // The length 2 matches the two bytes of "ok" written below.
            exchange.sendResponseHeaders(status, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call. The system property guards it across test classes that each start a server.
        if (System.getProperty("school.server.redirected") == null) {
            System.setProperty("school.server.redirected", "true");
            // Returning null for every other protocol leaves them to the default handlers, so only
            // https is rerouted.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals("www.school.example")) {
                        throw new IOException("only the school's server is served here: " + url);
                    }
                    // The port is read on each connection rather than captured, so a server
                    // started later with a new port is still reached.
                    int port = Integer.getInteger("school.server.port");
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        }
        // This runs on every start, outside the guard, so the current server's port always
        // replaces an earlier one.
        System.setProperty("school.server.port", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopSchoolServer() {
        server.stop(0);
    }

    @Before
    public void storePersonalData() {
        postedPath = null;
        postedBody = null;
        // Resetting to null lets a test that expects nothing to be sent check postedPath for null;
        // the reply goes back to success.
        status = 200;
        VPAActivityTest.prefs().edit()
                .putString("personal_name", "Max Muster").putString("personal_grade", "10b")
                .putString("personal_tutor", "Frau Lehmann").commit();
    }

    /**
     * setup runs create, start and resume, so the views exist before the reason is typed and the
     * send button clicked.
     */
    static OptoutActivity optout(String reason) {
        OptoutActivity activity = Robolectric.buildActivity(OptoutActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.reason)).setText(reason);
        activity.findViewById(R.id.optout_button).performClick();
        return activity;
    }

    /**
     * Right after the click, the progress must show and the form must be hidden. The loop then
     * polls up to 100 times at 100 ms, about ten seconds, idling the main looper each time so a
     * result posted back from the background send is delivered. Afterwards the progress must be
     * gone.
     */
    static String resultAfterSending(OptoutActivity activity) throws InterruptedException {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optout_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.optout_form).getVisibility());
        TextView result = activity.findViewById(R.id.result_textView);
        for (int i = 0; i < 100 && result.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.optout_progress).getVisibility());
        return result.getText().toString();
    }

    @Test
    public void noticeIsPostedToTheChosenForm() throws InterruptedException {
        // Querying launcher activities of this package checks that OptoutActivity is declared as a
        // launchable entry point.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> launched = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            launched.add(info.activityInfo.name);
        }
        assertTrue(launched.contains(OptoutActivity.class.getName()));

        assertEquals("Abmeldung erfolgreich", resultAfterSending(optout("krank, Fieber")));
        // The comma and spaces of the reason appear URL-encoded as %2C and +. The posted
        // geschlecht field is expected empty, since no such preference is stored.
        assertEquals("POST /template/krankmeldungA_form.inc.php", postedPath);
        assertEquals("name=Max+Muster&klasse=10b&geschlecht=&tutor=Frau+Lehmann&inhalt=krank%2C+Fieber&senden=Absenden",
                postedBody);

        // With branch_mode never stored, the notice went to one form path; once it is stored as
        // false, it goes to the other. An absent key and false are therefore expected to behave
        // differently.
        VPAActivityTest.prefs().edit()
                .putBoolean("branch_mode", false).commit();
        assertEquals("Abmeldung erfolgreich", resultAfterSending(optout("Arzttermin")));
        assertEquals("POST /template/krankmeldung_form.inc.php", postedPath);
    }

    @Test
    public void shortReasonOrMissingPersonalDataSendsNothing() throws InterruptedException {
        // A four-letter reason is expected to be rejected with an error on the field.
        OptoutActivity activity = optout("krak");
        assertNotNull(((EditText) activity.findViewById(R.id.reason)).getError());

        // Here the reason is valid but the tutor is removed, and the same reason error is still
        // expected. The progress must never show, and after 300 ms the server must still have had
        // no request.
        VPAActivityTest.prefs().edit()
                .remove("personal_tutor").commit();
        activity = optout("krank, Fieber");
        assertEquals(activity.getString(R.string.error_invalid_reason),
                ((EditText) activity.findViewById(R.id.reason)).getError().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.optout_progress).getVisibility());
        Thread.sleep(300);
        assertNull(postedPath);
    }

    @Test
    public void failedTransferIsReported() throws InterruptedException {
        // The server answers this request with 500, which is expected to produce the failure text.
        status = 500;
        assertEquals("Abmeldung fehlgeschlagen.", resultAfterSending(optout("krank, Fieber")));
    }
}
