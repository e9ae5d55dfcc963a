/*
 * Lets a user invite people into a project, in one of two modes. With type 0 (the default), each
 * typed phone number is checked against the server; if the number is registered and not already in
 * the project, it joins a pending list shown in a ListView, and the finish button sends all
 * collected numbers in one request. With type 1, the add step is hidden and the finish button
 * sends the single typed number as a driver invite. initViews binds the widgets, initDatas reads
 * the intent extras and adjusts the texts, and setEvents wires the buttons, in the BaseActivity
 * lifecycle order. The lists mobiles and userNames are created on the first successful check and
 * must stay index-aligned, because removal by position edits both. Request or parsing failures
 * open a retry dialog that reruns the same request method.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.adapter.StringListAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.ItemActionListener;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 项目成员邀请
 * type=0 邀请成员
 * type=1 邀请机手
 */
@Level(level = R.layout.activity_add_user)
public class AddUserActivity extends BaseActivity {

    //base layout
    private LinearLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;

    //widgets
    private TextView passButton;
    private TextView introduceText;
    private EditText phoneInput;
    private TextView addButton;
    private LinearLayout invitedBox;
    private LinearLayout addUserBox;
    private ListView userList;
    private LinearLayout finishButton;

    //logic params
    private String projectId = "";
    /**
     * When true, the pass button is shown, and leaving by the back button or system back asks for
     * confirmation first.
     */
    private boolean fromAddProject = false;
    /**
     * 0 invites members and 1 invites a driver; submitInvite sends nothing for any other value.
     */
    private int inviteType;
    /**
     * Parallel to userNames: index i of both lists belongs to the same invitee. Both stay null
     * until the first status-0 reply from the register check.
     */
    private List<String> mobiles;
    private List<String> userNames;
    /**
     * Created once, on the first status-0 check reply; later replies only call
     * notifyDataSetChanged on it.
     */
    private StringListAdapter userAdapter;

    @Override
    public void initViews() {
        boxBody = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);

        passButton = (TextView) findViewById(R.id.btn_pass);
        introduceText = (TextView) findViewById(R.id.txt_introduce);
        phoneInput = (EditText) findViewById(R.id.edit_addUserPhone);
        addButton = (TextView) findViewById(R.id.btn_add);
        invitedBox = (LinearLayout) findViewById(R.id.box_invited);
        addUserBox = (LinearLayout) findViewById(R.id.box_addUser);
        userList = (ListView) findViewById(R.id.list_addUser);
        finishButton = (LinearLayout) findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        // A missing "type" extra falls back to 0, member mode.
        this.inviteType = getIntent().getIntExtra("type", 0);
        this.projectId = getIntent().getStringExtra("projectid");
        this.fromAddProject = getIntent().getBooleanExtra("intentFromAddProject", false);

        if (projectId == null || projectId.isEmpty()) {
            toast("项目id获取失败");
            finish();
        }

        // Driver mode hides the add button, so no pending list is built and submitInvite sends the
        // number still in phoneInput.
        if (inviteType == 1) {
            titleText.setText("邀请机手");
            introduceText.setText("邀请已注册机手端的用户加入本项目");
            addButton.setVisibility(View.GONE);
        }

