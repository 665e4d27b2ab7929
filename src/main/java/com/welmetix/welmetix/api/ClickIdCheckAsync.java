/*
 * Runs a one-off background task that makes sure the "nv_anal_id" preference is set, then marks
 * the check as finished. On first launch it first waits for an id written by the install flow and
 * copies it. Otherwise, when the 15-minute time check allows, it fetches the id from the
 * fetch_click endpoint and stores it with a timestamp. It always ends by writing the
 * "ClickIdCheck" flag, which NVEventTrackAPI.initiate polls before it sends an event. Callers
 * build it with a Context and then call startAsync.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickIdCheckAsync implements NVKeys {
    Context context;
    private final String TAG = "NV-CICA";
    /**
     * doInBackground overwrites these on every run; the default true of timeFlag is never read
     * before then.
     */
    long currentTime,storedTime;
    boolean timeFlag = true;
    NVPreferenceManager prefsMgr;
    String packageName;
    /**
     * Set in onPreExecute before doInBackground starts; it stays null if the cookie read throws,
     * and the cookieData parameter is then left out.
     */
    private String cookiesFromPref;

    /**
     * This method initializer reads data from current context.
     */
    public ClickIdCheckAsync(Context context) {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * This method is responsible for starting Async.
     */
    public void startAsync() {
        // A new task is created on each call because an AsyncTask instance can run only once;
        // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queueing behind
        // them on the default serial executor.
        new CheckClickAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This class captures ClickId relying on action returned by server against applicable call.
     */
    public class CheckClickAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Runs on the thread that called startAsync, and AsyncTask makes this write
                // visible to doInBackground.
                cookiesFromPref = new NVCookiesManager(context).getCookiesData();
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Turns false only when an install-time id was copied, which skips the network fetch;
            // the completion flag is still written.
            boolean proceedWithCurrentCall = true;

            // On first launch an anal id stored by the install flow makes the fetch unnecessary.
            if(prefsMgr.readP().getBoolean("isFirstLaunch",true)){
                // At most 10 checks one second apart, so a first launch with no install id waits
                // about 10 seconds and then falls through to the fetch; an interrupt is logged and
                // the loop goes on.
                for(int i=0;i<10;i++){
                    if(prefsMgr.readP().getString("install_nv_anal_id",null)!=null){
                        prefsMgr.writeP("nv_anal_id", prefsMgr.readP().getString("install_nv_anal_id",null));
                        proceedWithCurrentCall = false;
                        break;
                    }else{
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                        }
                    }
                }
            }

            // 0 when no id has been fetched yet.
            storedTime = prefsMgr.readP().getLong("click_id_stored_time",0);
            currentTime = System.currentTimeMillis();
            // Passes a 900000 ms window, which is 15 minutes, together with the last successful
            // fetch time.
            timeFlag = new NVUtils(context).timeCheck(context, currentTime, storedTime, 900000L);

            if(proceedWithCurrentCall && timeFlag) {

                // Missing preferences fall back to 0 or an empty string and are still sent.
                int bid = prefsMgr.readP().getInt("bid", 0);
                String bidE = prefsMgr.readP().getString("bid_e", "");
                String gaId = prefsMgr.readP().getString("G_A_ID", "");
                String mode = prefsMgr.readP().getString("mode", "");
                packageName = context.getPackageName();

                try {
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(new NVManifestWorker(context).getScheme())
                            .encodedAuthority(new NVManifestWorker(context).getAuthority("analytics.welmetix.com"))
                            .path("mobile/api/fetch_click")
                            .appendQueryParameter("bid", String.valueOf(bid))
                            .appendQueryParameter("bid_e", bidE)
                            .appendQueryParameter("ga_id", gaId)
                            .appendQueryParameter("package", packageName)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("sdk_version", "5.4.9.4");

                    if (cookiesFromPref != null && !cookiesFromPref.isEmpty())
                        builder.appendQueryParameter("cookieData", cookiesFromPref);

                    Uri uri = builder.build();
                    URL url = new URL(uri.toString());
                    HttpConnector connector = new HttpConnector(context, url, 10000, 15000);
                    String response = connector.connect();

                    // A null or non-JSON body makes this throw, and the outer catch logs it, so
                    // nothing is stored.
                    JSONObject jsonObject = new JSONObject(response);
                    String analId = null;
                    // getString throws when a key is missing; this inner catch leaves analId null,
                    // so no id or timestamp is written.
                    try {
                        String authResult = jsonObject.getString("Authentication");
                        if (authResult != null && authResult.equals("success")) {
                            analId = jsonObject.getString("nv_anal_id");
                        }
                    } catch (JSONException e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                    }

                    if (analId != null){
                        prefsMgr.writeP("nv_anal_id", analId);
                        // Only a successful fetch updates the timestamp that the next time check
                        // compares against.
                        prefsMgr.writeP("click_id_stored_time",System.currentTimeMillis());
                    }

                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                }
            }
            // Reached on every normal path, including a skipped or failed fetch, so threads
            // polling this flag are released.
            prefsMgr.writeP("ClickIdCheck", true);

            return null;
        }
    }
}
