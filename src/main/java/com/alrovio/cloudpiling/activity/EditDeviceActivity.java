/*
 * Lets the user rename or delete one device record, either a base station or a mobile station,
 * chosen by a boolean extra on the launching intent. The id, flag, name and number are read from
 * that intent, shown in the views, and then the back, save and delete buttons are wired. Each
 * action shows a wait dialog and posts a signed request through ApiClient, sending the id under
 * mbid for a base station or meid for a mobile station. A reply with status 0 sets
 * AppState.isCreated and shows a success dialog whose button closes the activity. Any other status
 * shows the server's msg, while a failed call or an unreadable reply opens a retry dialog that
 * sends the same kind of request again.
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

/**
 * The activity_edit_device layout supplies every view id looked up in initViews.
 */
@Level(level = R.layout.activity_edit_device)
public class EditDeviceActivity extends BaseActivity {
    
    private LinearLayout
            boxBody,
            statusBar;
    
    private ImageView
            backButton,
            moreButton;
    
    private TextView
            titleText,
            deviceIdText,
            saveButton,
            deleteButton;
    
    private EditText deviceNameEdit;
    
    /**
     * Key of the record being edited, sent as mbid for a base station or meid for a mobile
     * station; -1 means the intent carried no id.
     */
    private int deviceId;
    
    /**
     * Assigned only here and in initDatas, so after that it stays fixed. It selects the title, the
     * confirmation text, the endpoints and the retry targets.
     */
    private boolean isBaseStation = false;
    
    /**
     * Values as received from the intent, used for the views and the delete prompt; editing the
     * name field never writes back into deviceName.
     */
    private String
            deviceName,
            deviceNumber;
    
    /**
     * Only caches view references. initDatas and setEvents dereference these fields, so calling
     * either of them before this would throw NullPointerException.
     */
    @Override
    public void initViews() {
        
        boxBody = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        deviceIdText = (TextView) findViewById(R.id.edit_deviceId);
        deviceNameEdit = (EditText) findViewById(R.id.edit_deviceName);
        saveButton = (TextView) findViewById(R.id.btn_save);
        deleteButton = (TextView) findViewById(R.id.btn_deleteDevice);
        
    }
    
