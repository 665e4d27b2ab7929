/*
 * Turns the data Bundle of an incoming push message into typed fields and builds the
 * PendingIntents that fire when parts of the notification are tapped. A caller constructs the
 * object from a Bundle or an Intent and must then call initiate before using any getter or
 * getPushAction, because only initiate fills the fields and they stay null until it runs. initiate
 * reads the plain keys first. Then, keyed on the "type" value, it decodes the "crousel" JSON
 * string for rating (8), carousel (3, 6), sticky (11) and styled timer (13) pushes. getPushAction
 * reads those fields back and packs them as extras into an Intent aimed at NVClickHandler.
 */
package com.welmetix.welmetix.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed values of one push. Each getPushAction call also overwrites clickInfo,
 * clickInfoValue and pushActionIntent, so calls made on the same object are not independent of one
 * another.
 */
public class ParsePushData {
    /**
     * Launcher icon of the host app, loaded during initiate through UIUtils from the package
     * manager. It stays null if loading throws.
     */
    private Bitmap appIcon;

    /**
     * Parsed payload values. Plain keys become "" when the key is absent or holds null. The
     * carousel, sticky, rating, color and timer fields are only set for their own push type and
     * otherwise stay null.
     */
    private String pushRichImage, summary, title, message, nvSource,
            sid, pushTag, pushClickID, pushNID, statsUrl, pushType,
            carouselImageUrl1, carouselImageUrl2, carouselImageUrl3,
            defaultTarget, defaultTargetUrl,
            btnTitleOne, btnTargetOne, btnTargetUrlOne,
            btnTitleTwo, btnTargetTwo, btnTargetUrlTwo,
            carouselImageTarget1, carouselImageTarget2, carouselImageTarget3,
            carouselImageTargetUrl1, carouselImageTargetUrl2, carouselImageTargetUrl3,
            stickyIconUrl1, stickyIconUrl2, stickyIconUrl3, stickyIconUrl4,
            stickyIconTarget1, stickyIconTarget2, stickyIconTarget3, stickyIconTarget4,
            stickyText1, stickyText2, stickyText3, stickyText4,
            stickyCloseBtn, actionParams, actionExtra, soundResName, journeyInfo,
            ratingSelectColor, ratingApi, ratingAskReview,
            pushBackground, // Color codes
            titleColor, msgColor,
            timerThreshold, timerEnd, timerTitleAlt, timerMsgAlt;

    /**
     * crousel is the raw JSON text, and its shape depends on pushType. For type 11 it is an object
     * holding "sticky_push" and "crossButton". For types 3 and 6 it is an array of objects with
     * "d", "v" and "k". For type 13 it is an array of "k"/"v" pairs. For type 8 it is copied as
     * the rating select color. channelData and channelConfig are both read from the "channel" key.
     */
    private String crousel, channelData, channelConfig;
    private long time;
    /**
     * Index of the tapped element as text, "0" to "3". getPushAction sets it and sends it under
     * the key held in clickInfo.
     */
    private String clickInfoValue;
    /**
     * Rebuilt on every getPushAction call; the PendingIntent returned by that call wraps it.
     */
    private Intent pushActionIntent;
    Context context;
    private final String TAG = "NV-PPD";
    /**
     * Static, so every instance in the process shares this counter, and its values keep counting
     * up across pushes.
     */
    private static final AtomicInteger requestCode = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * The "sticky_push" array decoded from crousel for type 11. It stays null if that key is
     * missing or its text does not parse as a JSON array.
     */
    private JSONArray stickPushArray;
    /**
     * Holds one entry per sticky slot, in slot order: the item's "d" value, or "noImage" for a
     * slot past the end of the array. For example, two complete items give [d0, d1, "noImage",
     * "noImage"]. A slot whose "d" lookup throws adds nothing, so the entries after it shift down
     * one index. The list is null unless a type 11 push was parsed far enough to create it.
     */
    private ArrayList stickyUrlList;

    private String pushBigIcon; //Large Icon
    /**
     * Name of the extra that carries the tap index: "clickType" for the body and buttons,
     * "actionType" for carousel and sticky images.
     */
    String clickInfo;
    Bundle pushBundle;
    /**
     * Built in each constructor before anything reads it.
     */
    NVUtils nvUtils;

