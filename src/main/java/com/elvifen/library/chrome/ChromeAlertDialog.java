package com.elvifen.library.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvifen.library.R;
import com.elvifen.library.utils.FontUtils;

/**
 * The {@link ChromeAlertDialog} class wraps <a href=
 * "http://developer.android.com/reference/android/app/AlertDialog.html"> the
 * {@link AlertDialog} Android framework</a>. In addition to all the
 * functionality of the {@link AlertDialog} class, {@link ChromeAlertDialog} can
 * override the default UI style of the {@link AlertDialog} framework using the
 * {@link ChromeStyleDescriptor} object.
 * 
 */
public class ChromeAlertDialog extends AlertDialog.Builder implements ChromeView {

    private View _dialogView;
    private TextView _title;
    private TextView _message;
    private View _divider;

    private LinearLayout _topPanel;
    private LinearLayout _contentPanel;

    private ChromeStyleDescriptor _styleDescriptor;
    private FontUtils _fontUtils;

    /**
     * Class constructor.
     * 
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param ccsd Contains data related to chrome colors and fonts
     *            to be used to modify the dialog
     * @param fontUtils {@link FontUtils} class responsible for managing fonts
     *            for the global chrome.
     */
    public ChromeAlertDialog(Context context, ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        super(context);
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
        init(context);
    }

