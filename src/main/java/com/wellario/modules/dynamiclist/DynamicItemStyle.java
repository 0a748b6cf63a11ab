/*
 * Reads one named row style from its JSON object into final fields, so a style never changes once
 * read. Sizes and paddings go through number(), colours through color() and the image alignment
 * through align(), and each field picks its own fallback for a left-out key. The static helpers
 * turn stored values into what Android views take: a Typeface style, a RelativeLayout rule verb,
 * or a plain int where Integer.MIN_VALUE stands for left out.
 */
package com.wellario.modules.dynamiclist;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * A named row style, read from the list file. A number that the style leaves out is
 * Integer.MIN_VALUE; "auto" as image width or height is Integer.MAX_VALUE, the image's native size.
 * Colours are written "#RRGGBB" or "#AARRGGBB".
 */
public class DynamicItemStyle {
	private final int mBackgroundColor;
	private final int mCellHeight;
	private final int mTextPaddingLeft;
	private final int mTextPaddingTop;
	private final int mTextPaddingBottom;
	private final int mTextColor;
	private final int mTextSize;
	private final int mTextLines;
	private final String mTextStyle;
	private final int mTextWidth;
	private final int mDetailTextPaddingLeft;
	private final int mDetailTextPaddingTop;
	private final int mDetailTextPaddingBottom;
	private final int mDetailTextColor;
	private final int mDetailTextSize;
	private final int mDetailTextLines;
	private final String mDetailTextStyle;
	private final String mParent;
	private final int mImageWidth;
	private final int mImageHeight;
	private final SCDynamicStyleAlign mImageAlign;
	private final int mImagePaddingLeft;
	private final int mImagePaddingTop;
	private final int mImagePaddingBottom;

	public DynamicItemStyle(JSONObject json) {
		// Only the background keeps Integer.MIN_VALUE when left out; both text colours fall back
		// to opaque black.
		mBackgroundColor = color(json, "backgroundColor", Integer.MIN_VALUE);
		mCellHeight = number(json, "cellHeight");
		mTextPaddingLeft = number(json, "textPaddingLeft");
		mTextPaddingTop = number(json, "textPaddingTop");
		mTextPaddingBottom = number(json, "textPaddingBottom");
		mTextColor = color(json, "textColor", Color.BLACK);
		// Sizes are read with optInt and a fixed default, not number(): a left-out textSize is 16
		// and detailTextSize 14, never Integer.MIN_VALUE, and "auto" is not recognised here.
		mTextSize = json.optInt("textSize", 16);
		// A left-out line count is 0 here, not Integer.MIN_VALUE.
		mTextLines = json.optInt("textLines");
		// A left-out style name is null, which getTypeface maps to Typeface.NORMAL.
		mTextStyle = json.optString("textStyle", null);
		mTextWidth = number(json, "textWidth");
		mDetailTextPaddingLeft = number(json, "detailTextPaddingLeft");
		mDetailTextPaddingTop = number(json, "detailTextPaddingTop");
		mDetailTextPaddingBottom = number(json, "detailTextPaddingBottom");
		mDetailTextColor = color(json, "detailTextColor", Color.BLACK);
		mDetailTextSize = json.optInt("detailTextSize", 14);
		mDetailTextLines = json.optInt("detailTextLines");
		mDetailTextStyle = json.optString("detailTextStyle", null);
		// The name of another style as written; nothing in this class looks it up.
		mParent = json.optString("parent", null);
		mImageWidth = number(json, "imageWidth");
		mImageHeight = number(json, "imageHeight");
		// optString gives "" for a left-out key, which align() turns into left.
		mImageAlign = align(json.optString("imageAlign"));
		mImagePaddingLeft = number(json, "imagePaddingLeft");
		mImagePaddingTop = number(json, "imagePaddingTop");
		mImagePaddingBottom = number(json, "imagePaddingBottom");
	}

	/**
	 * Three outcomes: "auto" gives Integer.MAX_VALUE, a number gives its int part (12 or "12"
	 * gives 12, 12.7 gives 12), and a left-out or non-numeric value gives Integer.MIN_VALUE.
	 */
	private static int number(JSONObject json, String name) {
		return "auto".equals(json.optString(name)) ? Integer.MAX_VALUE : json.optInt(name, Integer.MIN_VALUE);
	}

