/*
 * Reads the shared text extra as the link and starts a DownloadImageTask with this activity as
 * both its context and its callback. A decoded bitmap then becomes the whole content view. An
 * error id becomes a short toast, and the activity finishes.
 */
package com.product.kanzmrsw.photodownloadplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Takes a photo link shared by another app, downloads its full-size image and shows it.
 */
public class DownloadImageActivity extends Activity implements DownloadImageTaskCallback {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra returns null when no EXTRA_TEXT was sent, and the value goes to the task
		// unchanged.
		String link = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		new DownloadImageTask(this, this).execute(link);
	}

	@Override
	public void onSuccessDownloadImage(Bitmap bitmap) {
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(bitmap);
		setContentView(imageView);
	}

	@Override
	public void onFailedDownloadImage(int resourceId) {
		Toast.makeText(this, resourceId, Toast.LENGTH_SHORT).show();
		finish();
	}
}
