/*
 * Background thread that downloads a product's files one by one into a folder named after
 * productId under the app's external Downloads directory, then tells the listener on the main
 * thread. The first failure logs an error and ends the thread, so later files are skipped and the
 * listener is not called.
 */
package com.dramerix.manywine.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载商品资料文件，全部完成后在主线程通知
 */
public class ProductDownloadTask extends Thread {

    public interface DownloadListener {
        void onProductDownloaded(int productId);
    }

    private final Context context;
    private final String[] filePaths;
    private final DownloadListener listener;
    private final int productId;

    public ProductDownloadTask(Context context, String[] filePaths, DownloadListener listener, int productId) {
        // Keeping the application context means the thread does not hold the caller's Activity.
        this.context = context.getApplicationContext();
        this.filePaths = filePaths;
        this.listener = listener;
        this.productId = productId;
    }

    @Override
    public void run() {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), String.valueOf(productId));
        dir.mkdirs();
        try {
            for (int i = 0; i < filePaths.length; i++) {
                String path = filePaths[i].trim();
                // Blank entries are skipped after trimming.
                if (path.length() == 0) {
                    continue;
                }
                // The file name is the text after the last slash; a path ending in a slash yields
                // an empty name, so the loop index is used instead, e.g. the third entry becomes
                // 2.
                String name = path.substring(path.lastIndexOf('/') + 1);
                download(path, new File(dir, name.length() == 0 ? String.valueOf(i) : name));
            }
        } catch (IOException e) {
            LogUtil.logError("ProductDownloadTask", "download failed: " + e.toString());
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDownloaded(productId);
            }
        });
    }

    private void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 is treated as a failure and aborts the whole batch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            // An existing file of the same name is overwritten.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
