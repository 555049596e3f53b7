/*
 * Shows a single advertorial passed in the launching Intent, but only to logged-in users: a guest
 * gets a non-cancelable prompt whose two buttons either open the login screen or just close this
 * screen. For a logged-in user onCreate reads the advertorial, binds its cover, title and article
 * text, and fires a background request that records the view. The pay button opens the product
 * detail screen for the advertorial's linked product.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.HomepageApi;
import com.dramerix.manywine.model.Advertorial;
import com.dramerix.manywine.model.ReqResult;

public class ActivityAdvertorialProduct extends BaseActivity implements View.OnClickListener {
    private View contentLayout;
    private View errorInfoView;

    private ImageView coverImageView;
    private TextView titleView;
    private TextView descView;

    private Advertorial advertorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_advertorial_product);
        // The layout is set before super.onCreate, so BaseActivity's own setup runs with the
        // content view already in place.
        super.onCreate(savedInstanceState);

        if (!UserSession.isLoggedIn()) {
            NetworkUtil.createDialogBuilder(this)
                    .setMessage("详细信息需要您登录之后才能查看？")
                    .setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActivityAdvertorialProduct.this, ActivityLoginV2.class);
                            startActivity(intent);
                            ActivityAdvertorialProduct.this.finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityAdvertorialProduct.this.finish();
                        }
                    }).setCancelable(false).show();
            // Returning here leaves every view field and the advertorial null; both dialog buttons
            // finish the activity, so nothing below runs for a guest.
            return;
        }

        this.advertorial = (Advertorial) this.getIntent().getSerializableExtra("advertorial");
        // Without the serialized "advertorial" extra there is nothing to show, so the screen
        // closes at once.
        if (null == advertorial) {
            finish();
            return;
        }

        coverImageView = findViewById(R.id.product_img_view);
        titleView = findViewById(R.id.advertorial_title);
        descView = findViewById(R.id.advertorial_desc);
        contentLayout = findViewById(R.id.content_ly);
        errorInfoView = findViewById(R.id.error_info);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);

        showAdvertorial();
        reportView();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.btn_pay:
                Intent intent = new Intent(this, ActivityProductDetail.class);
                // The advertorial's extra id is passed as the "product_id" extra that the detail
                // screen is started with.
                intent.putExtra("product_id", advertorial.getExtraId());
                startActivity(intent);
                break;
        }
    }

    /**
     * Records the view on the executor and ignores the outcome, since the ReqResult is never read;
     * when offline the view is simply not reported.
     */
    private void reportView() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                HomepageApi.getInstance().markAdvertorialClicked(advertorial.getId(), reqResult);
            }

        });
    }

    private void showAdvertorial() {
        // The cover path from the model is appended to a fixed image-host prefix to form the full
        // URL.
        ImageLoader.getInstance().displayImage("https://images.example/" + advertorial.getCoverImg(), coverImageView);
        titleView.setText(advertorial.getTitle());
        descView.setText(advertorial.getArticle());
    }
}
