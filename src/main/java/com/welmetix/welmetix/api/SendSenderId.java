package com.welmetix.welmetix.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.logs.NVLogger;

import java.net.URL;

import org.json.JSONObject;

/**
 * Sends the app's push preferences (pushPreferences): the topics, comma separated, and whether
 * the device is subscribed (1) or not (0), on the same subscribe request as SendRegIDAsync.
 */
@SuppressLint("StaticFieldLeak")
public class SendSenderId extends AsyncTask<Void, Void, String> {
    private final String TAG = "NV-SSI";
    Context context;
    String subscriptionId, topics;
    int isSubscribed;

    public SendSenderId(Context context, String subscriptionId, String topics, int isSubscribed) {
        this.context = context;
        this.subscriptionId = subscriptionId;
        this.topics = topics;
        this.isSubscribed = isSubscribed;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Shares the subscribe URL, so topics and subscribe follow the same credentials and
            // common parameters that SendRegIDAsync sends.
            Uri.Builder builder = SendRegIDAsync.getSubscribeRequest(context, subscriptionId);
            if (builder == null) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Push preferences not sent, credentials not found.", 1);
                return null;
            }
            builder.appendQueryParameter("topics", topics)
                    .appendQueryParameter("subscribe", String.valueOf(isSubscribed));
            // The reply goes to onPostExecute on the main thread; null means nothing was sent or
            // the request failed.
            return new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // Unlike SendRegIDAsync, a reply marks nothing in the preferences; it is only logged. As
        // an AsyncTask, each instance can be executed once.
        super.onPostExecute(response);
        try {
            if (response != null && !response.isEmpty()) {
                String authentication = new JSONObject(response).optString("Authentication");
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Authentication >> " + authentication + ", Push Preferences set to " + isSubscribed, 1);
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "No response for Push Preferences.", 1);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
