/*
 * Checks ChromeAlertDialog, a builder whose show returns an AlertDialog built from the app's own
 * layout ids, inside a plain Robolectric Activity. One test passes a ChromeStyleDescriptor with a
 * font color and a secondary color. It expects the title text in the font color and the title
 * divider filled with the secondary color. The other test sets a message and then a custom view,
 * and expects the view inside contentPanel with the message's scroll view gone.
 */
package com.elvifen.library.chrome;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvifen.library.R;
import com.elvifen.library.utils.FontUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A styled alert dialog shown in the app's own layout (layout/chrome_alert_dialog). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChromeAlertDialogTest
{
	@Test
	public void showsTitleAndMessageInItsLayoutWithTheStyleColors()
	{
		// setupActivity takes the bare Activity through create, start and resume, so the dialog
		// has a live window to show in.
		Activity activity = Robolectric.setupActivity(Activity.class);
		ChromeStyleDescriptor style = new ChromeStyleDescriptor();
		// Both colors are fully opaque (alpha 0xFF), and the assertions below compare them as
		// exact ints.
		style.fontColor = 0xFF112233;
		style.secondaryColor = 0xFF445566;

		AlertDialog dialog = new ChromeAlertDialog(activity, style, new FontUtils())
				.setTitle("Leave the app?")
				.setMessage(R.string.openExternalLinkDialogBody)
				.setPositiveButton(R.string.yes, null)
				.show();

		TextView title = (TextView) dialog.findViewById(R.id.alertTitle);
		TextView message = (TextView) dialog.findViewById(R.id.message);
		assertEquals("Leave the app?", title.getText().toString());
		assertEquals(0xFF112233, title.getCurrentTextColor());
		assertEquals(activity.getString(R.string.openExternalLinkDialogBody), message.getText().toString());
		// The divider's background must be a ColorDrawable; any other drawable would fail this
		// cast.
		assertEquals(0xFF445566, ((android.graphics.drawable.ColorDrawable) dialog.findViewById(R.id.titleDivider).getBackground()).getColor());
	}

	@Test
	public void aCustomViewReplacesTheMessage()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		ChromeAlertDialog builder = new ChromeAlertDialog(activity, new ChromeStyleDescriptor(), new FontUtils());
		TextView custom = new TextView(activity);

		// The message is set before the view, and the view must still take the message's place.
		builder.setMessage("hidden").setView(custom);
		AlertDialog dialog = builder.show();

		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.contentPanel);
		assertEquals(content, custom.getParent());
		// scrollView is the message's container; GONE means the text "hidden" is not shown.
		assertEquals(View.GONE, dialog.findViewById(R.id.scrollView).getVisibility());
	}
}