    @Override
    public void initDatas(DataBundle savedInstanceState) {
        // getIntExtra returns the default -1 when the intent has no id extra, and the check below
        // treats that as invalid, toasting and asking the activity to close.
        deviceId = getIntent().getIntExtra("id", -1);
        isBaseStation = getIntent().getBooleanExtra("isBaseStation", false);
        if (deviceId == -1) {
            toast("桩机ID无效");
            finish();
        }
        deviceName = getIntent().getStringExtra("name");
        deviceNumber = getIntent().getStringExtra("deviceNumber");
        // Warns only when both extras are missing; a single missing value passes silently, and the
        // screen stays open either way. A null value set into a view below shows as empty text.
        if (deviceName == null && deviceNumber == null) {
            toast("桩机名称或编号无效");
        }
        // Only the base-station case sets the title; for a mobile station the text given to
        // txt_title by the layout stays.
        if (isBaseStation) {
            titleText.setText("修改基准站");
        }
        // The id view shows deviceNumber, not the numeric deviceId that the requests send.
        deviceIdText.setText(deviceNumber);
        deviceNameEdit.setText(deviceName);
    }
    
    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Save dispatches on the fixed flag; each update method checks the typed name itself
        // before sending anything.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBaseStation) {
                    updateBaseStationName();
                } else {
                    updateDeviceName();
                }
            }
        });
        
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Both branches show the same two-button prompt and differ only in the station
                // word and the delete method run on confirm. A null name or number is printed as
                // the text null by string concatenation, e.g. name null and number A1 give
                // null(A1).
                if (isBaseStation) {
                    SelectDialog.show(me,
                            "提示",
                            "确定要删除基准站" + deviceName + "(" + deviceNumber + ")" + "吗？",
                            "删除",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteBaseStation();
                                }
                            },
                            "取消",
                            new DialogInterface.OnClickListener() {
                                // Cancel sends no request and leaves the screen as it was.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                
                                }
                            }
                    );
                } else {
                    SelectDialog.show(me,
                            "提示",
                            "确定要删除移动站" + deviceName + "(" + deviceNumber + ")" + "吗？",
                            "删除",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteMobileStation();
                                }
                            },
                            "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                
                                }
                            }
                    );
                }
                
            }
        });
        
    }
    
    /**
     * Sends the id as mbid to the base-station delete endpoint. Status 0 sets AppState.isCreated
     * and closes the screen once the success dialog is confirmed; any other status shows the
     * server's msg and keeps the screen open; a failed call or a reply without a readable status
     * goes to showNetworkErrorForDelete.
     */
    private void deleteBaseStation() {
        // Every call with the wait text is matched by WaitDialog.dismiss() as the first step of
        // both the response and the error callback.
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me,
                "index.php/equipment/index/deleteBasestation",
                new Parameter().add("mbid", deviceId + ""),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        WaitDialog.dismiss();
                        try {
                            // getInt throws JSONException when status is missing or cannot be read
                            // as a number, which lands in the catch below and is reported as a
                            // network problem rather than a server error.
                            if (data.getInt("status") == 0) {
                                // The flag is set before the dialog appears, so it is already true
                                // even if the user leaves without pressing the button.
                                AppState.isCreated = true;
                                log(">>>CacheSet.refreshDeviceSettingListFlag =" + AppState.isCreated);
                                MessageDialog.show(me,
                                        "成功",
                                        "删除基准站成功",
                                        "确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            } else {
                                // A non-zero status offers no retry. The text comes from the
                                // reply's msg field; if msg is absent, getString throws and the
                                // catch opens the retry dialog instead.
                                MessageDialog.show(me,
                                        "错误",
                                        data.getString("msg"),
                                        "确定",
                                        null);
                            }
                        } catch (Exception e) {
                            // The try also covers building the dialogs, so an exception there is
                            // treated the same way as a bad reply.
                            e.printStackTrace();
                            showNetworkErrorForDelete();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        WaitDialog.dismiss();
                        showNetworkErrorForDelete();
                    }
                });
    }
    
    /**
     * Same flow as deleteBaseStation, but the id goes out as meid to the relieve endpoint and the
     * success text names a mobile station.
     */
    private void deleteMobileStation() {
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me,
                "index.php/equipment/Index/relieve",
                new Parameter().add("meid", deviceId + ""),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        WaitDialog.dismiss();
                        try {
                            if (data.getInt("status") == 0) {
                                AppState.isCreated = true;
                                log(">>>CacheSet.refreshDeviceSettingListFlag =" + AppState.isCreated);
                                MessageDialog.show(me,
                                        "成功",
                                        "删除移动站设备成功",
                                        "确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            } else {
                                MessageDialog.show(me,
                                        "错误",
                                        data.getString("msg"),
                                        "确定",
                                        null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showNetworkErrorForDelete();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        WaitDialog.dismiss();
                        showNetworkErrorForDelete();
                    }
                });
    }
    
    /**
     * Used by both delete paths. Retry runs the delete chosen by isBaseStation, which matches the
     * request that failed because nothing in this class assigns the flag outside initDatas.
     */
    private void showNetworkErrorForDelete() {
        SelectDialog.show(me,
                "网络异常",
                "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each retry starts a new request with a fresh wait dialog; nothing limits
                        // the count, so repeated failures keep reopening this dialog.
                        if (isBaseStation) {
                            deleteBaseStation();
                        } else {
                            deleteMobileStation();
                        }
                    }
                },
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    
                    }
                });
    }
    
    /**
     * Renames a mobile station. The text is read from deviceNameEdit at call time, so a retry
     * sends whatever the field holds at that moment, not the value from the first attempt.
     */
    private void updateDeviceName() {
        // Only an empty string is rejected; whitespace passes, e.g. two spaces have length 2 and
        // are sent unchanged. The check runs before the wait dialog, so this path has nothing to
        // dismiss.
        if (deviceNameEdit.getText().toString().isEmpty()) {
            MessageDialog.show(me,
                    "错误",
                    "请输入正确桩机名称",
                    "知道了",
                    null);
        } else {
            WaitDialog.show(me, "请稍候...");
            // The new name goes as equipment_name and the id as meid; deviceId + "" turns, say, 42
            // into "42".
            ApiClient.postSigned(me,
                    "index.php/equipment/Index/update",
                    new Parameter()
                            .add("equipment_name", deviceNameEdit.getText().toString())
                            .add("meid", deviceId + ""),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            WaitDialog.dismiss();
                            try {
                                if (data.getInt("status") == 0) {
                                    // deviceName keeps its old value here; only the server record
                                    // and the shared flag change before the screen closes.
                                    AppState.isCreated = true;
                                    log(">>>CacheSet.refreshDeviceSettingListFlag =" + AppState.isCreated);
                                    MessageDialog.show(me,
                                            "成功",
                                            "修改设备名称成功",
                                            "确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                } else {
                                    MessageDialog.show(me,
                                            "错误",
                                            data.getString("msg"),
                                            "确定",
                                            null);
                                }
                            } catch (Exception e) {
                                // A reply that cannot be read goes to the update retry dialog,
                                // which resends with the current field text.
                                e.printStackTrace();
                                showNetworkErrorForUpdate();
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            WaitDialog.dismiss();
                            showNetworkErrorForUpdate();
                        }
                    });
        }
    }
    
    /**
     * Base-station counterpart of updateDeviceName: the same empty-name check, but the name goes
     * as basestation_name and the id as mbid to the base-station update endpoint. Success shows
     * the same rename message as the mobile case.
     */
    private void updateBaseStationName() {
        if (deviceNameEdit.getText().toString().isEmpty()) {
            MessageDialog.show(me,
                    "错误",
                    "请输入正确桩机名称",
                    "知道了",
                    null);
        } else {
            WaitDialog.show(me, "请稍候...");
            ApiClient.postSigned(me,
                    "index.php/equipment/index/updateBasestation",
                    new Parameter()
                            .add("basestation_name", deviceNameEdit.getText().toString())
                            .add("mbid", deviceId + ""),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            WaitDialog.dismiss();
                            try {
                                if (data.getInt("status") == 0) {
                                    AppState.isCreated = true;
                                    log(">>>CacheSet.refreshDeviceSettingListFlag =" + AppState.isCreated);
                                    MessageDialog.show(me,
                                            "成功",
                                            "修改设备名称成功",
                                            "确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                } else {
                                    MessageDialog.show(me,
                                            "错误",
                                            data.getString("msg"),
                                            "确定",
                                            null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showNetworkErrorForUpdate();
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            WaitDialog.dismiss();
                            showNetworkErrorForUpdate();
                        }
                    });
        }
    }
    
    /**
     * Used by both rename paths. Retry checks the field again, so clearing it before pressing
     * retry shows the empty-name error instead of sending.
     */
    private void showNetworkErrorForUpdate() {
        SelectDialog.show(me,
                "网络异常",
                "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The branch repeats the one in the save listener, so a retry always takes
                        // the same endpoint as the first attempt.
                        if (isBaseStation) {
                            updateBaseStationName();
                        } else {
                            updateDeviceName();
                        }
                    }
                },
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    
                    }
                });
    }
}
