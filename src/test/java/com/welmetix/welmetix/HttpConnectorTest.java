/*
 * Drives HttpConnector, NVBitmapMethods and TopRoundCornerBitmap against a JDK HttpServer bound to
 * loopback on a free port. Before each test, serve() draws a 4×3 PNG and registers five paths,
 * each with a fixed status, body and delay; after each test the server is stopped. The first test
 * checks that connect() yields the body text only for a 200 reply and null for error statuses, a
 * refused connection and a read timeout. The second checks image decoding, the Base64 string round
 * trip and corner rounding on the same PNG.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVBitmapMethods;
import com.welmetix.welmetix.internal.TopRoundCornerBitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpConnector, as every request and image download of the SDK uses it, against a loopback server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {
    /**
     * Holds non-ASCII characters, so the exact-equality check also proves the body is decoded as
     * UTF-8.
     */
    private static final String BODY = "{\"campaignCookie\":\"café €\",\"status\":\"success\"}";
    private HttpServer http;
    private byte[] png;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Every pixel starts as 0 (fully transparent); only (0,0) is set to opaque red 0xFFFF0000,
        // which the pixel checks later look for.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFFFF0000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        png = bytes.toByteArray();

        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
        // system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer("/body", 200, BODY.getBytes(StandardCharsets.UTF_8), 0);
        answer("/missing", 404, "not here".getBytes(StandardCharsets.UTF_8), 0);
        answer("/fail", 500, "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8), 0);
        answer("/slow", 200, "late".getBytes(StandardCharsets.UTF_8), 5000);
        answer("/logo.png", 200, png, 0);
        // A pool, so a handler still sleeping on /slow does not hold up requests to the other
        // paths.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    @After
    public void stop() {
        http.stop(0);
    }

    /**
     * Registers a handler that waits delayMs, then sends status and body with a fixed
     * Content-Length of body.length.
     */
    private void answer(String path, int status, byte[] body, long delayMs) {
        http.createContext(path, exchange -> {
            try {
                // The sleep comes before the headers, so a client with a shorter read timeout
                // receives nothing at all.
                Thread.sleep(delayMs);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception ignored) {
                // the client gave up (read timeout)
            } finally {
                // Closed in every case, including when the write failed because the client had
                // gone.
                exchange.close();
            }
        });
    }

    /**
     * Uses the port the server actually bound, since it was created with port 0.
     */
    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + http.getAddress().getPort() + path);
    }

    // The api classes take null as "no response" and parse anything else.
    @Test
    public void connectReturnsTheBodyOrNull() throws Exception {
        assertEquals(BODY, new HttpConnector(ctx, url("/body"), 10000, 15000).connect());
        // A non-2xx status yields null even though the server sends a body.
        assertNull(new HttpConnector(ctx, url("/missing"), 10000, 15000).connect());
        assertNull(new HttpConnector(ctx, url("/fail"), 10000, 15000).connect());
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // request below is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new HttpConnector(ctx, new URL("http://127.0.0.1:" + closedPort + "/x"), 10000, 15000).connect());
        // The third number is the read timeout: a server slower than it gives no response.
        assertNull(new HttpConnector(ctx, url("/slow"), 500, 15000).connect());
    }

    // Notification center, in-app and geofence images: decoded, or null so the caller shows the app icon.
    @Test
    public void imagesAreDecodedOrNull() throws Exception {
        // The two-argument constructor, as the image downloads use it; the 4×3 size proves the PNG
        // was decoded.
        Bitmap logo = new HttpConnector(ctx, url("/logo.png")).connectB();
        assertNotNull(logo);
        assertEquals(4, logo.getWidth());
        assertEquals(3, logo.getHeight());
        assertNull(new HttpConnector(ctx, url("/missing")).connectB());
        // A null URL gives null rather than an exception.
        assertNull(new HttpConnector(ctx, null).connectB());

        // The downloaded image comes back as a string that stringToBitmap turns into the same 4×3
        // image with the red corner pixel.
        String stored = NVBitmapMethods.downloadBitmapToString(url("/logo.png").toString());
        assertNotNull(stored);
        Bitmap back = NVBitmapMethods.stringToBitmap(stored);
        assertEquals(4, back.getWidth());
        assertEquals(3, back.getHeight());
        assertEquals(0xFFFF0000, back.getPixel(0, 0));
        // A second round trip through bitmapToString keeps the pixel value.
        assertEquals(0xFFFF0000, NVBitmapMethods.stringToBitmap(NVBitmapMethods.bitmapToString(back)).getPixel(0, 0));
        // A plain Base64 encoding of the PNG bytes is accepted as well.
        assertEquals(4, NVBitmapMethods.stringToBitmap(Base64.getEncoder().encodeToString(png)).getWidth());
        assertNull(NVBitmapMethods.downloadBitmapToString(url("/missing").toString()));
        // Bad input in each form (no URL, not Base64, null) yields null rather than an exception.
        assertNull(NVBitmapMethods.downloadBitmapToString("not a url"));
        assertNull(NVBitmapMethods.stringToBitmap("%%% not base64 %%%"));
        assertNull(NVBitmapMethods.stringToBitmap(null));

        TopRoundCornerBitmap corners = new TopRoundCornerBitmap(ctx);
        assertNull(corners.getRoundedTopCornersBitmap(null));
        // Rounding the top corners keeps the 4×3 size.
        Bitmap rounded = corners.getRoundedTopCornersBitmap(logo);
        assertEquals(4, rounded.getWidth());
        assertEquals(3, rounded.getHeight());
    }
}
