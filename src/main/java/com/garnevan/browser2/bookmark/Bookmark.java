/*
 * Bookmark value object holding the favicon both as a bitmap for display and as PNG bytes for the
 * database blob, the bytes being encoded once in the constructor.
 */
package com.garnevan.browser2.bookmark;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Bookmark {
	private String title;
	private String url;
	private Bitmap thumbnailBitmap;
	private byte[] thumbnailBytes;

	public Bookmark(String url, String title, Bitmap favicon) {
		this.url = url;
		this.title = title;
		thumbnailBitmap = favicon;
		thumbnailBytes = toPngBytes(favicon);
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	Bitmap getThumbnailBitmap() {
		return thumbnailBitmap;
	}

	public byte[] getThumbnailInByte() {
		return thumbnailBytes;
	}

	/**
	 * A null favicon throws inside the try and is caught, so the result is null and the row stores
	 * a NULL blob; PNG is lossless, so the quality argument of 0 is ignored.
	 */
	private static byte[] toPngBytes(Bitmap favicon){
		byte[] data = null;
		try {
			ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
			favicon.compress(Bitmap.CompressFormat.PNG, 0, baoStream);
			data = baoStream.toByteArray();
		} catch (NullPointerException e) {
		}

		return data;
	}
}
