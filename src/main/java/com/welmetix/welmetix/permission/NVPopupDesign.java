package com.welmetix.welmetix.permission;

/**
 * Content of the push permission popup (activatePushPermissionPopup). Anything left unset
 * (null) uses the SDK's default. Colours are "#RRGGBB" or "#AARRGGBB".
 */
public class NVPopupDesign {
    /**
     * These are read directly by NVCheckConditions, and null means the SDK default.
     */
    String title, description, buttonOneText, buttonTwoText;
    String backgroundColor, textColor, buttonColor, buttonTextColor;
    // 0: button two has a border, 1: button two is text only.
    int template = 0;

    public NVPopupDesign() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Button one opens the system permission prompt; button two closes the popup.
     */
    public void setButtonText(String buttonOneText, String buttonTwoText) {
        // Either text can be null to keep its default ("Allow" / "Not now").
        this.buttonOneText = buttonOneText;
        this.buttonTwoText = buttonTwoText;
    }

    /**
     * An empty string also falls back to the default colour.
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Colour of the title and the description.
     */
    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * Fill of button one, and border and text of button two.
     */
    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    /**
     * Text colour of button one.
     */
    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    /**
     * Any value other than 1 gives the template 0 look.
     */
    public void setTemplate(int template) {
        this.template = template;
    }
}
