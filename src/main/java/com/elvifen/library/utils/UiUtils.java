package com.elvifen.library.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.elvifen.library.collectionview.gesture.VisibilityOverrider;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper for static convenience methods that access the View module
 *
 */
public final class UiUtils {
    /**
     * DIP and DP are aliases. PERC needs a reference value, which only the four-argument parser
     * supplies.
     */
    public enum DimensionUnit {
        PX, DIP, DP, SP, PT, IN, MM, PERC;

        @SuppressLint("DefaultLocale")
        public static DimensionUnit parse(String unit) {

            // Lowercased, so "DP" and "dp" both match. A null unit throws NullPointerException.
            String str = unit.toLowerCase();

            if (str.equals("px")) {
                return DimensionUnit.PX;
            } else if (str.equals("dip")) {
                return DimensionUnit.DIP;
            } else if (str.equals("dp")) {
                return DimensionUnit.DP;
            } else if (str.equals("sp")) {
                return DimensionUnit.SP;
            } else if (str.equals("pt")) {
                return DimensionUnit.PT;
            } else if (str.equals("in")) {
                return DimensionUnit.IN;
            } else if (str.equals("mm")) {
                return DimensionUnit.MM;
            } else if (str.equals("%")) {
                return DimensionUnit.PERC;
            } else {
                return null;
            }
        }
    }

    /**
     * Group 1 is the signed number, group 3 is the unit letters or %, and surrounding whitespace
     * is allowed. For example, " 12.5 dp " gives "12.5" and "dp". Group 2 captures the optional
     * fractional part.
     */
    public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*([a-zA-Z%]+)\\s*$");

