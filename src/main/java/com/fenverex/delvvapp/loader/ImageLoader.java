/*
 * Loads images for list and grid rows from a URL, with a second URL as a fallback, and shows them
 * in ImageViews. DisplayImage serves a bitmap from the memory cache when it can. Otherwise a
 * PhotosLoader runs on the thread pool, where getBitmap tries the disk cache, then downloads into
 * it, and decodeFile decodes a downsampled bitmap. The result goes into the memory cache, and a
 * BitmapDisplayer is posted to the main thread. The imageViews map records the URL each view last
 * asked for, so a result that arrives for a view since rebound to another URL is dropped.
 */
package com.fenverex.delvvapp.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.fenverex.delvvapp.FenverexGlobals;
import com.fenverex.delvvapp.RowItem;
import com.fenverex.delvvapp.SerializableImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Bitmaps held in memory, keyed by the primary URL of each request; filled by PhotosLoader and
     * emptied by clearCache or after an OutOfMemoryError in getBitmap.
     */
    MemoryCache memoryCache=new MemoryCache();
    /**
     * Latest URL requested for each view. Weak keys let recycled or destroyed views be collected,
     * and the map is wrapped for synchronized access; BitmapDisplayer checks it to drop stale
     * results.
     */
    private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Fixed pool of 20 threads, so at most 20 loads run at once and further ones wait in the
     * pool's queue.
     */
    ExecutorService executorService;
    Handler handler=new Handler(Looper.getMainLooper());//handler to displays images in UI thread
    Context mContext = null;
    /**
     * Disk cache that maps each URL to a file; downloads are written there before they are
     * decoded.
     */
    FileCache fileCache;

    public ImageLoader(Context context){
        mContext = context;
        fileCache=new FileCache(context);
        executorService=Executors.newFixedThreadPool(20);
    }

    /**
     * The image is decoded at full size, without the sampling decodeFile applies.
     */
    public static Drawable decodeBase64(String input) 
    {
        // Malformed input makes Base64.decode throw IllegalArgumentException to the caller.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
    	Drawable d = new BitmapDrawable(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length));

        return d;

    } 

    
    /**
     * On a cache hit the bitmap is set at once and the shared grid and feed adapters are
     * refreshed. On a miss the load is queued and the view is cleared so it does not show an older
     * image while loading. ri may be null.
     */
    public void DisplayImage(String url, String backup_url, String base64_image, ImageView imageView, RowItem ri)
    {
        // Record the request before the cache check, so any load still running for this view's
        // previous URL is dropped by imageViewReused when it completes.
        imageViews.put(imageView, url);
        Bitmap bitmap=memoryCache.get(url);
        if(bitmap!=null) {
            Log.v("ImageLoader", "Displaying photo: " + url);
            imageView.setImageBitmap(bitmap);
            // A hit also refreshes the shared adapters and views held in FenverexGlobals, each
            // only when it is set, so the lists redraw with the new bitmap.
            if (FenverexGlobals.getInstance().gridViewAdapter != null) FenverexGlobals.getInstance().gridViewAdapter.notifyDataSetChanged();
            if (FenverexGlobals.getInstance().gridView != null) FenverexGlobals.getInstance().gridView.postInvalidate();
            
            if (FenverexGlobals.getInstance().feedViewAdapter != null) FenverexGlobals.getInstance().feedViewAdapter.notifyDataSetChanged();
            if (FenverexGlobals.getInstance().feedView != null) FenverexGlobals.getInstance().feedView.postInvalidate();
            
    		// Copy the bitmap onto the row, so the row item holds the image as well as the view.
    		if (ri != null) { ri.bm = new SerializableImage(); ri.bm.setImage(bitmap); }
        } else {
            Log.d("ImageLoader", "Queueing photo: " + url);
            queuePhoto(url, backup_url, imageView, ri);
            imageView.setImageDrawable(null);
        }
    }

    private void queuePhoto(String url, String backup_url, ImageView imageView, RowItem ri) {
        // Put again because BitmapDisplayer calls this with the backup URL; the view must then map
        // to that URL, or its result would count as stale.
        imageViews.put(imageView, url);
        // The row's base64 content is carried along only when a row is given.
        PhotoToLoad p=new PhotoToLoad(url, backup_url, ri != null ? ri.image_content_base64 : null, imageView, ri);
        executorService.submit(new PhotosLoader(p));
    }

    private Bitmap getBitmap(String url, String backup_url, String base64_image) 
    {
    	Bitmap b = null;
    	// A null primary URL goes straight to the backup, with no further fallback after it; when
    	// both are null the result is null.
    	if (url == null) {
    		if (backup_url != null) return getBitmap(backup_url, null, null);
    		return b;
    	}
        // Check the disk cache first; decodeFile returns null when the file is absent or cannot be
        // read.
        File f= fileCache.getFile(url);
        b = decodeFile(f);
        if(b!=null) return b;
        
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
            // Connecting and reading each time out after 30 seconds; a timeout lands in the catch
            // below and goes on to the backup URL.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            // The download is streamed into the cache file and then decoded from disk, so network
            // images get the same downsampling and stay cached for later requests.
            OutputStream os = new FileOutputStream(f);
            Utils.CopyStream(is, os);
            os.close();
            conn.disconnect();
            b = decodeFile(f);
        } catch (Throwable ex) {
           ex.printStackTrace();
           Log.d("ImageLoader", "Caught error " + ex.getMessage());
           if(ex instanceof OutOfMemoryError) {
                // free cached bitmaps and retry the same image
                memoryCache.clear();
                return getBitmap(url, backup_url, null);
           }
           // Fall back to the backup URL once, passing no further backup; skip it when it equals
           // the failed URL, so the same address is not tried twice.
           if (backup_url != null && !backup_url.equals(url)) {
        	   return getBitmap(backup_url, null, null);
           } else {
        	   return null;
           }
        }
        return b;
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions into o, without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();
            
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=70;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // Halve while both halves stay at least 70. For 1000x800 the steps 500x400, 250x200
            // and 125x100 give scale 8; then 62 is below 70 and the loop stops. An image under 140
            // on either side keeps scale 1.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            // Step back one power of two, so both sides end at least twice the 70 limit; the
            // 1000x800 example decodes with scale 4 to 250x200.
            if (scale >= 2) {
            	scale = scale/2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // With inSampleSize the decoder keeps one pixel in scale along each side, so memory
            // drops by about scale squared.
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            Log.w("ImageLoader", "File " + f.getName() + " not found");
        } catch (IOException e) {
            Log.w("ImageLoader", "IOException on " + f.getName());
        	e.printStackTrace();
        }
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad 
    {
        /**
         * Primary URL; also the memory-cache key and the value compared in imageViewReused.
         */
        public String url;
        public String backup_url;
        public String base64;
        public ImageView imageView;
        public RowItem rowItem;

        public PhotoToLoad(String u, String bu, String b, ImageView i, RowItem ri){
            url=u; backup_url=bu; base64=b; imageView=i;rowItem = ri;
        }
    }
    
    /**
     * Runs on the executor. The displayer is posted even after an error, so the UI thread still
     * either shows the bitmap or queues the backup URL, unless the view has since been given another URL.
     */
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            // Runs on a pool thread, including any network download.
            Bitmap bmp=getBitmap(photoToLoad.url, 
            						photoToLoad.backup_url, photoToLoad.base64);
        	try {
	            // Stored under the primary URL even when the bitmap came from the backup URL.
	            memoryCache.put(photoToLoad.url, bmp);
	            BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
	            if(photoToLoad.rowItem != null) 
	            { 
	        		photoToLoad.rowItem.bm = new SerializableImage(); photoToLoad.rowItem.bm.setImage(bmp); 
	            }
	            // Posting to the main-looper handler moves the view update onto the UI thread.
	            handler.post(bd);
        	} catch (Throwable e) {
        		Log.w("ImageLoader", "Runtime Exception: " + e.getClass().getName());
	            BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
	            if(photoToLoad.rowItem != null) 
	            { 
	        		photoToLoad.rowItem.bm = new SerializableImage(); photoToLoad.rowItem.bm.setImage(bmp); 
	            }
	            handler.post(bd);
        		e.printStackTrace();
        	}
        }
    }
    
    boolean imageViewReused(PhotoToLoad photoToLoad){
        String tag=imageViews.get(photoToLoad.imageView);
        // Stale when the view now maps to a different URL. A view with no entry counts as stale
        // unless this request's URL is also null.
        if(tag==null ? photoToLoad.url!=null : !tag.equals(photoToLoad.url))
            return true;
        return false;
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){
        	bitmap = b; photoToLoad = p;
        }
        public void run()
        {
            if(imageViewReused(photoToLoad)) return;	// the view has been given another URL since
            if(bitmap!=null)
            {
                Log.d("ImageLoader", "Drawing image for " + photoToLoad.url);
            	photoToLoad.imageView.setImageBitmap(bitmap);
        		if (photoToLoad.rowItem != null) { photoToLoad.rowItem.bm = new SerializableImage(); photoToLoad.rowItem.bm.setImage(bitmap); }
                Log.d("ImageLoader", "Invalidating imageview for " + photoToLoad.url);
            }
            else
            {
                Log.d("ImageLoader", "Reloading failed image load for " + photoToLoad.url);
                // The backup is queued with no backup of its own, so one more attempt at most
                // follows from here; queuePhoto also retargets the view to that URL.
                if (photoToLoad.backup_url != null) queuePhoto(photoToLoad.backup_url, null, photoToLoad.imageView, photoToLoad.rowItem);
            	photoToLoad.imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Empties both the memory and disk caches, so later requests go back to the network.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

}
