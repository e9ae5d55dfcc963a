/*
 * Lists a project's drawings so the user can pick one to import ("select") or revoke ("delete"),
 * as set by the intent's "action" extra. initDatas reads that extra and "pojId", sets the title
 * texts and calls the matching list loader. Each loader posts a signed request, turns the returned
 * list into Record rows and hands them to a PermissionAdapter. A row tap keeps one row selected
 * and stores its id in selectedDrawingId. The finish button then sends that id through
 * importDrawing or repealDrawing, whose success dialog sets AppState.isLoggedIn to true and closes
 * the screen.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.PermissionAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.model.Record;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_select_map)
public class SelectMapActivity extends BaseActivity {

    /**
     * View references are bound in initViews; that binding must happen before initDatas and
     * setEvents, which use them.
     */
    private RelativeLayout         boxBody;
    private LinearLayout           statusBar;
    private ImageView              backButton;
    private TextView               titleText;
    private ImageView              helpButton;
    private LinearLayout           mapBox;
    private ListView               mapList;
    private LinearLayout           finishButton;
    private TextView               finishText;
    /**
     * Shown when a list comes back empty, when the server reports an error, and behind every
     * network-error dialog.
     */
    private LinearLayout           statusBox;

    /**
     * Either "select" or "delete" when the switches in initDatas and the finish button are to act;
     * any other value loads no list and makes the finish button do nothing.
     */
    private String                 actionType;
    private String                 projectId   = "";
    /**
     * Replaced with a fresh list on each successful load; the row click handler indexes into it by
     * position, so it must match what the adapter shows.
     */
    private List<Record>           drawingsList;
    /**
     * Passed unchanged to every PermissionAdapter built here; no shown code assigns it any value
     * other than 0.
     */
    private int                    listMode    = 0;
    /**
     * Stays -1 until a row is tapped; if the finish button is pressed first, -1 is what gets sent
     * to the server.
     */
    private int                    selectedDrawingId = -1;
    private PermissionAdapter      adapter;

    /**
     * Fetches the drawings available for import; each row's id comes from the item's "id" field.
     */
    private void loadSelectList() {
        // Both boxes are hidden first so neither the old list nor an old status shows while the
        // request is in flight.
        mapBox.setVisibility(View.GONE);
        statusBox.setVisibility(View.GONE);
        ApiClient.postSigned(me, "index.php/project/Drawings/my_file", new Parameter().add("projectid", projectId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jsonData) {
                try {
                    int code = jsonData.getInt("status");
                    // A status of 0 means success; any other value is treated as a server-side
                    // refusal and its "msg" is shown.
                    if (code == 0) {
                        JSONObject data = jsonData.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        drawingsList = new ArrayList();
                        // An empty list only reveals the status box; the adapter and list are left
                        // as they were.
                        if (list.length() == 0) {
                            statusBox.setVisibility(View.VISIBLE);
                        } else {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject item = list.getJSONObject(i);
                                // Any missing field makes getInt or getString throw, which falls
                                // to the catch below and shows the network-error dialog.
                                Record record = new Record(item.getInt("id"), item.getString("name"), item.getString("create_time"));
                                drawingsList.add(record);
                            }
                            mapBox.setVisibility(View.VISIBLE);
                            // A new adapter is built on every load rather than refreshing the old
                            // one, so the click handler's adapter field always points at the
                            // current rows.
                            adapter = new PermissionAdapter(me, drawingsList, listMode);
                            mapList.setAdapter(adapter);
                            // Runs after setAdapter, so the helper works on the rows just
                            // attached.
                            ListViewHelper.setListViewHeight(me, mapList, 65);
                        }
                    } else {
                        statusBox.setVisibility(View.VISIBLE);
                        MessageDialog.show(me, "错误", jsonData.getString("msg"), "知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog after a server error also closes the screen,
                                // since there is nothing to choose from.
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed response is reported the same way as a failed connection, giving
                    // the user a retry.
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

    /**
     * Same flow as loadSelectList but against the project's current drawings; rows take their id
     * from "drawings_id" instead of "id".
     */
    private void loadDeleteList() {
        mapBox.setVisibility(View.GONE);
        statusBox.setVisibility(View.GONE);
        ApiClient.postSigned(me, "index.php/project/Drawings/project_file", new Parameter().add("projectid", projectId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jsonData) {
                try {
                    int code = jsonData.getInt("status");
                    if (code == 0) {
                        JSONObject data = jsonData.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        drawingsList = new ArrayList();
                        if (list.length() == 0) {
                            statusBox.setVisibility(View.VISIBLE);
                        } else {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject item = list.getJSONObject(i);
                                // The id read here is what repealDrawing later sends as
                                // "drawings_id".
                                Record record = new Record(item.getInt("drawings_id"), item.getString("name"), item.getString("create_time"));
                                drawingsList.add(record);
                            }
                            mapBox.setVisibility(View.VISIBLE);
                            adapter = new PermissionAdapter(me, drawingsList, listMode);
                            mapList.setAdapter(adapter);
                            ListViewHelper.setListViewHeight(me, mapList, 65);
                        }
                    } else {
                        statusBox.setVisibility(View.VISIBLE);
                        MessageDialog.show(me, "错误", jsonData.getString("msg"), "知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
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

    /**
     * Retry dialog for the list loads; retry re-runs the loader that matches actionType, while
     * cancel closes the whole screen.
     */
    private void showNetworkError() {
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reload the list that belongs to the current action
                if ("delete".equals(actionType)) {
                    // The check is on "delete" only, so any other actionType, including "select",
                    // retries the import list.
                    loadDeleteList();
                } else {
                    loadSelectList();
                }
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                me.finish();
            }
        });
    }

    /**
     * Retry dialog for a failed import; the wait dialog is dismissed first so it does not stay
     * over the prompt.
     */
    private void showImportNetworkError() {
        WaitDialog.dismiss();
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retrying resends the import with whatever selectedDrawingId holds at that
                // moment.
                importDrawing();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog and leaves the screen open so the user can pick
            // again.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Sends the chosen drawing id as "fileid" together with "projectid"; a wait dialog covers the
     * request and is dismissed on every path.
     */
    private void importDrawing() {
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/Drawings/import_file", new Parameter().add("fileid", "" + selectedDrawingId).add("projectid", projectId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jsonData) {
                WaitDialog.dismiss();
                try {
                    int code = jsonData.getInt("status");
                    if (code == 0) {
                        MessageDialog.show(me, "成功", "已成功设置桩位图", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is set only after the user acknowledges success, right
                                // before the screen closes.
                                AppState.isLoggedIn = true;
                                finish();
                            }
                        });
                    } else {
                        // A refusal shows the server message and keeps the screen open; a null
                        // listener means the button only dismisses the dialog.
                        MessageDialog.show(me, "错误", jsonData.getString("msg"), "知道了", null);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    showImportNetworkError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showImportNetworkError();
            }
        });
    }

    /**
     * Mirrors importDrawing for the delete action, sending "projectid" and "drawings_id" to the
     * repeal endpoint.
     */
    private void repealDrawing() {
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/Drawings/repeal_repeal", new Parameter().add("projectid", projectId).add("drawings_id", "" + selectedDrawingId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jsonData) {
                WaitDialog.dismiss();
                try {
                    int code = jsonData.getInt("status");
                    if (code == 0) {
                        MessageDialog.show(me, "成功", "已撤销桩位图", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppState.isLoggedIn = true;
                                finish();
                            }
                        });
                    } else {
                        MessageDialog.show(me, "错误", jsonData.getString("msg"), "知道了", null);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    showRepealNetworkError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showRepealNetworkError();
            }
        });
    }

    /**
     * Retry dialog for a failed repeal; retry resends the repeal, cancel leaves the screen open.
     */
    private void showRepealNetworkError() {
        WaitDialog.dismiss();
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repealDrawing();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        helpButton = findViewById(R.id.btn_help);
        mapBox = findViewById(R.id.box_map);
        mapList = findViewById(R.id.list_map);
        finishButton = findViewById(R.id.btn_finish);
        finishText = findViewById(R.id.txt_finish);
        statusBox = findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        // Both extras are read from the launching intent; projectId is then checked for emptiness
        // before any request is made.
        actionType = getIntent().getStringExtra("action");
        projectId = getIntent().getStringExtra("pojId");
        // An empty project id ends the screen at once; the return keeps the switch below from
        // starting a load.
        if (projectId.isEmpty()) {
            toast("无效的项目ID");
            finish();
            return;
        }
        // Sets the title and button label for the chosen mode and starts the matching list load.
        switch (actionType) {
            case "select":
                titleText.setText("选择图纸");
                finishText.setText("确认选择");
                loadSelectList();
                break;
            case "delete":
                titleText.setText("撤销图纸");
                finishText.setText("选择撤销");
                loadDeleteList();
                break;
        }
    }

    @Override
    public void setEvents() {
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help text builds in CPApplication.IMAGE_BASE_URL so it shows the address
                // where drawings are uploaded.
                MessageDialog.show(me, "图纸上传方式", "1.使用电脑登录" + CPApplication.IMAGE_BASE_URL + "，并上传图纸文件\n2.在 app 的【桩位图 - 选择图纸】内选择要使用的图纸即可\n3.支持图纸覆盖上传，已施工的桩位依然保留",
                        "知道了", null);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Row taps depend on drawingsList, which is only filled by a successful load.
        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every row before marking one keeps a single selection; tapping row 2
                // after row 0 leaves only row 2 selected.
                for (Record r : drawingsList) {
                    r.setSelected(false);
                }
                drawingsList.get(position).setSelected(true);
                // The stored id is what importDrawing or repealDrawing will send.
                selectedDrawingId = drawingsList.get(position).getCode();
                // Redraws the rows so the adapter can show the changed selected flags.
                adapter.notifyDataSetChanged();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches on the same actionType that chose the list, so the id sent always
                // matches the kind of list it came from.
                switch (actionType) {
                    case "select":
                        importDrawing();
                        break;
                    case "delete":
                        repealDrawing();
                        break;
                }
            }
        });
    }

}
