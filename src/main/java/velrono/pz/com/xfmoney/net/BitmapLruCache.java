/*
 * Two-level image cache for Volley's ImageLoader: a memory LRU of decoded bitmaps sized in bytes,
 * optionally backed by a Volley DiskBasedCache holding PNG-encoded copies. getBitmap checks memory
 * first and falls back to disk, while putBitmap writes to both. The disk level exists only when a
 * directory is given and external storage is mounted at construction time.
 */
package velrono.pz.com.xfmoney.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache{

    /**
     * Static and shared by every instance: once any constructor finds external storage unmounted,
     * it stays false for the rest of the process.
     */
    private static boolean USING_DISK_CACHE = true;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes for the disk level.
     */
    private static int MAX_DISK_SIZE = 100 * 1024 * 1024;
    private DiskBasedCache diskCache;
    private int maxSize;

    public BitmapLruCache(int maxSize){
        super(maxSize);
        setupMaxSize(maxSize);
        USING_DISK_CACHE = USING_DISK_CACHE
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    public BitmapLruCache(int maxSize, String diskCachePath){
        super(maxSize);
        setupMaxSize(maxSize);
        USING_DISK_CACHE = USING_DISK_CACHE
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (USING_DISK_CACHE) {
            File diskCacheDir = new File(diskCachePath);
            if(!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
            diskCache = new DiskBasedCache(diskCacheDir, MAX_DISK_SIZE);
            // Scans the directory so that entries written in earlier runs can be read.
            diskCache.initialize();
        }
    }

    private void setupMaxSize(int maxSize){
        if(maxSize == 0){
            throw new IllegalArgumentException();
        }
        this.maxSize = maxSize;
    }
    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        if(url != null){
            bitmap = get(url);
            // A disk hit is decoded anew on each call and is not copied into the memory level.
            if(bitmap == null && USING_DISK_CACHE && diskCache != null){
                Cache.Entry cacheEntry = diskCache.get(url);
                if(cacheEntry != null){
                    bitmap = BitmapFactory.decodeByteArray(cacheEntry.data, 0, cacheEntry.data.length);
                }
            }
            return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
        }
        return null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        int bitmapSize = sizeOf(url, bitmap);
        // Makes room before the put. For example, with maxSize 1000, size 900 and a bitmap of 200,
        // 1100 >= 1000, so the cache trims to 800, leaving 1000 after the put.
        if(size() + bitmapSize >= maxSize){
            trimToSize(maxSize - bitmapSize);
        }
        put(url, bitmap);
        if(USING_DISK_CACHE && diskCache != null){
            Cache.Entry cacheEntry = new Cache.Entry();
            // The entry holds the bitmap encoded as PNG, which getBitmap decodes again.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
            cacheEntry.data = buffer.toByteArray();
            diskCache.put(url, cacheEntry);
        }
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes held by the pixel data. For example, a 100x100 ARGB_8888 bitmap has 400 row bytes
        // * 100 rows = 40,000.
        return value.getRowBytes() * value.getHeight();
    }

    /**
     *
     * @param removeDiskCache 是否删除硬盘上的bitmap
     */
    public void clear(boolean removeDiskCache){
        evictAll();
        if(removeDiskCache && USING_DISK_CACHE && diskCache != null){
            diskCache.clear();
        }
    }
}