        if (fromAddProject) {
            passButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEvents() {
        // Leaving through pass needs confirmation; choosing "是" closes the page without sending
        // any invite.
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDialog.show(me, "提示", "确定先不邀请成员吗？", "是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirmation rule as onBackPressed, so both ways out behave alike.
                if (fromAddProject) {
                    SelectDialog.show(me, "提示", "确定先不邀请成员吗？", "是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhoneAndAdd();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInvite();
            }
        });
    }

    /**
     * 提交当前页所有的邀请
     */
    private void submitInvite() {
        if (inviteType == 0) {
            // Member mode needs at least one collected invitee; otherwise an error dialog is shown
            // and no request is made.
            if (userNames != null && !userNames.isEmpty()) {
                // 多个手机号以"@"拼接
                String mobileList = "";
                // Joins the numbers with "@": for ["A", "B", "C"], the first pass sets "A", the
                // second sets "A@B" and the third sets "A@B@C".
                for (String mobile : mobiles) {
                    if (!mobileList.isEmpty()) mobile = mobileList + "@" + mobile;
                    mobileList = mobile;
                }

                // Dismissed in onResponse, or in showInviteNetworkError on failure.
                WaitDialog.show(me, "请稍候");
                ApiClient.postSigned(
                        me,
                        "index.php/project/Publics/invite_member",
                        new Parameter()
                                .add("projectid", projectId)
                                .add("mobiles", mobileList),
                        new JsonResponseListener() {
                            @Override
                            public void onResponse(JSONObject res) {
                                WaitDialog.dismiss();
                                try {
                                    // Status 0 is success and the confirming dialog closes the
                                    // page. Any other status shows the server's msg and keeps the
                                    // page open with the list intact.
                                    if (res.getInt("status") == 0) {
                                        MessageDialog.show(me, "完成", "已完成邀请", "确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        });

                                    } else {
                                        MessageDialog.show(me, "错误", res.getString("msg"), "知道了", null);
                                    }
                                } catch (Exception e) {
                                    // A reply missing status or msg is handled like a network
                                    // failure and offers a retry.
                                    e.printStackTrace();
                                    showInviteNetworkError();
                                }
                            }
                        }, new ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                showInviteNetworkError();
                            }
                        }
                );
            } else {
                MessageDialog.show(me, "错误", "请至少添加一个受邀请用户", "知道了", null);
            }
        } else if (inviteType == 1){
            // Only the length is checked; any 11-character input is sent as the driver's number.
            if (phoneInput.getText().toString().length() != 11) {
                MessageDialog.show(me, "错误", "请输入正确的手机号", "知道了", null);
            } else {
                WaitDialog.show(me, "请稍候");
                ApiClient.postSigned(
                        me,
                        "index.php/project/Publics/invite_driver",
                        new Parameter()
                                .add("projectid", projectId)
                                .add("mobile", phoneInput.getText().toString()),
                        new JsonResponseListener() {
                            @Override
                            public void onResponse(JSONObject res) {
                                WaitDialog.dismiss();
                                try {
                                    if (res.getInt("status") == 0) {
                                        MessageDialog.show(me, "完成", "已完成邀请", "确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        });
                                    } else {
                                        MessageDialog.show(me, "错误", res.getString("msg"), "知道了", null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showInviteNetworkError();
                                }
                            }
                        }, new ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                showInviteNetworkError();
                            }
                        }
                );
            }
        }
    }

    /**
     * 邀请请求失败后的提示
     */
    private void showInviteNetworkError() {
        // Needed because the ErrorCallback path never reaches the dismiss in onResponse. Retry
        // calls submitInvite again with the current list or input.
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submitInvite();
            }
        });
    }

    /**
     * 检测邀请用户的手机号是否已注册，并加入待邀请列表
     */
    private void checkPhoneAndAdd() {
        // A length of 11 already rules out empty input; bad input is rejected before any request.
        if (phoneInput.getText().toString().isEmpty() || phoneInput.getText().toString().length() != 11) {
            MessageDialog.show(me, "错误", "请输入正确的手机号", "知道了", null);
            return;
        }

        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(
                me,
                "index.php/member/Publics/check_member_register",
                new Parameter()
                        .add("mobile", phoneInput.getText().toString())
                        .add("projectid", projectId),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject res) {
                        WaitDialog.dismiss();
                        try {
                            if (res.getInt("status") == 0) {
                                // Lazy creation keeps both lists null until a check succeeds.
                                if (userNames == null) userNames = new ArrayList<>();
                                if (mobiles == null) mobiles = new ArrayList<>();

                                boolean isExist = false;
                                // Compares the typed number with every collected one, so the same
                                // number cannot enter the list twice.
                                for (String mobile : mobiles) {
                                    if (mobile.equals(phoneInput.getText().toString())) {
                                        isExist = true;
                                    }
                                }

                                String retStr = res.getString("msg");
                                // is_register under data.list: 0 means not registered, 1 means
                                // registered, and other values show msg with a not-registered
                                // fallback text.
                                int isRegister = res.getJSONObject("data").getJSONObject("list").getInt("is_register");
                                if (isRegister == 0) {
                                    MessageDialog.show(me, "提示", "邀请用户未注册", "知道了", null);
                                } else if (isRegister == 1) {
                                    int exist = res.getJSONObject("data").getJSONObject("list").getInt("exist");
                                    // exist 0 means not yet in the project, so the number and
                                    // truename are appended together to keep the indexes aligned.
                                    // 1 means already a member; other values show msg with a
                                    // fallback text.
                                    if (exist == 0) {
                                        if (!isExist) {
                                            mobiles.add(phoneInput.getText().toString());
                                            userNames.add(res.getJSONObject("data").getJSONObject("list").getString("truename"));
                                        } else {
                                            MessageDialog.show(me, "提示", "请勿重复添加", "知道了", null);
                                        }
                                    } else if (exist == 1) {
                                        MessageDialog.show(me, "提示", "邀请用户已在项目中", "知道了", null);
                                    } else {
                                        if (retStr.isEmpty()) retStr = "邀请用户已在项目中";
                                        MessageDialog.show(me, "提示", retStr, "知道了", null);
                                    }
                                } else {
                                    if (retStr.isEmpty()) retStr = "邀请用户未注册";
                                    MessageDialog.show(me, "提示", retStr, "知道了", null);
                                }

                                // Reached after any status-0 reply, even one that added nothing.
                                // The delete callback receives a position and removes that index
                                // from both lists.
                                if (userAdapter == null) {
                                    userAdapter = new StringListAdapter(me, R.layout.item_user, userNames, new ItemActionListener() {
                                        @Override
                                        public void onItemAction(int plusNum) {
                                            userNames.remove(plusNum);
                                            mobiles.remove(plusNum);
                                            userAdapter.notifyDataSetChanged();
                                            updateInvitedVisibility();
                                        }
                                    });
                                    userList.setAdapter(userAdapter);
                                } else {
                                    userAdapter.notifyDataSetChanged();
                                }
                                // After every status-0 reply, the list section's visibility and
                                // the ListView's height are refreshed and the input is cleared for
                                // the next number.
                                updateInvitedVisibility();
                                ListViewHelper.setListViewHeight(me, userList, 50);
                                phoneInput.setText("");
                            } else {
                                MessageDialog.show(me, "错误", res.getString("msg"), "知道了", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A reply lacking the expected data, status or msg fields ends here
                            // and offers to repeat the check.
                            showCheckNetworkError();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        showCheckNetworkError();
                    }
                });
    }

    /**
     * 检测用户注册请求失败时的重试框
     */
    private void showCheckNetworkError() {
        // Retry reruns checkPhoneAndAdd, which reads whatever phoneInput holds at that moment.
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkPhoneAndAdd();
            }
        });
    }

    /**
     * 刷新列表版块的显示状态
     */
    private void updateInvitedVisibility() {
        // The invited section is hidden while no invitee is collected, including after the last
        // one is removed.
        if (userNames == null || userNames.isEmpty()) {
            invitedBox.setVisibility(View.GONE);
        } else {
            invitedBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // System back follows the same confirmation rule as the back button.
        if (fromAddProject) {
            SelectDialog.show(me, "提示", "确定先不邀请成员吗？", "是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }
}