    /**
     * Keeps the Bundle as given; nothing is parsed until initiate runs. If the Bundle is null,
     * initiate logs an error and returns false.
     */
    public ParsePushData(Context context, Bundle pushBundle) {
        super();
        this.context = context;
        this.pushBundle = pushBundle;
        nvUtils = new NVUtils(this.context);
    }

    /**
     * Pulls the Bundle out of the Intent through NVUtils.getBundle. A null result is handled the
     * same way as a null Bundle passed to the other constructor.
     */
    public ParsePushData(Context context, Intent pushIntent) {
        super();
        this.context = context;
        nvUtils = new NVUtils(this.context);
        // nvUtils must already exist at this point, which is why it is built on the line above.
        this.pushBundle = nvUtils.getBundle(pushIntent);
    }

    /**
     * Copies every known key into its field and returns whether parsing finished. Each plain key
     * is read inside its own try, so a bad value only logs and leaves that one field unchanged.
     * False comes back only for a null Bundle or for an exception thrown outside those inner
     * blocks: the type 8 rating lookup, the type 13 pairs and the channelConfig read. When that
     * happens the later steps are skipped. For example, a malformed type 13 payload leaves
     * channelConfig and pushClickID null.
     */
    public boolean initiate() {
        boolean initiateFully = true;
        try {
            // Checked first because every read below dereferences the Bundle.
            if (pushBundle == null) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "No data found in Push Intent!!", 0);
                return false;
            }

            try {
                // pushType is read first because the rating, carousel, sticky and type 13 branches
                // further down all switch on it.
                pushType = (pushBundle.containsKey("type") && pushBundle.getString("type") != null) ? pushBundle.getString("type") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }

            try {
                pushNID = (pushBundle.containsKey("nid") && pushBundle.getString("nid") != null) ? pushBundle.getString("nid") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }

            try {
                pushTag = (pushBundle.containsKey("tag") && pushBundle.getString("tag") != null) ? pushBundle.getString("tag") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }

            try {
                sid = (pushBundle.containsKey("sid") && pushBundle.getString("sid") != null) ? pushBundle.getString("sid") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            }

            try {
                nvSource = (pushBundle.containsKey("nv_source") && pushBundle.getString("nv_source") != null) ? pushBundle.getString("nv_source") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
            }

            try {
                title = (pushBundle.containsKey("title") && pushBundle.getString("title") != null) ? pushBundle.getString("title") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
            }

            try {
                message = (pushBundle.containsKey("message") && pushBundle.getString("message") != null) ? pushBundle.getString("message") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
            }

            try {
                summary = (pushBundle.containsKey("summary") && pushBundle.getString("summary") != null) ? pushBundle.getString("summary") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            }

            try {
                pushBigIcon = (pushBundle.containsKey("icon") && pushBundle.getString("icon") != null) ? pushBundle.getString("icon") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
            }

            try {
                pushRichImage = (pushBundle.containsKey("bigUrl") && pushBundle.getString("bigUrl") != null) ? pushBundle.getString("bigUrl") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
            }
            try {
                defaultTarget = (pushBundle.containsKey("target") && pushBundle.getString("target") != null) ? pushBundle.getString("target") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
            }

            try {
                defaultTargetUrl = (pushBundle.containsKey("url") && pushBundle.getString("url") != null) ? pushBundle.getString("url") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
            }

