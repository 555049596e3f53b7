/*
 * Displays a web page whose address arrives in the "url" intent extra, in a WebView with
 * JavaScript enabled. A loading overlay is shown from creation until the client reports a finished
 * page, and tapping the exception image reloads the current page.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dramerix.manywine.R;

public class ActivitySimpleWebview extends BaseActivity {
    /**
     * Launches this screen; the "url" extra key set here is the one onCreate reads, so the two
     * must change together.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, ActivitySimpleWebview.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private WebView webView;
    private View loadingLayout;
    private View progressBar;
    private View exceptionImage;
    private View infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_simple_webview);
        super.onCreate(savedInstanceState);

        webView = (WebView) findViewById(R.id.web_content);
        loadingLayout = findViewById(R.id.loading_ly);
        progressBar = findViewById(R.id.progressbar_bar);
        exceptionImage = findViewById(R.id.exception_img);
        infoText = findViewById(R.id.info_text);

        // Starts with the loading overlay showing and the info text hidden; only onPageFinished
        // below hides the overlay again.
        loadingLayout.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        String url = getIntent().getStringExtra("url");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Runs on the UI thread for each finished page load, including loads started by
                // reload, so the overlay is hidden after each of them.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }
        });

        exceptionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads whatever page the WebView currently holds rather than re-reading the
                // intent extra.
                webView.reload();
            }
        });

    }
}
