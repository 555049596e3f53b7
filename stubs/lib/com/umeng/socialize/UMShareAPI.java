// Stand-in for com.umeng.socialize.UMShareAPI (Umeng social SDK): WeChat sign-in is not rebuilt; getPlatformInfo answers onError unless a test set a result.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static UMShareAPI instance;
    private static Map<String, String> platformInfo;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public static void setPlatformInfoForTest(Map<String, String> data) {
        platformInfo = data;
    }

    /**
     * No WeChat authorization runs in this stub. The listener gets onError unless test data was
     * set, whereas the real API fetches the user's platform info.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        final Map<String, String> data = platformInfo == null ? null : new HashMap<>(platformInfo);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    listener.onError(platform, 0, new Throwable("微信未安装"));
                } else {
                    listener.onComplete(platform, 0, data);
                }
            }
        });
    }
}
