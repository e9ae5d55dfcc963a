/*
 * Shows a project's pile map in a WebView and either hands a value chosen in the page back through
 * AppState or lets an admin import or revoke drawings. The views bound in initViews are used by
 * initDatas. initDatas reads the intent extras, warns when no drawing exists (asking the server
 * through checkPoleStatus when no "polenNum" extra was given), sets the title and moreButton, then
 * configures the WebView and loads mapUrl. setEvents gives moreButton its action, which depends on
 * entryMode. onResume reloads the same mapUrl once each time AppState.isLoggedIn has been set.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.SelectDialog;

import org.json.JSONObject;

@Level(level = R.layout.activity_select_polen)
public class SelectPolenActivity extends BaseActivity {

    /**
     * Taken from the "pojId" extra and sent to check_pole, put into mapUrl and passed on to
     * SelectMapActivity.
     */
    public String projectId = "";
    public String roleId = "";
    public String token = "";
    /**
     * Stays null when the caller passes no "polenNum" extra, which makes initDatas ask the server
     * instead; an empty string or "0" counts as no drawing.
     */
    public String polenNum = "";
    /**
     * 0 makes moreButton return the page's get_data() result; any other value makes it open the
     * import/revoke menu. Only the value 1 gets the map-view title and button handling in
     * initDatas.
     */
    private int entryMode = 0;
    private String isAdmin = "";
    private boolean isBuilding;
    /**
     * Last URL sent through shouldOverrideUrlLoading; it is only written to the log.
     */
    private String currentUrl = "";
    /**
     * Built once in initDatas and loaded again by onResume.
     */
    private String mapUrl = "";

    private void checkPoleStatus() {
        // Posts the project id to check_pole and reads data.list.num. A missing key throws inside
        // the try and is only printed, and request errors are ignored, so on failure the screen
        // shows no message.
        ApiClient.postSigned(me, "index.php/project/ajax/check_pole", new Parameter()
                        .add("projectid", projectId),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            JSONObject data = object.getJSONObject("data");
                            JSONObject list = data.getJSONObject("list");
                            int num = list.getInt("num");
                            if (num == 0) {
                                // Role "2" together with isAdmin "1" is the admin check used
                                // throughout; admins get a different toast from other users.
                                if (roleId.equals("2") && isAdmin.equals("1")) {
                                    toast("请先在设置中上传图纸");
                                } else {
                                    toast("暂未上传图纸，请联系项目创建者");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {

                    }
                });
    }

    /**
     * View绑定
     */
    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private TextView moreButton;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void initViews() {
        boxBody = this.findViewById(R.id.box_body);
        statusBar = this.findViewById(R.id.sys_statusBar);
        backButton = this.findViewById(R.id.btn_back);
        titleText = this.findViewById(R.id.txt_title);
        moreButton = this.findViewById(R.id.btn_more);
        webView = this.findViewById(R.id.webView);
        progressBar = this.findViewById(R.id.progressBar1);
    }

    @Override
    public void initDatas(DataBundle dataBundle) {
        projectId = getIntent().getStringExtra("pojId");
        roleId = getIntent().getStringExtra("roleId");
        isAdmin = getIntent().getStringExtra("isAdmin");
        polenNum = getIntent().getStringExtra("polenNum");

        // The stored login token is read from the "user" preferences and is sent to the page only
        // inside the mapUrl query.
        token = Preferences.getInstance().getString(me, "user", "token");
        entryMode = getIntent().getIntExtra("entryMode", 0);
        isBuilding = getIntent().getBooleanExtra("isBuilding", false);

        // Three cases: extra absent means a server check; for a building project, empty or "0"
        // warns; for a project that is not building, the drawing button is hidden.
        if (polenNum == null) {
            checkPoleStatus();
        } else {
            if (isBuilding) {
                if (polenNum.isEmpty() || polenNum.equals("0")) {
                    if (roleId.equals("2") && isAdmin.equals("1")) {
                        // moreButton is shown before the dialog so the dialog's button has
                        // something to click.
                        moreButton.setVisibility(View.VISIBLE);
                        SelectDialog.show(me, "暂无图纸", "图纸上传方式\n" +
                                        "1.使用电脑登录" + CPApplication.IMAGE_BASE_URL + "，并上传图纸文件\n" +
                                        "2.在 app 的【桩位图 - 选择图纸】内选择正确图纸即可\n" +
                                        "3.支持图纸覆盖上传，已施工的桩位依然保留",
                                "选择图纸", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog button runs whatever listener setEvents()
                                        // placed on moreButton, so both paths open the same menu.
                                        moreButton.callOnClick();
                                    }
                                });
                    } else {
                        toast("暂未上传图纸，请联系项目创建者");
                    }
                }
            } else {
                // For entryMode 1 the block below sets the visibility again, so this value stays
                // only for other modes.
                moreButton.setVisibility(View.GONE);
            }
        }

        // For example, token "t1" and project "42" give API_BASE_URL +
        // "index.php/index/login/map?token=t1&projectid=42". entryMode 1 builds the same string.
        mapUrl = CPApplication.API_BASE_URL + "index.php/index/login/map?token=" + token + "&projectid=" + projectId;
        if (entryMode == 1) {
            mapUrl = CPApplication.API_BASE_URL + "index.php/index/login/map?token=" + token + "&projectid=" + projectId;

            log(">>>roleId" + roleId + "\n" +
                    "isAdmin=" + isAdmin);

            // Only an admin on a building project gets the edit button and the map title in this
            // mode. Everyone else has the button hidden here, even if it was shown above.
            if (roleId.equals("2") && isAdmin.equals("1") && isBuilding) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setText("编辑图纸");
                titleText.setText("桩位图");
            } else {
                moreButton.setVisibility(View.GONE);
            }
        } else {
            titleText.setText("选择桩位");
        }

        assert webView != null;
        WebSettings webSettings = webView.getSettings();
        // Wide viewport with overview mode lets the map page fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//加载网页时不缓存
        webSettings.setJavaScriptEnabled(true);//允许使用js
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {// 页面结束
                // The bar was made visible just before loadUrl, here and in onResume.
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload fires for each failing resource request, not only for the main
                // page.
                onWebLoadError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded again in this same WebView and recorded in currentUrl;
                // returning true tells the WebView that the app handled the navigation.
                webView.loadUrl(url);
                currentUrl = url;
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.i("web:", ">>>>>>>>>> onReceivedTitle: " + title);
                // Only for a page with this exact title is the last routed URL logged.
                if (title.equals("正文")) {
                    Log.i("web:", ">>>>>>>>>> onReceivedTitle.url: " + currentUrl);
                }
                super.onReceivedTitle(view, title);
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(mapUrl);
    }

    private void onWebLoadError() {

    }

    @Override
    public void setEvents() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entryMode == 0) {
                    // The page's get_data() result comes back JSON-encoded. For example,
                    // "\"a/b.png\"" (length 11) becomes a/b.png after the outer characters and all
                    // quotes are stripped. A result of length 2 or less, such as an empty string,
                    // or no result at all (null), leaves the screen open.
                    webView.evaluateJavascript("javascript:get_data()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (value.length() > 2 && !value.equals("null")) {
                                String temp = value.substring(1, value.length() - 1).replaceAll("\"", "");
                                log(">>>" + temp);
                                // The choice is passed back through the shared
                                // AppState.uploadPath, not through setResult.
                                AppState.uploadPath = temp;
                                finish();
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(me);
                    // Item 0 opens SelectMapActivity with action "select" and item 1 with action
                    // "delete"; both pass the project id as "pojId".
                    builder.setItems(new CharSequence[]{"导入图纸", "撤销图纸"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    startActivity(new Intent(me, SelectMapActivity.class).putExtra("pojId", projectId).putExtra("action", "select"));
                                    break;
                                case 1:
                                    startActivity(new Intent(me, SelectMapActivity.class).putExtra("pojId", projectId).putExtra("action", "delete"));
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the shared path first means leaving by the back button never hands back
                // a value from an earlier selection.
                AppState.uploadPath = "";
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // The flag is reset right after the reload, so a later resume does not reload the map
        // again until something sets it.
        if (AppState.isLoggedIn) {
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(mapUrl);
            AppState.isLoggedIn = false;
        }
        super.onResume();
    }
}
