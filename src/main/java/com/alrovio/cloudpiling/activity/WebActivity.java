/*
 * Shows the page given by the url extra under the title given by the title extra. initDatas reads
 * both extras and then calls setupWebView, which configures the view and loads the page; links
 * followed from that page load in the same view.
 */
package com.alrovio.cloudpiling.activity;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;

/**
 * Shows one web page: the title extra in the title bar and the page of the url extra below it.
 */
@Level(level = R.layout.activity_web)
public class WebActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleText;
    private WebView webView;

    /**
     * Replaced by the url extra in initDatas; null if the intent lacks it.
     */
    private String url = "";

    private void setupWebView() {
        final WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        // Pages that need scripts run only because of this setting.
        webSettings.setJavaScriptEnabled(true);

        // Followed links load in this same view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading here means the WebView does not hand the link to
                // another app.
                webView.loadUrl(url);
                return true;
            }
        });

        // The page loads only after the settings and the client are in place, so the first page
        // already uses them.
        webView.loadUrl(url);
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        webView = (WebView) findViewById(R.id.webView);
    }

    @Override
    public void initDatas(DataBundle savedInstanceState) {
        titleText.setText(getIntent().getStringExtra("title"));
        url = getIntent().getStringExtra("url");

        // Must follow the read of url, since setupWebView loads whatever url holds at that moment.
        setupWebView();
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
