/*
 * Lets the user start a piling work plan by choosing one pile machine and one or more pole
 * numbers, with a five-day weather strip shown alongside. When onResume finds AppState.uploadPath
 * empty, it starts location and loads the project's machines; once the pole-selection screen has
 * filled that comma-separated string, onResume instead lists the poles and joins them with "@"
 * into poleNumber. The location path runs from startLocation through the provider choice and
 * last-known location, or locateByNetwork, into loadWeather, asking for permission through
 * showPermissionDialog when it is missing. The next button passes the chosen machine id and
 * poleNumber on to AddWorkBActivity, and leaving the screen clears AppState.uploadPath.
 */
package com.alrovio.cloudpiling.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.DeviceSelectAdapter;
import com.alrovio.cloudpiling.adapter.StringListAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.ItemActionListener;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseframework.util.OnPermissionResponseListener;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.dialog.PermissionDialog;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The views looked up in initViews come from this layout, so each id and cast there must match it.
 */
@Level(level = R.layout.activity_add_work_1)
public class AddWorkActivity extends BaseActivity {

    /**
     * Filled from the launching Intent in initDatas; getStringExtra gives null for a missing
     * extra, so these can be null rather than empty after that.
     */
    public String roleId = "";
    public String scId = "";
    public String projectId = "";
    public String isAdmin = "";
    /**
     * Empty means no machine is chosen yet; set only by a list click on a row whose "check" is 0,
     * and matched against each me_id in loadEquipment so a reload keeps the mark on the same row.
     */
    public String selectedEquipmentId = "";
    /**
     * The chosen poles joined by "@", for example "A@B"; empty means no pole is chosen, which
     * blocks the next button.
     */
    public String poleNumber = "";
    /**
     * Only forwarded to DeviceManageActivity when the project has no machines yet.
     */
    public boolean isBuilding = false;

    private LinearLayout boxBody;//主容器
    private LinearLayout statusBar;//状态栏
    private ImageView backButton;//返回按钮
    private TextView titleText;//标题文字
    private ImageView moreButton;//更多按钮

    private LinearLayout weatherBox;//天气容器
    private ImageView weatherIcon1;//天气1图标
    private TextView weatherDate1;//天气1日期
    private TextView weatherName1;//天气1名称
    private TextView weatherTemp1;//天气1气温
    private ImageView weatherIcon2;//天气2图标
    private TextView weatherDate2;//天气2日期
    private TextView weatherName2;//天气2名称
    private TextView weatherTemp2;//天气2气温
    private ImageView weatherIcon3;//天气3图标
    private TextView weatherDate3;//天气3日期
    private TextView weatherName3;//天气3名称
    private TextView weatherTemp3;//天气3气温
    private ImageView weatherIcon4;//天气4图标
    private TextView weatherDate4;//天气4日期
    private TextView weatherName4;//天气4名称
    private TextView weatherTemp4;//天气4气温
    private ImageView weatherIcon5;//天气5图标
    private TextView weatherDate5;//天气5日期
    private TextView weatherName5;//天气5名称
    private TextView weatherTemp5;//天气5气温

    private LinearLayout deviceBox;//桩机选择容器
    private ListView deviceList;//桩机选择列表
    private TextView addPointButton;//选择施工任务点按钮

    private LinearLayout aimTaskBox;//已选择施工任务点容器
    private ListView aimTaskList;//已选择施工任务列表

    private LinearLayout nextButton;//下一步按钮

