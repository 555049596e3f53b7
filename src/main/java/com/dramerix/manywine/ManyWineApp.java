/*
 * Application class that publishes itself as a static singleton and sets up, once per process, the
 * shared thread pool, the share client and the image loader.
 */
package com.dramerix.manywine;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.UMShareAPI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ManyWineApp extends Application {
    private static ManyWineApp instance;

    public ExecutorService executor;
    public UMShareAPI shareApi;

    public static ManyWineApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs, so LocalCache and StoragePaths depend on
        // onCreate having run.
        instance = this;
        executor = Executors.newCachedThreadPool();
        shareApi = UMShareAPI.get(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
