/*
 * Supplies the rows of a sectioned list, in several row layouts chosen by each item's type, with
 * images loaded in the background. getView inflates a layout only when no recycled view is passed
 * in, keeps its child views in a ViewHolder stored as the view's tag, binds the texts, shows the
 * image from a memory cache or starts a DownloadTask for it, and then applies the item's named
 * style. A placeholder AsyncDrawable links each ImageView to its running task, so
 * cancelPotentialWork can find it and cancel a load for a different path before a new one starts.
 * DownloadTask serves a file from a 12-hour disk cache, returns a bundled resource for a non-http
 * path, or downloads the file to disk; it then sets the drawable on the view and adds it to the
 * memory cache. The section array and position map are stored as given and answer the
 * SectionIndexer queries.
 */
package com.wellario.modules.dynamiclist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.android.bitmapfun.Utils;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;
import com.wellario.util.DeviceUtil;
import com.wellario.util.HTTPUtil;
import com.wellario.util.StringUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DynamicListAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Also the source of the Context used for resources, dp conversions and the cache directory.
	 */
	private LayoutInflater mInflater;

	/**
	 * Kept by reference; getCount, getItem and getView read whatever list is stored at the time of
	 * the call.
	 */
	private List<DynamicListItem> mItems;

	private String[] mSections;
	/**
	 * Maps a section index to a list position; getPositionForSection reads it.
	 */
	private SparseIntArray mSectionPositions;
	/**
	 * Looked up by the item's style name in applyStyles; a name with no entry leaves the row
	 * unstyled.
	 */
	private HashMap<String, DynamicItemStyle> mStyles;
	/**
	 * Keyed by the image path string a DownloadTask was started with; sized in kilobytes.
	 */
	private LruCache<String, BitmapDrawable> mMemoryCache;

	/**
	 * Example: with maxMemory of 64 MB the VM reports 65536 KB, so the cache holds up to 8192 KB
	 * of bitmaps.
	 */
	public DynamicListAdapter(Context context, List<DynamicListItem> items, String[] sections, SparseIntArray sectionPositions, HashMap<String, DynamicItemStyle> styles) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mSections = sections;
		mSectionPositions = sectionPositions;
		mStyles = styles;

		// Maximum memory available to the VM, in kilobytes.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// sizeOf returns kilobytes so each entry is measured in the same unit as cacheSize; a
		// bitmap under 1024 bytes counts as 0.
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.

				return getBitmapSize(bitmap) / 1024;
			}
		};

	}

	/**
	 * Keeps the first drawable stored under a key; a later drawable for the same key is dropped
	 * rather than replacing it.
	 */
	public void addBitmapToMemoryCache(String key, BitmapDrawable bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Byte size of the drawable's bitmap. Example for the older path: a bitmap 50 rows high with
	 * 400 bytes per row gives 20000 bytes, which sizeOf counts as 19 KB.
	 */
	@SuppressLint("NewApi")
	public static int getBitmapSize(BitmapDrawable value) {
		Bitmap bitmap = value.getBitmap();

		if (Utils.hasHoneycombMR1()) {
			return bitmap.getByteCount();
		}

		// Pre HC-MR1
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * The position serves as the id, so ids are not stable once the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The item's type is used directly as the view type, so it must stay within 0..8 to match
	 * getViewTypeCount, because recycled views are handed back by type.
	 */
	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		// Covers the types 0 to 8 that getItemViewType may return.
		return 9;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because header rows are disabled; this makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers (type 0) are not selectable
		return (getItemViewType(position) != 0);
	}

	/**
	 * A recycled convertView always comes from a row of the same view type, so its tag holds a
	 * ViewHolder that fits this item's layout. All bindings below run on both new and recycled
	 * views; a holder field stays null when the layout lacks that child, and its binding is then
	 * skipped.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		DynamicListItem item = (DynamicListItem) getItem(position);

		View v = null;
		ViewHolder holder = null;

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.

		if (convertView == null) {
			// Type 0 section header; both layouts must contain R.id.section.
			if (item.getType() == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					v = mInflater.inflate(R.layout.dynamic_list_separator, parent, false);
				else
					v = mInflater.inflate(R.layout.dynamic_list_item_header, parent, false);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.section);

				v.setTag(holder);
			} else if (item.getType() == 3) {
				// Type 3: two lines of text; both layouts are read through android.R.id.text1 and
				// text2.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					v = mInflater.inflate(R.layout.dynamic_list_item_two_line, parent, false);
				} else
					v = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(android.R.id.text1);
				holder.detailText = (TextView) v.findViewById(android.R.id.text2);

				v.setTag(holder);
			} else if (item.getType() == 4) {
				// Type 4: two texts in the horizontal layout.
				v = mInflater.inflate(R.layout.dynamic_list_item_two_line_horizontal, parent, false);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.text1);
				holder.detailText = (TextView) v.findViewById(R.id.text2);

				v.setTag(holder);
			} else if (item.getType() == 1) {

				// Type 1: custom header with text and an image.
				v = mInflater.inflate(R.layout.dynamic_list_item_header_custom, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.section);
				holder.image = (ImageView) v.findViewById(R.id.image);
				v.setTag(holder);
			} else if (item.getType() == 6) {
				holder = new ViewHolder();
				item.setType(6);
				// Type 6: image-only row, so it has no text views.
				v = mInflater.inflate(R.layout.dynamic_list_item_image_custom, parent, false);
				holder.image = (ImageView) v.findViewById(R.id.image);
				v.setTag(holder);
			} else if (item.getType() == 7) {
				holder = new ViewHolder();
				item.setType(7);
				// Type 7: two-line custom layout without an image view.
				v = mInflater.inflate(R.layout.dynamic_list_item_two_line_custom, parent, false);

				holder.text = (TextView) v.findViewById(R.id.text1);
				holder.detailText = (TextView) v.findViewById(R.id.text2);
				v.setTag(holder);

			} else if (item.getType() == 8) {
				holder = new ViewHolder();
				item.setType(8);
				// Type 8: horizontal two-line custom layout; applyStyles treats this type
				// specially for the detail text.
				v = mInflater.inflate(R.layout.dynamic_list_item_two_line_horizontal_custom, parent, false);
				holder.text = (TextView) v.findViewById(R.id.text1);
				holder.detailText = (TextView) v.findViewById(R.id.text2);
				v.setTag(holder);
			} else if (item.getType() == 5) {
				holder = new ViewHolder();
				// Type 5: one line with an optional image; the image is hidden at inflation when
				// the item has no image path.
				v = mInflater.inflate(R.layout.dynamic_list_item_one_line_custom, parent, false);
				holder.text = (TextView) v.findViewById(R.id.text);
				holder.image = (ImageView) v.findViewById(R.id.image);
				if (StringUtil.isNullOrEmpty(item.getImageSrcPath())) {
					if (holder.image != null)
						holder.image.setVisibility(View.GONE);
				}
				v.setTag(holder);
			} else {
				// Type 2 and any other value fall back to the platform's one-line layout.
				v = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(android.R.id.text1);

				v.setTag(holder);
			}
		} else {
			// Get the ViewHolder back to get fast access to the item's text
			// labels and image.
			v = convertView;
			// Reuses the holder stored when this recycled view was first inflated.
			holder = (ViewHolder) v.getTag();
		}

		// If item's text is bound by display get at text view
		if (holder.text != null) {
			holder.text.setText(item.getText());
		}

		if (holder.image != null) {
			// An image-only row with the "image" style first gets wrap-content, left-aligned
			// params with 3 dp top and bottom margins; applyStyles may replace them later when the
			// style's parent is "image".
			if (StringUtil.isEqual(item.getStyle(), "image") && item.getType() == 6) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = DeviceUtil.dpToPx(mInflater.getContext(), 0);
				params.topMargin = DeviceUtil.dpToPx(mInflater.getContext(), 3);
				params.bottomMargin = DeviceUtil.dpToPx(mInflater.getContext(), 3);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.image.setLayoutParams(params);
				holder.image.setPadding(0, 0, 0, 0);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			// Clear current image in case we are recycling a view, once the load of another
			// image into it is cancelled
			if (cancelPotentialWork(item.getImageSrcPath(), holder.image))
				holder.image.setImageDrawable(null);

			// Show the item's image from the memory cache or start loading it
			if (item.getImageSrcPath() != null) {
				// The view was cleared just above only if a task for a different path was
				// cancelled. A cache hit shows the drawable at once; on a miss, the second
				// cancelPotentialWork call returns false while a task for this same path is still
				// attached, so no duplicate download starts.
				BitmapDrawable drw = getBitmapFromMemCache(item.getImageSrcPath());
				if (drw != null) {
					holder.image.setImageDrawable(drw);
					holder.image.setVisibility(View.VISIBLE);
				} else if (cancelPotentialWork(item.getImageSrcPath(), holder.image)) {
					// The AsyncDrawable has no bitmap; it only carries a weak link to the task,
					// and it is set on the view before execute so a later bind can find and cancel
					// the task.
					final DownloadTask task = new DownloadTask(holder.image, item);
					holder.image.setVisibility(View.VISIBLE);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(mInflater.getContext().getResources(), null, task);
					holder.image.setImageDrawable(asyncDrawable);
					task.execute(item.getImageSrcPath());
				}
			} else
				holder.image.setVisibility(View.GONE);
		}

		// If item's detail text is bound by display get at text view
		if (holder.detailText != null) {
			// Detail text is bound only for the layouts that have a second text view.
			holder.detailText.setText(item.getDetailText());
		}

		// Load style if available
		applyStyles(item, holder, v);
		// Styling runs after binding. Properties a style leaves unset are not reset, so a recycled
		// row keeps whatever a previous style applied to them.
		return v;
	}

	//============================================================================================
	// Private Methods
	//____________________________________________________________________________________________

	private void applyStyles(DynamicListItem item, ViewHolder holder, View v) {
		// Returns without changes when there is no style map, no item or no style name.
		if (mStyles != null && item != null && !StringUtil.isNullOrEmpty(item.getStyle())) {
			DynamicItemStyle style = mStyles.get(item.getStyle());

			if (style != null) {
				// Set row background color
				if (style.getBackgroundColor() != Integer.MIN_VALUE) {
					// Integer.MIN_VALUE marks an unset style value throughout this method.
					v.setBackgroundColor(style.getBackgroundColor());
				}

				// Set height if set - not required
				if (style.getCellHeight() != Integer.MIN_VALUE) {
					// Cell height is given in dp and only sets a minimum height.
					v.setMinimumHeight(DeviceUtil.dpToPx(mInflater.getContext(), style.getCellHeight()));
				}

				// Apply styles for text
				if (holder.text != null) {
					// Text margins default to 8 dp left and top and 0 bottom; each set style value
					// replaces its default.
					int leftPadding = DeviceUtil.dpToPx(mInflater.getContext(), 8);
					if (style.getTextPaddingLeft() != Integer.MIN_VALUE) {
						leftPadding = DeviceUtil.dpToPx(mInflater.getContext(), style.getTextPaddingLeft());
					}

					int topPadding = DeviceUtil.dpToPx(mInflater.getContext(), 8);
					if (style.getTextPaddingTop() != Integer.MIN_VALUE) {
						topPadding = DeviceUtil.dpToPx(mInflater.getContext(), style.getTextPaddingTop());
					}

					int bottomPadding = 0;
					if (style.getTextPaddingBottom() != Integer.MIN_VALUE) {
						bottomPadding = DeviceUtil.dpToPx(mInflater.getContext(), style.getTextPaddingBottom());

					}
					if (style.getTextPaddingLeft() != Integer.MIN_VALUE) {
						// Only when a left padding is set: 8 dp top padding, a right padding equal
						// to minus the left margin, and 2 dp bottom padding for type 5 only.
						// Example at density 2 with textPaddingLeft 12: left margin 24 px and
						// right padding -24 px.
						holder.text.setPadding(0, DeviceUtil.dpToPx(mInflater.getContext(), 8), (-1) * leftPadding, DeviceUtil.dpToPx(mInflater.getContext(), (item.getType() == 5 ? 2 : 0)));
					}
					// The cast requires the text view's parent to use margin layout params;
					// setLayoutParams is called so the new margins are laid out.
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) holder.text.getLayoutParams();
					mlp.setMargins(leftPadding, topPadding, 0, bottomPadding);

					holder.text.setLayoutParams(mlp);
					// Colour and size are applied whatever the style holds; setTextSize(float)
					// takes scaled pixels.
					holder.text.setTextColor(style.getTextColor());
					holder.text.setTextSize(style.getTextSize());
					// A line limit is set only when positive.
					if (style.getTextLines() > 0)
						holder.text.setMaxLines(style.getTextLines());
					holder.text.setTypeface(null, DynamicItemStyle.getTypeface(style.getTextStyle()));

					// Adjust size of text view
					if (style.getTextWidth() != Integer.MIN_VALUE) {
						holder.text.setWidth(DeviceUtil.dpToPx(mInflater.getContext(), style.getTextWidth()));
					}
				}

				// Apply styles for detail text
				if (holder.detailText != null) {
					// Detail text margins start at 8 dp each side. The main text's top and bottom
					// paddings are always added on top, and its left padding only for type 8.
					// Example at density 1: detailTextPaddingTop 4 plus textPaddingTop 6 gives a
					// 10 px top margin.
					int leftPadding = DeviceUtil.dpToPx(mInflater.getContext(), 8);
					if (style.getDetailTextPaddingLeft() != Integer.MIN_VALUE) {
						leftPadding = DeviceUtil.dpToPx(mInflater.getContext(), style.getDetailTextPaddingLeft());
					}
					if (style.getTextPaddingLeft() != Integer.MIN_VALUE
							&& item.getType() == 8) {
						leftPadding += DeviceUtil.dpToPx(mInflater.getContext(), style.getTextPaddingLeft());
					}

					int topPadding = DeviceUtil.dpToPx(mInflater.getContext(), 8);
					if (style.getDetailTextPaddingTop() != Integer.MIN_VALUE) {
						topPadding = DeviceUtil.dpToPx(mInflater.getContext(), style.getDetailTextPaddingTop());
					}
					if (style.getTextPaddingTop() != Integer.MIN_VALUE) {
						topPadding += DeviceUtil.dpToPx(mInflater.getContext(), style.getTextPaddingTop());
					}

					int bottomPadding = DeviceUtil.dpToPx(mInflater.getContext(), 8);
					if (style.getDetailTextPaddingBottom() != Integer.MIN_VALUE) {
						bottomPadding = DeviceUtil.dpToPx(mInflater.getContext(), style.getDetailTextPaddingBottom());
					}
					if (style.getTextPaddingBottom() != Integer.MIN_VALUE) {
						bottomPadding += DeviceUtil.dpToPx(mInflater.getContext(), style.getTextPaddingBottom());
					}
					if (style.getTextPaddingLeft() != Integer.MIN_VALUE
							&& item.getType() == 8) {
						// For type 8 with a text left padding set, the padding fields are filled
						// from the opposite margins. Example: bottomPadding 16 px becomes top
						// padding -16, and topPadding 16 px becomes bottom padding -16. A margin
						// under 8 px keeps the view's current padding on that side.
						holder.detailText.setPadding(0, (bottomPadding >= 8) ? (-1) * bottomPadding : holder.detailText.getPaddingTop(), (-1)
								* leftPadding, (topPadding >= 8) ? (-1) * topPadding : holder.detailText.getPaddingBottom());
					}
					// Same cast requirement as for the main text.
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) holder.detailText.getLayoutParams();
					mlp.setMargins(leftPadding, topPadding, 0, bottomPadding);

					holder.detailText.setLayoutParams(mlp);
					holder.detailText.setTextColor(style.getDetailTextColor());
					holder.detailText.setTextSize(style.getDetailTextSize());
					if (style.getDetailTextLines() > 0)
						holder.detailText.setMaxLines(style.getDetailTextLines());
					holder.detailText.setTypeface(null, DynamicItemStyle.getTypeface(style.getDetailTextStyle()));
				}

				// Set image attributes
				if (holder.image != null) {
					// Image geometry is changed only when the style's parent is "image", compared
					// without regard to case.
					if (!StringUtil.isNullOrEmpty(style.getParent()) && style.getParent().equalsIgnoreCase("image")) {
						// Row width in dp. Example: 720 px at density 2 gives 360; before the
						// first layout the width is 0.
						int viewWidth = Math.round(v.getWidth() / mInflater.getContext().getResources().getDisplayMetrics().density);
						int imageWidth = style.getImageWidth();
						int imageHeight = style.getImageHeight();
						// Without a drawable both sizes become MIN_VALUE, which always passes the
						// originalWidth <= viewWidth tests below.
						int originalWidth = (holder.image.getDrawable() != null) ? holder.image.getDrawable().getIntrinsicWidth() : Integer.MIN_VALUE;
						int originalHeight = (holder.image.getDrawable() != null) ? holder.image.getDrawable().getIntrinsicHeight() : Integer.MIN_VALUE;
						// A width of Integer.MAX_VALUE means automatic size. If the native width
						// fits the row, the native width is used, and the native height too when
						// the height is automatic. Otherwise an automatic height takes the native
						// height, unless the width is automatic and too wide. Example: width MAX,
						// native 500, row 360: neither branch applies, so both sizes stay as
						// given.
						if ((style.getImageWidth() == Integer.MAX_VALUE) && originalWidth <= viewWidth) {
							// Set image size to full native size
							imageWidth = originalWidth;
							if (style.getImageHeight() == Integer.MAX_VALUE) {
								imageHeight = originalHeight;
							}
						} else if ((style.getImageWidth() != Integer.MAX_VALUE || originalWidth <= viewWidth)
								&& style.getImageHeight() == Integer.MAX_VALUE) {
							// Set image height to native size
							imageHeight = originalHeight;
						}

						// Create layout params
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								(imageWidth == Integer.MIN_VALUE || imageWidth == Integer.MAX_VALUE) ? RelativeLayout.LayoutParams.WRAP_CONTENT : DeviceUtil.dpToPx(mInflater.getContext(), imageWidth),
								(imageHeight == Integer.MIN_VALUE || imageHeight == Integer.MAX_VALUE) ? RelativeLayout.LayoutParams.WRAP_CONTENT : DeviceUtil.dpToPx(mInflater.getContext(), imageHeight));

						// Image wider than the row: offset the margins according to the alignment
						if (imageWidth != Integer.MAX_VALUE && imageWidth > viewWidth) {
							// The image is wider than the row, by dif dp. Example: imageWidth 400,
							// viewWidth 360, padding left 5, so dif is 40. Right alignment gives
							// left -35 and right 0; center gives left -15 and right -25; any other
							// alignment gives left 5 and right -45.
							int right = 0;
							int dif = imageWidth - viewWidth;
							SCDynamicStyleAlign side = style.getImageAlign();
							int left;
							if (side == SCDynamicStyleAlign.SCDynamicStyleAlignRight) {
								// Adjust by difference and padding value
								left = (dif - DynamicItemStyle.getIntValueOrZero(style.getImagePaddingLeft())) * -1;
							} else if (side == SCDynamicStyleAlign.SCDynamicStyleAlignCenter) {
								// Adjust center by difference and +/- padding value
								left = ((dif / 2) - DynamicItemStyle.getIntValueOrZero(style.getImagePaddingLeft())) * -1;
								right = ((dif / 2) + DynamicItemStyle.getIntValueOrZero(style.getImagePaddingLeft())) * -1;
							} else {
								right = (DynamicItemStyle.getIntValueOrZero(style.getImagePaddingLeft()) + dif) * -1;
								left = DynamicItemStyle.getIntValueOrZero(style.getImagePaddingLeft());
							}
							// The margins are computed in dp and converted to pixels here.
							params.leftMargin = DeviceUtil.dpToPx(mInflater.getContext(), left);
							params.rightMargin = DeviceUtil.dpToPx(mInflater.getContext(), right);
						} else {
							// The image fits: the left margin equals the padding and the right
							// margin is its negative.
							params.leftMargin = DeviceUtil.dpToPx(mInflater.getContext(), DynamicItemStyle.getIntValueOrZero(style.getImagePaddingLeft()));
							params.rightMargin = DeviceUtil.dpToPx(mInflater.getContext(), DynamicItemStyle.getIntValueOrZero(style.getImagePaddingLeft()) * -1);
						}
						// Top and bottom margins use the style's paddings, with 3 dp passed as the
						// fallback.
						params.topMargin = DeviceUtil.dpToPx(mInflater.getContext(), DynamicItemStyle.getIntValueOrDefault(style.getImagePaddingTop(), 3));
						params.bottomMargin = DeviceUtil.dpToPx(mInflater.getContext(), DynamicItemStyle.getIntValueOrDefault(style.getImagePaddingBottom(), 3));
						params.addRule(DynamicItemStyle.getLayoutAlign(style.getImageAlign()));
						// After the params are applied, the scale type is CENTER_INSIDE when both
						// sizes are automatic or both unset, and FIT_XY in every other case.
						holder.image.setLayoutParams(params);
						// The bottom margin in pixels is compared with 3. Example: the 3 dp
						// fallback at density 1 is 3 px, which gives 0 padding; at density 2 it is
						// 6 px, which is repeated as bottom padding.
						holder.image.setPadding(0, 0, 0, params.bottomMargin != 3 ? params.bottomMargin : 0);
						// Check if we have a width and height using max int, this signifies auto resize

						if (imageWidth == Integer.MAX_VALUE && imageHeight == Integer.MAX_VALUE) {
							// Apply similar setting to image modes
							holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						} else if (imageWidth == Integer.MIN_VALUE && imageHeight == Integer.MIN_VALUE) {
							// If we have no width or height, use the image native
							holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						} else if (imageWidth > v.getWidth()) {
							// Stretch image to the given size
							holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
						} else {
							// Stretch image to the given size
							holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
						}

					}
				}
			}
		}
	}

	//============================================================================================
	// SectionIndexer Methods
	//____________________________________________________________________________________________

	public int getPositionForSection(int section) {
		// Without a map, or for a section missing from it, the result is position 0.
		return mSectionPositions != null ? mSectionPositions.get(section) : 0;
	}

	public int getSectionForPosition(int position) {
		// The position must be within the list, or the list throws.
		return mItems.get(position).getSectionIndex();
	}

	public Object[] getSections() {
		// Returns the stored array itself.
		return mSections;
	}

	//============================================================================================
	// Getters & Setters
	//____________________________________________________________________________________________

	public List<DynamicListItem> getItems() {
		return mItems;
	}

	public void setItems(List<DynamicListItem> mItems) {
		// Replaces the list reference; later calls read the new list.
		this.mItems = mItems;
	}

	public void setSections(String[] mSections) {
		this.mSections = mSections;
	}

	public SparseIntArray getSectionPositions() {
		return mSectionPositions;
	}

	public void setSectionPositions(SparseIntArray sectionPositions) {
		this.mSectionPositions = sectionPositions;
	}

	/**
	 * Fields stay null when the inflated layout lacks that child.
	 */
	private static class ViewHolder {
		public TextView text = null;
		public TextView detailText = null;
		public ImageView image = null;
	}

	/**
	 * A placeholder drawable with no bitmap. The weak reference lets the task be collected without
	 * the view keeping it alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<DownloadTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, DownloadTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<DownloadTask>(bitmapWorkerTask);
		}

		public DownloadTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Null when there is no view, when the view shows something other than a placeholder (such as
	 * a loaded or cached image), or when the task was collected.
	 */
	private static DownloadTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Example: a view loading "a.png" and asked for "b.png" cancels that task and returns true;
	 * asked for "a.png" it returns false. A task's data is set only once doInBackground starts, so
	 * a task still waiting to run has null data and is cancelled even for the same path.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final DownloadTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.getData();
			if (bitmapData != null && bitmapData.equals(data)) {
				// The same work is already in progress
				return false;
			} else {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Inner class, so it reaches the adapter's inflater and memory cache.
	 */
	private class DownloadTask extends AsyncTask<String, String, Drawable> {
		/**
		 * 86400 seconds; half of it, 43200, is the disk cache lifetime.
		 */
		private static final long SECONDS_PER_DAY = 60 * 60 * 24;
		/**
		 * The path this task loads, recorded from its first parameter once it runs; it is also the
		 * memory cache key.
		 */
		private String data = null;
		String tag = "";
		private final WeakReference<ImageView> imageViewReference;
		/**
		 * loadImage reads this item's path and rewrites it after a download.
		 */
		private DynamicListItem item;

		public DownloadTask(ImageView imageView, DynamicListItem item) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.item = item;
		}

		/**
		 * Returns null when no path is given or loading fails; the failure is logged.
		 */
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = null;
			if (params != null && params.length > 0)
				data = params[0];
			else
				return drawable;
			try {
				drawable = loadImage(data);
			} catch (IOException e) {
				Log.e(tag, e.toString());
			}
			return drawable;
		}

		/**
		 * AsyncTask does not call this for a cancelled task. A non-null result is set on the view
		 * if the view is still reachable, and is then cached under data.
		 */
		protected void onPostExecute(final Drawable drw) {
			if (drw != null) {
				if (imageViewReference != null) {
					final ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageDrawable(drw);
					}
				}
				addBitmapToMemoryCache(data, (BitmapDrawable) drw);
			}
		}

		/**
		 * Checks in order: a fresh disk copy, then a non-http path as a bundled resource, then an
		 * HTTP download to disk. Any exception inside is logged and yields null.
		 */
		public Drawable loadImage(final String url) throws IOException {
			HttpURLConnection con = null;
			DataInputStream dis = null;
			try {

				// Downloads go into a DictionaryPage subfolder of the app's cache directory.
				String pathDir = mInflater.getContext().getCacheDir().getAbsolutePath() + "/DictionaryPage/";
				String pathRes = "";
				File newDir = new File(pathDir);
				if (!newDir.exists())
					newDir.mkdirs();

				// The file name is the last path component of the URL, so URLs sharing that
				// component share one cache file.
				File filePath = new File(pathDir + StringUtil.getLastPathComponentFromUrl(url));
				if (filePath.exists()) {
					// Example: a file modified 10 hours ago is 36000 s old, under 43200, so it is
					// fresh; at 13 hours it has expired and is fetched again.
					boolean expired = true;
					Date lastModDate = new Date(filePath.lastModified());
					Date currentDate = new Date();

					//12 hour cache for files
					if (((currentDate.getTime() / 1000) - (lastModDate.getTime() / 1000)) < (SECONDS_PER_DAY / 2))
						expired = false;

					if (!expired) {
						pathRes = pathDir + StringUtil.getLastPathComponentFromUrl(url);
						BitmapDrawable bgImage = new BitmapDrawable(null, pathRes);
						// A fresh file that fails to decode returns null rather than being
						// downloaded again.
						return bgImage.getBitmap() != null ? bgImage : null;
					}
				}

				// Non-http paths are bundled resources of the app
				if (this.item.getImageSrcPath() != null && this.item.getImageSrcPath().indexOf("http") != 0) {
					// A path that does not start with "http" is resolved by App as a bundled
					// resource.
					return App.getDrawableResource(this.item.getImageSrcPath());
				}
				URL resourceURL = new URL(url);

				//  - Download for all other resources
				con = (HttpURLConnection) resourceURL.openConnection();
				// Only the first header of the returned map is sent.
				final HashMap<String, String> header = HTTPUtil.getRequestPropertyForDomain(url);
				if (header != null) {
					final String key = header.keySet().toArray()[0].toString();
					con.setRequestProperty(key, header.get(key));
				}

				dis = new DataInputStream(con.getInputStream());
				FileOutputStream fos = null;
				try {
					// The cache file is overwritten; if it cannot be opened, the load returns
					// null.
					fos = new FileOutputStream(filePath, false);
				} catch (FileNotFoundException e) {
					Log.e(tag, e.getMessage());
					return null;
				}
				// Set only after a full copy, so an interrupted download deletes its partial file
				// and the freshness check never serves it.
				boolean complete = false;
				try {
					final byte[] buffer = new byte[8192];
					int read;
					while ((read = dis.read(buffer)) != -1) {
						fos.write(buffer, 0, read);
					}
					fos.flush();
					complete = true;
				} finally {
					fos.close();
					if (!complete)
						filePath.delete();
				}

				pathRes = pathDir + StringUtil.getLastPathComponentFromUrl(url);
				// After this, the item's path is the local file, so later binds use that path as
				// cache key and task data.
				this.item.setImageSrcPath(pathRes);
				// A file that is no image, such as an error page, decodes to no bitmap
				BitmapDrawable bgImage = new BitmapDrawable(null, pathRes);
				// A file that does not decode as an image yields null.
				return bgImage.getBitmap() != null ? bgImage : null;
			} catch (Exception ee) {
				// Any failure in the steps above ends here with null; the finally block then
				// disconnects and closes the stream.
				Log.e(tag, ee.toString());
				return null;
			} finally {
				if (con != null)
					con.disconnect();
				if (dis != null)
					dis.close();
			}
		}

		public String getData() {
			// Null until doInBackground has started.
			return data;
		}
	}

}
