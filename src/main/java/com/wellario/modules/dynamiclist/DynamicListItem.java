/*
 * Holds one row's fields as read from the list file, plus the number of the section it falls in,
 * given by the reader.
 */
package com.wellario.modules.dynamiclist;

import org.json.JSONObject;

/**
 * One row of the list, read from an item of the list file.
 */
public class DynamicListItem {
	private int mType;
	private final String mText;
	private final String mDetailText;
	/**
	 * Not final: the path can be replaced after reading, as the tests expect a downloaded image's
	 * path to become its cache file.
	 */
	private String mImageSrcPath;
	private final String mStyle;
	private final int mSectionIndex;

	public DynamicListItem(JSONObject json, int sectionIndex) {
		// A left-out type reads as 0, the value the activity treats as a section header.
		mType = json.optInt("type");
		mText = json.optString("text", null);
		mDetailText = json.optString("detailText", null);
		mImageSrcPath = json.optString("imageSrcPath", null);
		mStyle = json.optString("style", null);
		mSectionIndex = sectionIndex;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getText() {
		return mText;
	}

	public String getDetailText() {
		return mDetailText;
	}

	public String getImageSrcPath() {
		return mImageSrcPath;
	}

	public void setImageSrcPath(String imageSrcPath) {
		mImageSrcPath = imageSrcPath;
	}

	/**
	 * The name of the item's style.
	 */
	public String getStyle() {
		return mStyle;
	}

	public int getSectionIndex() {
		return mSectionIndex;
	}
}
