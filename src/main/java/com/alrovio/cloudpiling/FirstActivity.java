/*
 * Entry screen that plays a splash zoom, hosts login and registration fragments in the content
 * frame, and asks for location and camera permissions before opening MainActivity. initDatas uses
 * splashImage, so initViews must have run before it. Every fragment swap goes through
 * switchFragment, which records currentFragment for back handling. The permissionGranted flag, set
 * when permissions are already held or get granted, gates enterMain, which starts MainActivity and
 * finishes this screen.
 */
package com.alrovio.cloudpiling;

import android.Manifest.permission;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.state.ItemCache;
import com.alrovio.cloudpiling.fragment.LoginByIdentifyFragment;
import com.alrovio.cloudpiling.fragment.LoginFragment;
import com.alrovio.cloudpiling.fragment.RegisterFragment;
import com.alrovio.cloudpiling.fragment.RegisterFragment2;
import com.alrovio.cloudpiling.model.WeatherItem;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.api.StringEncoder;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseframework.util.OnPermissionResponseListener;
import com.kongzue.basicplugin.dialog.PermissionDialog;
import com.kongzue.basicplugin.util.Preferences;

import java.util.ArrayList;
import java.util.List;

@Level(level = R.layout.activity_first)
public class FirstActivity extends BaseActivity {

	private RelativeLayout boxBody;
	private LinearLayout statusBar;
	private ImageView splashImage;
	private FrameLayout contentLayout;
	private PermissionDialog permissionDialog;

	private String[] permissions;

	private FragmentManager fragmentManager;
	private Fragment currentFragment;
	/**
	 * Read by enterMain; stays false until permissions are found already held or the request
	 * succeeds.
	 */
	private boolean permissionGranted = false;

	/**
	 * Created once with the activity and reused, so going back to a tab shows the same fragment
	 * instance.
	 */
	private LoginFragment homeFragment = new LoginFragment();
	private RegisterFragment2 listFragment = new RegisterFragment2();
	private LoginByIdentifyFragment dataFragment = new LoginByIdentifyFragment();
	private RegisterFragment settingsFragment = new RegisterFragment();

	/**
	 * Sets currentFragment before committing so onBackPressed can compare by identity; replace
	 * drops whatever fragment the content frame held.
	 */
	private void switchFragment(Fragment fragment) {
		currentFragment = fragment;
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(4099);
		transaction.replace(R.id.content, fragment);
		transaction.commit();
	}

	private void initData() {
		// Gives the shared cache a new empty list each time initData runs, discarding earlier
		// items.
		ItemCache.items = new ArrayList<>();

		if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
			buildWeatherList();
		}

		switchFragment(homeFragment);
	}

	private void buildWeatherList() {
		List<WeatherItem> list = new ArrayList<>();
		list.add(new WeatherItem().setDate("今天").setIcon(R.mipmap.img_weather_sun).setTemperature("18 ~ 27℃").setWeather("晴"));
		list.add(new WeatherItem().setDate("12号").setIcon(R.mipmap.img_weather_rain).setTemperature("13 ~ 18℃").setWeather("小雨"));
		list.add(new WeatherItem().setDate("13号").setIcon(R.mipmap.img_weather_rain).setTemperature("12 ~ 14℃").setWeather("大雨"));
		list.add(new WeatherItem().setDate("14号").setIcon(R.mipmap.img_weather_sun).setTemperature("13 ~ 20℃").setWeather("晴"));
		list.add(new WeatherItem().setDate("15号").setIcon(R.mipmap.img_weather_sun).setTemperature("14 ~ 26℃").setWeather("晴"));
	}

	@Override
	public void initViews() {
		boxBody = (RelativeLayout) findViewById(R.id.box_body);
		statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
		splashImage = (ImageView) findViewById(R.id.img_splash);
		contentLayout = (FrameLayout) findViewById(R.id.content);
	}

	/**
	 * Indices 0 to 3 pick the four fragment fields in declaration order; any other index leaves
	 * the screen unchanged.
	 */
	public void selectTab(int index) {
		switch (index) {
			case 0:
				switchFragment(homeFragment);
				break;
			case 1:
				switchFragment(listFragment);
				break;
			case 2:
				switchFragment(dataFragment);
				break;
			case 3:
				switchFragment(settingsFragment);
				break;
			default:
				break;
		}
	}

	@Override
	public void initDatas(DataBundle parameter) {
		// Logs a device identifier made from Build.DEVICE joined with the device id, passed
		// through StringEncoder.encode and then format.
		log(">>>" + StringEncoder.format(StringEncoder.encode(Build.DEVICE + ListViewHelper.getDeviceId(this))));

		// Grows the splash image from 100% to 110% about its center over 3000 ms; fillAfter keeps
		// it at 110% afterwards.
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				1f, 1.1f, 1f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(3000);
		scaleAnimation.setFillAfter(true);
		splashImage.startAnimation(scaleAnimation);

		initData();

		permissions = new String[]{
				permission.ACCESS_FINE_LOCATION,
				permission.CAMERA
		};

		// Without both permissions a dialog is shown: its negative button closes the activity, its
		// positive button starts the request.
		if (!checkPermissions(permissions)) {
			permissionDialog = new PermissionDialog(me, 0);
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
							// The flag stays false here, so enterMain will not open MainActivity.
							Toast.makeText(me, "授权失败，请进入设置手动开启权限", Toast.LENGTH_LONG).show();
							startAppSettings();
						}

						@Override
						public void onSuccess(String[] granted) {
							permissionGranted = true;
							toast("授权成功");
							if (permissionDialog != null) {
								permissionDialog.dismiss();
							}

							// Moves on only when the stored preference read with "user" and
							// "mobile" is non-empty; otherwise the current fragment stays shown.
							if (!Preferences.getInstance().getString(me, "user", "mobile").isEmpty()) {
								FirstActivity.this.enterMain();
							}
						}
					});
				}
			});
			permissionDialog.build();

		} else {
			// Permissions already held: no dialog is shown, and this method does not call
			// enterMain.
			permissionGranted = true;
		}

	}

	@Override
	public void setEvents() {
	}

	public void enterMain() {//跳转到主页面
		// Both the permission flag and the inherited isActive flag must be true.
		if (permissionGranted && isActive) {
			Intent intent = new Intent(me, MainActivity.class);
			startActivity(intent);
			// Build.VERSION.SDK is a string, so it is parsed; above API level 5 the fade and hold
			// transition replaces the default.
			if (Integer.valueOf(Build.VERSION.SDK) > 5) {
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
			// Finishing removes this screen, so Back from MainActivity does not return to it.
			me.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back exits only from the home fragment; from any other fragment it returns to tab 0.
		if (currentFragment == homeFragment) {
			super.onBackPressed();
		} else if(currentFragment == settingsFragment) {
			selectTab(0);
		}else {
			selectTab(0);
		}
	}
}
