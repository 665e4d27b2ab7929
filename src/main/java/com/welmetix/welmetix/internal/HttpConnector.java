package com.welmetix.welmetix.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welmetix.welmetix.internal.logs.NVLogger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests of the SDK. Must be called off the main thread. Both methods return null on any
 * failure, including a non-2xx status, and never throw.
 */
public class HttpConnector {
    private final String TAG = "NV-HC";
    private URL url;
    private int readTimeout, connectTimeout;

    // The two numbers are the read and the connect timeout in milliseconds. The context is not
    // needed for the request itself.
    public HttpConnector(Context context, URL url, int readTimeoutMs, int connectTimeoutMs) {
        // A timeout of 0 means waiting without limit, per HttpURLConnection.
        this.url = url;
        this.readTimeout = readTimeoutMs;
        this.connectTimeout = connectTimeoutMs;
    }

    public HttpConnector(Context context, URL url) {
        // 10000 ms read and 15000 ms connect, so a dead host fails after about 15 s.
        this(context, url, 10000, 15000);
    }

    // The response body read as UTF-8.
    public String connect() {
        // Returns "" for an empty 2xx body, and null for any failure.
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = open();
            // A non-2xx status makes getInputStream throw, so error bodies are never returned.
            InputStream inputStream = urlConnection.getInputStream();
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buf = new char[256];
            int rsz;
            // read returns -1 at end of stream. Only the rsz chars read are appended, so a short
            // last read adds nothing stale from buf.
            while ((rsz = reader.read(buf)) >= 0) {
                body.append(buf, 0, rsz);
            }
            // The reader is closed only on success. disconnect in finally releases the connection
            // on every path.
            reader.close();
            return body.toString();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // The response decoded as an image.
    public Bitmap connectB() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = open();
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // decodeStream returns null for bytes that are not an image, so null also means
            // undecodable content.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private HttpURLConnection open() throws Exception {
        // A URL that is not http or https fails this cast. The ClassCastException is caught by the
        // caller and gives null.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // These settings must come before getInputStream, which is where the connection is
        // actually made.
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        return urlConnection;
    }
}
