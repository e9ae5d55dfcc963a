/*
 * Lets the user pick a province, then a city, then a district, one level per screen, by chaining
 * new instances of this same activity. Each instance reads a parent id and a step from its
 * launching intent, posts the parent id to the city_list endpoint and lists the returned areas by
 * name. Tapping a row stores that area's id and name in AppState fields for the current step,
 * opens the next step with the row's id as its parent, and finishes the current screen. Leaving
 * through the back button or system back clears form fields in AppState instead.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_select_address)
public class SelectAddressActivity extends BaseActivity {

    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private LinearLayout addressBox;
    private ListView addressList;
    private LinearLayout statusBox;

    /**
     * Filled only by a successful city_list response. Row positions in the ListView match indexes
     * here one-to-one, which the click handler relies on.
     */
    private List<Map<String, Object>> addressItems;
    /**
     * Sent as the pid parameter. "0" is used for the top level.
     */
    private String parentId = "0";
    // 0: province, 1: city, 2: district
    private int step = 0;

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        addressBox = findViewById(R.id.box_address);
        addressList = findViewById(R.id.list_address);
        statusBox = findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        // The extra may be absent on the first launch, which is why step 0 overwrites it with "0"
        // below.
        parentId = getIntent().getStringExtra("pid");
        step = getIntent().getIntExtra("step", 0);
        // Steps other than 0, 1 or 2 leave the title as the layout set it but still load areas for
        // the given pid.
        if (step == 0) {
            parentId = "0";
            titleText.setText("选择省");
        } else if (step == 1) {
            titleText.setText("选择市");
        } else if (step == 2) {
            titleText.setText("选择区");
        }
        
        loadCities();
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing before finish means that abandoning any step discards the choices
                // earlier steps already stored.
                AppState.clearFormFields();
                finish();
            }
        });

        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> item = addressItems.get(position);
                // For example, tapping a province row with area_id 12 stores "12" and that row's
                // name, then opens step 1 with pid "12". The "" + concatenation turns the map
                // values into strings.
                if (step == 0) {
                    AppState.password = "" + item.get("area_id");
                    AppState.idNumber = "" + item.get("area_name");
                    startActivity(new Intent(me, SelectAddressActivity.class).putExtra("pid", "" + item.get("area_id")).putExtra("step", step + 1));
                } else if (step == 1) {
                    AppState.code = "" + item.get("area_id");
                    AppState.call = "" + item.get("area_name");
                    startActivity(new Intent(me, SelectAddressActivity.class).putExtra("pid", "" + item.get("area_id")).putExtra("step", step + 1));
                } else if (step == 2) {
                    AppState.truename = "" + item.get("area_id");
                    AppState.companyName = "" + item.get("area_name");
                }
                // Every step finishes itself, so earlier screens are already closed. After the
                // district pick, control returns to whatever screen opened step 0.
                finish();
            }
        });
    }

    private void loadCities() {
        // Called once on load and again from the retry button. Each successful call replaces
        // addressItems and the adapter.
        ApiClient.postSigned(me, "index.php/member/publics/city_list", new Parameter().add("pid", parentId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject res) {
                try {
                    // Status 0 counts as success. Any other status shows the server's msg, and the
                    // screen closes when the user acknowledges it.
                    if (res.getInt("status") == 0) {
                        addressItems = new ArrayList<>();
                        JSONObject data = res.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        // Every field is read with getString, so a row missing any of the six keys
                        // throws and sends the whole response to the network error dialog.
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            Map<String, Object> dataAdd = new HashMap<>();
                            dataAdd.put("area_name", item.getString("area_name"));
                            dataAdd.put("area_id", item.getString("area_id"));
                            dataAdd.put("area_parent_id", item.getString("area_parent_id"));
                            dataAdd.put("area_sort", item.getString("area_sort"));
                            dataAdd.put("area_deep", item.getString("area_deep"));
                            dataAdd.put("area_region", item.getString("area_region"));
                            addressItems.add(dataAdd);
                        }
                        // An empty list hides the list box and shows the status box instead.
                        if (addressItems.size() == 0) {
                            addressBox.setVisibility(View.GONE);
                            statusBox.setVisibility(View.VISIBLE);
                        } else {
                            addressBox.setVisibility(View.VISIBLE);
                            statusBox.setVisibility(View.GONE);
                            // Only area_name is bound, into the poj_name view of each item row.
                            // The other keys are kept for lookup by position only.
                            SimpleAdapter adapter = new SimpleAdapter(me,
                                    addressItems,
                                    R.layout.item_address,
                                    new String[]{"area_name"},
                                    new int[]{R.id.poj_name});
                            addressList.setAdapter(adapter);
                        }
                    } else {
                        MessageDialog.show(me, "错误", res.getString("msg"), "知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Parsing failures, such as a missing data or list key, are reported the same
                    // way as a transport error.
                    e.printStackTrace();
                    showNetworkError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showNetworkError();
            }
        });
    }

    private void showNetworkError() {
        // Retry reissues the same request with the current parentId. Cancel closes only this step.
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadCities();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back button, so both ways out clear AppState before leaving.
        AppState.clearFormFields();
        super.onBackPressed();
    }
}