            try {
                btnTitleOne = (pushBundle.containsKey("btnTitleOne") && pushBundle.getString("btnTitleOne") != null) ? pushBundle.getString("btnTitleOne") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 0);
            }

            try {
                btnTargetOne = (pushBundle.containsKey("btnTargetOne") && pushBundle.getString("btnTargetOne") != null) ? pushBundle.getString("btnTargetOne") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error15 = " + e, 0);
            }

            try {
                btnTargetUrlOne = (pushBundle.containsKey("btnUrlOne") && pushBundle.getString("btnUrlOne") != null) ? pushBundle.getString("btnUrlOne") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error16 = " + e, 0);
            }
            try {
                btnTitleTwo = (pushBundle.containsKey("btnTitleTwo") && pushBundle.getString("btnTitleTwo") != null) ? pushBundle.getString("btnTitleTwo") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error17 = " + e, 0);
            }

            try {
                btnTargetTwo = (pushBundle.containsKey("btnTargetTwo") && pushBundle.getString("btnTargetTwo") != null) ? pushBundle.getString("btnTargetTwo") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error18 = " + e, 0);
            }

            try {
                btnTargetUrlTwo = (pushBundle.containsKey("btnUrlTwo") && pushBundle.getString("btnUrlTwo") != null) ? pushBundle.getString("btnUrlTwo") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error19 = " + e, 0);
            }

            try {
                journeyInfo = (pushBundle.containsKey("journeyInfo") && pushBundle.getString("journeyInfo") != null) ? pushBundle.getString("journeyInfo") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error20 = " + e, 0);
            }

            try {
                soundResName = (pushBundle.containsKey("sound") && pushBundle.getString("sound") != null) ? pushBundle.getString("sound") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error21 = " + e, 0);
            }

            try {
                // Shows the same key-present-and-non-null rule as the other reads; channelConfig
                // repeats this read near the end of initiate.
                channelData = (pushBundle.containsKey("channel") && (pushBundle.getString("channel") != null)) ? pushBundle.getString("channel") : "";
            } catch (Exception ex) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error22 = " + ex, 0);

            }

            try {
                // Takes the long stored under "time". The field stays 0 when the key is absent or
                // holds 0.
                time = (pushBundle.containsKey("time") && (pushBundle.getLong("time") != 0)) ? pushBundle.getLong("time") : 0;
            } catch (Exception ex) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error23 = " + ex, 0);

            }
            try {
                actionParams = (pushBundle.containsKey("actionParams") && pushBundle.getString("actionParams") != null) ? pushBundle.getString("actionParams") : "";
            } catch (Exception ex) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error24 = " + ex, 0);
            }

            try {
                actionExtra = (pushBundle.containsKey("actionExtra") && pushBundle.getString("actionExtra") != null) ? pushBundle.getString("actionExtra") : "";
            } catch (Exception ex) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error25 = " + ex, 0);
            }
            try {
                // crousel must be read before the type 8 block just below, because that block
                // copies it as the rating select color.
                crousel = (pushBundle.containsKey("crousel") && pushBundle.getString("crousel") != null) ? pushBundle.getString("crousel") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
            }

            // in case of NPS push type = 8
            if (getPushType() != null && getPushType().equals("8")) {
                ratingSelectColor = getCrousel();
                ratingApi = (pushBundle.containsKey("ratingApi") && pushBundle.getString("ratingApi") != null) ? pushBundle.getString("ratingApi") : "";
                if (getRatingApi() != null && !getRatingApi().isEmpty()) {
                    // askReview is read from the rating URL by NVUtils.getParamFromUrl. This block
                    // has no inner try, so a throw here skips all later parsing and initiate
                    // returns false.
                    ratingAskReview = new NVUtils(context).getParamFromUrl(getRatingApi(), "askReview");
                    if (ratingAskReview != null && ratingAskReview.equals("0")) {
                        // When askReview is "0", ratingApi is replaced by the "npsRatingApi"
                        // extra, or by "" if that extra is missing, and ratingAskReview keeps "0".
                        // Any other value, or no parameter at all, keeps the original ratingApi.
                        ratingApi = (pushBundle.containsKey("npsRatingApi") && pushBundle.getString("npsRatingApi") != null) ? pushBundle.getString("npsRatingApi") : "";
                    }
                }
            }

            try {
                if (getPushType() != null) {
                    // An empty type or an empty crousel skips all JSON decoding, so every carousel
                    // and sticky field stays null.
                    if (getPushType().equals("") || crousel == null || crousel.equals("")) {
                        // nothing to parse from the carousel payload
                    } else if (getPushType().equals("11")) {
                        // For type 11, crousel must be a JSON object. If it is not, this
                        // constructor throws to the outer catch below, which logs and continues
                        // with every sticky field null; initiate still returns true.
                        JSONObject stickyJsonObject = new JSONObject(crousel);
                        try {
                            // The value is taken as text and parsed again as an array. If that
                            // fails, stickPushArray stays null and the length read below throws,
                            // so the whole slot block logs once and stickyUrlList stays null.
                            stickPushArray = new JSONArray((stickyJsonObject.getString("sticky_push")));
                        } catch (Exception er) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error11 = " + er, 0);
                        }
                        try {
                            // in case of sticky push type = 11
                            int stickyArrayLength = stickPushArray.length();
                            stickyUrlList = new ArrayList();
                            // Slots 1 to 3 share one pattern: index i is read when the array has
                            // more than i entries, and otherwise the slot is blanked with a single
                            // space and a "noImage" entry. For example, two entries fill slots 1
                            // and 2 from indexes 0 and 1 and blank slot 3.
                            if (stickyArrayLength < 1) {
                                // Entries missing from the payload are set to a blank
                                stickyText1 = " ";
                                stickyIconUrl1 = " ";
                                stickyIconTarget1 = " ";
                                stickyUrlList.add("noImage");
                            } else {
                                // Each key of an entry is read in its own try, so an entry that
                                // lacks "t" still yields its "v", "k" and "d" values.
                                try {
                                    stickyText1 = stickPushArray.getJSONObject(0).getString("t");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error12 = " + er, 0);
                                }
                                try {
                                    stickyIconUrl1 = stickPushArray.getJSONObject(0).getString("v");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error13 = " + er, 0);
                                }
                                try {
                                    stickyIconTarget1 = stickPushArray.getJSONObject(0).getString("k");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error14 = " + er, 0);
                                }
                                try {
                                    stickyUrlList.add(stickPushArray.getJSONObject(0).getString("d"));
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error55 = " + er, 0);
                                }
                            }
                            if (stickyArrayLength < 2) {
                                // Entries missing from the payload are set to a blank
                                stickyText2 = " ";
                                stickyIconUrl2 = " ";
                                stickyIconTarget2 = " ";
                                stickyUrlList.add("noImage");
                            } else {
                                try {
                                    stickyText2 = stickPushArray.getJSONObject(1).getString("t");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error16 = " + er, 0);
                                }
                                try {
                                    stickyIconUrl2 = stickPushArray.getJSONObject(1).getString("v");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error17 = " + er, 0);
                                }
                                try {
                                    stickyIconTarget2 = stickPushArray.getJSONObject(1).getString("k");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error18 = " + er, 0);
                                }
                                try {
                                    stickyUrlList.add(stickPushArray.getJSONObject(1).getString("d"));
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error56 = " + er, 0);
                                }
                            }
                            if (stickyArrayLength < 3) {
                                // Entries missing from the payload are set to a blank
                                stickyText3 = " ";
                                stickyIconUrl3 = " ";
                                stickyIconTarget3 = " ";
                                stickyUrlList.add("noImage");
                            } else {
                                try {
                                    stickyText3 = stickPushArray.getJSONObject(2).getString("t");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error20 = " + er, 0);
                                }
                                try {
                                    stickyIconUrl3 = stickPushArray.getJSONObject(2).getString("v");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error21 = " + er, 0);
                                }
                                try {
                                    stickyIconTarget3 = stickPushArray.getJSONObject(2).getString("k");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error22 = " + er, 0);
                                }
                                try {
                                    stickyUrlList.add(stickPushArray.getJSONObject(2).getString("d"));
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error57 = " + er, 0);
                                }
                            }
                            // The fourth slot is filled only when the array has exactly four
                            // entries; any other length blanks it the way missing slots are
                            // blanked above.
                            if (stickyArrayLength == 4) {
                                try {
                                    stickyText4 = stickPushArray.getJSONObject(3).getString("t");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error24 = " + er, 0);
                                }
                                try {
                                    stickyIconUrl4 = stickPushArray.getJSONObject(3).getString("v");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error25 = " + er, 0);
                                }
                                try {
                                    stickyIconTarget4 = stickPushArray.getJSONObject(3).getString("k");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error26 = " + er, 0);
                                }
                                try {
                                    stickyUrlList.add(stickPushArray.getJSONObject(3).getString("d"));
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error59 = " + er, 0);
                                }
                            } else {
                                // Entries missing from the payload are set to a blank
                                stickyText4 = " ";
                                stickyIconUrl4 = " ";
                                stickyIconTarget4 = " ";
                                stickyUrlList.add("noImage");
                            }
                        } catch (Exception er) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error27 = " + er, 0);
                        }
                        try {
                            // crossButton is read from the outer object even when the slot parsing
                            // above failed.
                            stickyCloseBtn = stickyJsonObject.getString("crossButton");
                        } catch (Exception er) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error28 = " + er, 0);
                        }
                    }
                    // in case of carousel ( type = 3 ) & Multi RichPush (type = 6)
                    else if (getPushType().equals("3") || getPushType().equals("6")) {
                        try {
                            // For types 3 and 6, crousel must be a JSON array. Any other text
                            // throws, logs Error39 and leaves every carousel field null.
                            JSONArray carouselJsonArray = new JSONArray(crousel);
                            int carouselArrayLength = carouselJsonArray.length();
                            // Once the array is non-empty, indexes 0 to 2 are each tried
                            // separately, and a missing index logs and leaves its fields null. For
                            // example, with two items the three reads at index 2 fail, and
                            // carouselImageUrl3, carouselImageTarget3 and carouselImageTargetUrl3
                            // stay null. Items past the third are never read.
                            if (carouselArrayLength > 0) {
                                try {
                                    carouselImageUrl1 = carouselJsonArray.getJSONObject(0).getString("d");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error29 = " + er, 0);
                                }
                                try {
                                    carouselImageTargetUrl1 = carouselJsonArray.getJSONObject(0).getString("v");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error30 = " + er, 0);
                                }
                                try {
                                    carouselImageTarget1 = carouselJsonArray.getJSONObject(0).getString("k");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error31 = " + er, 0);
                                }
                                try {
                                    carouselImageUrl2 = carouselJsonArray.getJSONObject(1).getString("d");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error32 = " + er, 0);
                                }
                                try {
                                    carouselImageTargetUrl2 = carouselJsonArray.getJSONObject(1).getString("v");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error33 = " + er, 0);
                                }
                                try {
                                    carouselImageTarget2 = carouselJsonArray.getJSONObject(1).getString("k");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error34 = " + er, 0);
                                }
                                try {
                                    carouselImageUrl3 = carouselJsonArray.getJSONObject(2).getString("d");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error35 = " + er, 0);
                                }
                                try {
                                    carouselImageTargetUrl3 = carouselJsonArray.getJSONObject(2).getString("v");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error36 = " + er, 0);
                                }
                                try {
                                    carouselImageTarget3 = carouselJsonArray.getJSONObject(2).getString("k");
                                } catch (Exception er) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error37 = " + er, 0);
                                }

                            } else NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error38 No Crousal Value ", 0);
                        } catch (Exception er) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error39 = " + er, 0);
                        }

                    }
                }
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error40.1 = " + er, 0);
            }
            // App icon
            try {
                // Loaded for every push type, after the payload decoding. A failure only logs and
                // leaves appIcon null.
                appIcon = new UIUtils(context).getAppIcon(context.getPackageManager(), context.getPackageName());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error40 = " + er, 0);
            }

            try {
                // A missing key, a null value and the literal text "null" all give "".
                statsUrl = (pushBundle.containsKey("stats_url") && (pushBundle.getString("stats_url") != null && !Objects.equals(pushBundle.getString("stats_url"), "null"))) ? pushBundle.getString("stats_url") : "";
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }

            if (getPushType() != null && !getPushType().isEmpty() && getPushType().equals("13")) {
                String cst = getCrousel();
                // For type 13, crousel must be a JSON array of objects. This block has no inner
                // try. A bad array, a non-object item, an item without "k", or a matched key
                // without "v" throws to the outer catch, and initiate returns false.
                JSONArray cstArray = new JSONArray(cst);
                if (cstArray.length() > 0) {
                    for (int k = 0; k < cstArray.length(); k++) {
                        JSONObject keyValue = cstArray.getJSONObject(k);
                        String key = keyValue.getString("k");
                        // Each known key sets one field, and unknown keys are ignored. If a key
                        // appears twice, the later item wins. Values stay as text, so a pair with
                        // k "nv_timer_end" just stores its v string in timerEnd.
                        if (!key.isEmpty()) {
                            if (key.equals("nv_bg")) {
                                pushBackground = keyValue.getString("v");
                            }
                            if (key.equals("nv_title_clr")) {
                                titleColor = keyValue.getString("v");
                            }
                            if (key.equals("nv_msg_clr")) {
                                msgColor = keyValue.getString("v");
                            }
                            if (key.equals("nv_timer_threshold")) {
                                timerThreshold = keyValue.getString("v");
                            }
                            if (key.equals("nv_timer_end")) {
                                timerEnd = keyValue.getString("v");
                            }
                            if (key.equals("nv_title_alt")) {
                                timerTitleAlt = keyValue.getString("v");
                            }
                            if (key.equals("nv_msg_alt")) {
                                timerMsgAlt = keyValue.getString("v");
                            }
                        }
                    }
                }
            }
            // Read without its own try and after the type 13 block, so it is only set when
            // everything above it finished.
            channelConfig = (pushBundle.containsKey("channel") && (pushBundle.getString("channel") != null)) ? pushBundle.getString("channel") : "";

            try {
                // The same rule as stats_url applies: missing, null or the text "null" give "".
                pushClickID = (pushBundle.containsKey("_nv_pu_clid") && (pushBundle.getString("_nv_pu_clid") != null && !Objects.equals(pushBundle.getString("_nv_pu_clid"), "null"))) ? pushBundle.getString("_nv_pu_clid") : "";
            } catch (Exception ex) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error" + " = " + ex, 0);
            }
        } catch (Exception er) {
            // Any exception that escapes the per-field guards lands here. Fields already set keep
            // their values, and false is returned.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + er, 0);
            initiateFully = false;
        }
        return initiateFully;
    }

    /**
     * Builds the PendingIntent that opens NVClickHandler when the notification body, a button, a
     * carousel image or a sticky icon is tapped. pushActionOrClick=true handles the body and
     * buttons ("default", "button1", "button2") and sends the index under "clickType". false
     * handles carousel or sticky images ("image1".."image4") and sends it under "actionType". An
     * unknown actionId gives empty target and url. Returns null if building the intent throws.
     */
    public PendingIntent getPushAction(String actionId, boolean pushActionOrClick) {
        // target and url are assigned on every branch, including each default branch, so the
        // extras below always receive a value.
        try {
            String target;
            String url;
            if (pushActionOrClick) {
                // Default | Button click
                clickInfo = "clickType";

                // Example: ("button2", true) sends target btnTargetTwo and url btnTargetUrlTwo,
                // with "2" under both clickType and callToAction.
                switch (actionId) {
                    case "default":
                        target = getDefaultTarget();
                        url = getDefaultTargetUrl();
                        // clickInfoValue is kept in a field and reused as "callToAction". An
                        // unknown actionId leaves whatever an earlier call on this object set, or null
                        // on the first call.
                        clickInfoValue = "0";
                        break;
                    case "button1":
                        target = getBtnTargetOne();
                        url = getBtnTargetUrlOne();
                        clickInfoValue = "1";
                        break;
                    case "button2":
                        target = getBtnTargetTwo();
                        url = getBtnTargetUrlTwo();
                        clickInfoValue = "2";
                        break;
                    default:
                        url = "";
                        target = "";

                }
            } else {
                // Carousel | Sticky click
                clickInfo = "actionType";
                // Which getters an image id maps to depends on the pushType that initiate read.
                // For any type other than 3, 6 or 11, every image id gets an empty target and url.
                if (getPushType() != null && (getPushType().equals("3") || getPushType().equals("6"))) {
                    /* ============== CAROUSEL ============== */
                    switch (actionId) {
                        case "image1":
                            target = getCarouselImageTarget1();
                            url = getCarouselImageTargetUrl1();
                            clickInfoValue = "0";
                            break;
                        case "image2":
                            target = getCarouselImageTarget2();
                            url = getCarouselImageTargetUrl2();
                            clickInfoValue = "1";
                            break;
                        case "image3":
                            target = getCarouselImageTarget3();
                            url = getCarouselImageTargetUrl3();
                            clickInfoValue = "2";
                            break;
                        default:
                            url = "";
                            target = "";
                    }
                } else {
                    if (getPushType() != null && getPushType().equals("11")) {
                        /* ============== Sticky Push ============== */
                        switch (actionId) {
                            case "image1":
                                target = getStickyIconTarget1();
                                url = getStickyIconUrl1();
                                clickInfoValue = "0";
                                break;
                            case "image2":
                                target = getStickyIconTarget2();
                                url = getStickyIconUrl2();
                                clickInfoValue = "1";
                                break;
                            case "image3":
                                target = getStickyIconTarget3();
                                url = getStickyIconUrl3();
                                clickInfoValue = "2";
                                break;
                            // image4 exists only for sticky pushes. On a carousel push it falls
                            // into the default branch and gets an empty target and url.
                            case "image4":
                                target = getStickyIconTarget4();
                                url = getStickyIconUrl4();
                                clickInfoValue = "3";
                                break;
                            default:
                                url = "";
                                target = "";
                        }
                    } else {
                        url = "";
                        target = "";
                    }
                }
            }
            try {
                // A fresh Intent is made on each call, so extras from an earlier call on this
                // object do not carry over.
                pushActionIntent = new Intent(context, NVClickHandler.class);
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error55 = " + er, 0);
            }

            // Each put sits in its own try so that one failure does not drop the remaining extras.
            // The chosen url goes out under "activityToLaunch" as well as "url".
            try {
                pushActionIntent.putExtra("activityToLaunch", url);
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error41 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("actionParamsArray", getActionParams());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error42 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("type", getPushType());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error43 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("callToAction", clickInfoValue);
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error44 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("actionExtra", getActionExtra());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error45 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("nid", getPushNID());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error46 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("sid", getSid());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error47 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("tag", getPushTag());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error48 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("journeyInfo", getJourneyInfo());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error49 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("target", target);
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error50 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("url", url);
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error51 = " + er, 0);
            }
            try {
                // The key is whichever of "clickType" or "actionType" the branch above chose, so a
                // given intent only ever carries one of the two.
                pushActionIntent.putExtra(clickInfo, clickInfoValue);
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error52 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("url", url);
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error53 = " + er, 0);
            }
            try {
                pushActionIntent.putExtra("stats_url", getStatsUrl());
            } catch (Exception er) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + er, 0);
            }
            // These two puts have no try/catch. If pushActionIntent failed to construct above, the NPE
            // here drops to the outer catch and null is returned.
            pushActionIntent.putExtra("sourceOfClick", "source-push");
            // Read straight from the field. It is "" when initiate found no usable "_nv_pu_clid",
            // and null if initiate stopped before reaching it.
            pushActionIntent.putExtra("_nv_pu_clid", pushClickID);

            // NEW_TASK is needed to start an activity from a context that is not an activity.
            // CLEAR_TOP together with SINGLE_TOP reuses an NVClickHandler already on top of its
            // task and hands it the new intent instead of stacking another copy.
            pushActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The request code counts up from the start time cut down to an int. Each call then
            // gets a distinct PendingIntent, so a push's body, buttons and images don't share one
            // another's extras, even when made in the same millisecond. FLAG_IMMUTABLE keeps the
            // extras fixed once the intent is created.
            return PendingIntent.getActivity(context, requestCode.getAndIncrement(), pushActionIntent, PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception er) {
            // Callers receive null here and must check for it before attaching the action.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error54 = " + er, 0);
            return null;
        }
    }

    /**
     * Value of the "bigUrl" extra, or "" when it is absent.
     */
    public String getPushRichImage() {
        return pushRichImage;
    }

    /**
     * Value of the "summary" extra, or "" when it is absent.
     */
    public String getSummary() {
        return summary;
    }

    public String getPushTag() {
        return pushTag;
    }

    public String getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Target of the notification body, used by getPushAction for the "default" action.
     */
    public String getDefaultTarget() {
        return defaultTarget;
    }

    public String getDefaultTargetUrl() {
        return defaultTargetUrl;
    }

    /**
     * Label of the first button, or "" when the push has none.
     */
    public String getBtnTitleOne() {
        return btnTitleOne;
    }

    public String getBtnTargetOne() {
        return btnTargetOne;
    }

    public String getBtnTargetUrlOne() {
        return btnTargetUrlOne;
    }

    public String getBtnTitleTwo() {
        return btnTitleTwo;
    }

    public String getBtnTargetTwo() {
        return btnTargetTwo;
    }

    public String getBtnTargetUrlTwo() {
        return btnTargetUrlTwo;
    }


    /**
     * Raw payload text; how it is read depends on getPushType.
     */
    public String getCrousel() {
        return crousel;
    }

    /**
     * Only set for type 11, and only if the decoded object has "crossButton".
     */
    public String getStickyCloseBtn() {
        return stickyCloseBtn;
    }

    /**
     * Boxed from the primitive field, so it is never null; 0 means no time was sent.
     */
    public Long getTime() {
        return time;
    }


    /**
     * Null for every push other than a type 11 that was parsed far enough to create the list.
     */
    public ArrayList getStickyUrlList() {
        return stickyUrlList;
    }

    /**
     * Passed unchanged to NVClickHandler as "actionParamsArray".
     */
    public String getActionParams() {
        return actionParams;
    }

    public String getActionExtra() {
        return actionExtra;
    }

    /**
     * Null before initiate runs, and "" when the "type" extra is missing.
     */
    public String getPushType() {
        return pushType;
    }

    /**
     * Carousel targets and URLs are null unless the push is type 3 or 6 and the array had an item
     * at that index.
     */
    public String getCarouselImageTarget1() {
        return carouselImageTarget1;
    }

    public String getCarouselImageTarget2() {
        return carouselImageTarget2;
    }

    public String getCarouselImageTarget3() {
        return carouselImageTarget3;
    }

    public String getCarouselImageTargetUrl1() {
        return carouselImageTargetUrl1;
    }

    public String getCarouselImageTargetUrl2() {
        return carouselImageTargetUrl2;
    }

    public String getCarouselImageTargetUrl3() {
        return carouselImageTargetUrl3;
    }

    /**
     * Value of the "icon" extra, used as the large icon; "" when it is absent.
     */
    public String getPushBigIcon() {
        return pushBigIcon;
    }

    public String getPushNID() {
        return pushNID;
    }

    /**
     * "" when stats_url is missing or holds the text "null".
     */
    public String getStatsUrl() {
        return statsUrl;
    }

    public String getChannelData() {
        return channelData;
    }

    /**
     * Resource name from the "sound" extra, or "" when it is absent.
     */
    public String getSoundResName() {
        return soundResName;
    }

    /**
     * Null if the icon could not be loaded in initiate.
     */
    public Bitmap getAppIcon() {
        return appIcon;
    }

    /**
     * A single space when the slot lay past the end of the array. Null if the type was not 11 or
     * the lookup for this slot threw.
     */
    public String getStickyIconTarget1() {
        return stickyIconTarget1;
    }

    public String getStickyIconTarget2() {
        return stickyIconTarget2;
    }

    public String getStickyIconTarget3() {
        return stickyIconTarget3;
    }

    public String getStickyIconTarget4() {
        return stickyIconTarget4;
    }

    /**
     * Sticky texts follow the same rule as the targets: a single space for a slot past the array,
     * null when never read.
     */
    public String getStickyText1() {
        return stickyText1;
    }

    public String getStickyText2() {
        return stickyText2;
    }

    public String getStickyText3() {
        return stickyText3;
    }

    public String getStickyText4() {
        return stickyText4;
    }

    /**
     * Sticky URLs are what getPushAction sends as url for image taps on a type 11 push.
     */
    public String getStickyIconUrl1() {
        return stickyIconUrl1;
    }

    public String getStickyIconUrl2() {
        return stickyIconUrl2;
    }

    public String getStickyIconUrl3() {
        return stickyIconUrl3;
    }

    public String getStickyIconUrl4() {
        return stickyIconUrl4;
    }

    /**
     * Passed unchanged to NVClickHandler as "journeyInfo".
     */
    public String getJourneyInfo() {
        return journeyInfo;
    }

    /**
     * The crousel text for type 8 pushes; null for every other type.
     */
    public String getRatingSelectColor() {
        return ratingSelectColor;
    }


    /**
     * For type 8 this may already have been replaced by the "npsRatingApi" value when askReview
     * was "0".
     */
    public String getRatingApi() {
        return ratingApi;
    }

    /**
     * Null unless a type 8 push had a non-empty ratingApi.
     */
    public String getRatingAskReview() { return ratingAskReview; }

    /**
     * Only set for type 13, from the "nv_bg" pair.
     */
    public String getPushBackground() { return pushBackground; }

    public String getTitleColor() { return titleColor;}

    public String getMsgColor() { return msgColor;}

    /**
     * Timer values stay as the raw text from their type 13 pairs; nothing here converts them to
     * numbers.
     */
    public String getTimerThreshold() { return timerThreshold;}

    public String getTimerEnd() { return timerEnd;}

    public String getTimerTitleAlt() { return timerTitleAlt;}

    public String getTimerMsgAlt() { return timerMsgAlt;}

    /**
     * Null if initiate stopped before the end, for example on a malformed type 13 payload.
     */
    public String getChannelConfig() { return channelConfig;}
}
