/*
 * Carries the notification-center tab colors and up to three label/title pairs as a Parcelable. A
 * caller fills it through the setters, and NVTabConfig reads it back from intent extras under
 * "nv_center_tab_configs". NVTabConfig reads the fields directly because it is in the same
 * package.
 */
package com.welmetix.welmetix.center;

import android.os.Parcel;
import android.os.Parcelable;

public class NVCenterStyleConfig implements Parcelable {
    /**
     * Any of these may be null. Parcel.writeString and readString carry null through unchanged, so
     * an unset field stays null after the round trip.
     */
    String selectedTabColor, unSelectedTabColor, selectedTabIndicatorColor;
    String firstTabLabel, firstTabTitle;
    String secondTabLabel, secondTabTitle;
    String thirdTabLabel, thirdTabTitle;

    /**
     * A fresh instance has all nine fields null. NVTabConfig treats a null label or title the same
     * as an empty one.
     */
    public NVCenterStyleConfig() {
    }

    /**
     * Reads the nine strings in exactly the order writeToParcel writes them. Reordering either
     * side without the other shifts every value into the wrong field.
     */
    protected NVCenterStyleConfig(Parcel in) {
        selectedTabColor = in.readString();
        unSelectedTabColor = in.readString();
        selectedTabIndicatorColor = in.readString();
        firstTabLabel = in.readString();
        firstTabTitle = in.readString();
        secondTabLabel = in.readString();
        secondTabTitle = in.readString();
        thirdTabLabel = in.readString();
        thirdTabTitle = in.readString();
    }

    /**
     * Bundle.getParcelable uses this creator to rebuild the object on the receiving side.
     */
    public static final Creator<NVCenterStyleConfig> CREATOR = new Creator<NVCenterStyleConfig>() {
        @Override
        public NVCenterStyleConfig createFromParcel(Parcel in) {
            return new NVCenterStyleConfig(in);
        }

        @Override
        public NVCenterStyleConfig[] newArray(int size) {
            return new NVCenterStyleConfig[size];
        }
    };

    public void setSelectedTabColor(String selectedTabColor) {
        this.selectedTabColor = selectedTabColor;
    }

    public void setUnSelectedTabColor(String unSelectedTabColor) {
        this.unSelectedTabColor = unSelectedTabColor;
    }

    public void setSelectedTabIndicatorColor(String selectedTabIndicatorColor) {
        this.selectedTabIndicatorColor = selectedTabIndicatorColor;
    }

    /**
     * Label and title are stored as a pair. A tab counts only when both are non-empty.
     */
    public void setFirstTabDetail(String label, String title) {
        this.firstTabLabel = label;
        this.firstTabTitle = title;
    }

    public void setSecondTabDetail(String label, String title) {
        this.secondTabLabel = label;
        this.secondTabTitle = title;
    }

    public void setThirdTabDetail(String label, String title) {
        this.thirdTabLabel = label;
        this.thirdTabTitle = title;
    }

    /**
     * Write order must stay in step with the parcel constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(selectedTabColor);
        dest.writeString(unSelectedTabColor);
        dest.writeString(selectedTabIndicatorColor);
        dest.writeString(firstTabLabel);
        dest.writeString(firstTabTitle);
        dest.writeString(secondTabLabel);
        dest.writeString(secondTabTitle);
        dest.writeString(thirdTabLabel);
        dest.writeString(thirdTabTitle);
    }

    /**
     * None of the fields hold file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
