/*
 * Runs the list screen under Robolectric with the bundled list file and checks the adapter's rows,
 * sections, styles and image loading by position. Before each test a local HttpServer on a free
 * port answers /img/ paths with the same PNG bytes and counts those requests, and /page/ paths
 * with an HTML page. Image tests swap in a single item with setItems, build its row, then call
 * finishLoads so that background loads and their main-thread results have run before the checks.
 * The positions and texts asserted are those of the bundled list file, so changing that file
 * changes these tests.
 */
package com.wellario.modules.dynamiclist;

import static com.wellario.modules.dynamiclist.DynamicListLauncher.finishLoads;
import static com.wellario.modules.dynamiclist.DynamicListLauncher.imageShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellario.seattleclouds.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DynamicListActivityTest {
	/**
	 * Read relative to the working directory; a missing file throws during class initialisation
	 * and fails every test.
	 */
	private static final byte[] PNG = readPng();

	private ListView list;
	private DynamicListAdapter adapter;
	private HttpServer server;
	/**
	 * Counts /img/ hits, letting a test prove that a cached file was used without a download.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void start() throws Exception {
		list = Robolectric.buildActivity(DynamicListActivity.class).setup().get().getListView();
		adapter = (DynamicListAdapter) list.getAdapter();
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, PNG.length);
			exchange.getResponseBody().write(PNG);
			exchange.close();
		});
		// Answers 200, so only decoding, not the status, can tell that this is no image.
		server.createContext("/page/", exchange -> {
			byte[] page = "<html>Not found</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static byte[] readPng() {
		try {
			return Files.readAllBytes(Paths.get("src/main/assets/images/blue.png"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null convertView makes the adapter build a fresh row for the position.
	 */
	private View row(int position) {
		return adapter.getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private DynamicListItem useImageItem(String imageSrcPath) throws Exception {
		// Section index 0 and text "x"; setItems replaces the whole list, so the new item sits at
		// position 0.
		DynamicListItem item = new DynamicListItem(new JSONObject().put("type", 5).put("text", "x").put("imageSrcPath", imageSrcPath), 0);
		adapter.setItems(Arrays.asList(item));
		return item;
	}

	@Test
	public void rowsAreLaidOutByType() {
		// Thirteen rows with headers at positions 0 and 6, as the bundled list file has them.
		assertEquals(13, adapter.getCount());
		assertEquals("Basic rows", text(row(0), R.id.section));
		// Header rows cannot be selected; item rows can.
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		assertEquals("One line", text(row(1), android.R.id.text1));
		assertEquals("The detail text sits below", text(row(2), android.R.id.text2));
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row(3)).getOrientation());
		assertEquals("Detail beside", text(row(3), R.id.text2));
		View withImage = row(4);
		assertEquals(View.VISIBLE, withImage.findViewById(R.id.image).getVisibility());
		assertEquals(View.GONE, row(5).findViewById(R.id.image).getVisibility());
		assertEquals("Custom header", text(row(7), R.id.section));
		assertNotNull(row(7).findViewById(R.id.image));
		assertNull(row(8).findViewById(R.id.text1));
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row(11)).getOrientation());
		assertEquals("Styled detail", text(row(12), R.id.text2));
		// A recycled row keeps its layout and takes the new item's text
		assertSame(withImage, adapter.getView(5, withImage, list));
		assertEquals("One line without an image", text(withImage, R.id.text));
		assertEquals(View.GONE, withImage.findViewById(R.id.image).getVisibility());
	}

	@Test
	public void stylesAreAppliedByName() throws Exception {
		View custom = row(11);
		assertEquals(Color.parseColor("#E3F2FD"), ((ColorDrawable) custom.getBackground()).getColor());
		// Robolectric's default density is 1, so the sizes expected here read the same in dp and
		// pixels.
		assertEquals(56, custom.getMinimumHeight());
		TextView text = custom.findViewById(R.id.text1);
		assertEquals(Color.parseColor("#0D47A1"), text.getCurrentTextColor());
		assertEquals(18f, text.getTextSize(), 0.01f);
		assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
		assertEquals(12, ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).leftMargin);
		TextView detail = custom.findViewById(R.id.text2);
		assertEquals(Typeface.ITALIC, detail.getTypeface().getStyle());
		// The detail text's top margin adds the text's top padding to its own default of 8
		assertEquals(14, ((ViewGroup.MarginLayoutParams) detail.getLayoutParams()).topMargin);
		// A left-out text size takes its default
		TextView banner = row(7).findViewById(R.id.section);
		assertEquals(16f, banner.getTextSize(), 0.01f);
		assertEquals(Color.parseColor("#4E342E"), banner.getCurrentTextColor());

		ImageView thumbnail = row(10).findViewById(R.id.image);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
		assertEquals(40, params.width);
		assertEquals(40, params.height);
		// getRule gives RelativeLayout.TRUE for a verb rule that was added, here from a
		// right-aligned style.
		assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
		assertEquals(ImageView.ScaleType.FIT_XY, thumbnail.getScaleType());

		// The first call only starts the image load; the row built after finishLoads is the one
		// checked.
		row(8);
		finishLoads();
		ImageView auto = row(8).findViewById(R.id.image);
		params = (RelativeLayout.LayoutParams) auto.getLayoutParams();
		// The "auto" size is expected as WRAP_CONTENT in both directions, with CENTER_INSIDE
		// scaling, where the fixed 40 by 40 image above uses FIT_XY.
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, params.width);
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_HORIZONTAL));
		assertEquals(4, params.topMargin);
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, auto.getScaleType());

		// The image-only row of style "image"
		params = (RelativeLayout.LayoutParams) row(9).findViewById(R.id.image).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
		assertEquals(3, params.topMargin);
	}

	@Test
	public void sectionIndexFollowsTheHeaders() {
		assertArrayEquals(new String[] { "Basic rows", "Custom rows" }, adapter.getSections());
		// Section 1 starts at position 6, so position 5 is the last row of section 0 and every
		// later position, up to 12, belongs to section 1.
		assertEquals(6, adapter.getPositionForSection(1));
		assertEquals(0, adapter.getSectionForPosition(5));
		assertEquals(1, adapter.getSectionForPosition(6));
		assertEquals(1, adapter.getSectionForPosition(12));
	}

	@Test
	public void bundledImagesAreShownAndCached() throws Exception {
		row(4);
		finishLoads();
		// The memory cache is keyed by the path as the item gives it.
		assertNotNull(adapter.getBitmapFromMemCache("images/green.png"));
		assertTrue(imageShows(row(4).findViewById(R.id.image)));

		// An asset path with nothing behind it ends in no image and no cache entry.
		useImageItem("images/missing.png");
		View missing = row(0);
		finishLoads();
		assertFalse(imageShows(missing.findViewById(R.id.image)));
		assertNull(adapter.getBitmapFromMemCache("images/missing.png"));
	}

	@Test
	public void httpImagesAreDownloadedToTheCacheFolder() throws Exception {
		DynamicListItem item = useImageItem(url("/img/remote.png"));
		View row = row(0);
		finishLoads();
		assertTrue(imageShows(row.findViewById(R.id.image)));
		// Downloads land in the cache folder's DictionaryPage directory under the URL's last path
		// segment.
		File file = new File(list.getContext().getCacheDir(), "DictionaryPage/remote.png");
		assertTrue(file.exists());
		// After the download the item's path points at the local file.
		assertEquals(file.getAbsolutePath(), item.getImageSrcPath());
		// Exactly one request: the load did not fetch twice.
		assertEquals(1, requests.get());
	}

	@Test
	public void imageLoadRules() throws Exception {
		// A fresh file under the cache folder is used with no request
		File fresh = new File(list.getContext().getCacheDir(), "DictionaryPage/fresh.png");
		fresh.getParentFile().mkdirs();
		// Written before the row is built, so the load finds it in place.
		Files.write(fresh.toPath(), PNG);
		useImageItem(url("/img/fresh.png"));
		View row = row(0);
		finishLoads();
		assertTrue(imageShows(row.findViewById(R.id.image)));
		// No request reached the server, so the file was used as it was.
		assertEquals(0, requests.get());

		// A failed download leaves no file and no image
		useImageItem(url("/none/gone.png"));
		row = row(0);
		finishLoads();
		assertFalse(imageShows(row.findViewById(R.id.image)));
		assertFalse(new File(list.getContext().getCacheDir(), "DictionaryPage/gone.png").exists());

		// A page that is no image shows none and is not cached
		// As on a device, a file that is no image decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		useImageItem(url("/page/error.png"));
		row = row(0);
		finishLoads();
		assertFalse(imageShows(row.findViewById(R.id.image)));
		// Nothing is cached under the URL either.
		assertNull(adapter.getBitmapFromMemCache(url("/page/error.png")));

		// A row recycled for an image in the cache cancels the load of its former image
		useImageItem("images/green.png");
		row = row(0);
		finishLoads();
		// The late.png load is still queued when the view is rebound to green.png; assertSame
		// checks the very cached object, so a late result landing on the view would fail.
		useImageItem(url("/img/late.png"));
		row = adapter.getView(0, row, list);
		useImageItem("images/green.png");
		adapter.getView(0, row, list);
		finishLoads();
		assertSame(adapter.getBitmapFromMemCache("images/green.png"), ((ImageView) row.findViewById(R.id.image)).getDrawable());
	}
}
