package com.product.kanzmrsw.photodownloadplugin;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The sharing app's part: shares -Dlink with the plug-in and prints what it shows. Run it with
 * mvn -q test -Dtest=ShareLinkExample -Dlink=URL while the stand-in site serves stubs/sites.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkExample {
	@Test
	public void shareLink() throws Exception {
		// Without -Dlink the empty link is shared, which the activity test expects to end in the
		// not-found toast.
		Activity activity = DownloadImageActivityTest.share(System.getProperty("link", ""));
		Bitmap photo = DownloadImageActivityTest.photo(activity);
		// If share() gave up before either a photo or a toast appeared, the toast text prints as
		// null.
		System.out.println(photo != null ? "shown: " + photo.getWidth() + "x" + photo.getHeight()
				: "toast: " + ShadowToast.getTextOfLatestToast());
	}
}
