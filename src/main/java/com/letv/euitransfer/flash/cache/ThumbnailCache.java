/*
 * Caches drawables by string key, least recently used first out, with size measured in bitmap
 * bytes rather than entries.
 */
package com.letv.euitransfer.flash.cache;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

public class ThumbnailCache extends LruCache<String,Drawable> {

	
	
	public ThumbnailCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Drawable value) {
		BitmapDrawable bd = (BitmapDrawable)value;
		// maxSize is therefore a byte budget.
		return bd.getBitmap().getByteCount();
	}
}
