/*
 * Shows a toast styled by the TOAST_STYLE descriptor of a ChromeCustomization. It falls back to
 * the platform default toast when the customization or that descriptor is null. Otherwise it
 * builds a TextView inside a LinearLayout and applies colour, size, pill background, alpha and
 * typeface from the descriptor. It then hands the layout to a new Toast with the caller's
 * duration.
 */
package com.elvifen.library.chrome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvifen.library.R;

public class ChromeToast {
    /**
     * No instances are made; the class is used only through the static show.
     */
    private ChromeToast() {}

    public static void show(Context context, String text, int duration, ChromeCustomization cc) {
        if (cc == null) {
            Toast.makeText(context, text, duration).show();
            return;
        }

        ChromeStyleDescriptor ccsd = cc.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE);

        if (ccsd == null) {
            Toast.makeText(context, text, duration).show();
            return;
        }

        LinearLayout layout = new LinearLayout(context);
        TextView toastView = new TextView(context);
        toastView.setText(text);
        toastView.setGravity(Gravity.CENTER_VERTICAL);

        if (ccsd.fontColor != null) toastView.setTextColor(ccsd.fontColor);
        if (ccsd.fontSize != null) toastView.setTextSize(ccsd.fontSize);

        if (ccsd.backgroundColor != null) {
            // The pill drawable is requested only when the descriptor sets a background colour. If
            // that lookup returns null, the text view keeps no background.
            Drawable pillShape = cc.getCustomDrawable(ChromeViewType.TOAST_STYLE, R.drawable.pill, true);
            if (pillShape != null) toastView.setBackground(pillShape);
        }

        // setAlpha fades the whole text view, text included, not just its background.
        if (ccsd.backgroundOpacity != null) toastView.setAlpha(ccsd.backgroundOpacity);

        if (ccsd.fontFace != null) {
            toastView.setTypeface(cc.getFontUtils().getFontFace(ccsd.fontFace));
        }

        if (ccsd.fontSize != null) toastView.setTextSize(ccsd.fontSize);

        // Padding is in raw pixels, 20 on each side, so its visual size varies with screen
        // density.
        toastView.setPadding(20, 20, 20, 20);
        layout.addView(toastView);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        toast.show();
    }
}
