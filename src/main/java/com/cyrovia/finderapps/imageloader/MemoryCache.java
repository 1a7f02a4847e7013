/*
 * Keeps bitmaps keyed by id string in a HashMap of soft references. put replaces any earlier entry
 * for the same id, and clear drops all of them at once.
 */
package com.cyrovia.finderapps.imageloader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * SoftReference lets the collector drop bitmaps under memory pressure. get returns null
 * both for unknown keys and for reclaimed ones.
 */
public class MemoryCache {
	private HashMap<String, SoftReference<Bitmap>> cache=new HashMap<String, SoftReference<Bitmap>>();

	public Bitmap get(String id){
		if(!cache.containsKey(id))
			return null;
		SoftReference<Bitmap> ref = cache.get(id);
		return ref.get();
	}

	public void put(String id, Bitmap bitmap){
		cache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	public void clear() {
		cache.clear();
	}
}
