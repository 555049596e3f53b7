package com.dramerix.manywine.storage;

import com.dramerix.manywine.data.StoragePaths;

public class AppDirs {

    public static String getImageDir() {
        return StoragePaths.getImageDir();
    }
}
