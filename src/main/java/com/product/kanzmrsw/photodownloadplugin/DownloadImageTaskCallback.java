package com.product.kanzmrsw.photodownloadplugin;

import android.graphics.Bitmap;

/**
 * Receives the outcome of a DownloadImageTask on the UI thread.
 */
public interface DownloadImageTaskCallback {
	void onSuccessDownloadImage(Bitmap bitmap);

	/**
	 * resourceId is a string resource id whose message fits a toast.
	 */
	void onFailedDownloadImage(int resourceId);
}
