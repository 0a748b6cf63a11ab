/*
 * Keeps the running Application in a static field from onCreate on, and loads bitmaps by path
 * through it. A call to getDrawableResource before onCreate would find sInstance still null.
 */
package com.wellario.seattleclouds;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application. It keeps itself when created, so that static calls have a context.
 */
public class App extends Application {
	private static App sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static App getInstance() {
		return sInstance;
	}

	/**
	 * Returns the bundled image (a file in the app's assets) that path names, or the file itself
	 * where path is absolute; null where there is no such image.
	 */
	public static BitmapDrawable getDrawableResource(String path) {
		// A missing file or asset throws an IOException (FileNotFoundException included) and gives
		// null; try-with-resources closes the stream either way.
		try (InputStream in = new File(path).isAbsolute() ? new FileInputStream(path) : sInstance.getAssets().open(path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data that is not an image, so such a file also gives
			// null.
			return bitmap != null ? new BitmapDrawable(sInstance.getResources(), bitmap) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
