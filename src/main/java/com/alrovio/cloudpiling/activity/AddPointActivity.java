/*
 * Lets the user enter points with X, Y and optional Z, L and R values plus a number, and collects
 * them into a list before uploading them as temporary points of one project. Each save first asks
 * the server's check_pole endpoint whether the "LS"-prefixed number is acceptable; only a reply
 * with status 0 appends the point to the shared in-memory list shown through PointSelectAdapter.
 * The next button, after a confirmation dialog, serializes the whole list to a JSON array and
 * posts it to temp_pole. Network failures in either step offer a retry that reruns the same
 * method.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.adapter.PointSelectAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.ItemActionListener;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose layout is bound through the framework's Level annotation; the framework calls
 * initViews, initDatas and setEvents, and setEvents relies on the views found in initViews.
 */
@Level(level = R.layout.activity_add_point)
public class AddPointActivity extends BaseActivity {

    /**
     * Filled from the launching intent in initDatas; projectId is sent with both server requests,
     * and getStringExtra yields null when an extra is absent, replacing these empty defaults.
     */
    public String roleId = "";
    public String scId = "";
    public String projectId = "";
    public String isAdmin = "";
    public boolean isBuilding = false;
    private LinearLayout boxBody;
    private LinearLayout sysStatusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private TextView xLabel;
    private EditText xEdit;
    private TextView yLabel;
    private EditText yEdit;
    private TextView zLabel;
    private EditText zEdit;
    private TextView lLabel;
    private EditText lEdit;
    private TextView rLabel;
    private EditText rEdit;
    private TextView nameLabel;
    private EditText nameEdit;
    private TextView saveButton;
    private LinearLayout addedBox;
    private ListView addedList;
    private LinearLayout nextButton;
    /**
     * Values captured by addPoint before the check request and read back in its reply callback to
     * build the stored point.
     */
    private String xCoord;
    private String yCoord;
    private String zCoord;
    private String lValue;
    private String rValue;
    /**
     * Null until the first accepted point; each map has keys x, y, z, r, l and name. The adapter
     * holds this same list, so changes only show after notifyDataSetChanged.
     */
    private List<Map<String, Object>> points;
    private PointSelectAdapter adapter;

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        sysStatusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);
        xLabel = findViewById(R.id.txt_x);
        xEdit = findViewById(R.id.edit_x);
        yLabel = findViewById(R.id.txt_y);
        yEdit = findViewById(R.id.edit_y);
        zLabel = findViewById(R.id.txt_z);
        zEdit = findViewById(R.id.edit_z);
        lLabel = findViewById(R.id.txt_l);
        lEdit = findViewById(R.id.edit_l);
        rLabel = findViewById(R.id.txt_r);
        rEdit = findViewById(R.id.edit_r);
        nameLabel = findViewById(R.id.txt_name);
        nameEdit = findViewById(R.id.edit_name);
        saveButton = findViewById(R.id.btn_save);
        addedBox = findViewById(R.id.box_added);
        addedList = findViewById(R.id.list_added);
        nextButton = findViewById(R.id.btn_next);
    }

    @Override
    public void initDatas(DataBundle parameter) {
        roleId = getIntent().getStringExtra("roleId");
        // The project id arrives under the intent key "pojId", not "projectId".
        projectId = getIntent().getStringExtra("pojId");
        scId = getIntent().getStringExtra("scId");
        isAdmin = getIntent().getStringExtra("isAdmin");
        isBuilding = getIntent().getBooleanExtra("isBuilding", false);
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPoint();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission happens only after the user confirms, because uploading the temporary
                // points cannot be undone.
                SelectDialog.show(me, "提示", "确认添加临时施工点？此操作不可撤销", "确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitTempPoles();
                    }
                });
            }
        });
    }

    /**
     * Validates the form, checks the number with the server, and on approval appends the point to
     * the list and clears the inputs.
     */
    private void addPoint() {
        // Temporary point numbers are stored with an "LS" prefix
        if (points != null) {
            for (Map<String, Object> item : points) {
                if (("LS" + nameEdit.getText().toString()).equals("" + item.get("name"))) {
                    MessageDialog.show(me, "错误", "编号有重复，请重新设置", "知道了", null);
                    return;
                }
            }
        }
        // X, Y and the number are required; only the first missing one is reported and no request
        // is sent.
        if (xEdit.getText().toString().isEmpty()) {
            MessageDialog.show(me, "错误", "X坐标不能为空", "知道了", null);
        } else if (yEdit.getText().toString().isEmpty()) {
            MessageDialog.show(me, "错误", "Y坐标不能为空", "知道了", null);
        } else if (nameEdit.getText().toString().isEmpty()) {
            MessageDialog.show(me, "错误", "设备编号不能为空", "知道了", null);
        } else {
            try {
                xCoord = xEdit.getText().toString();
                yCoord = yEdit.getText().toString();
                // Empty Z, R and L default to "0", so a point saved with only X=3 and Y=4 is
                // stored with z, r and l all "0".
                if (zEdit.getText().toString().isEmpty()) {
                    zCoord = "0";
                } else {
                    zCoord = zEdit.getText().toString();
                }
                if (rEdit.getText().toString().isEmpty()) {
                    rValue = "0";
                } else {
                    rValue = rEdit.getText().toString();
                }
                if (lEdit.getText().toString().isEmpty()) {
                    lValue = "0";
                } else {
                    lValue = lEdit.getText().toString();
                }
            } catch (Exception e) {
                MessageDialog.show(me, "错误", "请输入正确的数据类型", "知道了", null);
            }

            // The wait dialog stays up until the reply or the error callback dismisses it.
            WaitDialog.show(me, "请稍候...");
            ApiClient.postSigned(me, "index.php/project/pole/check_pole", new Parameter()
                            .add("projectid", projectId)
                            .add("pole_number", "LS" + nameEdit.getText().toString())
                    , new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject json) {
                            WaitDialog.dismiss();
                            try {
                                // Status 0 means the number is accepted; any other status shows
                                // the server's msg and leaves the form as typed.
                                if (json.getInt("status") == 0) {
                                    if (points == null) {
                                        points = new ArrayList<>();
                                    }
                                    // The stored name is rebuilt from the number field when the
                                    // reply arrives, with the same "LS" prefix used in the check.
                                    Map<String, Object> point = new HashMap<>();
                                    point.put("x", xCoord);
                                    point.put("y", yCoord);
                                    point.put("z", zCoord);
                                    point.put("r", rValue);
                                    point.put("l", lValue);
                                    point.put("name", "LS" + nameEdit.getText().toString());
                                    points.add(point);

                                    // The adapter is created once and bound to the points list;
                                    // later saves only notify it of the change.
                                    if (adapter == null) {
                                        adapter = new PointSelectAdapter(me, points, new ItemActionListener() {
                                            @Override
                                            public void onItemAction(int id) {
                                                // The id passed back is treated as the position in
                                                // points, so removal shifts later items down by one
                                                // before the list and box are refreshed.
                                                points.remove(id);
                                                adapter.notifyDataSetChanged();
                                                refreshAddedBox();
                                            }
                                        });
                                        addedList.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                    refreshAddedBox();

                                    // The inputs are cleared only after a successful check, so a
                                    // retry after an error still finds the values the user typed.
                                    xEdit.setText("");
                                    yEdit.setText("");
                                    zEdit.setText("");
                                    lEdit.setText("");
                                    rEdit.setText("");
                                    nameEdit.setText("");
                                } else {
                                    MessageDialog.show(me, "错误", json.getString("msg"), "确定", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showNetworkError();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception exception) {
                            showNetworkError();
                        }
                    }
            );
        }
    }

    /**
     * Hides the saved-points box when there is nothing to show, otherwise shows it and resets the
     * list height through ListViewHelper each time the count changes.
     */
    private void refreshAddedBox() {
        if (points == null || points.isEmpty()) {
            addedBox.setVisibility(View.GONE);
        } else {
            addedBox.setVisibility(View.VISIBLE);
            ListViewHelper.setListViewHeight(me, addedList, 130);
        }
    }

    /**
     * Retry reruns addPoint in full, repeating validation and the duplicate check with whatever
     * the fields currently hold.
     */
    private void showNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addPoint();
            }
        });
    }

    /**
     * Retry reruns submitTempPoles, which rebuilds the JSON from the current points list.
     */
    private void showUploadNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitTempPoles();
            }
        });
    }

    /**
     * Builds one JSON object per saved point and posts them together; with no saved points it only
     * tells the user to save one first.
     */
    private void submitTempPoles() {
        if (points != null && !points.isEmpty()) {
            String jsonStr;
            JSONArray array = new JSONArray();
            try {
                for (Map<String, Object> point : points) {
                    JSONObject item = new JSONObject();
                    // String concatenation turns every value into text, so a missing key would be
                    // sent as the string "null"; r and l are renamed to pole_r and pole_length for
                    // the server.
                    item.put("pole_number", "" + point.get("name"));
                    item.put("x", "" + point.get("x"));
                    item.put("y", "" + point.get("y"));
                    item.put("z", "" + point.get("z"));
                    item.put("pole_r", "" + point.get("r"));
                    item.put("pole_length", "" + point.get("l"));
                    array.put(item);
                }
                // For one point named LS12 at x 1, y 2 with defaults, this yields
                // [{"pole_number":"LS12","x":"1","y":"2","z":"0","pole_r":"0","pole_length":"0"}].
                jsonStr = array.toString();
            } catch (Exception e) {
                e.printStackTrace();
                MessageDialog.show(me, "错误", "数据异常", "知道了", null);
                return;
            }

            WaitDialog.show(me, "请稍候...");
            ApiClient.postSigned(me, "index.php/project/pole/temp_pole", new Parameter()
                            .add("projectid", projectId)
                            .add("poledata", jsonStr)
                    , new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject json) {
                            WaitDialog.dismiss();
                            try {
                                if (json.getInt("status") == 0) {
                                    // Success only shows a message; the points list and the
                                    // visible box stay as they were.
                                    MessageDialog.show(me, "完成", "已完成添加临时施工点");
                                } else {
                                    MessageDialog.show(me, "错误", json.getString("msg"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that cannot be read as the expected JSON is handled like
                                // a network failure and offers the upload retry.
                                showUploadNetworkError();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception exception) {
                            showUploadNetworkError();
                        }
                    }
            );
        } else {
            MessageDialog.show(me, "没有可添加的施工点", "请先保存您要添加的临时施工点", "知道了", null);
        }
    }
}
