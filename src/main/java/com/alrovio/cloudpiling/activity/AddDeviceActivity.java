/*
 * Binds a device to the account by its number and a display name. The integer "type" from the
 * intent data picks the mode: 0 binds a mobile station and 1 binds a base station. The mode sets
 * the title and chooses the endpoint and parameter names. The scan button opens QRCodeActivity. On
 * each resume, a non-empty AppState.token is moved into the device id field. Submitting checks
 * that both fields are filled, then posts through ApiClient.postSigned. On success it records in
 * AppState and preferences that a device exists, and offers to add another or go back. Failures
 * open a retry dialog that runs the submit again.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import org.json.JSONObject;

@Level(level = R.layout.activity_add_device)
public class AddDeviceActivity extends BaseActivity {

    private LinearLayout bodyBox;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private EditText deviceIdEdit;
    private ImageView scanButton;
    private EditText deviceNameEdit;
    private LinearLayout finishButton;
    /**
     * Mode read once in initDatas and used again by submitDevice: 0 selects the mobile station
     * endpoint and 1 the base station endpoint.
     */
    int deviceType;

    @Override
    public void initViews() {
        bodyBox = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        deviceIdEdit = (EditText) findViewById(R.id.edit_deviceId);
        scanButton = (ImageView) findViewById(R.id.btn_scan_deviceId);
        deviceNameEdit = (EditText) findViewById(R.id.edit_deviceName);
        finishButton = (LinearLayout) findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle intentData) {
        deviceType = intentData.getInt("type");
        // For values other than 0 and 1 the title keeps whatever the layout defines.
        switch (deviceType) {
            case 0:
                titleText.setText("绑定移动站");
                break;
            case 1:
                titleText.setText("绑定基准站");
                break;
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
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDevice();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(me, QRCodeActivity.class));
            }
        });
    }

    /**
     * Uses AppState.token as a one-shot hand-off slot. A non-empty value is copied into the id
     * field and reset to "", so it is applied only once. The token must not be null, since isEmpty
     * is called on it directly.
     */
    @Override
    protected void onResume() {
        if (!AppState.token.isEmpty()) {
            deviceIdEdit.setText(AppState.token);
            AppState.token = "";
        }
        super.onResume();
    }

    private void submitDevice() {
        // Checks the id before the name and shows only the first error found. Both checks test
        // only for emptiness, so a value of spaces passes.
        if (deviceIdEdit.getText().toString().isEmpty()) {
            MessageDialog.show(me, "错误", "请输入正确的设备编号", "知道了", null);
        } else if (deviceNameEdit.getText().toString().isEmpty()) {
            MessageDialog.show(me, "错误", "请输入正确的名称", "知道了", null);
        } else {
            WaitDialog.show(me, "请稍候...");
            // The two cases differ only in endpoint and parameter names: type 0 sends
            // equipment_number and equipment_name, type 1 sends bs_number and basestation_name.
            switch (deviceType) {
                case 0:
                    ApiClient.postSigned(me, "index.php/equipment/Index/bind",
                            new Parameter().add("equipment_number", deviceIdEdit.getText().toString())
                                    .add("equipment_name", deviceNameEdit.getText().toString()),
                            new JsonResponseListener() {
                                @Override
                                public void onResponse(JSONObject responseObj) {
                                    WaitDialog.dismiss();
                                    try {
                                        // Status 0 means the binding succeeded. Any other status
                                        // shows the server's msg, and getInt or getString throwing
                                        // on a missing key falls into the retry path below.
                                        if (responseObj.getInt("status") == 0) {
                                            // "Continue adding" clears both fields and focuses the
                                            // id field, so the same screen can bind the next
                                            // device. "Return" finishes the screen.
                                            SelectDialog.show(me, "成功", "已成功绑定桩机，是否继续添加", "继续添加", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deviceNameEdit.setText("");
                                                    deviceIdEdit.setText("");
                                                    deviceIdEdit.requestFocus();
                                                }
                                            }, "返回", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                            // These flags are set right after the dialog is shown,
                                            // before the user picks an option. They are kept in
                                            // memory and also stored as is_create = 1 under the
                                            // "user" preferences. ApiClient clears that preference
                                            // group on a status 4 reply.
                                            AppState.isCreated = true;
                                            Preferences.getInstance().setInt(me, "user", "is_create", 1);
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
                    break;
                case 1:
                    // Same success, error and retry handling as case 0, aimed at the base station
                    // endpoint.
                    ApiClient.postSigned(me, "index.php/equipment/index/bindBasestation",
                            new Parameter().add("bs_number", deviceIdEdit.getText().toString())
                                    .add("basestation_name", deviceNameEdit.getText().toString()),
                            new JsonResponseListener() {
                                @Override
                                public void onResponse(JSONObject responseObj) {
                                    WaitDialog.dismiss();
                                    try {
                                        if (responseObj.getInt("status") == 0) {
                                            SelectDialog.show(me, "成功", "已成功绑定桩机，是否继续添加", "继续添加", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deviceNameEdit.setText("");
                                                    deviceIdEdit.setText("");
                                                    deviceIdEdit.requestFocus();
                                                }
                                            }, "返回", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                            // The same created flags are set for a base station,
                                            // so either device type marks the account as having a
                                            // device.
                                            AppState.isCreated = true;
                                            Preferences.getInstance().setInt(me, "user", "is_create", 1);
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
                    break;
            }
        }
    }

    /**
     * Dismisses the wait dialog, which may still be showing when the ErrorCallback fires. Retry
     * re-runs submitDevice, which re-reads both fields, so edits made while the dialog was open
     * are used.
     */
    private void showNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitDevice();
            }
        });
    }
}
