/*
 * Shows one of two server-hosted help pages in a WebView, choosing the manual or the
 * common-questions page from the intent's type extra. initDatas sets the title and url first and
 * then calls setupWebView, which configures the view and loads that url as its last step, so the
 * assignment must come before the call. Links clicked inside the page stay in the same WebView,
 * and currentUrl tracks the last one for logging.
 */
package com.alrovio.cloudpiling.activity;

import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;

@Level(level = R.layout.activity_setting_help)
public class SettingHelpActivity extends BaseActivity {
    private LinearLayout statusBar;
    private LinearLayout boxBody;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private WebView webView;

    // 手册/常见问题<1/0>
    private int type = 0;
    private String url = "";
    private String currentUrl = "";

    private void setupWebView() {
        final WebSettings webSettings = webView.getSettings();
        // Wide viewport plus overview mode lays the page out at its own viewport width and zooms
        // out to fit the screen; JavaScript is enabled so the page's scripts run.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);

        // 设置WebView加载状态回调
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            // Loading the link here and returning true keeps navigation inside this WebView
            // instead of handing it to another app, and records the address. The first page,
            // loaded by setupWebView's own loadUrl call, is not recorded here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                currentUrl = url;
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.i("web:", ">>>>>>>>>> onReceivedTitle: " + title);
                // Logs the tracked address only when the page title equals this one string;
                // nothing on screen changes.
                if (title.equals("正文")) {
                    Log.i("web:", ">>>>>>>>>> onReceivedTitle.url: " + currentUrl);
                }
                super.onReceivedTitle(view, title);
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void initViews() {
        boxBody = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        webView = (WebView) findViewById(R.id.webview);
    }

    @Override
    public void initDatas(DataBundle savedInstanceState) {
        // A missing extra falls back to 0, so any value other than 1, including no extra at all,
        // opens the common-questions page.
        type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            titleText.setText("使用手册");
            url = CPApplication.API_BASE_URL + "index.php/index/publics/manual";
        } else {
            titleText.setText("常见问题");
            url = CPApplication.API_BASE_URL + "index.php/index/publics/issue";
        }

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
