/*
 * Turns the tab setup passed in an intent's extras into per-tab notification lists for a tabbed
 * notification center. checkForTabsConfig must run first, because it loads the NVCenterStyleConfig
 * into config. The filter, tab, color and label methods all read config without a null check.
 * filterDataAccordingToTags sorts items into three tab lists and a shared others list by matching
 * campaign tags to tab labels. checkForAllAndOthersTabData then points tabs labeled "all" or
 * "other"/"others" at the full list or the others list. getDataForFragments packs the non-null tab
 * lists into a Bundle. All lists are instance state, so filtering twice on one instance appends to
 * them again.
 */
package com.welmetix.welmetix.center;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.welmetix.welmetix.internal.logs.NVLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NVTabConfig {
    /**
     * Null when the activity or intent has no extras; checkForTabsConfig then reports no data.
     */
    private Bundle bundle;
    private NVCenterStyleConfig config;
    /**
     * Shared by every others-type tab. It is created lazily, kept free of duplicate nids, and
     * stays null if no item is routed to it.
     */
    private ArrayList otherList;
    private final String TAG = "NV-TC";
    /**
     * Tab lists after getDataForFragments closes the gaps, so modifiedTab1List is the first
     * non-null mainTab list.
     */
    private ArrayList modifiedTab1List = null, modifiedTab2List = null, modifiedTab3List = null;
    /**
     * One list per configured tab position, filled by the filter or replaced by
     * checkForAllAndOthersTabData. Null means nothing was assigned to that tab.
     */
    private ArrayList mainTab1List = null, mainTab2List = null, mainTab3List = null;

    /**
     * activity itself must not be null; only its intent is checked.
     */
    public NVTabConfig(Activity activity) {
        if (activity.getIntent() != null) {
            bundle = activity.getIntent().getExtras();
        }
    }

    public NVTabConfig(Intent intent) {
        if (intent != null) {
            bundle = intent.getExtras();
        }
    }

    /**
     * Returns {"isDataFound": bool, "totalTabCount": n}. A tab counts only when both its label and
     * title are non-empty, so isDataFound is true exactly when totalTabCount is above 0. For
     * example, labels on tabs 1 and 3 with only tab 1 titled gives true and 1. A missing extra
     * gives false and 0.
     */
    public JSONObject checkForTabsConfig() {
        JSONObject tabCount = new JSONObject();
        boolean isDataFound = false;
        int tabCounts = 0;
        try {
            // A missing key leaves config null, and the later methods that read it then throw.
            if (bundle != null && bundle.containsKey("nv_center_tab_configs")) {
                config = bundle.getParcelable("nv_center_tab_configs");
                if (config != null) {
                    // data is found when at least one tab has both label and title
                    if (((config.firstTabLabel != null && !config.firstTabLabel.isEmpty()) && (config.firstTabTitle != null && !config.firstTabTitle.isEmpty()))
                            || ((config.secondTabLabel != null && !config.secondTabLabel.isEmpty()) && (config.secondTabTitle != null && !config.secondTabTitle.isEmpty()))
                            || ((config.thirdTabLabel != null && !config.thirdTabLabel.isEmpty()) && (config.thirdTabTitle != null && !config.thirdTabTitle.isEmpty()))) {
                        isDataFound = true;
                    }
                    if ((config.firstTabLabel != null && !config.firstTabLabel.isEmpty()) && (config.firstTabTitle != null && !config.firstTabTitle.isEmpty())) {
                        tabCounts++;
                    }
                    if ((config.secondTabLabel != null && !config.secondTabLabel.isEmpty()) && (config.secondTabTitle != null && !config.secondTabTitle.isEmpty())) {
                        tabCounts++;
                    }
                    if ((config.thirdTabLabel != null && !config.thirdTabLabel.isEmpty()) && (config.thirdTabTitle != null && !config.thirdTabTitle.isEmpty())) {
                        tabCounts++;
                    }
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        // Kept in a separate try so a failed config read still returns the default false and 0.
        try {
            tabCount.put("isDataFound", isDataFound);
            tabCount.put("totalTabCount", tabCounts);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        return tabCount;
    }

    /**
     * Returns false only when an exception ends the pass, for example config still null or an item
     * that is not NotificationsListDetails. Items handled before that point stay in the lists.
     * Each tag is routed on its own, so one item can land in several lists.
     */
    public boolean filterDataAccordingToTags(ArrayList nList) {
        try {
            for (int i = 0; i < nList.size(); i++) {
                JSONArray campaignTagList = ((NotificationsListDetails) nList.get(i)).campaignLabel;
                if (campaignTagList != null && campaignTagList.length() > 0) {
                    for (int j = 0; j < campaignTagList.length(); j++) {
                        String campaignTags = campaignTagList.getString(j);
                        // Labels are tried first to third and only the first match wins. A tab
                        // labeled "all" never matches here. For example, tags ["sale", "misc"]
                        // with tab 1 labeled "sale" and tab 2 labeled "others" put the item in tab
                        // 1's list and in the others list.
                        if (campaignTags!=null && !campaignTags.isEmpty()){
                            if (config.firstTabLabel != null && !config.firstTabLabel.isEmpty() && campaignTags.equals(config.firstTabLabel) && !config.firstTabLabel.equals("all")) {
                                addDataToFilteredList("first", (NotificationsListDetails) nList.get(i));
                            }
                            else if (config.secondTabLabel != null && !config.secondTabLabel.isEmpty() && campaignTags.equals(config.secondTabLabel) && !config.secondTabLabel.equals("all")) {
                                addDataToFilteredList("second", (NotificationsListDetails) nList.get(i));
                            }
                            else if (config.thirdTabLabel != null && !config.thirdTabLabel.isEmpty() && campaignTags.equals(config.thirdTabLabel) && !config.thirdTabLabel.equals("all")) {
                                addDataToFilteredList("third", (NotificationsListDetails) nList.get(i));
                            }
                            // tag matched no tab label: goes to the others list
                            else if (isPrepareOthersTabList()) {
                                addDataToFilteredList("others", (NotificationsListDetails) nList.get(i));
                            }
                        } else {
                            // An empty or null tag string is routed like an unmatched tag.
                            if (isPrepareOthersTabList()) {addDataToFilteredList("others", (NotificationsListDetails) nList.get(i));}
                        }
                    }
                } else {
                    // Items with no tags also go to others, but only when some tab is labeled
                    // "other" or "others".
                    if (isPrepareOthersTabList()) {addDataToFilteredList("others", (NotificationsListDetails) nList.get(i));}
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            return false;
        }
        return true;
    }

    /**
     * Tab lists accept duplicates, so an item carrying the same tag twice is added twice. Only the
     * others list skips an item whose nid is already present. An unknown listType is ignored. A
     * null nid on an item already in others throws, which is logged, and the new item is dropped.
     */
    private void addDataToFilteredList(String listType, NotificationsListDetails nDetails) {
        try {
            switch (listType) {
                case "first":
                    if (mainTab1List == null) {
                        mainTab1List = new ArrayList();
                    }
                    mainTab1List.add(nDetails);
                    break;
                case "second":
                    if (mainTab2List == null) {
                        mainTab2List = new ArrayList();
                    }
                    mainTab2List.add(nDetails);
                    break;
                case "third":
                    if (mainTab3List == null) {
                        mainTab3List = new ArrayList();
                    }
                    mainTab3List.add(nDetails);
                    break;
                case "others":
                    if (otherList == null) {
                        otherList = new ArrayList();
                    }
                    if (otherList.size() > 0) {
                        boolean nidsFound = false;
                        for (int j = 0; j < otherList.size(); j++) {
                            NotificationsListDetails nData = (NotificationsListDetails) otherList.get(j);
                            if (nData.nid.equals(nDetails.nid)) {
                                nidsFound = true;
                                break;
                            }
                        }
                        if (!nidsFound) {
                            otherList.add(nDetails);
                        }
                    } else {
                        otherList.add(nDetails);
                    }
                    break;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
    }

    /**
     * True when any tab label is exactly "other" or "others", case-sensitive. Titles are not
     * checked here, whereas checkForAllAndOthersTabData requires them.
     */
    private boolean isPrepareOthersTabList() {
        try {
            if ((config.firstTabLabel != null && !config.firstTabLabel.isEmpty()) && (config.firstTabLabel.equals("other") || config.firstTabLabel.equals("others"))) {
                return true;
            }
            if ((config.secondTabLabel != null && !config.secondTabLabel.isEmpty()) && (config.secondTabLabel.equals("other") || config.secondTabLabel.equals("others"))) {
                return true;
            }
            if ((config.thirdTabLabel != null && !config.thirdTabLabel.isEmpty()) && (config.thirdTabLabel.equals("other") || config.thirdTabLabel.equals("others"))) {
                return true;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
        return false;
    }

    /**
     * Must run after the filter, since it reads otherList and replaces whatever the filter stored
     * for these tabs. A tab labeled "all" gets the caller's list object itself, not a copy. An
     * others tab gets otherList, which may be null. A label without a title leaves that tab's
     * filtered list as it is.
     */
    public void checkForAllAndOthersTabData(ArrayList nList) {
        if (config.firstTabLabel != null && !config.firstTabLabel.isEmpty() && config.firstTabLabel.equals("all") && (config.firstTabTitle != null && !config.firstTabTitle.isEmpty())) {
            mainTab1List = nList;
        } else if ((config.firstTabLabel != null && !config.firstTabLabel.isEmpty()) && (config.firstTabLabel.equals("other") || config.firstTabLabel.equals("others")) && (config.firstTabTitle != null && !config.firstTabTitle.isEmpty())) {
            mainTab1List = otherList;
        }
        if (config.secondTabLabel != null && !config.secondTabLabel.isEmpty() && config.secondTabLabel.equals("all") && (config.secondTabTitle != null && !config.secondTabTitle.isEmpty())) {
            mainTab2List = nList;
        } else if ((config.secondTabLabel != null && !config.secondTabLabel.isEmpty()) && (config.secondTabLabel.equals("other") || config.secondTabLabel.equals("others")) && (config.secondTabTitle != null && !config.secondTabTitle.isEmpty())) {
            mainTab2List = otherList;
        }
        if (config.thirdTabLabel != null && !config.thirdTabLabel.isEmpty() && config.thirdTabLabel.equals("all") && (config.thirdTabTitle != null && !config.thirdTabTitle.isEmpty())) {
            mainTab3List = nList;
        } else if ((config.thirdTabLabel != null && !config.thirdTabLabel.isEmpty()) && (config.thirdTabLabel.equals("other") || config.thirdTabLabel.equals("others")) && (config.thirdTabTitle != null && !config.thirdTabTitle.isEmpty())) {
            mainTab3List = otherList;
        }
    }

    /**
     * The literal string "null" is treated as missing, and the fixed default is used. Any other
     * unparseable string makes Color.parseColor throw IllegalArgumentException, which is not
     * caught here.
     */
    int getSelectTabIndicatorCol() {
        if (config.selectedTabIndicatorColor != null && !config.selectedTabIndicatorColor.isEmpty() && !config.selectedTabIndicatorColor.equals("null")) {
            return Color.parseColor(config.selectedTabIndicatorColor);
        } else {
            return Color.parseColor("#0000ff");
        }
    }

    /**
     * Same rule as the indicator color, with its own fixed default.
     */
    int getUnSelectTabCol() {
        if (config.unSelectedTabColor != null && !config.unSelectedTabColor.isEmpty() && !config.unSelectedTabColor.equals("null")) {
            return Color.parseColor(config.unSelectedTabColor);
        } else {
            return Color.parseColor("#779ecb");
        }
    }

    /**
     * Same rule again. Its default matches the indicator's default.
     */
    int getSelectTabCol() {
        if (config.selectedTabColor != null && !config.selectedTabColor.isEmpty() && !config.selectedTabColor.equals("null")) {
            return Color.parseColor(config.selectedTabColor);
        } else {
            return Color.parseColor("#0000ff");
        }
    }

    /**
     * These return the raw config values, which may be null or empty; authenticateTab checks them.
     */
    String firstTabLabel() {
        return config.firstTabLabel;
    }

    String firstTabTitle() {
        return config.firstTabTitle;
    }

    String secondTabLabel() {
        return config.secondTabLabel;
    }

    String secondTabTitle() {
        return config.secondTabTitle;
    }

    String thirdTabLabel() {
        return config.thirdTabLabel;
    }

    String thirdTabTitle() {
        return config.thirdTabTitle;
    }

    /**
     * Shifts the non-null tab lists left into "tabOne", "tabTwo" and "tabThree" so the keys have
     * no gaps. For example, tab 1 null with tabs 2 and 3 filled gives tabOne as tab 2's list and
     * tabTwo as tab 3's. The modified fields are only assigned, never reset, so values from an
     * earlier call remain.
     */
    public ArrayList getDataForFragments() {
        Bundle tabArgs = new Bundle();
        ArrayList list = new ArrayList();
        try {
            if (mainTab1List != null) {
                modifiedTab1List = mainTab1List;
                tabArgs.putSerializable("tabOne", mainTab1List);
                if (mainTab2List != null) {
                    modifiedTab2List = mainTab2List;
                    tabArgs.putSerializable("tabTwo", mainTab2List);
                } else if (mainTab3List != null) {
                    modifiedTab2List = mainTab3List;
                    tabArgs.putSerializable("tabTwo", mainTab3List);
                }
                if (mainTab3List != null) {
                    modifiedTab3List = mainTab3List;
                    tabArgs.putSerializable("tabThree", mainTab3List);
                }
            } else if (mainTab2List != null) {
                tabArgs.putSerializable("tabOne", mainTab2List);
                modifiedTab1List = mainTab2List;
                if (mainTab3List != null) {
                    modifiedTab2List = mainTab3List;
                    tabArgs.putSerializable("tabTwo", mainTab3List);
                }
            } else if (mainTab3List != null) {
                modifiedTab1List = mainTab3List;
                tabArgs.putSerializable("tabOne", mainTab3List);
            }
            // Entry positions are fixed: index 0 is the Bundle, 1 to 3 are the raw tab lists, and
            // 4 to 6 are the shifted lists.
            list.add(tabArgs);
            list.add(mainTab1List);
            list.add(mainTab2List);
            list.add(mainTab3List);
            list.add(modifiedTab1List);
            list.add(modifiedTab2List);
            list.add(modifiedTab3List);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }
        return list;
    }

    /**
     * Returns true only when label and title are both non-empty and nList is non-null. An empty
     * list still passes.
     */
    boolean authenticateTab(String tabLabel, String tabTitle, ArrayList nList) {
        if (tabLabel != null && !tabLabel.isEmpty()) {
            if (tabTitle != null && !tabTitle.isEmpty()) {
                if (nList != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