    /**
     * Initializes views for the alert dialog.
     * 
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    private void init(Context context) {
        // With no descriptor, no custom layout is inflated, and every override falls back to the
        // stock Builder behaviour.
        if (_styleDescriptor == null) {
            return;
        }
        // Here we apply the styles obtained from the designer dps for the
        // dialog container view
        _dialogView = View.inflate(context, R.layout.chrome_alert_dialog, null);
        // Calls the Builder's setView directly, bypassing the override, which places caller views
        // inside _contentPanel.
        super.setView(_dialogView);
        if (_styleDescriptor.backgroundColor != null) {
            _dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
        }
        if (_styleDescriptor.backgroundOpacity != null) {
            // View alpha fades the whole dialog view, including its text and buttons, not just the
            // background.
            _dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
        }

        // Here we save the view containers, the title and the message, the
        // button styles are applied in show() using the method
        // customizeButton() below
        _title = (TextView) _dialogView.findViewById(R.id.alertTitle);
        _message = (TextView) _dialogView.findViewById(R.id.message);
        _divider = _dialogView.findViewById(R.id.titleDivider);
        // Every field set below comes from this inflated layout. setCustomStyle only swaps the
        // descriptor and does not rerun this method.
        _dialogView.bringToFront();
        _dialogView.setVisibility(View.VISIBLE);

        if (_styleDescriptor.secondaryColor != null) {
            _divider.setBackgroundColor(_styleDescriptor.secondaryColor);
        }
        if (_styleDescriptor.secondaryOpacity != null) {
            _divider.setAlpha(_styleDescriptor.secondaryOpacity);
        }
        // The top panel is the LinearLayout that contains the title of the
        // dialog
        _topPanel = (LinearLayout) _dialogView.findViewById(R.id.topPanel);

        // The content panel is the LinearLayout that contains either the
        // message for the dialog, or custom content view for the dialog
        _contentPanel = (LinearLayout) _dialogView.findViewById(R.id.contentPanel);
    }

    @Override
    public ChromeAlertDialog setTitle(CharSequence title) {
        // Unlike setTitle(int), this applies background opacity but not font face or size.
        if (_styleDescriptor == null) {
            super.setTitle(title);
            return this;
        }
        _title.setText(title);
        if (_styleDescriptor.fontColor != null) {
            _title.setTextColor(_styleDescriptor.fontColor.intValue());
        }
        if (_styleDescriptor.backgroundColor != null) {
            _title.setBackgroundColor(_styleDescriptor.backgroundColor);
        }
        if (_styleDescriptor.backgroundOpacity != null) {
            _title.setAlpha(_styleDescriptor.backgroundOpacity);
        }

        return this;
    }

    @Override
    public ChromeAlertDialog setTitle(int titleId) {
        if (_styleDescriptor == null) {
            super.setTitle(titleId);
            return this;
        }
        // Unlike setTitle(CharSequence), this applies font face and size but not background
        // opacity.
        _title.setText(titleId);
        if (_styleDescriptor.fontColor != null) {
            _title.setTextColor(_styleDescriptor.fontColor.intValue());
        }
        if (_styleDescriptor.backgroundColor != null) {
            _title.setBackgroundColor(_styleDescriptor.backgroundColor);
        }
        if (_styleDescriptor.fontFace != null) {
            _title.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
        }
        if (_styleDescriptor.fontSize != null) {
            _title.setTextSize(_styleDescriptor.fontSize.intValue());
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setCustomTitle(View customTitleView) {
        // Adds the view to the top panel next to the existing title views. Each call adds another
        // view.
        if (_styleDescriptor == null || _topPanel == null) {
            super.setCustomTitle(customTitleView);
            return this;
        }
        _topPanel.addView(customTitleView);
        return this;
    }

    @Override
    public ChromeAlertDialog setMessage(int messageId) {
        // Falls back to the stock message when the layout has no message view.
        if (_styleDescriptor == null || _message == null) {
            super.setMessage(messageId);
            return this;
        }
        _message.setText(messageId);
        if (_styleDescriptor.fontColor != null) {
            _message.setTextColor(_styleDescriptor.fontColor.intValue());
        }
        if (_styleDescriptor.backgroundColor != null) {
            _message.setBackgroundColor(_styleDescriptor.backgroundColor);
        }
        if (_styleDescriptor.backgroundOpacity != null) {
            _message.setAlpha(_styleDescriptor.backgroundOpacity);
        }
        if (_styleDescriptor.fontFace != null) {
            _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
        }
        if (_styleDescriptor.fontSize != null) {
            _message.setTextSize(_styleDescriptor.fontSize.intValue());
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setMessage(CharSequence message) {
        if (_styleDescriptor == null || _message == null) {
            super.setMessage(message);
            return this;
        }
        _message.setText(message);
        if (_styleDescriptor.fontColor != null) {
            _message.setTextColor(_styleDescriptor.fontColor.intValue());
        }
        if (_styleDescriptor.backgroundColor != null) {
            _message.setBackgroundColor(_styleDescriptor.backgroundColor);
        }
        if (_styleDescriptor.backgroundOpacity != null) {
            _message.setAlpha(_styleDescriptor.backgroundOpacity);
        }
        if (_styleDescriptor.fontFace != null) {
            _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
        }
        if (_styleDescriptor.fontSize != null) {
            _message.setTextSize(_styleDescriptor.fontSize.intValue());
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setView(View customView) {
        // Every call adds another view to the content panel. Because the message's scroll view is
        // hidden, any text from setMessage is not shown.
        if (_styleDescriptor == null || _contentPanel == null || _dialogView == null) {
            super.setView(customView);
            return this;
        }
        _contentPanel.addView(customView);

        // Here we hide the scrollview which contains the message
        ScrollView scrollView = (ScrollView) _dialogView.findViewById(R.id.scrollView);
        scrollView.setVisibility(View.GONE);

        return this;
    }

    @Override
    public AlertDialog show() {
        // Buttons are fetched only after show(), because AlertDialog returns null for them before
        // then. A button that was never configured also stays null and is skipped.
        AlertDialog dialog = create();
        dialog.show();

        if (_styleDescriptor == null) {
            return dialog;
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        customizeButton(negativeButton);
        customizeButton(positiveButton);
        customizeButton(neutralButton);

        return dialog;
    }

    /**
     * Applies the customized CSS styles on each of the button in the
     * {@link AlertDialog}
     * 
     * @param button is the actual button to which the styles will be applied.
     */
    private void customizeButton(Button button) {
        if (button == null || _styleDescriptor == null) {
            return;
        }
        if (_styleDescriptor.primaryColor != null) {
            // primaryColor fills the button background, and fontColorHighlighted colours its
            // label.
            button.setBackgroundColor(_styleDescriptor.primaryColor);
        }
        if (_styleDescriptor.fontColorHighlighted != null) {
            button.setTextColor(_styleDescriptor.fontColorHighlighted.intValue());
        }
        if (_styleDescriptor.backgroundColor != null) {
            // The root view is the dialog window's top-level view, so this recolours the whole
            // window. It runs once for each styled button, with the same colour each time.
            View dialogView = button.getRootView();
            dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
        }
        if (_styleDescriptor.primaryOpacity != null) {
            button.setAlpha(_styleDescriptor.primaryOpacity);
        }
        if (_styleDescriptor.fontFace != null) {
            button.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
        }
        if (_styleDescriptor.fontSize != null) {
            button.setTextSize(_styleDescriptor.fontSize.intValue());
        }

    }

    /**
     * Sets custom style for the {@link ChromeAlertDialog} using a
     * {@link ChromeStyleDescriptor} object.
     * 
     * @param ccsd contains CSS properties for the {@link ChromeAlertDialog}
     *            chrome.
     * @param fontUtils {@link FontUtils} class responsible for managing fonts
     *            for the chrome.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // Only replaces the descriptor and fonts. The layout and saved views from construction are
        // not rebuilt, so the new values take effect in later setter calls and in show().
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
    }
}
