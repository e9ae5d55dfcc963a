/*
 * Final step of setting up a work plan: takes projectid, scid, meid and polenumber from the
 * intent, adds a remark and posts them all to the plan endpoint. On success it clears
 * AppState.uploadPath, then closes this page and, if one is recorded, the activity held in
 * AppState.addWorkActivity. A server error closes only this page, while a request or parse failure
 * offers to resubmit.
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
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import org.json.JSONObject;

@Level(level = R.layout.activity_add_work_2)
public class AddWorkBActivity extends BaseActivity {

    //base layout
    private LinearLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;

    //widgets
    private EditText remarkInput;
    private LinearLayout finishButton;

    //logic params
    private String projectId;
    /**
     * Like the other ids, read once from the extras and passed to the request unchanged;
     * getStringExtra yields null when an extra is absent.
     */
    private String scId;
    private String meId;
    private String poleNumber;

    @Override
    public void initViews() {
        boxBody = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);

        remarkInput = (EditText) findViewById(R.id.edit_remarks);
        finishButton = (LinearLayout) findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        projectId = getIntent().getStringExtra("projectid");
        scId = getIntent().getStringExtra("scid");
        meId = getIntent().getStringExtra("meid");
        poleNumber = getIntent().getStringExtra("polenumber");
        // Logs every received id, to show which values the request will carry.
        log(">>>projectid=" + projectId + "\nscid=" + scId + "\nmeid=" + meId + "\npolenumber=" + poleNumber);
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Each tap starts a new submission; the wait dialog is meant to block input while it
              // runs.
              submitPlan();
            }
        });
    }

    private void submitPlan() {
        String remark = remarkInput.getText().toString();
        // An empty remark becomes "暂无", so the server always receives some text.
        if (remark.isEmpty()) remark = "暂无";

        // The length is checked after that substitution: a 141-character remark is refused with no
        // request, while 140 is accepted.
        if (remark.length() > 140) {
            MessageDialog.show(me, "警告", "备注不能超过140字", "知道了", null);
        } else {
            WaitDialog.show(me, "请稍候...");
            ApiClient.postSigned(
                    me,
                    "index.php/project/plan/add_plan",
                    new Parameter()
                            .add("projectid", projectId)
                            .add("scid", scId)
                            .add("meid", meId)
                            .add("polenumber", poleNumber)
                            .add("remark", remark),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject res) {
                            try {
                                // Dismissed first, so the wait dialog closes even if reading the
                                // reply throws.
                                WaitDialog.dismiss();
                                if (res.getInt("status") == 0) {
                                    MessageDialog.show(me, "完成", "已成功制定新计划", "确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Clears the stored upload path before closing this
                                            // page and the recorded earlier page, so no stale path
                                            // is left in AppState.
                                            AppState.uploadPath = "";
                                            finish();
                                            if (AppState.addWorkActivity != null) {
                                                //当前页面关闭后，记录的页面也同时关闭
                                                AppState.addWorkActivity.finish();
                                            }
                                        }
                                    });
                                } else {
                                    // On a server error, acknowledging the dialog closes only this
                                    // page; the recorded earlier page stays open.
                                    MessageDialog.show(me, "错误", res.getString("msg"), "知道了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // A reply missing status or msg is treated as a failed submission
                                // and offers a resubmit.
                                e.printStackTrace();
                                showPlanNetworkError();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            showPlanNetworkError();
                        }
                    }
            );
        }
    }

    /**
     * 计划制定失败后弹出提示，可重新提交
     */
    private void showPlanNetworkError() {
        // Resubmitting rereads the remark input, so any edit made after the failure is included.
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "计划制定失败，是否重新提交？", "重新提交", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submitPlan();
            }
        });
    }
}
