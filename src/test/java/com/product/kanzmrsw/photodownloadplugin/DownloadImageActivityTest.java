/*
 * Drives DownloadImageActivity end to end under Robolectric, with TestSites answering every site.
 * share builds the activity from an ACTION_SEND intent and then polls until photo finds a bitmap
 * or a toast appears. The tests check the progress dialog's message and that the dialog is
 * dismissed, the decoded bitmap's size, and which toast a failing link leaves before the activity
 * finishes.
 */
package com.product.kanzmrsw.photodownloadplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageActivityTest {

	/** Shares the link as another app does, and waits until the activity shows a photo or a toast. */
	static Activity share(String link) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
		Activity activity = Robolectric.buildActivity(DownloadImageActivity.class, intent).setup().get();
		// Polls at most 400 times at 50 ms each, about 20 seconds in all. Each pass idles the main
		// looper so that a result posted from the task's background thread reaches the callback.
		// The loop stops as soon as any toast exists, so callers must reset ShadowToast between
		// shares.
		for (int i = 0; i < 400 && photo(activity) == null && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static Bitmap photo(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Returns null while the content frame is empty or holds something other than an
		// ImageView, as it does before onSuccessDownloadImage has called setContentView.
		if (content.getChildCount() == 0 || !(content.getChildAt(0) instanceof ImageView)) {
			return null;
		}
		return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
	}

	@Test
	public void sharedPageLinkShowsTheFullSizePhoto() throws Exception {
		try (TestSites sites = new TestSites()) {
			sites.page("http://twitpic.com/abc", "<img class=\"photo\" id=\"photo-display\" src=\"http://twitpic.com/full/abc\" alt=\"x\">");
			sites.serve("http://twitpic.com/full/abc", 200, TestSites.png(7, 5));

			Activity activity = share("http://twitpic.com/abc");

			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof ProgressDialog);
			assertEquals(activity.getText(R.string.dialog_message_downloading), shadowOf((ProgressDialog) dialog).getMessage());
			// The dialog must have been created with the downloading message and also dismissed
			// once the result arrived.
			assertFalse(dialog.isShowing());
			Bitmap bitmap = photo(activity);
			assertEquals(7, bitmap.getWidth());
			assertEquals(5, bitmap.getHeight());
		}
	}

	@Test
	public void failureShowsTheTasksToastAndCloses() throws Exception {
		Activity activity = share("http://m.flickr.com/photos/1");
		assertEquals(activity.getString(R.string.toast_unsupported), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// Without the reset, the first toast would end the second share's polling at once and
		// would be read again as its result.
		ShadowToast.reset();
		activity = share("");
		assertEquals(activity.getString(R.string.toast_not_found), ShadowToast.getTextOfLatestToast());
	}
}
