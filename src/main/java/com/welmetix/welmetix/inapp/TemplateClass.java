package com.welmetix.welmetix.inapp;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class TemplateClass {

    /**
     * Shared switch read by the drawable overload of setColors: when true, fills are set fully
     * transparent. The template methods and their pre-draw listeners reassign it just before each
     * setColors call, so its value at draw time decides the fill, not the value set during layout.
     */
    public boolean maketransparent = true;

    /**
     * sets background and border of gradient drawable
     * @param bgcolor: color string
     * @param bordercolor: color string
     * @param shape: gradient shape
     */
    public void setColors(String bgcolor, String bordercolor, GradientDrawable shape) {

        // A null or empty bgcolor leaves the fill untouched; only strings starting with "#" or "r"
        // are handled, and anything else falls through with no fill set.
        if(bgcolor != null) {
            if (bgcolor.length() != 0) {
                if (bgcolor.substring(0, 1).equals("#")) {
                    if(this.maketransparent) {
                        shape.setColor(Color.TRANSPARENT);
                    } else {
                        shape.setColor(Color.parseColor(bgcolor));
                    }
                } else if (bgcolor.substring(0, 1).equals("r")) {

                    // Keeps only the list inside "rgba(" and the closing bracket, e.g.
                    // "rgba(10,20,30,0.5)" gives ["10","20","30","0.5"]. Four comma-separated
                    // parts are required, and a space inside a part makes parseInt throw
                    // NumberFormatException.
                    List<String> color = Arrays.asList(bgcolor.substring(5, bgcolor.length() - 1).split(",")); //Remove rgba( and last bracket from color string

                    float a = Float.parseFloat(color.get(3));
                    int r = Integer.parseInt(color.get(0));
                    int g = Integer.parseInt(color.get(1));
                    int b = Integer.parseInt(color.get(2));

                    // The parsed alpha a is not applied to the fill: the opaque branch drops it
                    // and the transparent branch forces zero.
                    if(!this.maketransparent) {
                        //opaque color built from the rgb part only
                        shape.setColor(Color.parseColor(String.format("#%06X", (Color.argb(1, r, g, b) & 0xffffff))));
                    } else if(this.maketransparent) {
                        //fully transparent color
                        shape.setColor(Color.argb(0, r, g, b));
                    }
                }
            }
        }

        if(bordercolor != null) {
            if (bordercolor.length() != 0) {
                if (bordercolor.substring(0, 1).equals("#")) {
                    // The stroke width is a fixed 3 px. Unlike the fill, the border ignores
                    // maketransparent, so a transparent button still shows its outline.
                    shape.setStroke(3, Color.parseColor(bordercolor));
                } else if (bordercolor.substring(0, 1).equals("r")) {

                    List<String> color = Arrays.asList(bordercolor.substring(5, bordercolor.length() - 1).split(",")); //Remove rgba( and last bracket from color string

                    // The int cast truncates the alpha before scaling, so "0.5" becomes 0 and only
                    // "1" gives 255.
                    int a = (int) (Float.parseFloat(color.get(3)));
                    int r = Integer.parseInt(color.get(0));
                    int g = Integer.parseInt(color.get(1));
                    int b = Integer.parseInt(color.get(2));

                    a = a*255;
                    // The zero guard has no visible effect, because the mask below drops alpha and
                    // the stroke is always drawn opaque.
                    if(a == 0) {
                        a = 1;
                    }
                    shape.setStroke(3, Color.parseColor(String.format("#%06X", (Color.argb(a, r, g, b) & 0xffffff))));
                }
            }
        }
    }

    /**
     * sets text color or background color of views
     * @param color:  color string
     * @param view: the view to which color has to be set
     * @param istextcolor: boolean for distinguishing text and background colors
     * @param makeall100: treats an alpha of zero as fully opaque
     * @return color: returns integer representation of the color set
     */
    public int setColors(String color, View view, boolean istextcolor, boolean makeall100) {

        // A null color throws at length(). An empty string, or one starting with neither "#" nor
        // "r", returns -1. That is the same int as opaque white (0xFFFFFFFF), so callers cannot
        // tell it apart from a white result.
        if(color.length() != 0) {
            int a = -1;
            if (color.substring(0, 1).equals("#")) {
                // Errors while applying the color, such as the cast to TextView failing, are
                // swallowed here. The return below parses the string again, so an unparsable "#"
                // string still throws to the caller.
                try {
                    if (!istextcolor) {
                        view.setBackgroundColor(Color.parseColor(color));
                    } else {
                        ((TextView) view).setTextColor(Color.parseColor(color));
                    }
                } catch (Exception e) {

                }

                return Color.parseColor(color);
            } else if (color.substring(0, 1).equals("r")) {
                List<String> colorList = Arrays.asList(color.substring(5, color.length() - 1).split(",")); //Remove rgba( and last bracket from color string
                // With makeall100, an alpha of 0 is promoted to 1 and becomes fully opaque.
                float alpha = Float.parseFloat(colorList.get(3));
                if (makeall100 && alpha == 0) {
                    alpha = 1;
                }

                int r = Integer.parseInt(colorList.get(0));
                int g = Integer.parseInt(colorList.get(1));
                int b = Integer.parseInt(colorList.get(2));

                // Scales 0-1 to 0-255, e.g. "rgba(10,20,30,0.5)" gives argb(127,10,20,30).
                a = (int) (alpha*255);

                try {
                    if (!istextcolor) {
                        view.setBackgroundColor(Color.argb(a,r,g,b));
                    } else {
                        ((TextView) view).setTextColor(Color.argb(a,r,g,b));
                    }

                } catch (Exception e) {}
                return Color.argb(a,r,g,b);
            }
        }
        return -1;
    }

    /**
     * calls different templates based on template style
     * @param notificationDetails: push model object
     * @param buttons: linear layout object containing buttons only
     * @param divider: linear horizontal layout object
     * @param showBtn: primary cta
     * @param showBtnTwo: secondary cta
     * @param width
     */
    public void setButtonsView(final NotificationDetails notificationDetails, final LinearLayout buttons, final LinearLayout divider, final TextView showBtn, final TextView showBtnTwo, final int width) {

        // Template 1 uses the default layout, 2 to 9 the circular one and 10 to 17 the
        // rounded-corner one. Any other value skips layout and coloring, but the buttons below are
        // still added.
        int template = notificationDetails.ctaTemplate;

        LinearLayout.LayoutParams buttonlayoutparam = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (template == 1) {

            btnTemplateDefault(buttonlayoutparam,notificationDetails,buttons,divider,showBtn,showBtnTwo,width);

        } else if(template == 2 || template == 3 || template == 4 || template == 5 || template == 6 || template == 7 || template == 8 || template == 9) {

            btnTemplateCircular(buttonlayoutparam,notificationDetails,buttons,divider,showBtn,showBtnTwo,width);

        } else if (template == 10 || template == 11 || template == 12 || template == 13 || template == 14 || template == 15 || template == 16 || template == 17) {
            btnTemplateRoundedCorner(buttonlayoutparam,notificationDetails,buttons,divider,showBtn,showBtnTwo,width);
        }

        boolean primaryAdded = false;
        // The literal "null" is treated like an empty text.
        if (notificationDetails.actionText != null && !notificationDetails.actionText.equals("null") && !notificationDetails.actionText.isEmpty() && notificationDetails.actionText != "") {
            buttons.addView(showBtn);
            primaryAdded = true;
        }

        if (notificationDetails.actionTextTwo != null && !notificationDetails.actionTextTwo.equals("null") && !notificationDetails.actionTextTwo.isEmpty()) {
            // The divider is added only when both buttons are present, so it always sits between
            // them.
            if(primaryAdded) {
                buttons.addView(divider);
            }
            // showBtnTwo is added even when showBtn is not, and then shows without a divider.
            buttons.addView(showBtnTwo);
        }

    }

    /**
     * lays out and colors cta buttons for rounded corner template types
     * @param buttonsLayoutParams: layout param from default
     * @param notificationDetails: push model object
     * @param buttons: linear layout containing multiple buttons only
     * @param divider: linear layout horizontal object
     * @param showBtn: primary cta
     * @param showBtnTwo:  secondary cta
     * @param width
     */
    public void btnTemplateRoundedCorner(LinearLayout.LayoutParams buttonsLayoutParams,final NotificationDetails notificationDetails,final LinearLayout buttons,final LinearLayout divider,final TextView showBtn,final TextView showBtnTwo,final int width) {

        final int template = notificationDetails.ctaTemplate;

        // Sets the fill mode for templates 10/14 (filled) and 11/15 (transparent). For 12/13/16/17
        // the value is set later, per button, inside the pre-draw listeners.
        if (template == 10 || template == 14) {
            maketransparent = false;
        } else if (template == 11 || template == 15) {
            maketransparent = true;
        }

        // Both action texts must be non-null, non-empty and not "null" to use the two-button
        // layout; otherwise the single-button branch runs.
        if (notificationDetails.actionTextTwo != null && !notificationDetails.actionTextTwo.equals(null) && !notificationDetails.actionTextTwo.equals("null") && !notificationDetails.actionTextTwo.isEmpty() && notificationDetails.actionText != null && !notificationDetails.actionText.equals(null) && !notificationDetails.actionText.equals("null") && !notificationDetails.actionText.isEmpty()) { //opposite of below condition

            // Side and bottom padding are each a tenth of the width.
            buttons.setPadding(width / 10, 0, width / 10, width / 10);
            buttons.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (template == 10 || template == 11 || template == 12 || template == 13) {

                buttons.setOrientation(LinearLayout.HORIZONTAL);

                // With width=1000, each button is 375 wide and the divider 50. Adding 100
                // padding on each side gives exactly 1000, so the row fills the width.
                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams((int) (0.375 * width), ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams btnTwoLayoutParams = new android.widget.LinearLayout.LayoutParams((int) (0.375 * width), ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams dividerLayoutParams = new android.widget.LinearLayout.LayoutParams((5 * width) / 100, ViewGroup.LayoutParams.MATCH_PARENT);

                showBtn.setLayoutParams(buttonsLayoutParams);
                showBtnTwo.setLayoutParams(btnTwoLayoutParams);
                divider.setLayoutParams(dividerLayoutParams);

            } else if (template == 14 || template == 15 || template == 16 || template == 17) {

                buttons.setOrientation(LinearLayout.VERTICAL);

                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams btnTwoLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // In the vertical layout the divider becomes a horizontal gap 5% of width tall, e.g.
                // 50 for width=1000.
                LinearLayout.LayoutParams dividerLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((5 * width) / 100));

                showBtn.setLayoutParams(buttonsLayoutParams);
                showBtnTwo.setLayoutParams(btnTwoLayoutParams);
                divider.setLayoutParams(dividerLayoutParams);
            }

            // Colors are applied only once the button has been measured. Until then the listener
            // returns false, which cancels that draw pass. After the first pass with a measured
            // height it removes itself so it runs only once.
            showBtn.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            if(showBtn.getMeasuredHeight() != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable drawable = new GradientDrawable();

                                String bgColor = notificationDetails.ctaBgColor;

                                // In templates 12/16 the primary button is filled; in 13/17 it is
                                // transparent. The secondary listener uses the opposite values, so
                                // the two buttons always contrast.
                                if(template == 12 || template == 16) {
                                    maketransparent = false;
                                } else if(template == 13 || template == 17) {
                                    maketransparent = true;
                                }

                                setColors(bgColor,bgColor,drawable);

                                // 8/2 is integer arithmetic, giving a fixed 4 px radius whatever
                                // the button height.
                                drawable.setCornerRadius(8/2); //radius in px
                                showBtn.setBackgroundDrawable(drawable);

                                showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });

            showBtnTwo.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            if(showBtn.getMeasuredHeight() != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable shape = new GradientDrawable();

                                final String bgColor = notificationDetails.ctaBgColor;

                                if(template == 12 || template == 16) {
                                    maketransparent = true;
                                } else if(template == 13 || template == 17) {
                                    maketransparent = false;
                                }

                                setColors(bgColor,bgColor,shape);

                                shape.setCornerRadius(8/2); //radius in px
                                showBtnTwo.setBackgroundDrawable(shape);

                                showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });

            // The divider takes the notification's own background color, so it reads as a gap
            // between the buttons.
            setColors(notificationDetails.bgColor,divider,false,false);

        } else //opposite of above condition
        {

            if (template == 10 || template == 11 || template == 12 || template == 13) {

                // With width=1000 this gives side padding 250 and bottom padding 100, leaving a
                // centered 500-wide button (width/2).
                buttons.setPadding(25 * width / 100, 0, 25 * width / 100, width / 10);
                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams primaryButtonParam = new RelativeLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams secondaryButtonParam = new RelativeLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.WRAP_CONTENT);

                primaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(primaryButtonParam);

                secondaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(secondaryButtonParam);

            } else if (template == 14 || template == 15 || template == 16 || template == 17) {

                buttons.setPadding(width / 10, 0, width / 10, width / 10);
                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams primaryButtonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams secondaryButtonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                primaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(primaryButtonParam);

                secondaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(secondaryButtonParam);
            }

            // buttonsLayoutParams is reassigned in both template branches. For any template
            // outside 10 to 17 it would still be the MATCH_PARENT params passed in.
            buttonsLayoutParams.gravity = Gravity.CENTER; // gravity of the buttons layout inside its parent
            buttons.setLayoutParams(buttonsLayoutParams);

            // The single-button layout always stacks vertically, regardless of the template group.
            buttons.setOrientation(LinearLayout.VERTICAL);

            showBtn.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            if(showBtn.getMeasuredHeight() != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable shape  = new GradientDrawable();
                                final String bgColor = notificationDetails.ctaBgColor;

                                if(template == 12 || template == 16) {
                                    maketransparent = false;
                                } else if(template == 13 || template == 17) {
                                    maketransparent = true;
                                }

                                setColors(bgColor,bgColor,shape);

                                shape.setCornerRadius(8/2); //radius in px
                                showBtn.setBackgroundDrawable(shape);

                                showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });

            showBtnTwo.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            if(showBtnTwo.getMeasuredHeight() != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable shape = new GradientDrawable();
                                final String bgColor = notificationDetails.ctaBgColor;
                                if(template == 12 || template == 16) {
                                    maketransparent = true;
                                } else if(template == 13 || template == 17) {
                                    maketransparent = false;
                                }

                                setColors(bgColor,bgColor,shape);

                                shape.setCornerRadius(8/2); //radius in px
                                showBtnTwo.setBackgroundDrawable(shape);

                                showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });
        }

        showBtn.setText(notificationDetails.actionText);
        showBtn.setGravity(Gravity.CENTER);
        // The button container stays transparent, so only the button drawables show a background.
        buttons.setBackgroundColor(Color.TRANSPARENT); //set background transparent always

        String allcolor = notificationDetails.ctaColor;

        // Templates with a transparent primary fill (11, 13, 15, 17) draw its text in ctaBgColor
        // so it stays visible against the page.
        if(template == 11 || template == 13 || template == 15 || template == 17) {
            allcolor = notificationDetails.ctaBgColor;
        }

        setColors(allcolor,showBtn,true,true);

        showBtnTwo.setText(notificationDetails.actionTextTwo);
        showBtnTwo.setGravity(Gravity.CENTER);

        allcolor = notificationDetails.ctaColor;

        // Templates 11/12/15/16 leave the secondary fill transparent, so its text takes
        // ctaBgColor.
        if(template == 11 || template == 12 || template == 15 || template == 16) {
            allcolor = notificationDetails.ctaBgColor;
        }

        setColors(allcolor,showBtnTwo,true,true);

    }

    /**
     * lays out and colors cta buttons for circular template types
     * @param buttonsLayoutParams: layout param from default
     * @param notificationDetails: push model object
     * @param buttons: linear layout containing multiple buttons only
     * @param divider: linear layout horizontal object
     * @param showBtn: primary cta
     * @param showBtnTwo:  secondary cta
     * @param width
     */
    public void btnTemplateCircular(LinearLayout.LayoutParams buttonsLayoutParams,final NotificationDetails notificationDetails,final LinearLayout buttons,final LinearLayout divider,final TextView showBtn,final TextView showBtnTwo,final int width) {

        int template = notificationDetails.ctaTemplate;

        // Sets the fill mode for templates 2/6 (filled) and 3/7 (transparent). For 4/5/8/9 it is
        // set inside the pre-draw listeners, with the primary and secondary buttons getting
        // opposite values.
        if(template == 2 || template == 6) {

            maketransparent = false;

        } else if(template == 3 || template == 7) {

            maketransparent = true;
        }

        if (notificationDetails.actionTextTwo != null && !notificationDetails.actionTextTwo.equals(null) && !notificationDetails.actionTextTwo.equals("null") && !notificationDetails.actionTextTwo.isEmpty() && notificationDetails.actionText != null && !notificationDetails.actionText.equals(null) && !notificationDetails.actionText.equals("null") && !notificationDetails.actionText.isEmpty()) { //opposite of below condition

            buttons.setPadding(width / 10, 0, width / 10, width / 10);
            buttons.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (template == 2 || template == 3 || template == 4 || template == 5) {

                buttons.setOrientation(LinearLayout.HORIZONTAL);

                // Same width split as the rounded template: 0.375 + 0.375 + 0.05 + 2 × 0.1 padding
                // = 1.0 of width.
                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams((int) (0.375 * width), ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams btnTwoLayoutParams = new android.widget.LinearLayout.LayoutParams((int) (0.375 * width), ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams dividerLayoutParams = new android.widget.LinearLayout.LayoutParams((5 * width) / 100, ViewGroup.LayoutParams.MATCH_PARENT);

                showBtn.setLayoutParams(buttonsLayoutParams);
                showBtnTwo.setLayoutParams(btnTwoLayoutParams);
                divider.setLayoutParams(dividerLayoutParams);

            } else if (template == 6 || template == 7 || template == 8 || template == 9) {

                buttons.setOrientation(LinearLayout.VERTICAL);

                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams btnTwoLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams dividerLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((5 * width) / 100));

                showBtn.setLayoutParams(buttonsLayoutParams);
                showBtnTwo.setLayoutParams(btnTwoLayoutParams);
                divider.setLayoutParams(dividerLayoutParams);
            }


            showBtn.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            int height = showBtn.getMeasuredHeight();
                            // The measured height is needed for the pill radius, so styling waits
                            // until it is non-zero.
                            if (height != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable drawable = new GradientDrawable();
                                final String bgColor = notificationDetails.ctaBgColor;

                                if (template == 4 || template == 8) {
                                    maketransparent = false;
                                } else if (template == 5 || template == 9) {
                                    maketransparent = true;
                                }

                                setColors(bgColor, bgColor, drawable);

                                // A radius of half the height gives fully round ends, e.g. height
                                // 120 gives radius 60.
                                drawable.setCornerRadius(height / 2);
                                showBtn.setBackgroundDrawable(drawable);

                                showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });

            showBtnTwo.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            int height = showBtnTwo.getMeasuredHeight();
                            if (height != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable shape = new GradientDrawable();
                                final String bgColor = notificationDetails.ctaBgColor;

                                if (template == 4 || template == 8) {
                                    maketransparent = true;
                                } else if (template == 5 || template == 9) {
                                    maketransparent = false;
                                }

                                setColors(bgColor, bgColor, shape);

                                shape.setCornerRadius(height / 2); //radius in px
                                showBtnTwo.setBackgroundDrawable(shape);

                                showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });


            setColors(notificationDetails.bgColor, divider, false, false);

        } else { //opposite of above condition. Only 1 or no button will be visible.

            if (template == 2 || template == 3 || template == 4 || template == 5) {

                // Side padding of 25% plus a half-width button centers one button at half the
                // width.
                buttons.setPadding(25 * width / 100, 0, 25 * width / 100, width / 10);
                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams primaryButtonParam = new RelativeLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams secondaryButtonParam = new RelativeLayout.LayoutParams(width / 2, ViewGroup.LayoutParams.WRAP_CONTENT);

                primaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(primaryButtonParam);

                secondaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(secondaryButtonParam);

                //set gravity to horizontal layout
                buttons.setGravity(Gravity.CENTER);

            } else if (template == 6 || template == 7 || template == 8 || template == 9) {

                buttons.setPadding(width / 10, 0, width / 10, width / 10);
                buttonsLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams primaryButtonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams secondaryButtonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                primaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtn.setLayoutParams(primaryButtonParam);

                secondaryButtonParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                showBtnTwo.setLayoutParams(secondaryButtonParam);


            }

            buttonsLayoutParams.gravity = Gravity.CENTER; // gravity of the buttons layout inside its parent
            buttons.setLayoutParams(buttonsLayoutParams);

            buttons.setOrientation(LinearLayout.VERTICAL);

            showBtn.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            int height = showBtn.getMeasuredHeight();
                            if (height != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable shape = new GradientDrawable();
                                final String bgColor = notificationDetails.ctaBgColor;

                                if (template == 4 || template == 8) {
                                    maketransparent = false;
                                } else if (template == 5 || template == 9) {
                                    maketransparent = true;
                                }

                                setColors(bgColor, bgColor, shape);

                                shape.setCornerRadius(height / 2); //radius in px
                                showBtn.setBackgroundDrawable(shape);

                                showBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });

            showBtnTwo.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener so does not call it recursively
                            int height = showBtnTwo.getMeasuredHeight();
                            if (height != 0) { //show button height is zero at the start and > 0 when calculated

                                GradientDrawable shape = new GradientDrawable();
                                final String bgColor = notificationDetails.ctaBgColor;

                                if (template == 4 || template == 8) {
                                    maketransparent = true;
                                } else if (template == 5 || template == 9) {
                                    maketransparent = false;
                                }

                                setColors(bgColor, bgColor, shape);

                                shape.setCornerRadius(height / 2); //radius in px
                                showBtnTwo.setBackgroundDrawable(shape);

                                showBtnTwo.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });
        }

        showBtn.setText(notificationDetails.actionText);
        showBtn.setGravity(Gravity.CENTER);
        buttons.setBackgroundColor(Color.TRANSPARENT); //set background transparent always

        String allcolor = notificationDetails.ctaColor;

        // Templates 3/5/7/9 leave the primary fill transparent, so its text uses ctaBgColor.
        if(template == 3 || template == 5 || template == 7 || template == 9) {
            allcolor = notificationDetails.ctaBgColor;
        }

        setColors(allcolor,showBtn,true,true);

        showBtnTwo.setText(notificationDetails.actionTextTwo);
        showBtnTwo.setGravity(Gravity.CENTER);

        allcolor = notificationDetails.ctaColor;

        // Templates 3/4/7/8 leave the secondary fill transparent, so its text uses ctaBgColor.
        if(template == 3 || template == 4 || template == 7 || template == 8) {
            allcolor = notificationDetails.ctaBgColor;
        }

        setColors(allcolor,showBtnTwo,true,true);


    }

    /**
     * lays out and colors cta buttons for the default template
     * @param buttonsLayoutParams: layout param from default
     * @param notificationDetails: push model object
     * @param buttons: linear layout containing multiple buttons only
     * @param divider: linear layout horizontal object
     * @param showBtn: primary cta
     * @param showBtnTwo:  secondary cta
     * @param width
     */
    public void btnTemplateDefault(LinearLayout.LayoutParams buttonsLayoutParams,final NotificationDetails notificationDetails,final LinearLayout buttons,final LinearLayout divider,final TextView showBtn,final TextView showBtnTwo,final int width) {

        buttons.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (notificationDetails.actionTextTwo != null && !notificationDetails.actionTextTwo.equals(null) && !notificationDetails.actionTextTwo.equals("null") && !notificationDetails.actionTextTwo.isEmpty() && notificationDetails.actionText != null && !notificationDetails.actionText.equals(null) && !notificationDetails.actionText.equals("null") && !notificationDetails.actionText.isEmpty()) { //opposite of below condition

            buttons.setOrientation(LinearLayout.HORIZONTAL);

            // The weight sum 2.005 equals the two button weights of 1.0 plus the divider's 0.005,
            // so the three children fill the row exactly.
            buttons.setWeightSum(2.005f);

            LinearLayout.LayoutParams btnLayoutParams = new android.widget.LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

            showBtn.setLayoutParams(btnLayoutParams);

            LinearLayout.LayoutParams btnTwoLayoutParams = new android.widget.LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

            showBtnTwo.setLayoutParams(btnTwoLayoutParams);

            LinearLayout.LayoutParams dividerLayoutParams = new android.widget.LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0.005f);

            divider.setLayoutParams(dividerLayoutParams);

            setColors(notificationDetails.bgColor,divider,false,false);

        } else//opposite of above condition. Only 1 or no button will be visible.
        {

            buttons.setOrientation(LinearLayout.VERTICAL);

            // Single-button case: each button spans the full width and the buttons stack
            // vertically.
            RelativeLayout.LayoutParams btnlayoutparam = new android.widget.RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            btnlayoutparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            showBtn.setLayoutParams(btnlayoutparam);

            RelativeLayout.LayoutParams btnlayoutparamTwo = new android.widget.RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            showBtnTwo.setLayoutParams(btnlayoutparamTwo);

        }

        showBtn.setText(notificationDetails.actionText);
        showBtn.setGravity(Gravity.CENTER);

        // The default template paints flat backgrounds with no drawable. The container also gets
        // ctaBgColor, so the divider gap is the only break in the bar.
        setColors(notificationDetails.ctaBgColor,showBtn,false,true);
        setColors(notificationDetails.ctaBgColor,buttons,false,true);
        // The text color is set after the background. makeall100 makes an rgba alpha of 0 show
        // as opaque rather than invisible.
        setColors(notificationDetails.ctaColor,showBtn,true,true);

        showBtnTwo.setText(notificationDetails.actionTextTwo);
        showBtnTwo.setGravity(Gravity.CENTER);
        setColors(notificationDetails.ctaBgColor,showBtnTwo,false,true);
        setColors(notificationDetails.ctaColor,showBtnTwo,true,true);


    }


}
