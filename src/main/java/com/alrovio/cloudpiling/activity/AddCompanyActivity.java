/*
 * Lets the user add a subcontractor to a project by phone number. The project id comes from the
 * launching intent's "pojId" extra. The add button sends the entered number and that id through
 * ApiClient.postSigned. Status 0 shows a success dialog, and confirming it closes this screen and
 * the subcontractor management activity kept in AppState. Any other status shows the server's msg.
 * Request or parse failures open a retry dialog that calls submitCompany again.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import org.json.JSONObject;

@Level(level = R.layout.activity_add_company)
public class AddCompanyActivity extends BaseActivity {

    /**
     * Starts as "" but is replaced in initDatas, and becomes null when the intent has no "pojId"
     * extra.
     */
    public String projectId = "";
    private LinearLayout bodyBox;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private EditText companyNameEdit;
    private LinearLayout addButton;

    @Override
    public void initViews() {
        bodyBox = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        companyNameEdit = (EditText) findViewById(R.id.edit_company_name);
        addButton = (LinearLayout) findViewById(R.id.btn_add);
    }

    @Override
    public void initDatas(DataBundle intentData) {
        // Reads the raw intent rather than the supplied DataBundle; getStringExtra returns null
        // when the extra is absent.
        projectId = getIntent().getStringExtra("pojId");
        // Only a toast is shown here; the screen stays open and the add button still works.
        if (projectId == null || projectId.isEmpty()) {
            toast("无效的项目");
        }
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCompany();
            }
        });
    }

    private void submitCompany() {
        // Accepts only exactly 11 characters and does not check that they are digits;
        // "12345678901" passes, while "1380013800" (10 characters) shows the error dialog and
        // sends nothing.
        if (companyNameEdit.getText().toString().length() != 11) {
            MessageDialog.show(me, "错误", "请输入正确的手机号", "知道了", null);
            return;
        }

        // The wait dialog stays up until the response handler or showNetworkError dismisses it.
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/publics/add_subcontractor",
                new Parameter().add("mobile", companyNameEdit.getText().toString()).add("projectid", projectId),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject responseObj) {
                        WaitDialog.dismiss();
                        try {
                            // getInt throws JSONException when "status" is missing, which the
                            // catch below treats as a network error.
                            if (responseObj.getInt("status") == 0) {
                                MessageDialog.show(me, "完成", "邀请分包商成功", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        // The management activity reference can be null when that
                                        // screen was never opened, so it is checked before finish.
                                        if (AppState.subcontractorManageActivity != null) {
                                            AppState.subcontractorManageActivity.finish();
                                        }
                                    }
                                });
                            } else {
                                MessageDialog.show(me, "错误", responseObj.getString("msg"), "确定", null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showNetworkError();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        showNetworkError();
                    }
                }
        );
    }

    /**
     * Dismisses the wait dialog first, because the ErrorCallback path reaches here without
     * dismissing it. Retry re-runs submitCompany, which validates the current field text again
     * before posting.
     */
    private void showNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitCompany();
            }
        });
    }
}