    /**
     * Convert the String containing a dimensional
     * value + unit pair into pixels.
     *
     * @param str            a string containing a numeric value followed by its dimensional
     *                       unit (i.e. "10dp", "200px", etc.)
     * @param defaultPxValue the default value to return if the string
     *                       cannot be parsed
     * @param metrics        the display's metrics
     * @return a single pixel dimensional value
     */
    public static int dimensionalStringToPx(String str, int defaultPxValue, DisplayMetrics metrics) {
        if (str == null) {
            return defaultPxValue;
        }

        Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(str);

        final DimensionUnit unit;
        final float value;

        if (matcher.matches()) {
            // Negative numbers clamp to 0, so "-5dp" yields 0 px rather than the default.
            value = Math.max(0.0f, Float.valueOf(matcher.group(1)));
            unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
            if (unit == null) {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + str);
            } else {
                // Percent strings fall through to defaultPxValue here. Use the overload that takes
                // relativeValue for them.
                if (unit.equals(DimensionUnit.PERC)) {
                    //Wrong method used for parsing
                    DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string");
                } else {
                    // relativeValue is 0 because no unit reaching this call reads it.
                    return dimensionToPixels(metrics, value, unit, 0);
                }
            }
        } else {
            DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + str);
        }

        return defaultPxValue;
    }


    /**
     * Convert the String containing a dimensional value + unit pair into pixels.
     *
     * @param str            a string containing a numeric value followed by its dimensional
     *                       unit (i.e. "10dp", "200px", "30%", etc.)
     * @param defaultPxValue the default value to return if the string
     *                       cannot be parsed
     * @param relativeValue  the relative value considered as 100% (used for % parsing)
     * @param metrics        the display's metrics
     * @return a single pixel dimensional value
     */
    public static int dimensionalStringToPx(String str, int defaultPxValue, int relativeValue, DisplayMetrics metrics) {
        if (str == null) {
            return defaultPxValue;
        }

        Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(str);

        final DimensionUnit unit;
        final float value;

        if (matcher.matches()) {
            value = Math.max(0.0f, Float.valueOf(matcher.group(1)));
            unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
            if (unit == null) {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + str);
            } else {
                // For example, "30%" with relativeValue 400 gives 120.
                return dimensionToPixels(metrics, value, unit, relativeValue);
            }
        } else {
            DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + str);
        }

        return defaultPxValue;
    }


    /**
     * Convert a dimensional value + unit pair into pixels.
     *
     * @param metrics       the display's metrics
     * @param value         the numerical value part of the dimension
     * @param unit          the dimension unit, such as "dp", "px", etc.
     * @param relativeValue the relativeValue value to be considered as 100% (used if a relative value is needed)
     * @return a single pixel dimensional value
     */
    public static int dimensionToPixels(DisplayMetrics metrics, float value, DimensionUnit unit, int relativeValue) {
        int pxValue = 0;

        switch (unit) {
            case PX:
                // Rounds to the nearest pixel, with halves rounding up: 2.5 gives 3.
                pxValue = Math.round(value);
                break;
            case DIP:
            case DP:
                pxValue = dpToPx(metrics, value);
                break;
            case PT:
                pxValue = Math.round(metrics.xdpi * value / 72f);
                break;
            case SP:
                pxValue = spToPx(metrics, value);
                break;
            case IN:
                pxValue = inToPx(metrics, value);
                break;
            case MM:
                pxValue = mmToPx(metrics, value);
                break;
            case PERC:
                // Truncates instead of rounding: 33% of 10 is 3.3, which becomes 3.
                pxValue = (int) (value / 100.0 * relativeValue);
                break;
        }

        return pxValue;
    }


    public static int dpToPx(DisplayMetrics metrics, float dpValue) {
        // dp scale by the logical density. For example, with density 2, 10dp gives 20 px.
        return Math.round(metrics.density * dpValue);
    }

    public static int inToPx(DisplayMetrics metrics, float inValue) {
        // For example, with xdpi 160, 0.5in gives 80 px.
        return Math.round(metrics.xdpi * inValue);
    }

    public static int mmToPx(DisplayMetrics metrics, float mmValue) {
        // There are 25.4 mm per inch. For example, with xdpi 254, 10mm gives 100 px.
        return Math.round((float) (metrics.xdpi / 25.4) * mmValue);
    }

    public static int spToPx(DisplayMetrics metrics, float spValue) {
        // scaledDensity includes the user's font-size setting, so sp results follow that setting.
        return Math.round(metrics.scaledDensity * spValue);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View v) {
        // postInvalidateOnAnimation is available from API 16 and defers the redraw to the next
        // animation frame.
        if (Build.VERSION.SDK_INT >= 16) {
            v.postInvalidateOnAnimation();
        } else {
            v.postInvalidate();
        }
    }


    /**
     * Works in screen coordinates. screenX and screenY are truncated to int, and Rect.contains
     * excludes the right and bottom edges.
     */
    public static boolean childViewHitTest(View childView, float screenX, float screenY) {
        Rect aRect = new Rect();
        int[] aPos = new int[2];
        childView.getLocationOnScreen(aPos);
        int left = aPos[0];
        int right = aPos[0] + childView.getWidth();
        int top = aPos[1];
        int bottom = aPos[1] + childView.getHeight();
        aRect.set(left, top, right, bottom);
        return aRect.contains((int) (screenX), (int) (screenY));
    }

    public static boolean childViewVisibilityTest(View childView) {
        // && binds tighter than ||, so a view that is not VISIBLE counts only if it is a
        // VisibilityOverrider reporting actingVisible.
        return childView.getVisibility() == View.VISIBLE
                || childView instanceof VisibilityOverrider && ((VisibilityOverrider) childView).actingVisible();
    }

    /**
     * Set childViewportRect to the intersection of the parent viewport and childRect, relative
     * to the origin of childRect.  If there is no parent viewport or no intersection,
     * childViewportRect is emptied.
     *
     * @param childRect          the current location of the child view
     * @param parentViewportRect the current viewport that will define the limits of the childRect
     *                           parent viewport
     * @param childViewportRect  a rectangle used to store the result of the viewport translation
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childRect, Rect parentViewportRect, Rect childViewportRect) {
        if (childViewportRect == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }

        if (parentViewportRect == null) {
            childViewportRect.set(0, 0, 0, 0);
        } else {
            if (childViewportRect.setIntersect(parentViewportRect, childRect)) {
                // For example, child (100,50,300,250) and parent (0,0,200,200) intersect at
                // (100,50,200,200), which offsets to (0,0,100,150).
                childViewportRect.offset(-childRect.left, -childRect.top);
            } else {
                childViewportRect.set(0, 0, 0, 0);
            }
        }
    }

}
