/*
 * Returns the images folder under the app cache directory, creating it first if missing.
 */
package com.dramerix.manywine.data;

import com.dramerix.manywine.ManyWineApp;

import java.io.File;

/**
 * 压缩图片的存放目录
 */
public class StoragePaths {

    public static String getImageDir() {
        File dir = new File(ManyWineApp.getInstance().getCacheDir(), "images");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
