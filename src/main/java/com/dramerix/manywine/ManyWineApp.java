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
    public ExecutorService threadPool;
    public UMShareAPI shareApi;
    public UMShareAPI umShareApi;

    public static ManyWineApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        executor = Executors.newCachedThreadPool();
        threadPool = executor;
        shareApi = UMShareAPI.get(this);
        umShareApi = shareApi;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
