/*
 * Tracks notification ids that arrived as pushes and reports which of them are in the current
 * notification list but not yet viewed in the center. storePushDataInPrefForAmplify keeps a JSON
 * array of {nid, store_time} objects in preferences under "nv_viewed_push_nid_list". It prunes old
 * entries and moves the given nid to the end with a fresh time. checkData reads that array
 * together with the "nv_viewed_nid_in_center" array of plain id strings and passes the result to
 * the listener. The listener sits in a static field, so it is shared by all instances and replaced
 * on each checkData call.
 */
package com.welmetix.welmetix.center;

import android.content.Context;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NVPushAmplification {
    NVPreferenceManager prefsMgr;
    private final String TAG = "NV-PA";
    static OnPushAmplifyListener listener;

    /**
     * Both methods read and write through this instance's preference manager on every call.
     */
    public NVPushAmplification(Context ctx) {
        prefsMgr = new NVPreferenceManager(ctx);
    }

    /**
     * Calls the listener once per call. It gets null when no push ids are stored or something
     * throws before the result is ready. Otherwise it gets a list of nid strings, possibly empty.
     * nlistData must hold NotificationsListDetails items, or the cast throws and the null path is
     * taken.
     */
    public void checkData(ArrayList nlistData, OnPushAmplifyListener nlisteners) {
        listener = nlisteners;
         // Cleared just before the success callback. An exception thrown by that callback is only
         // logged and does not cause a second, null callback.
         boolean checkReturnCase=true;
         try {
             ArrayList nidListData = new ArrayList();
             String nidsAsPrefs = null;
             JSONArray nidsArray = null;
             if (prefsMgr.readP().contains("nv_viewed_push_nid_list")) {
                 nidsAsPrefs = prefsMgr.readP().getString("nv_viewed_push_nid_list", null);
             }
             if (nidsAsPrefs != null && !nidsAsPrefs.isEmpty()) {
                 nidsArray = new JSONArray(nidsAsPrefs);
             }
             if (nidsArray != null && nidsArray.length() > 0) {
                 JSONArray viewedNsdInCenter = null;
                 String viewedNidAsPrefs = null;
                 if (prefsMgr.readP().contains("nv_viewed_nid_in_center")) {
                     viewedNidAsPrefs = prefsMgr.readP().getString("nv_viewed_nid_in_center", null);
                 }
                 if (viewedNidAsPrefs != null && !viewedNidAsPrefs.isEmpty()) {
                     viewedNsdInCenter = new JSONArray(viewedNidAsPrefs);
                 }
                 // Once false it stays false. It is only cleared when the viewed-in-center array
                 // has entries, so the lookup below runs only in that case.
                 boolean checkCase = true;
                 // The result follows the stored push order, not the order of nlistData. For
                 // example, stored [A, B, C], a list holding B and C, and viewed-in-center [C]
                 // gives [B].
                 for (int i = 0; i < nidsArray.length(); i++) {
                     JSONObject temp = nidsArray.getJSONObject(i);
                     String nid = temp.getString("nid");
                     for (int j = 0; j < nlistData.size(); j++) {
                         NotificationsListDetails nDetails = (NotificationsListDetails) nlistData.get(j);
                         String listNid = nDetails.nid;
                         if (nid.equals(listNid)) {
                             if (viewedNsdInCenter != null && viewedNsdInCenter.length() > 0) {
                                 checkCase = false;
                             }
                             boolean checkNid = true;
                             if (!checkCase) {
                                 for (int k = 0; k < viewedNsdInCenter.length(); k++) {
                                     String viewedNid = viewedNsdInCenter.getString(k);
                                     if (nid.equals(viewedNid)) {
                                         checkNid = false;
                                         break;
                                     }
                                 }
                             }
                             if (checkNid) {
                                 nidListData.add(nid);
                             }
                             // Stops at the first list item with this nid, so each stored entry
                             // adds its nid at most once.
                             break;
                         }
                     }
                 }
                 checkReturnCase=false;
                 listener.onComplete(nidListData);
             }
            }catch(Exception ex){
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error1 = " + ex, 1);
         }
            if (checkReturnCase) listener.onComplete(null);
    }

    public interface OnPushAmplifyListener {
        void onComplete(ArrayList dataList);
    }

    /**
     * Runs three steps, each in its own try so a failure in one does not skip the next: prune,
     * drop any existing entry for nid, then append nid with the current time. synchronized only
     * serializes calls on the same instance, while the preference key is shared.
     */
    public synchronized void storePushDataInPrefForAmplify(String nid) {
        JSONArray nidsArray=null;
        try {
            String nidsAsPrefs = null;
            JSONArray storedNidsArray = null;
            if (prefsMgr.readP().contains("nv_viewed_push_nid_list")) {
                nidsAsPrefs = prefsMgr.readP().getString("nv_viewed_push_nid_list", null);
            }
            if (nidsAsPrefs != null && !nidsAsPrefs.isEmpty()) {
                storedNidsArray= new JSONArray(nidsAsPrefs);
            }
            if (storedNidsArray != null && storedNidsArray.length() > 0) {
                // Walks backwards so that remove(i) only shifts entries that were already visited.
                for (int i = (storedNidsArray.length()-1); i >= 0; i--) {
                    JSONObject temp = storedNidsArray.getJSONObject(i);
                    String store_time = temp.getString("store_time");

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
                    Date date1=simpleDateFormat.parse(store_time);
                    // The current time is formatted and parsed with the same pattern as
                    // store_time, so both dates have whole-second precision.
                    Date date2=simpleDateFormat.parse(DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                    long difference=0;
                    if (date2!=null && date1!= null){
                        difference=  DateUtils.compareTo(date2,date1);
                    }
                    // toDays truncates, so an entry is dropped only when it is at least 29 whole
                    // days old. 28 days 23 hours gives 28 and is kept; 29 days gives 29 and is
                    // removed. If either date is null, the difference stays 0 and the entry is
                    // kept.
                    long daysBetween = TimeUnit.MILLISECONDS.toDays(difference);
                    if (daysBetween > 28) {
                        storedNidsArray.remove(i);
                    }
                }
                // Written back only when the loop completes. An unparseable store_time throws,
                // leaving the stored list unpruned.
                prefsMgr.writeP("nv_viewed_push_nid_list", String.valueOf(storedNidsArray));
            }
        }catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 1);
        }

        // Re-reads the preference so this step sees the pruned list written above.
        try {
            String nidsAsPrefs = null;
            if (prefsMgr.readP().contains("nv_viewed_push_nid_list")) {
                nidsAsPrefs = prefsMgr.readP().getString("nv_viewed_push_nid_list", null);
            }
            if (nidsAsPrefs != null && !nidsAsPrefs.isEmpty()) {
                nidsArray= new JSONArray(nidsAsPrefs);
            }
            if (nidsArray != null && nidsArray.length() > 0) {
                for (int i = 0; i < nidsArray.length(); i++) {
                    JSONObject temp = nidsArray.getJSONObject(i);
                    String storedNid = temp.getString("nid");
                    // Only the first matching entry is removed. The nid is re-added at the end
                    // with a fresh time in the next step.
                    if (storedNid.equals(nid)){
                        nidsArray.remove(i);
                        break;
                    }
                }
            }
        }catch (Exception ex){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error2 = " + ex, 1);
        }

        try {
            // Null here means nothing was stored or the stored text failed to parse. In either
            // case the saved list is replaced by one holding only this nid.
            if (nidsArray==null){
                nidsArray= new JSONArray();
            }
            JSONObject nidObj = new JSONObject();
            nidObj.put("nid", nid);
            nidObj.put("store_time", DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            nidsArray.put(nidObj);
            prefsMgr.writeP("nv_viewed_push_nid_list", String.valueOf(nidsArray));
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 1);
        }
    }
}
