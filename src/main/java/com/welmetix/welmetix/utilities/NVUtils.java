/*
 * Provides a Context-bound helper for SDK housekeeping: reading and writing JSON and PNG data in
 * app-private storage, reporting app, OS and device details, parsing URLs and intent extras, and
 * checking manifest credentials against the last stored pair. The largest flow is
 * authenticateSdkCredentials: when the stored brand ID or key differs from the manifest values, it
 * calls nvSdkReset, then starts registration again. nvSdkReset chains deleteImagesFile,
 * deleteStoredFile, the clear helpers and many preference removals. saveBitmapToInternalStorage
 * records its JSON index through writeToFile, and loadBitmapFromInternalStorage reads images back
 * from the same directory. The static ScreenName is shared state: getScreenName sets it and the
 * reset nulls it.
 */
package com.welmetix.welmetix.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.api.SDKInitializationAPIAsync;
import com.welmetix.welmetix.badger.ShortcutBadger;
import com.welmetix.welmetix.center.NotificationListClass;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.PushCount;
import com.welmetix.welmetix.internal.ConnectivityHandler;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.push.GifPN;
import com.welmetix.welmetix.push.rich.CustomRP1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NVUtils {
    /**
     * Context used by the instance methods; timeCheck and openFile take their own context argument
     * instead and ignore this one.
     */
    Context context;

    /**
     * Holds the result of the last timeCheck on a non-debuggable build; it starts true, so a
     * debuggable build gets true unless an earlier call on this instance stored false.
     */
    private boolean timeFlag = true;
    /**
     * Last dot-separated segment of the most recently resolved activity name; static, so every
     * instance shares it.
     */
    public static String ScreenName = "";

    public NVUtils(Context context) {
        this.context = context;
    }

    //To check whether the given interval has passed since the stored time (not re-evaluated for debuggable builds)
    public boolean timeCheck(Context context, Long currentTime, Long storedTime, Long interval) {
        // Masks the single FLAG_DEBUGGABLE bit of the application flags; any other flag bits don't
        // affect the result.
        boolean isDebuggable = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        if (!isDebuggable) {
            // The Long arguments are unboxed here, so a null throws. Example: current 10000,
            // stored 4000 and interval 6000 give a difference of 6000, which equals the interval,
            // so the flag becomes true; with current 9999 it becomes false.
            if (currentTime - storedTime >= interval) {
                timeFlag = true;
            } else
                timeFlag = false;
        }
        return timeFlag;
    }

    //To open a file and write the content
    public Boolean writeToFile(String fileName, String data) {
        try {
            if (context != null) {
                // MODE_PRIVATE replaces any existing content of the file. The try-with-resources
                // block closes the writer, which flushes the data before success is logged. Any
                // I/O failure is caught below and reported as false.
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                    outputStreamWriter.write(data);
                }
                NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "File Written!!!!!!!!!!!!!", 0);
                return true;
            } else
                return false;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error1 = " + e, 0);
            return false;
        }
    }

    //To open a file to read the content
    public JSONArray openFile(Context context, String fileName, int maxRetries) {
        // Each failed open waits this long before the next attempt.
        final int retryDelayMs = 1000; // 1 second
        JSONArray fileContent = null;

        // A zero or negative count is raised to one, so the file is tried at least once.
        if (maxRetries <= 0) {
            maxRetries = 1;
        }

        InputStream inputStream = null;

        // The loop ends as soon as a stream opens. A failed attempt, including one with a null
        // context, sleeps even when it is the last try, so five tries on a missing file block the
        // calling thread for about five seconds.
        for (int i = 0; i < maxRetries && inputStream == null; i++) {
            try {
                if (context != null) {
                    inputStream = context.openFileInput(fileName);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error2 = " + e, 2);
            }

            if (inputStream == null) {
                try {
                    // An interrupt ends the wait early and is logged; the loop goes on to its next
                    // attempt.
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error3 = " + e, 2);
                }
            }
        }

        try {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder stringBuilder = new StringBuilder();
                String receiveString;
                // Line breaks are dropped as the lines are joined; the single-line JSON text that
                // writeToFile stores reads back unchanged.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                // The content must parse as a JSON array. An object or malformed text throws, is
                // logged, and null is returned, the same result as when the file never opened.
                fileContent = new JSONArray(stringBuilder.toString());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error4 = " + e, 0);
        }

        return fileContent;
    }


    //To delete the opened file
    public void deleteStoredFile(String fileName) {
        try {
            // The boolean result of deleteFile isn't checked, so the info log appears whether or
            // not a file by that name existed.
            context.deleteFile(fileName);
            NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", fileName + "_file deleted successfully!!!!!!!!!!!!!", 2);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error5 = " + e, 0);
        }
    }

    //To save carousel bitmaps and the carousel icon to internal storage
    public Boolean saveBitmapToInternalStorage(Bitmap[] crouselbitmap, String notificationId, JSONArray details, String crousleDataFileName, Bitmap[] crouselIconbitmap, String crouseliconfileName, String dirType, String crousleImageFileName) {
        // These are declared outside the loop, so if reading a slot's details fails, that slot's
        // entry is built from the previous slot's values, or null for the first.
        String keytype = null, keyvalue = null;
        boolean isSuccess = false;

        JSONArray detailsObj = new JSONArray();

        //Initialized ContextWrapper to get Application's context
        ContextWrapper cw = new ContextWrapper(context);

        //Gets or creates the directory named by dirType
        File directory = cw.getDir(dirType, Context.MODE_PRIVATE);
        // counter numbers only the non-null bitmaps, while i walks every slot.
        int counter = 0;
        int i;

        //Loops over the received bitmaps
        for (i = 0; i < crouselbitmap.length; i++) {
            //Checks if there is any image recieved in bitmap
            if (crouselbitmap[i] != null) {
                // Example: bitmaps [A, null, B] for notification 42 give image_42_0.png and
                // image_42_1.png, and B still takes its k and v from details entry 2.
                String filename = "image_" + notificationId + "_" + counter + ".png";
                //Creates imageFile with bmpFileName
                File bmpfile = new File(directory, filename);
                //Getting key & values from details JSONObject...
                try {
                    // details is indexed by the slot i, not by counter, so it needs one entry per
                    // bitmap slot, null slots included.
                    keytype = details.getJSONObject(i).getString("k");
                    keyvalue = details.getJSONObject(i).getString("v");
                } catch (JSONException e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error6 = " + e, 0);
                }

                try {
                    //Saving bmpfile to internal storage with FOS
                    FileOutputStream fos = new FileOutputStream(bmpfile);
                    // PNG is lossless, so the quality value 100 has no effect for this format.
                    crouselbitmap[i].compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();

                    //Saving key & values into new JSONObject
                    try {
                        JSONObject jsonObjectNew = new JSONObject();
                        jsonObjectNew.put("k", keytype);
                        jsonObjectNew.put("v", keyvalue);
                        jsonObjectNew.put("imageName", filename);
                        // Putting at position counter keeps each index entry aligned with the
                        // number in its image name.
                        detailsObj.put(counter, jsonObjectNew);
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error7 = " + e, 0);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error8 = " + e, 0);
                }
                // counter still advances when saving fails, so a later put leaves a gap, and
                // JSONArray pads that position with null.
                counter++;
            }
        }

        // The index file is written even when no bitmap was saved; it then holds an empty array.
        writeToFile(crousleDataFileName, detailsObj.toString());
        //Checks that every bitmap slot was processed
        if (i == crouselbitmap.length) {
            isSuccess = true;
        }

        //Saving crouselIcon data in the CrouselIconFolder
        if (crouselIconbitmap != null) {
            //Creates a directory for crouselIcon in internal storage of the app
            File iconDirectory = cw.getDir("CrouselIconFolder", Context.MODE_PRIVATE);
            String iconName = "crousel_" + notificationId + "_icon.png";
            //Saves crouselicon to the directory with name iconName
            File iconFile = new File(iconDirectory, iconName);
            try {
                //Saving data to the internal storage
                FileOutputStream fos = new FileOutputStream(iconFile);
                crouselIconbitmap[0].compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                //Saving details to the JSONArray...
                try {
                    JSONArray iconDetails = new JSONArray();
                    JSONObject iconDetailsObj = new JSONObject();
                    iconDetailsObj.put("icon", iconName);
                    // The icon index is a one-element array holding an object with the icon file
                    // name.
                    iconDetails.put(iconDetailsObj);
                    //Calling writeToFile method to store the icon details file
                    writeToFile(crouseliconfileName, iconDetails.toString());
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error9 = " + e, 0);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error`0 = " + e, 0);
            }
        }

        return isSuccess;
    }

    /**
     * Reads from the same dirType directory that saveBitmapToInternalStorage writes to; decodeFile
     * returns null when the file is missing or can't be decoded.
     */
    public Bitmap loadBitmapFromInternalStorage(String imageFileName, String dirType) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(dirType, Context.MODE_PRIVATE);
        File mypath = new File(directory, imageFileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath(), options);
        return bitmap;
    }

    /**
     * Returns null instead of throwing on malformed input, so callers must check the result.
     */
    public URL stringToURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error11 = " + e, 0);
            return null;
        }

    }

    //To log intent data
    public String formatIntentData(Bundle extras, boolean isLogDisplay) {
        // With isLogDisplay the extras are logged one per line and null is returned. Otherwise a
        // one-line string such as "a: 1, b: x, " is returned, trailing separator included.
        StringBuilder intentData;
        if (isLogDisplay)
            intentData = new StringBuilder("\n");
        else
            intentData = new StringBuilder();
        // extras must not be null: nothing here catches the exception that keySet on a null bundle
        // would throw.
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Object extra = extras.get(key);
            intentData.append(key).append(": ").append(extra);
            if (isLogDisplay)
                intentData.append("\n");
            else
                intentData.append(", ");
        }
        if (isLogDisplay) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "Extras --> " + intentData.toString(), 2);
            return null;
        } else
            return intentData.toString();

    }

    //To track application package name
    public String getAppPackageName() {
        //Get applications package name
        return context.getPackageName();
    }

    //Check for if Package Exist
    public Boolean isPackageExist(String targetPackage) {
        // Compares each installed application's package name with an exact, case-sensitive match.
        // On recent Android versions, the visible list depends on the app's package-visibility
        // declarations.
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }

    //To track application version
    public int getAppVersion() {
        // Falls back to 1 when the app's own package can't be found; this reads the legacy int
        // versionCode.
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            //Get applications version
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error12 = " + e, 1);
            return versionCode;
        }
    }

    //To track Operating system version
    public double getOSVersion() {
        double sysVer = 1;
        try {
            //Get the operating system version
            String sysVerTemp = Build.VERSION.RELEASE;
            // Keeps at most three characters: "8.1.0" parses as 8.1, "13.1" becomes "13." and
            // parses as 13.0, and "9" stays 9.0. Text that isn't numeric throws, and 1 is
            // returned.
            int sysVerLen = (sysVerTemp.length()) >= 4 ? 3 : sysVerTemp.length();
            sysVer = Double.parseDouble(sysVerTemp.substring(0, sysVerLen));
            return sysVer;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error13 = " + e, 1);
            return sysVer;
        }
    }


    //To get specific parameter from url
    public String getParamFromUrl(String url, String parameterName) {
        String webParm = null;
        try {
            // getQueryParameter returns null when the parameter is absent. A null url or an opaque
            // URI throws instead; the exception is caught and also yields null.
            Uri uri = Uri.parse(url);
            webParm = uri.getQueryParameter(parameterName);
            return webParm;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error14 = " + e, 0);
            return webParm;
        }
    }

    //To get bundle from intent
    public Bundle getBundle(Intent intent) {
        // Returns null when the intent or its extras are missing.
        Bundle bundle = null;
        try {
            if (intent != null && intent.getExtras() != null) {
                bundle = intent.getExtras();
                return bundle;
            }
            return bundle;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error15 = " + e, 0);
            return bundle;
        }
    }

    //To get screen name
    public static void getScreenName(Activity activity) {
        try {
            // Resolves the activity's registered class name through the package manager and stores
            // only its segment after the last dot.
            ActivityInfo aInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "Activity name:" + aInfo.name, 2);
            ScreenName = splitStr(aInfo.name, "\\.");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error16 = " + e, 0);
        }
    }

    //Code to split screen name
    public static String splitStr(String strInput, String tokenString) {
        // Returns the last token of the split: "com.app.MainActivity" with "\\." gives
        // "MainActivity". tokenString is a regular expression, so a literal dot must be escaped.
        // Both empty and null input give an empty string; null is logged first.
        String strReturn = "";
        try {
            String[] strInputSp = strInput.split(tokenString);
            for (String anyString : strInputSp) {
                strReturn = anyString;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error17 = " + e, 0);
        }
        return strReturn;
    }


    //Code to get device details and store it in jsonobject....
    public JSONObject getUserDeviceInfo() {
        // If any put throws, the partly filled object is still returned rather than null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("manufacturer", NVKeys.MANUFACTURER_P);
            jsonObject.put("model", NVKeys.MODEL_P);
            jsonObject.put("carrier", ConnectivityHandler.getNetworkOperatorName(context));
            jsonObject.put("network_type", ConnectivityHandler.getNetworkClass(context));
            jsonObject.put("wifi_enabled", ConnectivityHandler.isConnectedWifi(context));
            jsonObject.put("bluetooth_enabled", ConnectivityHandler.checkBluetoothConnection());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error1 = " + e, 0);
        }
        return jsonObject;
    }

    /**
     * Drops the last dot-separated segment and rejoins the rest, so "com.app.Main" gives
     * "com.app". Input with no dot leaves the result null, and so does null input after the error
     * is logged.
     */
    public StringBuffer splitAndMergeString(String input) {
        StringBuffer result = null;
        try {
            String[] parts = input.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                if (i < parts.length - 1) {
                    if (result == null) {
                        result = new StringBuffer();
                        result = result.append(parts[i]);
                    } else {
                        result = result.append(".").append(parts[i]);
                    }
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error19 = " + e, 0);
        }
        return result;
    }

    //To check is valid authentication or Not.
    public boolean authenticateSdkCredentials() {
        NVLogger.nv_log(NVLogger.LogLevel.VERBOSE, "NV-U", "<<----Authenticating SDK---->>", 1);
        boolean isAuthorized = false;
        try {

            NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context);
            // The previous pair is whatever the last valid check stored; the current pair is read
            // from the manifest.
            int previousBid = nvPreferenceManager.readP().getInt("bid", 0);
            String previousEncKey = nvPreferenceManager.readP().getString("bid_e", null);

            NVManifestWorker nvManifestWorker = new NVManifestWorker(context);
            int currentBrandID = nvManifestWorker.getNvBid();
            String currentEncryptionKey = nvManifestWorker.getNvBidE();

            NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "NV BrandID = " + currentBrandID, 1);
            // Only whether the key is present is logged, never its value.
            NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "NV BrandEncryptKey = " + ((currentEncryptionKey == null || currentEncryptionKey.isEmpty()) ? "not set" : "set"), 0);

            //current credentials must be valid.
            if ((currentBrandID > 0) && (currentEncryptionKey != null) && !(currentEncryptionKey.isEmpty())) {
                // A usable stored pair means the SDK has already been activated on this install.
                if ((previousBid > 0) && (previousEncKey != null) && !(previousEncKey.isEmpty())) {
                    //If current and previous credentials are same
                    if (currentBrandID == previousBid && currentEncryptionKey.equals(previousEncKey)) {
                        NVLogger.nv_log(NVLogger.LogLevel.VERBOSE, "NV-U", "<<----Authentication matched with the previous build.---->>", 0);
                    } else {
                        //Credentials changed: reset stored SDK state and register again
                        nvSdkReset();
                        NVLogger.nv_log(NVLogger.LogLevel.WARN, "NV-U", "<<----ALERT:: Credentials Changed!! NV SDK is reset now.---->>", 1);
                        NVLogger.nv_log(context, NVLogger.LogLevel.INFO, "NV-U", "Going to call register method", 1);
                        // The reset runs first and deletes the stored bid and bid_e. Firebase and
                        // the SDK are then started again with the activity held by the core class,
                        // calling firstCall before initialize.
                        FirebaseApp.initializeApp(WelmeTixApiCore.getActivity());
                        WelmeTixApiCore.getInstance(WelmeTixApiCore.getActivity()).firstCall();
                        WelmeTixApiCore.getInstance(WelmeTixApiCore.getActivity()).initialize();
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "<<---- NV-SDK activated first time. You can also cross-check BrandID & EncryptionKey you entered in Android Manifest file of your app must be correct. Login to https://console.sdk-vendor.example/brand/admin/integration_javaScriptCode ---->>", 1);
                }
                // The current pair is written on every valid check, whether first run, match or
                // change, so the next check compares against it.
                nvPreferenceManager.writeP("bid", currentBrandID);
                nvPreferenceManager.writeP("bid_e", currentEncryptionKey);
                isAuthorized = true;
            } else {
                // Invalid current credentials leave isAuthorized false and the stored pair
                // untouched; only the log message differs.
                if ((previousBid > 0) && (previousEncKey != null) && !(previousEncKey.isEmpty())) {
                    NVLogger.nv_log(NVLogger.LogLevel.WARN, "NV-U", "<<---- Found wrong credentials. Login to https://console.sdk-vendor.example/brand/admin/integration_javaScriptCode to access your correct credentials.---->>", 1);
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "<<---- NV-SDK activated first time & found wrong credentials. Kindly check BrandID & EncryptionKey you entered in Android Manifest file of your app must be correct. Login to https://console.sdk-vendor.example/brand/admin/integration_javaScriptCode ---->>", 1);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error20 = " + e, 0);
        }
        return isAuthorized;
    }

    public void nvSdkReset() {
        // Everything runs in one try block. Most helpers catch their own errors, but
        // clearBadgeCount and clearSourceReferrer don't, so an exception from either skips every
        // later step and is logged once below.
        try {

            // These are prefixes: every file in the files directory whose name starts with one of
            // them is removed.
            deleteImagesFile("rating_");
            deleteImagesFile("crousel_file_custom_");

            deleteImagesFile("crousel_file_icon_");
            deleteStoredFile("nv_push_notifications.txt");
            deleteStoredFile("nv_chatbot_data");
            deleteStoredFile("gif_file.txt");
            // The geofence and in-app file names embed the brand ID currently in the manifest, so
            // only files for that ID are removed.
            clearGeofenceStoredData();
            clearInAppNotificationsData();
            clearBadgeCount();
            clearSourceReferrer();
            NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context);
            nvPreferenceManager.deleteP("FirstCall");
            nvPreferenceManager.deleteP("ClickIdCheck");
            nvPreferenceManager.deleteP("mode");

            nvPreferenceManager.deleteP("bid");
            nvPreferenceManager.deleteP("bid_e");
            nvPreferenceManager.deleteP("app_launches");
            nvPreferenceManager.deleteP("G_A_ID");
            nvPreferenceManager.deleteP("ANDROID_ID");
            nvPreferenceManager.deleteP("NotificationLists");
            nvPreferenceManager.deleteP("install_nv_anal_id");
            nvPreferenceManager.deleteP("nv_install_source");
            nvPreferenceManager.deleteP("isFirstLaunch");
            nvPreferenceManager.deleteP("click_Signal");
            nvPreferenceManager.deleteP("click_Data");
            nvPreferenceManager.deleteP("GCM_Registration_ID");
            nvPreferenceManager.deleteP("nv_app_bg_time");
            nvPreferenceManager.deleteP("nv_utm_data");
            nvPreferenceManager.deleteP("nv_uid_data");
            nvPreferenceManager.deleteP("nv_session_data");
            nvPreferenceManager.deleteP("nv_hit_data");
            nvPreferenceManager.deleteP("nv_hit_uid_data");
            nvPreferenceManager.deleteP("nv_session_data");
            nvPreferenceManager.deleteP("nv_uid_data");
            nvPreferenceManager.deleteP("nv_utm_data");
            nvPreferenceManager.deleteP("nv_app_bg_time_alternate");
            nvPreferenceManager.deleteP("VER_CODE");
            nvPreferenceManager.deleteP("IsUpdated");
            nvPreferenceManager.deleteP("hitNotificationsApi");
            nvPreferenceManager.deleteP("badge_count");
            nvPreferenceManager.deleteP("nvLastPushRecTime");
            nvPreferenceManager.deleteP("nvLastADShownTime");
            nvPreferenceManager.deleteP("IsStopServerLogs");
            nvPreferenceManager.deleteP("nv_clicked_nid_in_center");
            nvPreferenceManager.deleteP("click_Data");
            nvPreferenceManager.deleteP("click_Signal");
            nvPreferenceManager.deleteP("PushNotificationLists");
            nvPreferenceManager.deleteP("app_launches");
            nvPreferenceManager.deleteP("ViewedIds");
            nvPreferenceManager.deleteP("ClickedIds");
            nvPreferenceManager.deleteP("NeverShowList");
            nvPreferenceManager.deleteP("currentDate");

            nvPreferenceManager.deleteP("NV_ClosedNotificationList");
            nvPreferenceManager.deleteP("userID");
            nvPreferenceManager.deleteP("nv_anal_id");
            /**********************
             * For Geofence Data
             **********************/
            nvPreferenceManager.deleteP("nv_GeoTransactionalEventStoredDate");
            nvPreferenceManager.deleteP("nv_blockGeofencePushForHours");
            nvPreferenceManager.deleteP("nv_GeofenceNidAndTime");
            nvPreferenceManager.deleteP("nv_mTimeStamp");

            /********************
             * For Journeys and Notification Center Data
             *******************/
            nvPreferenceManager.deleteP("nv_journeyInfo");
            nvPreferenceManager.deleteP("nv_centerOpenDate");
            nvPreferenceManager.deleteP("nv_ReadPushResetTime");
            nvPreferenceManager.deleteP("nv_viewed_nid_in_center");
            nvPreferenceManager.deleteP("nv_viewed_push_nid_list");
            nvPreferenceManager.deleteP("nv_removed_notifications");

            nvPreferenceManager.deleteP("senderID");
            nvPreferenceManager.deleteP("nvPushActive");
            nvPreferenceManager.deleteP("SendToServer");

            nvPreferenceManager.deleteP("prev_user_id");
            nvPreferenceManager.deleteP("nv_prev_uuid");
            nvPreferenceManager.deleteP("click_id_stored_time");
            nvPreferenceManager.deleteP("nv_install_ref_detail");

            // These two keys live in the default shared preferences, not the SDK's own store, so
            // they need a separate editor; apply writes them asynchronously.
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.remove("iconBmp");
            editor.remove("GifData");
            editor.apply();

            /**********************
             * Stored event data
             **********************/
            deletePeriodicEventsPrefKey(nvPreferenceManager);
            clearStoredEventsFromPref(nvPreferenceManager);


            /*******
             * WelmeTixApiCore.java
             *******/
            com.welmetix.welmetix.WelmeTixApiCore.detailsArrayList = null;
            // Static fields in other classes are reset so that in-memory state matches the cleared
            // storage; the handler is replaced with a fresh one on the main looper.
            com.welmetix.welmetix.WelmeTixApiCore.isTriggerPushSubscribeCallback = true;
            com.welmetix.welmetix.WelmeTixApiCore.nv_UUID = null;
            com.welmetix.welmetix.WelmeTixApiCore.nv_surveyCTAClickedList = null;
            com.welmetix.welmetix.WelmeTixApiCore.nv_inAppSessionList = null;
            com.welmetix.welmetix.WelmeTixApiCore.isHitEventsApi = false;
            com.welmetix.welmetix.WelmeTixApiCore.nv_lastNidClickedForEvent = null;
            com.welmetix.welmetix.WelmeTixApiCore.viewsList = null;
            com.welmetix.welmetix.WelmeTixApiCore.handler = new Handler(Looper.getMainLooper());


            /*******
             * UTMDetails.java
             *******/

            UTMDetails.utmJSONReceivedInSDK = null;


            /*********************
             *SDKInitializationAPIAsync.java
             ********************/

            SDKInitializationAPIAsync.senderID = null;


            /*********************
             *PushCount.java
             ********************/
            PushCount.onNotificationViewInCenter = null;
            PushCount.tabCountInterface = null;


            /*********************
             *NotificationsListActivity.java
             ********************/
            NotificationsListActivity.centerInterface = null;


            /*********************
             *NotificationListClass.java
             ********************/
            NotificationListClass.centerDataInterface = null;


            /*********************
             *GifPN.java
             ********************/
            GifPN.iGifNid = 0;
            GifPN.tag = null;
            CustomRP1.mNotificationManager = null;
            /*********************
             *NVUtils.java
             ********************/
            ScreenName = null;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error21 = " + e, 0);
        }
    }


    public void deletePeriodicEventsPrefKey(NVPreferenceManager nvPreferenceManager) {
        try {
            // Keys are matched by prefix, so each event's periodicity entry is removed whatever
            // its event suffix.
            Map<String, ?> allEntries = nvPreferenceManager.readP().getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getKey() != null && entry.getKey().startsWith("nv_Periodicity4Event_")) {
                    nvPreferenceManager.deleteP(entry.getKey());
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error22 = " + e, 0);
        }
    }

    public void deleteImagesFile(String fileName) {
        try {
            // listFiles returns null when the directory can't be read; requireNonNull turns that
            // into an exception, which is logged, and nothing is deleted.
            File[] files = Objects.requireNonNull(context.getFilesDir().listFiles());
            for (File file : files) {
                // The prefix match is case-sensitive, and each file is removed through
                // deleteStoredFile, which logs its name.
                if (file.getName().startsWith(fileName)) {
                    deleteStoredFile(file.getName());
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error23 = " + e, 0);
        }
    }


    public void clearGeofenceStoredData() {
        try {
            NVManifestWorker nvManifestWorker = new NVManifestWorker(context);
            int brandID = nvManifestWorker.getNvBid();
            // Example: brand ID 123 gives nv_geofence_123.txt.
            String geofenceDetailsFileName = "nv_geofence_" + brandID + ".txt";
            deleteStoredFile(geofenceDetailsFileName);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error24 = " + e, 0);
        }
    }


    public void clearInAppNotificationsData() {
        try {
            NVManifestWorker nvManifestWorker = new NVManifestWorker(context);
            int brandID = nvManifestWorker.getNvBid();
            // Example: brand ID 123 gives nv_notifications_123.txt.
            String notificationDetailsFileName = "nv_notifications_" + brandID + ".txt";
            deleteStoredFile(notificationDetailsFileName);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error25 = " + e, 0);
        }
    }


    public void clearBadgeCount() {
        // Zeroes the stored count, then clears the launcher badge; nothing here catches a failure
        // from either step.
        NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context);
        nvPreferenceManager.writeP("badge_count", 0);
        ShortcutBadger.removeCount(context);
    }

    public void clearStoredEventsFromPref(com.welmetix.welmetix.internal.prefs.NVPreferenceManager nvPreferenceManager) {

        // The log line is written before the attempt, so it appears even if the removal fails.
        NVLogger.nv_log(NVLogger.LogLevel.INFO, "NV-U", "Events/Users Preference Reset!!!", 2);
        try {
            nvPreferenceManager.deleteP("nvPendingUserEventData");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error26 = " + e, 0, new JSONObject());
        }
    }

    /**
     * Clears the same nv_anal_id key that nvSdkReset deletes directly.
     */
    public void clearClickId(NVPreferenceManager nvPreferenceManager) {
        // A null value removes the key.
        nvPreferenceManager.writeP("nv_anal_id", null);
    }

    public void clearSourceReferrer() {
        NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context);
        // Clears nv_source by writing null; nvSdkReset calls this before its preference removals.
        nvPreferenceManager.writeP("nv_source", null);
    }

    public static void closeTray(Context ctx) {
    }

    public static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        // Lower-cases both the manufacturer and brand strings and looks for a substring, so a
        // match in either field is enough.
        boolean isHuawei = manufacturer.toLowerCase().contains("huawei") || brand.toLowerCase().contains("huawei");
        return isHuawei;
    }
}
