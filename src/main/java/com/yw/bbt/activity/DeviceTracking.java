/*
 * Shows one tracked device and the phone's own position on a Baidu map, refreshing the device
 * position from the server on a countdown and the phone position from the location client. A
 * background thread posts to refreshHandler once a second. When countdown reaches zero,
 * requestTracking asks the server, and onResponse (tag 0) fills deviceInfo and posts to
 * updateHandler and addressHandler, which place the marker, popup and line and request the address
 * (tag 1). LocationReceiver updates myPosition and distance. Both paths choose carPosition: the
 * reported device position, or the phone's own when the device counts as nearby for its location
 * type. trackMode decides how the camera follows, and some device models send a command (tag 101)
 * instead of a plain refresh.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.yw.bbt.R;
import com.yw.bbt.model.DeviceInfo;
import com.yw.bbt.util.Application;
import com.yw.bbt.util.DeviceResources;
import com.yw.bbt.util.ServerRequest;
import com.yw.bbt.util.UserPrefs;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements ServerRequest.ResponseListener {

	/**
	 * Read from UserPrefs in onCreate and again in every onResume, and sent as DeviceID in each
	 * tracking request.
	 */
	private int deviceId = 0;
	private MapView mapView = null;
	LocationClient locationClient;
	private BaiduMap baiduMap;
	private LatLng myPosition;
	private LatLng carPosition;
	private LatLng devicePosition;
	private Marker deviceMarker;
	private DeviceInfo deviceInfo;
	/**
	 * Seconds between tracking requests, since refreshHandler receives one message per second and
	 * decrements countdown each time.
	 */
	private int refreshInterval = 15;
	private int countdown = refreshInterval;
	private TextView timeoutView;// 超时显示
	public LocationReceiver locationListener = new LocationReceiver();
	/**
	 * needRedraw starts true in onCreate so the first device update in overview mode fits both
	 * positions, then updateHandler clears it.
	 */
	boolean needFitBounds = false;
	boolean needRedraw = false;
	private Thread refreshThread = null;// 设定线程启动刷新

	private TextView addressView;// 详细地址显示
	private TextView popupText = null;// 泡泡
	// Location
	Button locationButton;
	private InfoWindow infoWindow = null;
	int deviceModel;
	int locationType;
	/**
	 * Starts at 1000 so that before any real measurement the tests "distance > 500" and "distance
	 * > 200" pass, and the device's reported position is used.
	 */
	double distance = 1000;
	private boolean isResumed;
	/**
	 * 0 fits both positions, 1 follows the phone, 2 follows the device; locationButton cycles 0 to
	 * 1 to 2 and back to 0.
	 */
	private int trackMode = 0;
	/**
	 * True until the first command response arrives; that response's error codes are not shown,
	 * and the startup command is built with its third ServerRequest argument false.
	 */
	private boolean firstRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		needRedraw = true;
		locationType = 0;

		setContentView(R.layout.devicetracking);

		// User type 0 looks the model up in the cached device list by the selected id; otherwise
		// the model comes from prefs. If no entry matches, deviceModel stays 0 and the plain
		// refresh path is used.
		if (UserPrefs.getInstance(this).getUserType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject insideObject = Application.getDeviceList()
							.getJSONObject(i);
					// 从查询列表中获取之前选中设备的型号
					if (UserPrefs.getInstance(this).getDeviceId() == insideObject.getInt("id")) {
						deviceModel = insideObject.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = UserPrefs.getInstance(this).getDeviceModel();
		}

		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// These six models get a command sent. Other models force a tracking
						// request on the next tick: countdown 1 becomes 0 in refreshHandler, which
						// requests and resets it to 15. The first-flags make the address show
						// loading again.
						if (deviceModel == 150 || deviceModel == 152
								|| deviceModel == 155 || deviceModel == 156
								|| deviceModel == 157 || deviceModel == 184) {
							// 发指令
							commandHandler.sendEmptyMessage(0);
						} else {
							firstTrack = true;
							firstAddress = true;
							countdown = 1;
							refreshHandler.sendEmptyMessage(0);
						}
					}
				});

		// The same six models as the refresh handler above, marked with a different refresh icon.
		if (deviceModel == 150 || deviceModel == 152 || deviceModel == 155
				|| deviceModel == 156 || deviceModel == 157
				|| deviceModel == 184) {
			findViewById(R.id.button_refresh).setBackgroundResource(
					R.drawable.updata_locat);
		}

		addressView = findViewById(R.id.textView_address);
		addressView.setText(UserPrefs.getInstance(this).getDeviceName() + ":"
				+ getResources().getString(R.string.loading));// 显示用户选中的车辆信息

		timeoutView = findViewById(R.id.textView_timeout);

		// 获取地图控件引用
		mapView = findViewById(R.id.bmapsView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false); // 关闭缩放
		MapStatus.Builder builder = new MapStatus.Builder();
		// Wide initial view at zoom 5, replaced once positions arrive and the camera logic moves
		// it.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5f);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		// 用户选中的小车
		deviceId = UserPrefs.getInstance(this).getDeviceId();

		// 定位我的位置
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Location updates about every 10 seconds, in bd09ll coordinates so they match the map's
		// own coordinates.
		option.setScanSpan(10000);
		locationClient.setLocOption(option);
		baiduMap.setMyLocationEnabled(true);

		// 地图状态变化监听
		baiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MapStatus mapstatus) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapstatus) {
				// 跟踪模式下，地图中心偏离跟踪目标时重新居中
				// The status's own centre, which a move to the target sets exactly, so the
				// finished move does not start another one.
				LatLng mapCenterLatLng = mapstatus.target;
				if (trackMode == 1) {
					if (myPosition != null)
						if (mapCenterLatLng.latitude != myPosition.latitude
								|| mapCenterLatLng.longitude != myPosition.longitude) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(myPosition);
							baiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));
						}
				} else if (trackMode == 2) {
					if (carPosition != null)
						if (mapCenterLatLng.latitude != carPosition.latitude
								|| mapCenterLatLng.longitude != carPosition.longitude) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(carPosition);
							baiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));
						}
				}
			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapstatus,
					int reason) {
			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapstatus) {
			}
		});

		// 地图放大
		findViewById(R.id.button_zoomin).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Zooms one level, disables zoom-in once the maximum is reached, and
						// re-enables zoom-out because there is now room to go back.
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom + 1.0f));
						if (baiduMap.getMapStatus().zoom >= baiduMap
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		// 地图缩小
		findViewById(R.id.button_zoomout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom - 1.0f));
						if (baiduMap.getMapStatus().zoom <= baiduMap
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		// Both positions are still null here, so this only hides the distance row.
		updateDistance();

		locationButton = findViewById(R.id.button_location);
		locationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera centres only if the target position is known, but the mode changes
				// anyway; later location and device updates then keep following.
				if (trackMode == 0) {
					// 跟踪自己
					if (myPosition != null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(myPosition).zoom(15f);
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));
					}
					trackMode = 1;
					locationButton
							.setBackgroundResource(R.drawable.location_person);
				} else if (trackMode == 1) {
					// 跟踪小车
					if (carPosition != null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(carPosition).zoom(15f);
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));
					}
					trackMode = 2;
					locationButton
							.setBackgroundResource(R.drawable.location_car);
				} else if (trackMode == 2) {
					// 全局浏览
					trackMode = 0;
					locationButton
							.setBackgroundResource(R.drawable.location_normal);
					// Back to overview: shows both known positions at once.
					fitBounds();
				}
			}
		});

		// 切换地图
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
						} else {
							baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						}

					}
				});

		// Sends the command once at startup; its response is swallowed because firstRequest is
		// still true.
		firstRequest = true;
		commandHandler.sendEmptyMessage(0);

		findViewById(R.id.btn_panoview).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(DeviceTracking.this,
								PanoView.class));
					}
				});

		Button bnaviButton = findViewById(R.id.button_carandperson);
		bnaviButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A route needs both ends, so the button does nothing until the phone and
					// device positions are known.
					if (myPosition == null || carPosition == null)
						return;
					Intent intent = Intent
							.getIntent("intent://map/direction?"
									+ "origin=latlng:"
									+ myPosition.latitude
									+ ","
									+ myPosition.longitude
									+ "|name:我的位置&destination=latlng:"
									+ carPosition.latitude
									+ ","
									+ carPosition.longitude
									+ "|name:"
									+ UserPrefs.getInstance(DeviceTracking.this)
											.getDeviceName()
									+ "&mode=driving&src=ExampleCo|GPS#Intent;"
									+ "scheme=bdapp;package=com.baidu.BaiduMap;end");
					// Starting the intent without the map app installed would fail, so a toast is
					// shown instead.
					if (isAppInstalled("com.baidu.BaiduMap")) {
						startActivity(intent); // 启动调用
					} else {
						Toast.makeText(DeviceTracking.this,
								"未安装百度地图，无法调用百度地图进行导航", 3000)
								.show();
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which is turned into
	 * false.
	 */
	private boolean isAppInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	private void updateDistance() {
		// Needs both positions, and the phone position must not be 0 or -1 on either axis. When
		// the row is hidden, distance keeps its previous value, which carPosition choices still
		// read.
		if (devicePosition != null && myPosition != null
				&& myPosition.latitude != 0 && myPosition.longitude != 0
				&& myPosition.latitude != -1 && myPosition.longitude != -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(
					View.VISIBLE);
			// Stores the metres in the field, because updateHandler and LocationReceiver test it
			// right after calling this method.
			distance = DistanceUtil.getDistance(devicePosition, myPosition);
			if (distance <= 3000000) {
				if (distance < 1000) {
					// Same thresholds as the carPosition choice. With locationType 0, 750 m shows
					// "750m" and 400 m shows nearby; with type 2, 300 m still shows "300m".
					if ((locationType == 0 && distance > 500)
							|| locationType == 1
							|| (locationType == 2 && distance > 200)) {
						((TextView) findViewById(R.id.textView_distance))
								.setText(getResources().getString(
										R.string.distance_between_you_and_car)
										+ " " + (int) distance + "m");
					} else {
						((TextView) findViewById(R.id.textView_distance))
								.setText(R.string.nearby);
					}
				} else {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(
									R.string.distance_between_you_and_car)
									+ " "
									+ (int) (distance / 1000.0)
									+ "km");
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}

	/**
	 * The single line overlay; drawTrack removes it before adding a new one, so only one line is
	 * on the map.
	 */
	Overlay trackLine;

	@SuppressWarnings("deprecation")
	public void drawTrack() {
		// A straight line from carPosition to myPosition; when carPosition is myPosition it has
		// zero length. zIndex 100 keeps it under the marker at 200.
		if (carPosition != null && myPosition != null) {
			if (trackLine != null) {
				trackLine.remove();
			}
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(carPosition);
			points.add(myPosition);

			PolylineOptions polylineOptions = new PolylineOptions().points(
					points).color(Color.rgb(0, 255, 51)).width(5).zIndex(100);
			trackLine = baiduMap.addOverlay(polylineOptions);
		}
	}

	/**
	 * Includes whichever of the two positions are known, so with only one the map frames that
	 * single point.
	 */
	private void fitBounds() {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		if (myPosition != null)
			boundsBuilder.include(myPosition);
		if (carPosition != null)
			boundsBuilder.include(carPosition);
		baiduMap.setMapStatus(MapStatusUpdateFactory
				.newLatLngBounds(boundsBuilder.build()));
	}

	/**
	 * Created on the main thread, so each tick runs there. Example: countdown 1 becomes 0, a
	 * request is sent, countdown resets to 15 and "15" is shown.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				if (countdown <= 0) {
					requestTracking();// 时间到了再请求数据
					countdown = refreshInterval;

				}
				timeoutView.setText(getResources()
						.getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(countdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private boolean firstTrack = true;

	/**
	 * Tag 0 routes the answer to the tracking branch of onResponse; firstTrack is true only for
	 * the first request after create or a manual refresh.
	 */
	private void requestTracking() {
		ServerRequest request = new ServerRequest(DeviceTracking.this,
				0, firstTrack, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", UserPrefs.getInstance(DeviceTracking.this).getTimeZone());// 时区
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
		firstTrack = false;
	}

	private boolean firstAddress = true;

	/**
	 * Tag 1 routes the reply to the address branch; the loading text is shown only on the first
	 * lookup.
	 */
	private void requestAddress(double latitude, double longitude) {
		if (firstAddress) {
			addressView.setText(UserPrefs.getInstance(DeviceTracking.this).getDeviceName() + ":"
					+ getResources().getString(R.string.loading));
		}
		ServerRequest request = new ServerRequest(DeviceTracking.this,
				1, false, "GetAddressByLatlng");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Lat", String.valueOf(latitude));
		params.put("Lng", String.valueOf(longitude));
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
		firstAddress = false;
	}

	/**
	 * Reads deviceInfo; if no successful tracking response has arrived, it is null and the
	 * exception is caught and logged.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				requestAddress(deviceInfo.lat, deviceInfo.lng);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		mapView.clearAnimation();
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Interrupting makes the sleep throw, which ends the loop. isResumed false makes any late
	 * location callback stop the client.
	 */
	@Override
	protected void onPause() {
		isResumed = false;
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		mapView.onPause();
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		isResumed = true;
		deviceId = UserPrefs.getInstance(this).getDeviceId();
		// countdown 1 plus an immediate message requests at once. The new thread also posts
		// straight away, so the display then shows 14.
		countdown = 1;
		refreshHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs until interrupted in onPause; each onResume starts a new thread.
					while (true) {
						refreshHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		mapView.onResume();
		if (locationClient != null) {
			locationClient.start();
		}
		super.onResume();
	}

	@Override
	public void onResponse(String method, int tag, String response) {
		// tag matches the second ServerRequest argument: 0 tracking, 1 address, 101 command.
		if (tag == 0) {// 返回的是车辆详细信息
			try {
				JSONObject jsonobject = new JSONObject(response);
				// Only state 0 builds a new deviceInfo. Otherwise the previous one stays, and both
				// handlers below still run on it.
				if (jsonobject.getInt("state") == 0) {
					deviceInfo = new DeviceInfo();
					deviceInfo.id = UserPrefs.getInstance(DeviceTracking.this)
							.getDeviceId();
					deviceInfo.name = UserPrefs.getInstance(DeviceTracking.this)
							.getDeviceName();
					deviceInfo.positionTime = jsonobject.getString("positionTime");
					deviceInfo.lng = Double.parseDouble(jsonobject
							.getString("lng"));
					deviceInfo.lat = Double.parseDouble(jsonobject
							.getString("lat"));
					deviceInfo.course = jsonobject.getString("course");
					deviceInfo.speed = Double.parseDouble(jsonobject
							.getString("speed"));
					deviceInfo.stopped = jsonobject.getInt("isStop") == 1;
					// Copied into the field that selects the distance thresholds for the text and
					// the carPosition choice.
					deviceInfo.locationType = jsonobject.getInt("isGPS");
					locationType = deviceInfo.locationType;
					deviceInfo.statusDetail = "";
					// The status may arrive as "code-text", e.g. "2-abc" gives status 2 and
					// statusDetail "abc". Without a dash it must be a plain integer.
					if (jsonobject.getString("status").indexOf("-") >= 0) {
						String[] arr = jsonobject.getString("status").split(
								"-");
						deviceInfo.status = Integer.parseInt(arr[0]);
						if (arr.length > 1) {
							deviceInfo.statusDetail = arr[1];
						}
					} else {
						deviceInfo.status = jsonobject.getInt("status");
					}
				}
				updateHandler.sendEmptyMessage(0);
				addressHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (tag == 1) {// 返回的是车辆详细地址
			{
				// An empty address reply leaves the previous text in place.
				if (response.length() > 0) {
					addressView.setText(UserPrefs.getInstance(DeviceTracking.this)
							.getDeviceName() + ":" + response);
				}
			}
		} else if (tag == 101) {
			if (!firstRequest) {
				if (response.equals("-1")) {// 车辆不存在
					Toast.makeText(DeviceTracking.this,
							R.string.device_notexist, 3000).show();
				} else if (response.equals("-2")) {// 车辆不在线
					Toast.makeText(DeviceTracking.this, R.string.device_offline,
							3000).show();
				} else if (response.equals("-3")) {// 指令发送失败
					Toast.makeText(DeviceTracking.this,
							R.string.command_send_failed, 3000).show();
				} else if (response.equals("-4")) {// 指令非法
					Toast.makeText(DeviceTracking.this,
							R.string.command_invalid, 3000).show();
				}
			} else {
				// The startup command's answer only clears the flag, so later manual commands
				// report their errors.
				firstRequest = false;
			}
		}
	}

	// 设置覆盖物
	@SuppressWarnings("deprecation")
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				devicePosition = new LatLng(deviceInfo.lat, deviceInfo.lng);
				updateDistance();
				if ((locationType == 0 && distance > 500)
						|| locationType == 1
						|| (locationType == 2 && distance > 200)) {
					carPosition = devicePosition;
				} else {
					carPosition = myPosition;
				}
				// The marker is created once and then moved and re-iconed. The icon depends on
				// course and status, and a non-numeric course throws, skipping the rest.
				if (deviceMarker == null) {
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(carPosition);
					markerOptions.zIndex(200);
					markerOptions
							.icon(BitmapDescriptorFactory
									.fromResource(DeviceResources.getDeviceIcon(
											Integer.parseInt(deviceInfo.course),
											deviceInfo.status)))
							.anchor(0.5f, 0.5f);
					deviceMarker = (Marker) (mapView.getMap()
							.addOverlay(markerOptions));
				} else {
					deviceMarker.setIcon(BitmapDescriptorFactory
							.fromResource(DeviceResources.getDeviceIcon(
									Integer.parseInt(deviceInfo.course),
									deviceInfo.status)));
					deviceMarker.setPosition(carPosition);
				}

				String statusString = "";
				switch (deviceInfo.status) {
				case 0:// 未启用
					statusString = getResources().getString(R.string.notenabled)
							+ " " + deviceInfo.statusDetail;
					break;
				case 1:// 移动
					statusString = getResources().getString(R.string.movement)
							+ " " + deviceInfo.statusDetail;
					break;
				case 2:// 静止
					statusString = getResources()
							.getString(R.string.stationary) + " "
							+ deviceInfo.statusDetail;
					break;
				case 3:// 掉线
					statusString = getResources().getString(R.string.offline)
							+ " " + deviceInfo.statusDetail;
					break;
				case 4:// 欠费
					statusString = getResources().getString(R.string.arrears)
							+ " " + deviceInfo.statusDetail;
					break;
				}

				String locationTypeString = "";

				switch (deviceInfo.locationType) {
				case 0:
					locationTypeString = "LBS";
					break;
				case 1:
					locationTypeString = "BD+GPS";
					break;
				case 2:
					locationTypeString = "WIFI";
					break;
				}
				// Three lines: name, location type and status; position time; speed and direction
				// name.
				String popupText = deviceInfo.name + " " + locationTypeString
						+ " " + statusString + "\n" + deviceInfo.positionTime + "\n"
						+ getResources().getString(R.string.speed) + ":"
						+ deviceInfo.speed + "Km/h  "
						+ getResources().getString(R.string.course)
						+ ":"
						+ getResources().getString(
								DeviceResources.getDirectionName(Integer
										.parseInt(deviceInfo.course)));
				// The popup view is inflated once and its TextView kept in the field; the local
				// string shadows that field, hence the qualified name. The window sits 10 dp above
				// the marker position.
				if (infoWindow == null) {
					View view = LayoutInflater.from(DeviceTracking.this)
							.inflate(R.layout.map_pop_view, null);
					DeviceTracking.this.popupText = view
							.findViewById(R.id.textcache);
					DeviceTracking.this.popupText.setText(popupText);
					infoWindow = new InfoWindow(view,
							deviceMarker.getPosition(),
							-DeviceTracking.this.dpToPx(10));
					baiduMap.showInfoWindow(infoWindow);
				} else {
					DeviceTracking.this.popupText.setText(popupText);
					infoWindow.setPosition(deviceMarker.getPosition());
					baiduMap.showInfoWindow(infoWindow);
				}

				// Mode 2 recentres on the device. Mode 0 refits only on the first update, while
				// needRedraw is set or needFitBounds is set. Mode 1 is left to LocationReceiver.
				if (trackMode == 2) {
					// 跟踪小车
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(carPosition);
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				} else if (trackMode == 0) {
					if (needFitBounds || needRedraw) {
						needFitBounds = false;
						fitBounds();
					}
				}
				needRedraw = false;
				drawTrack();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Feeds each fix into the map's my-location layer and myPosition, then re-chooses carPosition
	 * with the same thresholds as updateHandler.
	 */
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// 设置定位数据
			baiduMap.setMyLocationData(locData);

			myPosition = new LatLng(location.getLatitude(),
					location.getLongitude());
			// While paused, a late fix only stops the client and leaves the map and line
			// untouched.
			if (isResumed) {
				// 跟踪本人位置
				if (trackMode == 1) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myPosition);
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				}

				updateDistance();

				if ((locationType == 0 && distance > 500)
						|| locationType == 1
						|| (locationType == 2 && distance > 200)) {
					// Reference comparison: if carPosition is not already the device's own LatLng
					// object, switch and run a full update; otherwise only the line needs to
					// follow the phone.
					if (carPosition != devicePosition) {
						carPosition = devicePosition;
						updateHandler.sendEmptyMessage(0);
					} else {
						drawTrack();
					}
				} else {
					// Nearby case: the device is shown at the phone's position, so the full update
					// moves the marker there.
					carPosition = myPosition;
					updateHandler.sendEmptyMessage(0);
				}
			} else {
				if (locationClient != null) {
					locationClient.stop();
				}
			}
		}
	}

	/**
	 * Rounds to the nearest pixel, for example 10 dp at density 2.0 gives 20.5, truncated to 20.
	 */
	public int dpToPx(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Lets the startup call and the refresh button send the command through the main-thread queue,
	 * with errors logged.
	 */
	private Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	// 发指令请求
	private void sendCommand() {
		// Tag 101 routes the answer to the command branch. The third argument is false for the
		// startup command and true for later ones. Command type and model are the only non-empty
		// values besides the device id.
		ServerRequest request = new ServerRequest(DeviceTracking.this,
				101, !firstRequest, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", UserPrefs.getInstance(DeviceTracking.this).getDeviceId());
		params.put("CommandType", "CR");
		params.put("Model", String.valueOf(deviceModel));
		params.put("Paramter", "");
		request.setResponseListener(this);
		request.execute(params);
	}
}