	/**
	 * The fallback applies only where the key is absent; a present value always goes to
	 * Color.parseColor.
	 */
	private static int color(JSONObject json, String name, int unset) {
		return json.has(name) ? Color.parseColor(json.optString(name)) : unset;
	}

	private static SCDynamicStyleAlign align(String align) {
		// Matching is exact and case-sensitive, so "Center", "" or any other word falls through to
		// left.
		if ("center".equals(align)) {
			return SCDynamicStyleAlign.SCDynamicStyleAlignCenter;
		} else if ("right".equals(align)) {
			return SCDynamicStyleAlign.SCDynamicStyleAlignRight;
		}
		return SCDynamicStyleAlign.SCDynamicStyleAlignLeft;
	}

	/**
	 * Comparing from the literal's side keeps a null style from throwing; null and unknown words
	 * give Typeface.NORMAL.
	 */
	public static int getTypeface(String textStyle) {
		if ("bold".equals(textStyle)) {
			return Typeface.BOLD;
		} else if ("italic".equals(textStyle)) {
			return Typeface.ITALIC;
		} else if ("bold_italic".equals(textStyle)) {
			return Typeface.BOLD_ITALIC;
		}
		return Typeface.NORMAL;
	}

	public static int getIntValueOrZero(int value) {
		return getIntValueOrDefault(value, 0);
	}

	/**
	 * Only the Integer.MIN_VALUE sentinel is replaced: getIntValueOrDefault(Integer.MIN_VALUE, 8)
	 * is 8 and getIntValueOrDefault(12, 8) is 12, while Integer.MAX_VALUE for "auto" passes
	 * through unchanged, so a caller must test for auto before using the result as a size.
	 */
	public static int getIntValueOrDefault(int value, int defaultValue) {
		return value == Integer.MIN_VALUE ? defaultValue : value;
	}

	/**
	 * Returns a RelativeLayout rule verb; a null alignment, like left, gives ALIGN_PARENT_LEFT.
	 */
	public static int getLayoutAlign(SCDynamicStyleAlign align) {
		if (align == SCDynamicStyleAlign.SCDynamicStyleAlignCenter) {
			return RelativeLayout.CENTER_HORIZONTAL;
		} else if (align == SCDynamicStyleAlign.SCDynamicStyleAlignRight) {
			return RelativeLayout.ALIGN_PARENT_RIGHT;
		}
		return RelativeLayout.ALIGN_PARENT_LEFT;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public int getCellHeight() {
		return mCellHeight;
	}

	public int getTextPaddingLeft() {
		return mTextPaddingLeft;
	}

	public int getTextPaddingTop() {
		return mTextPaddingTop;
	}

	public int getTextPaddingBottom() {
		return mTextPaddingBottom;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public int getTextSize() {
		return mTextSize;
	}

	public int getTextLines() {
		return mTextLines;
	}

	public String getTextStyle() {
		return mTextStyle;
	}

	public int getTextWidth() {
		return mTextWidth;
	}

	public int getDetailTextPaddingLeft() {
		return mDetailTextPaddingLeft;
	}

	public int getDetailTextPaddingTop() {
		return mDetailTextPaddingTop;
	}

	public int getDetailTextPaddingBottom() {
		return mDetailTextPaddingBottom;
	}

	public int getDetailTextColor() {
		return mDetailTextColor;
	}

	public int getDetailTextSize() {
		return mDetailTextSize;
	}

	public int getDetailTextLines() {
		return mDetailTextLines;
	}

	public String getDetailTextStyle() {
		return mDetailTextStyle;
	}

	public String getParent() {
		return mParent;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public SCDynamicStyleAlign getImageAlign() {
		return mImageAlign;
	}

	public int getImagePaddingLeft() {
		return mImagePaddingLeft;
	}

	public int getImagePaddingTop() {
		return mImagePaddingTop;
	}

	public int getImagePaddingBottom() {
		return mImagePaddingBottom;
	}
}
