/*
 * Shows the app name, version and current cache size on a settings screen, and offers clearing the
 * cache, opening the about page and logging out. refreshInfo fills the two text views; it runs at
 * the end of onCreate and again in onLoadTimeout. Clearing the cache runs on the shared app
 * executor and shows a loading message while it works. It then calls scheduleLoad(0L), and the
 * views are refreshed in onLoadTimeout rather than from the worker thread.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.data.Schedulers;
import com.dramerix.manywine.session.UserSession;

public class ActivitySetting extends BaseActivity {
    private TextView versionTv;
    private TextView cacheSizeTv;
    private View logoutView;

    /**
     * The version text is the app name, then the version name in parentheses, then a trailing
     * space. Both views must already be bound, so this is only called after the findViewById calls
     * in onCreate.
     */
    private void refreshInfo() {
        StringBuilder sb = new StringBuilder(NetworkUtil.getAppName());
        sb.append(" (").append(NetworkUtil.getVersionName()).append(") ");
        versionTv.setText(sb.toString());
        cacheSizeTv.setText(Schedulers.getCacheSize());
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        refreshInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class setup runs with the content
        // view already in place.
        setContentView(R.layout.activity_setting);
        super.onCreate(savedInstanceState);
        versionTv = (TextView) findViewById(R.id.version_tv);
        cacheSizeTv = (TextView) findViewById(R.id.cache_size_tv);

        findViewById(R.id.clear_cache_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading message is sent on the UI thread before the cache clear is handed to
                // the background executor.
                sendLoadingMessage(true, "", true);
                ManyWineApp.getInstance().executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Schedulers.clearCache();
                        // Both calls run on the worker thread after clearCache returns, so the
                        // loading message is dismissed and a refresh requested only once clearing
                        // has finished.
                        sendLoadingMessage(false, "", true);
                        scheduleLoad(0L);
                    }
                });
            }
        });

        findViewById(R.id.about_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySetting.this, ActivityCommonImg.class);
                intent.putExtra("flag", "about_us");
                startActivity(intent);
            }
        });

        logoutView = findViewById(R.id.logout);
        // The logout entry is hidden when no user is logged in. Visibility is read only here, so
        // it does not change while the screen stays open.
        logoutView.setVisibility(UserSession.isLoggedIn()? View.VISIBLE : View.GONE);

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });


        refreshInfo();
    }
}
