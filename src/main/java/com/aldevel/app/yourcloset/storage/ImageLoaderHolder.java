package com.aldevel.app.yourcloset.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * A class that gives other classes an applicationContext to access ImageLoader.
 * the ImageLoader class is what handles image loading functions.
 */
public final class ImageLoaderHolder {

    /**
     * One instance exists per process. The application context of the context passed on the
     * first getInstance call is kept, and contexts passed later are ignored.
     */
    private static ImageLoaderHolder instance; //singleton class
    private static Context appContext;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    private ImageLoaderHolder(Context context){
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache(){
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    public static synchronized ImageLoaderHolder getInstance(Context context){
        if(instance == null){
            instance = new ImageLoaderHolder(context);
        }

        return instance;
    }

    public final RequestQueue getRequestQueue(){
        if(requestQueue == null){
            // The queue is built from the application context, so it does not hold on to the
            // caller's own context.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
