package com.fenverex.delvvapp.loader;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoded bitmaps by URL, least recently used first; the oldest are dropped once the bitmaps take
 * more than a quarter of the heap. A null bitmap is not kept.
 */
public class MemoryCache {
    private Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(10, 1.5f, true);
    private long size = 0;
    private long limit = Runtime.getRuntime().maxMemory() / 4;

    public synchronized Bitmap get(String id) {
        return cache.get(id);
    }

    public synchronized void put(String id, Bitmap bitmap) {
        Bitmap old = cache.remove(id);
        if (old != null) size -= sizeInBytes(old);
        if (bitmap == null) return;
        cache.put(id, bitmap);
        size += sizeInBytes(bitmap);
        Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
        while (size > limit && iter.hasNext()) {
            size -= sizeInBytes(iter.next().getValue());
            iter.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private static long sizeInBytes(Bitmap bitmap) {
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