    /**
     * Each cast must match the view type in the layout, or findViewById's result throws
     * ClassCastException here.
     */
    @Override
    public void initViews() {
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        boxBody = (LinearLayout) findViewById(R.id.box_body);

        weatherBox = (LinearLayout) findViewById(R.id.box_weather);
        weatherIcon1 = (ImageView) findViewById(R.id.img_weather_1);
        weatherDate1 = (TextView) findViewById(R.id.txt_weather_date_1);
        weatherName1 = (TextView) findViewById(R.id.txt_weather_name_1);
        weatherTemp1 = (TextView) findViewById(R.id.txt_weather_tmp_1);
        weatherIcon2 = (ImageView) findViewById(R.id.img_weather_2);
        weatherDate2 = (TextView) findViewById(R.id.txt_weather_date_2);
        weatherName2 = (TextView) findViewById(R.id.txt_weather_name_2);
        weatherTemp2 = (TextView) findViewById(R.id.txt_weather_tmp_2);
        weatherIcon3 = (ImageView) findViewById(R.id.img_weather_3);
        weatherDate3 = (TextView) findViewById(R.id.txt_weather_date_3);
        weatherName3 = (TextView) findViewById(R.id.txt_weather_name_3);
        weatherTemp3 = (TextView) findViewById(R.id.txt_weather_tmp_3);
        weatherIcon4 = (ImageView) findViewById(R.id.img_weather_4);
        weatherDate4 = (TextView) findViewById(R.id.txt_weather_date_4);
        weatherName4 = (TextView) findViewById(R.id.txt_weather_name_4);
        weatherTemp4 = (TextView) findViewById(R.id.txt_weather_tmp_4);
        weatherIcon5 = (ImageView) findViewById(R.id.img_weather_5);
        weatherDate5 = (TextView) findViewById(R.id.txt_weather_date_5);
        weatherName5 = (TextView) findViewById(R.id.txt_weather_name_5);
        weatherTemp5 = (TextView) findViewById(R.id.txt_weather_tmp_5);

        deviceBox = (LinearLayout) findViewById(R.id.box_device);
        deviceList = (ListView) findViewById(R.id.list_selectDevice);
        addPointButton = (TextView) findViewById(R.id.btn_addPoint);//选择施工任务点按钮
        aimTaskBox = (LinearLayout) findViewById(R.id.box_AimTask);//已选择施工任务点容器
        aimTaskList = (ListView) findViewById(R.id.list_selectAimTask);//已选择施工任务列表

        nextButton = (LinearLayout) findViewById(R.id.btn_next);//下一步按钮
    }

