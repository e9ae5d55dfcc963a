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
import com.kongzue.O000000o.O00000o0.O000000o_2;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.dialog.O00000Oo.O00000Oo_2;
import com.kongzue.dialog.O00000Oo.O00000o;
import com.kongzue.dialog.O00000Oo.O00000o0_2;

import org.json.JSONObject;

/**
 * Adds a subcontractor to a project by mobile number. The project comes from the pojId extra.
 */
@Level(level = R.layout.activity_add_company)
public class AddCompanyActivity extends BaseActivity {

    public String projectId = "";
    private LinearLayout bodyBox;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private EditText companyNameEdit;
    private LinearLayout addButton;

    @Override
    public void O000000o() {
        bodyBox = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        companyNameEdit = (EditText) findViewById(R.id.edit_company_name);
        addButton = (LinearLayout) findViewById(R.id.btn_add);
    }

    @Override
    public void O000000o(com.kongzue.baseframework.util.DataBundle intentData) {
        projectId = getIntent().getStringExtra("pojId");
        // A missing or empty id only shows a message. The screen stays open, so a later submit
        // would still send that id.
        if (projectId == null || projectId.isEmpty()) {
            O000000o((Object) "无效的项目");
        }
    }

    @Override
    public void O00000Oo() {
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
        // The field is checked only for exactly 11 characters; the content is not checked for
        // digits. Its value is sent as mobile.
        if (companyNameEdit.getText().toString().length() != 11) {
            O00000Oo_2.O000000o(O0000o0o, "错误", "请输入正确的手机号", "知道了", null);
            return;
        }

        // Every response path dismisses this progress dialog before showing a result. On success
        // it is dismissed directly; on failure showNetworkError does it.
        O00000o.O000000o(O0000o0o, "请稍候...");
        ApiClient.postSigned(O0000o0o, "index.php/project/publics/add_subcontractor",
                new O000000o_2().O000000o("mobile", companyNameEdit.getText().toString()).O000000o("projectid", projectId),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject responseObj) {
                        O00000o.O00000oO();
                        try {
                            if (responseObj.getInt("status") == 0) {
                                O00000Oo_2.O000000o(O0000o0o, "完成", "邀请分包商成功", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        // On success this also closes the subcontractor management
                                        // screen, if one is held in AppState.
                                        if (AppState.subcontractorManageActivity != null) {
                                            AppState.subcontractorManageActivity.finish();
                                        }
                                    }
                                });
                            } else {
                                O00000Oo_2.O000000o(O0000o0o, "错误", responseObj.getString("msg"), "确定", null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A reply missing status or msg is treated like a network failure and
                            // offers a retry.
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
     * Retry runs submitCompany again, so validation repeats and a new signed request is built.
     */
    private void showNetworkError() {
        O00000o.O00000oO();
        O00000o0_2.O000000o(O0000o0o, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitCompany();
            }
        });
    }
}
