/*
 * Prints every row of the list screen as text, and supplies finishLoads and imageShows, which the
 * activity tests use to wait for image loads and to check what a row shows.
 */
package com.wellario.modules.dynamiclist;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellario.seattleclouds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, its host here, and prints each row as the list shows it:
 * mvn -q test -Dtest=DynamicListLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicListLauncher {
	@Test
	public void start() throws Exception {
		ListView list = Robolectric.buildActivity(DynamicListActivity.class).setup().get().getListView();
		DynamicListAdapter adapter = (DynamicListAdapter) list.getAdapter();
		// The first pass builds every row so that all image loads are queued before finishLoads
		// waits for them.
		for (int position = 0; position < adapter.getCount(); position++) {
			adapter.getView(position, null, list);
		}
		finishLoads();
		for (int position = 0; position < adapter.getCount(); position++) {
			View row = adapter.getView(position, null, list);
			List<String> texts = new ArrayList<String>();
			collectTexts(row, texts);
			// One tab-separated line per row: position, view type, the row's texts in view order,
			// then whether an image shows.
			System.out.println(position + "\ttype " + adapter.getItemViewType(position) + "\t" + String.join("\t", texts)
					+ "\t" + (imageShows(row.findViewById(R.id.image)) ? "[image]" : "[no image]"));
		}
	}

	/**
	 * Waits for the image loads started so far, then runs their results on the main looper.
	 */
	static void finishLoads() throws Exception {
		// An empty task queued on AsyncTask.SERIAL_EXECUTOR runs only after every task queued
		// there before it, so its completion marks the end of those loads; loads sent to another
		// executor are not awaited.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		// Gives up after 20 seconds with a TimeoutException, which fails the calling test.
		done.get(20, TimeUnit.SECONDS);
		// Results posted to the main looper run only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean imageShows(View view) {
		// A null view, a view of another kind or a hidden image counts as showing nothing.
		if (!(view instanceof ImageView) || view.getVisibility() != View.VISIBLE) {
			return false;
		}
		Drawable drawable = ((ImageView) view).getDrawable();
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
