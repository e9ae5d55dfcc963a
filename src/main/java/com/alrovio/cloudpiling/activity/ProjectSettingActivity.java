/*
 * Lets the user rename a project or archive it, using the name and id passed as intent extras
 * under "pojName" and "pojId". initViews binds the widgets that initDatas then fills, and
 * setEvents wires the two actions. Both send a signed POST through ApiClient.postSigned and branch
 * on the response's status field: 0 shows a success dialog that closes the screen, any other value
 * shows the server's msg, and a transport error or unreadable reply opens a retry dialog that
 * repeats the same request. Archiving also closes AppState.currentActivity when one is set.
 */
package com.alrovio.cloudpiling.activity;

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

@Level(level = R.layout.activity_project_setting)
public class ProjectSettingActivity extends BaseActivity {

    private LinearLayout bodyBox, statusBar;

    private ImageView backButton, moreButton;
    private TextView titleText;

    private EditText projectNameEdit;

    private TextView saveNameButton;

    private TextView finishButton;

    /**
     * The name as it arrived; saveProjectName compares the edited text against it to reject an
     * unchanged name.
     */
    public String projectName = "";
    public String projectId = "";

    @Override
    public void initViews() {
        bodyBox = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);

        projectNameEdit = findViewById(R.id.edit_project_name);
        saveNameButton = findViewById(R.id.btn_saveProjectName);

        finishButton = findViewById(R.id.btn_finishProject);
    }

    @Override
    public void initDatas(DataBundle parameter) {
        // Values come from the intent extras, not from the DataBundle argument, and
        // projectNameEdit must already be bound by initViews.
        projectName = getIntent().getStringExtra("pojName");
        projectId = getIntent().getStringExtra("pojId");
        // Unlike the tolerance screen, an invalid id only shows a toast; this screen stays open.
        if (projectId != null && !projectId.isEmpty()) {
            projectNameEdit.setText(projectName);
        } else {
            toast("无效的项目");
        }
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(view -> finish());

        saveNameButton.setOnClickListener(view -> saveProjectName());

        // Archiving needs confirmation, and only the confirm button of the SelectDialog calls
        // finishProject.
        finishButton.setOnClickListener(view ->
                SelectDialog.show(me, "归档", "确定要归档本项目？此操作不可撤销", "确定归档", (dialogInterface, i) -> {
                    finishProject();
                }));
    }

    private void finishProject() {
        // The wait dialog is dismissed on every callback path: directly in onResponse, or through
        // showFinishError on a transport error.
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/index/project_finish", new Parameter().add("projectid", projectId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject object) {
                WaitDialog.dismiss();
                try {
                    int status = object.getInt("status");
                    // Status 0 means success; any other value is explained by the server's msg
                    // field.
                    if (status == 0) {
                        MessageDialog.show(me, "成功", "归档项目成功", "确定", (dialogInterface, i) -> {
                            // Confirming success closes AppState.currentActivity, if set, and then
                            // this screen.
                            if (AppState.currentActivity != null) {
                                AppState.currentActivity.finish();
                            }
                            finish();
                        });
                    } else {
                        String msg = object.getString("msg");
                        MessageDialog.show(me, "错误", msg, "确定", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showFinishError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showFinishError();
            }
        });
    }

    /**
     * Retry calls finishProject again with the same projectId; the cancel button does nothing and
     * leaves the screen open.
     */
    private void showFinishError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", (dialogInterface, i) -> {
            finishProject();
        }, "取消", (dialogInterface, i) -> {
        });
    }

    /**
     * Checks run in order: an unchanged name is rejected, then a length outside 5 to 30
     * characters, both bounds allowed; e.g. a 4-character name fails and a 6-character one is
     * sent.
     */
    private void saveProjectName() {
        if (projectNameEdit.getText().toString().equals(projectName)) {
            MessageDialog.show(me, "错误", "项目名称不能与现有名称相同", "知道了", null);
        } else if (projectNameEdit.getText().toString().length() < 5 || projectNameEdit.getText().toString().length() > 30) {
            MessageDialog.show(me, "错误", "项目名称字数不能小于5个字，大于30个字", "知道了", null);
        } else {
            WaitDialog.show(me, "请稍候...");
            // The request sends the field's current text; a retry from showSaveError calls this
            // method again, so the text is re-read and re-validated before sending.
            ApiClient.postSigned(me, "index.php/project/index/set_project_name", new Parameter()
                            .add("projectid", projectId)
                            .add("name", projectNameEdit.getText().toString()),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject object) {
                            WaitDialog.dismiss();
                            try {
                                int status = object.getInt("status");
                                if (status == 0) {
                                    // On success the screen closes without updating projectName.
                                    MessageDialog.show(me, "成功", "项目名称修改成功", "确定", (dialogInterface, i) -> {
                                        finish();
                                    });
                                } else {
                                    String msg = object.getString("msg");
                                    MessageDialog.show(me, "错误", msg, "确定", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSaveError();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            showSaveError();
                        }
                    });
        }
    }

    private void showSaveError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", (dialogInterface, i) -> {
            saveProjectName();
        }, "取消", (dialogInterface, i) -> {
        });
    }
}
