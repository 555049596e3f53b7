/*
 * Checks a Version for a pending upgrade, asks the user to install it, downloads the package to
 * the external download directory and launches the installer. Control runs from checkUpdate to
 * showUpdateDialog to showDownloadDialog, then to a DownloadThread that streams the file and posts
 * handler messages: message 1 redraws the progress bar and message 2 installs. The thread writes
 * downloadProgress and downloadDir and reads cancelled, which a dialog button sets, so these
 * fields are shared between the UI thread and the download thread. The no-argument Handler binds
 * to the creating thread's Looper, so instances must be built on such a thread.
 */
package com.dramerix.manywine.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.model.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {

	private Context context;
	private ProgressBar progressBar;
	private Dialog progressDialog;
	private int downloadProgress;
	private boolean cancelled = false;
	private Version version;
	private String downloadDir;
	NotificationManager notificationManager;

	/**
	 * Runs on the thread that created this object, so the download thread touches views only
	 * through messages; case 1 shows the latest downloadProgress.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					progressBar.setProgress(downloadProgress);
					break;
				case 2:
					installApk();
				default:
					break;
			}
		};
	};

	public UpdateManager(Context context, Version version) {
		this.context = context;
		this.version = version;
		notificationManager = (NotificationManager)this.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Does nothing without a version or package file name, because both the download and
	 * installApk need that name to locate the file.
	 */
	public void checkUpdate() {
		if(version == null || StringUtil.isBlank(version.getApkName())) {
			return ;
		}
		if(version.isNeedUpgrade()) {
			showUpdateDialog();
		}
	}

	private void showUpdateDialog() {
    	AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(context);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(version.getDescription());
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		// Upgrade way 1 makes the prompt non-cancelable and offers no later button, so the user
		// can only go on to the download.
		if(version.getUpgradeWay() == 1) {		//强制更新
			builder.setCancelable(false);
		} else {
			builder.setNegativeButton(R.string.soft_update_later,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		Dialog dialog = builder.create();
		// Any error from show is swallowed, so the prompt is silently skipped.
		try
		{
			dialog.show();
		} catch (Exception e)
		{
		}
    }

	@SuppressLint("InflateParams")
	private void showDownloadDialog() {
    	AlertDialog.Builder builder = NetworkUtil.createDialogBuilder(context);
		builder.setTitle(R.string.soft_updating);
		LayoutInflater inflater = LayoutInflater.from(context);
		// progressBar has to be assigned before startDownload below, since the first progress
		// message uses it.
		View progressBarView = inflater.inflate(R.layout.softupdate_progress, null);
		progressBar = (ProgressBar) progressBarView.findViewById(R.id.update_progress);
		builder.setView(progressBarView);
		builder.setCancelable(false);
		// Running in the background only hides the dialog and posts an ongoing notification; the
		// download thread keeps going and removes that notification when it ends.
		builder.setPositiveButton(R.string.soft_update_bg,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadNotification();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download thread reads this after writing each chunk, so it stops after at
				// most one more 1024-byte chunk, leaving the partial file in place and not
				// installing it.
				cancelled = true;
			}
		});
		progressDialog = builder.create();
		progressDialog.show();
        startDownload();
	}

	private void showDownloadNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle("下载中").setContentText("一支酒 正在下载。。。").setTicker("一支酒 正在下载").setWhen(System.currentTimeMillis()).setPriority(0).setOngoing(true).setSmallIcon(R.drawable.push);
		Notification notification = builder.build();
		// Id 101 is shared with cancelNotification, which removes this same notification.
		notificationManager.notify(101, notification);
	}

	private void cancelNotification() {
		notificationManager.cancel(101);
	}

    private void startDownload() {
		DownloadThread thread = new DownloadThread();
    	thread.start();
    }

    /**
     * Relies on downloadDir, which only the download thread sets, so this is only meaningful after
     * a download has run; a missing file or no matching installer activity simply returns.
     */
    private void installApk() {
    	if(StringUtil.isBlank(version.getApkName())) {
    		return ;
		}

		File apkfile = new File(downloadDir, version.getApkName());
		if (!apkfile.exists()) {
			return;
		}

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// From API 24 a plain file URI cannot be passed to another app, so the package is
			// shared through the FileProvider authority with read permission granted; older
			// versions use the file URI in a new task.
			if (Build.VERSION.SDK_INT >= 24) {
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(context, "com.dramerix.manywine.fileprovider", apkfile);
				 i.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else {
				i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (context.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
				context.startActivity(i);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		
    }

    private class DownloadThread extends Thread {
		@Override
		public void run() {
    		try {
    			if (Environment.getExternalStorageState().equals(
    					Environment.MEDIA_MOUNTED)) {
    				// Nothing is downloaded unless external storage is mounted; even then the
    				// dialog is still dismissed at the end of run.
    				String sdpath = Environment.getExternalStorageDirectory() + "/";
    				downloadDir = sdpath + "download";
    				URL url = new URL(version.getUpgradeUrl());
    				// create the connection
    				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    				conn.connect();

    				// this will be useful so that you can show a typical 0-100% progress bar
    				int fileLength = conn.getContentLength();

    				// download the file
    				InputStream is = conn.getInputStream();

    				File dir = new File(downloadDir);
    				if (!dir.exists()) {
    					dir.mkdir();
    				}
    				File apkPath = new File(downloadDir, version.getApkName());
    				FileOutputStream fos = new FileOutputStream(apkPath);
    				int count = 0;
    				byte[] buffer = new byte[1024];
    				while (true) {
    					int numread = is.read(buffer);
 						count += numread;
    					// calculate progress
    					downloadProgress =(int) (((float)count / fileLength) * 100);
						handler.sendEmptyMessage(1);

    					// A read of zero or fewer bytes is taken as the end of the stream, and
    					// message 2 asks the handler thread to install.
    					if (numread <= 0) {
    						// download complete
							handler.sendEmptyMessage(2);
    						break;
    					}
    					// write data to file
    					fos.write(buffer, 0, numread);
    					if(cancelled) {
							break;
    					}
    				}
    				fos.close();
    				is.close();
    			}
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
			// Runs after success, after cancellation and after a caught exception, so the progress
			// dialog and the notification are cleared in each of these cases.
			progressDialog.dismiss();
			cancelNotification();
    	}
    }

}