    @Override
    public void initDatas(DataBundle bundle) {
        // The project id arrives under the key "pojId" but is sent on to AddWorkBActivity as
        // "projectid", so the key names differ per screen.
        roleId = getIntent().getStringExtra("roleId");
        projectId = getIntent().getStringExtra("pojId");
        scId = getIntent().getStringExtra("scId");
        isAdmin = getIntent().getStringExtra("isAdmin");
        isBuilding = getIntent().getBooleanExtra("isBuilding",false);

        // Puts this instance in a static field of the shared AppState, where code outside this
        // class can reach it.
        AppState.addWorkActivity = this;

        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
        }
    }

    @Override
    public void setEvents() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The machine is checked before the poles, so with neither chosen only the
                // missing-machine message appears.
                if (selectedEquipmentId.isEmpty()) {
                    MessageDialog.show(me, "错误", "您还未选择要制定计划的桩机", "知道了", null);
                } else if (poleNumber.isEmpty()) {
                    MessageDialog.show(me, "错误", "您还未选择要进行施工的桩号", "知道了", null);
                } else {
                    // The extras use lower-case keys such as "meid" and "polenumber", unlike the
                    // keys this screen reads itself.
                    startActivity(new Intent(me, AddWorkBActivity.class)
                            .putExtra("projectid", projectId)
                            .putExtra("scid", scId)
                            .putExtra("meid", selectedEquipmentId)
                            .putExtra("polenumber", poleNumber));
                }
            }
        });
        addPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After this screen returns, onResume reads the chosen poles from
                // AppState.uploadPath rather than from an activity result.
                startActivity(new Intent(me, SelectPolenActivity.class)
                        .putExtra("pojId", projectId)
                        .putExtra("roleId",roleId)
                        .putExtra("isAdmin", isAdmin));
            }
        });
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> row = deviceItems.get(position);
                // A machine whose "check" value is not 0 cannot be chosen; selectedEquipmentId
                // keeps its previous value, and its row its mark.
                if ((int) row.get("check") == 0) {
                    // Clears every mark first, so at most one row is marked at a time.
                    for (Map<String, Object> item : deviceItems) {
                        item.put("isSelected", false);
                    }
                    selectedEquipmentId = (String) row.get("me_id");
                    row.put("isSelected", true);
                    deviceAdapter.notifyDataSetChanged();
                } else {
                    toast("此桩机已有施工计划，请完成或删除任务后再试。");
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared path means a later visit to this screen takes the loading
                // branch in onResume again.
                AppState.uploadPath="";
                finish();
            }
        });
    }

    /**
     * deviceAdapter wraps the same deviceItems maps that the click handler edits in place, which
     * is why notifyDataSetChanged alone redraws the new mark.
     */
    private DeviceSelectAdapter deviceAdapter;
    private StringListAdapter poleAdapter;
    private List<Map<String, Object>> deviceItems;

    /**
     * Needs fine location permission; without it the permission dialog opens and, on success,
     * calls this method again. With it, the last known fix from the chosen provider feeds the
     * weather request, and updates are then requested every 3000 ms or 1 m to locationListener.
     */
    public void startLocation() {
        // Kept in a field because the dialog's positive button requests these same permissions
        // later.
        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if (!checkPermissions(permissions)) {
            showPermissionDialog();
        } else {//已有权限,开始定位
            //1.获取位置管理器
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            //2.获取位置提供器，GPS或是NetWork
            List<String> providers = locationManager.getProviders(true);
            // GPS wins when both providers are enabled; with neither enabled the method returns
            // before asking for a location or for updates.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是Network
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                toast("没有可用的位置提供器");
                return;
            }
            //3.获取上次的位置
            if (
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
                return;
            }
            // Reached only when fine or coarse permission is held. A null result here means the
            // provider has no stored fix yet.
            Location location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null) {
                log("GPS定位成功");
                log("纬度：" + location.getLatitude());
                log("经度：" + location.getLongitude());
                loadWeatherByLocation(location);
            } else {
                // Falls back to the network provider's stored fix, which locateByNetwork reads
                // regardless of which provider was chosen above.
                locateByNetwork();
            }
            // 监视地理位置变化
            locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
        }
    }

    /**
     * Every callback is empty, so the updates requested in startLocation never refresh the
     * weather; only the last known fix is used.
     */
    LocationListener locationListener = new LocationListener() {
        // 位置发生改变后调用
        @Override
        public void onLocationChanged(Location location) {
        }

        // provider的在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
        }

        // provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationManager locationManager;
    private String locationProvider;

    /**
     * The coordinates become strings by plain concatenation, in full double precision, before they
     * go to the server.
     */
    private void loadWeatherByLocation(Location location) {
        log("lon:"+location.getLongitude()+"\nlat:"+location.getLatitude());

        loadWeather(location.getLongitude()+"",location.getLatitude()+"");
    }

    private void loadWeather(String lon,String lat) {
        // The request is signed through ApiClient and sends the longitude and latitude as "lon"
        // and "lat".
        ApiClient.postSigned(me, "index.php/member/publics/get_weather", new Parameter()
                .add("lon",lon)
                .add("lat",lat), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Status 0 marks success; any other status hides the weather strip and shows
                    // the server's "msg".
                    if (jsonObject.getInt("status") == 0) {
                        // The forecast days sit four objects deep, under data, list, result and
                        // then the "future" array; a missing level throws and lands in the catch
                        // below.
                        JSONArray list = jsonObject.getJSONObject("data")
                                .getJSONObject("list")
                                .getJSONObject("result").getJSONArray("future");
                        // Exactly the first five entries are read; with fewer than five,
                        // getJSONObject throws, the catch hides the strip, and text already set on
                        // earlier days stays in place.
                        JSONObject day1 = list.getJSONObject(0);
                        // The first day always reads "今天" and ignores its own date field.
                        weatherDate1.setText("今天");
                        weatherIcon1.setImageResource(getWeatherIcon(day1
                                .getJSONObject("weather_id").getInt("fa")));
                        weatherName1.setText(day1.getString("weather"));
                        weatherTemp1.setText(day1.getString("temperature"));
                        JSONObject day2 = list.getJSONObject(1);
                        weatherIcon2.setImageResource(getWeatherIcon(day2
                                .getJSONObject("weather_id").getInt("fa")));
                        // Takes characters 6 and 7 of the date and drops a leading zero, so "07"
                        // shows as "7日" and "15" as "15日"; a date shorter than eight characters
                        // throws and ends in the catch.
                        weatherDate2.setText(day2.getString("date")
                                .substring(6, 8).startsWith("0") ?
                                day2.getString("date").substring(7, 8) + "日" :
                                day2.getString("date").substring(6, 8) + "日");
                        weatherName2.setText(day2.getString("weather"));
                        weatherTemp2.setText(day2.getString("temperature"));
                        JSONObject day3 = list.getJSONObject(2);
                        weatherIcon3.setImageResource(getWeatherIcon(day3
                                .getJSONObject("weather_id").getInt("fa")));
                        weatherDate3.setText(day3.getString("date")
                                .substring(6, 8).startsWith("0") ?
                                day3.getString("date").substring(7, 8) + "日" :
                                day3.getString("date").substring(6, 8) + "日");
                        weatherName3.setText(day3.getString("weather"));
                        weatherTemp3.setText(day3.getString("temperature"));
                        JSONObject day4 = list.getJSONObject(3);
                        weatherIcon4.setImageResource(getWeatherIcon(day4
                                .getJSONObject("weather_id").getInt("fa")));
                        weatherDate4.setText(day4.getString("date")
                                .substring(6, 8).startsWith("0") ?
                                day4.getString("date").substring(7, 8) + "日" :
                                day4.getString("date").substring(6, 8) + "日");
                        weatherName4.setText(day4.getString("weather"));
                        weatherTemp4.setText(day4.getString("temperature"));
                        JSONObject day5 = list.getJSONObject(4);
                        weatherIcon5.setImageResource(getWeatherIcon(day5
                                .getJSONObject("weather_id").getInt("fa")));
                        weatherDate5.setText(day5.getString("date")
                                .substring(6, 8).startsWith("0") ?
                                day5.getString("date").substring(7, 8) + "日" :
                                day5.getString("date").substring(6, 8) + "日");
                        weatherName5.setText(day5.getString("weather"));
                        weatherTemp5.setText(day5.getString("temperature"));
                        // The strip is shown only after all five days have parsed without error.
                        weatherBox.setVisibility(View.VISIBLE);
                    } else {
                        weatherBox.setVisibility(View.GONE);
                        MessageDialog.show(me, "错误", jsonObject.getString("msg"), "知道了", null);
                    }
                } catch (Exception e) {
                    // Any parse failure hides the strip quietly, without a dialog, unlike the
                    // machine list.
                    log("获取天气信息错误");
                    weatherBox.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                // A failed weather request only hides the strip; it never opens the retry dialog
                // that loadEquipment uses.
                log("获取天气信息错误");
                weatherBox.setVisibility(View.GONE);
            }
        });
    }

    // 将天气代码 fa 转换为对应的图标资源
    private int getWeatherIcon(int weatherCode) {
        // Codes that have no case below, such as 40, keep this default sun icon.
        int icon = R.mipmap.img_weather_sun;
        switch (weatherCode) {
            case 0:
                icon = R.mipmap.img_weather_sun;
                break;
            case 1:
                icon = R.mipmap.img_weather_cloudy;
                break;
            case 2:
                icon = R.mipmap.img_weather_overcast;
                break;
            case 3:
                icon = R.mipmap.img_weather_rain;
                break;
            case 4:
                icon = R.mipmap.img_weather_thunder;
                break;
            case 5:
                icon = R.mipmap.img_weather_hail;
                break;
            case 6:
                icon = R.mipmap.img_weather_snow;
                break;
            case 7:
                icon = R.mipmap.img_weather_rain;
                break;
            case 8:
                icon = R.mipmap.img_weather_rain;
                break;
            case 9:
                icon = R.mipmap.img_weather_rain;
                break;
            case 10:
                icon = R.mipmap.img_weather_rain;
                break;
            case 11:
                icon = R.mipmap.img_weather_rain;
                break;
            case 12:
                icon = R.mipmap.img_weather_rain;
                break;
            case 13:
                icon = R.mipmap.img_weather_snow;
                break;
            case 14:
                icon = R.mipmap.img_weather_snow;
                break;
            case 15:
                icon = R.mipmap.img_weather_snow;
                break;
            case 16:
                icon = R.mipmap.img_weather_snow;
                break;
            case 17:
                icon = R.mipmap.img_weather_snow;
                break;
            case 18:
                icon = R.mipmap.img_weather_haze;
                break;
            case 19:
                icon = R.mipmap.img_weather_rain;
                break;
            case 20:
                icon = R.mipmap.img_weather_wind;
                break;
            case 21:
                icon = R.mipmap.img_weather_rain;
                break;
            case 22:
                icon = R.mipmap.img_weather_rain;
                break;
            case 23:
                icon = R.mipmap.img_weather_rain;
                break;
            case 24:
                icon = R.mipmap.img_weather_rain;
                break;
            case 25:
                icon = R.mipmap.img_weather_rain;
                break;
            case 26:
                icon = R.mipmap.img_weather_snow;
                break;
            case 27:
                icon = R.mipmap.img_weather_snow;
                break;
            case 28:
                icon = R.mipmap.img_weather_snow;
                break;
            case 29:
                icon = R.mipmap.img_weather_fog;
                break;
            case 30:
                icon = R.mipmap.img_weather_fog;
                break;
            case 31:
                icon = R.mipmap.img_weather_fog;
                break;
            case 53:
                icon = R.mipmap.img_weather_fog;
                break;
        }
        return icon;
    }

    /**
     * Shows a wait dialog, then builds one map per machine, with its name, me_id, selection mark
     * and "check" value, for DeviceSelectAdapter. An empty list, a non-zero status and a failure
     * each end in a dialog that can close the screen.
     */
    private void loadEquipment() {
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/plan/sc_equipment", new Parameter()
                .add("projectid", projectId)
                .add("scid", scId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                WaitDialog.dismiss();
                try {
                    if (jsonObject.getInt("status") == 0) {
                        JSONArray list = jsonObject.getJSONObject("data")
                                .getJSONArray("list");
                        // A fresh list and a fresh adapter are made on each successful load, so
                        // rows from an earlier load are dropped.
                        deviceItems = new ArrayList<>();
                        for (int place = 0; place < list.length(); place++) {
                            JSONObject item = list.getJSONObject(place);
                            Map<String, Object> map = new HashMap<>();
                            map.put("equipment_name", item.getString("equipment_name"));
                            map.put("me_id", item.getString("me_id"));
                            // A machine chosen before a reload keeps its mark, because its me_id
                            // matches selectedEquipmentId.
                            if (item.getString("me_id").equals(selectedEquipmentId))
                                map.put("isSelected", true);
                            else
                                map.put("isSelected", false);
                            // Stored as an Integer, which the click handler unboxes to allow only
                            // rows where it is 0.
                            map.put("check", item.getInt("check"));
                            deviceItems.add(map);
                        }
                        // With no machines the user can either add one or close this screen; the
                        // list stays hidden in both cases.
                        if (deviceItems.isEmpty()) {
                            SelectDialog.show(me,
                                    "无法制定", "您还没有添加桩机到此项目", "去添加",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The "scid" extra here is the user's uid read from
                                            // Preferences, not this screen's scId.
                                            startActivity(new Intent(me,DeviceManageActivity.class)
                                                    .putExtra("pojId", projectId)
                                                    .putExtra("isBuilding",isBuilding)
                                                    .putExtra("scid", "" + Preferences.getInstance()
                                                            .getInt(me, "user", "uid"))
                                                    .putExtra("autoGoAdd", true));
                                        }
                                    }, "关闭", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        } else {
                            // setListViewHeight is given 50 for this list, the same value used for
                            // the pole list.
                            deviceBox.setVisibility(View.VISIBLE);
                            deviceAdapter = new DeviceSelectAdapter(me, deviceItems);
                            deviceList.setAdapter(deviceAdapter);
                            ListViewHelper.setListViewHeight(me, deviceList, 50);
                        }
                    } else {
                        // Acknowledging a server error closes the screen, since a plan cannot be
                        // made without the machine list.
                        MessageDialog.show(me, "错误", jsonObject.getString("msg"), "知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A malformed reply is handled like a lost connection, with the same retry
                    // dialog.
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
     * Dismisses any wait dialog first. Retry reruns both the machine load and the location and
     * weather path, so a weather request can repeat even if only the machine request failed;
     * cancel closes the screen.
     */
    private void showNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(me,
                "网络异常", "无法连接到网络，请重试或取消", "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadEquipment();
                        startLocation();
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Only a toast: the weather strip keeps whatever visibility it already had.
     */
    private void showLocationFailed(){
        toast("无法获取您的位置信息");
    }

    //基站定位
    private void locateByNetwork(){
        // Called from startLocation only, after the chosen provider had no stored fix, so
        // permissions has already been set there.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            showPermissionDialog();
            return;
        }
        //从基站得到位置信息
        Location location = locationManager.getLastKnownLocation(
                LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            log("基站定位成功");
            log("纬度：" + location.getLatitude());
            log("经度：" + location.getLongitude());
            loadWeatherByLocation(location);
        } else {
            showLocationFailed();
        }
    }

    private String[] permissions;

    private boolean permissionGranted = false;

    private PermissionDialog permissionDialog;

    /**
     * Builds a new dialog on each call, and the field keeps the latest one so that onSuccess can
     * dismiss it. Declining closes the whole screen, because the weather strip depends on
     * location.
     */
    private void showPermissionDialog() {
        permissionDialog = new PermissionDialog(me, 1);
        permissionDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        permissionDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(permissions, new OnPermissionResponseListener() {
                    @Override
                    public void onFail() {
                        // A refusal leaves the dialog open, so the user can try again or decline.
                        Toast.makeText(me, "授权失败，请进入设置手动开启权限", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(String[] permission) {
                        permissionGranted = true;
                        toast("授权成功");
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                        }
                        // Starting over from startLocation repeats the permission check, which now
                        // passes, and then begins locating.
                        startLocation();
                    }
                });
            }
        });
        permissionDialog.build();
    }

    @Override
    protected void onDestroy() {
        // The updates requested in startLocation end with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Matches the toolbar back button, so both ways out reset the shared pole path.
        AppState.uploadPath="";
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // The shared path is the signal for the branch: when empty, the screen loads from scratch;
        // otherwise the user has just picked poles, and machines and weather are not reloaded.
        if (!AppState.uploadPath.isEmpty()) {
            // For "A,B" this gives ["A", "B"]. A path made only of commas, such as ",", splits
            // into an empty array and takes the else branch.
            String[] arr = AppState.uploadPath.split(",");
            if (arr.length > 0) {
                aimTaskBox.setVisibility(View.VISIBLE);
                selectedPoles = new ArrayList<>();
                for (String pole : arr) {
                    selectedPoles.add(pole);
                }
                // The adapter reports a row's position on its item action, and that position is
                // removed from selectedPoles.
                poleAdapter = new StringListAdapter(me, R.layout.item_taskpoint_select, selectedPoles, new ItemActionListener() {
                    @Override
                    public void onItemAction(int place) {
                        // After a removal, the shared path and poleNumber are rebuilt from the
                        // rows that are left, so a later onResume shows the same list.
                        selectedPoles.remove(place);
                        poleAdapter.notifyDataSetChanged();
                        AppState.uploadPath="";
                        if (selectedPoles.isEmpty()) {
                            aimTaskBox.setVisibility(View.GONE);
                            AppState.uploadPath = "";
                            poleNumber = "";
                        } else {
                            aimTaskBox.setVisibility(View.VISIBLE);
                            for (String pole : selectedPoles) {
                                // Prefixing each pole with a comma and then dropping the first
                                // character turns [A, B] into ",A,B" and then "A,B", giving
                                // poleNumber "A@B".
                                AppState.uploadPath += ("," + pole);
                            }
                            AppState.uploadPath = AppState.uploadPath.substring(1, AppState.uploadPath.length());
                            poleNumber = AppState.uploadPath.replaceAll(",", "@");
                            log(">>>selectPoleNumber=" + poleNumber);
                            ListViewHelper.setListViewHeight(me, aimTaskList, 50);
                        }
                    }
                });
                aimTaskList.setAdapter(poleAdapter);
                ListViewHelper.setListViewHeight(me, aimTaskList, 50);

                // Any comma in the path becomes "@", for example "A,B,C" becomes "A@B@C".
                poleNumber = AppState.uploadPath.replaceAll(",", "@");
                log(">>>selectPoleNumber=" + poleNumber);
            } else {
                aimTaskBox.setVisibility(View.GONE);
            }
        } else {
            // Runs on the first visit and after any return that left the path empty, so the
            // machine list and weather reload each time the screen resumes with no poles chosen.
            startLocation();
            loadEquipment();
            aimTaskBox.setVisibility(View.GONE);
        }
        super.onResume();
    }

    /**
     * Rebuilt from AppState.uploadPath on each resume that has a path, and edited in place by the
     * remove action.
     */
    private List<String> selectedPoles;
}
