/*
 * Shows a user's tracked devices on a Baidu map, refreshes them from the server on a countdown,
 * and lets the user step through the devices, open a pop-up with a device's details and address,
 * and centre on their own location. onResume starts a thread that posts a tick each second to
 * countdownHandler, which calls requestDevices when the countdown reaches zero. onResponse parses
 * the device list and posts to devicesHandler, which adds or moves one marker per device and then
 * refits or re-centres the map. showDevice fills and shows the single shared InfoWindow, stores
 * the chosen device in UserPrefs and asks for its address, whose reply also comes back through
 * onResponse. focusMode, selectedIndex and selectedLatLng are shared by the click listeners, the
 * map status listener and both handlers to decide what the camera follows.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.yw.bbt.R;
import com.yw.bbt.model.DeviceInfo;
import com.yw.bbt.service.Alert;
import com.yw.bbt.util.Application;
import com.yw.bbt.util.DeviceResources;
import com.yw.bbt.util.ServerRequest;
import com.yw.bbt.util.UserPrefs;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Monitoring extends Activity implements ServerRequest.ResponseListener {

	private MapView mapView = null;
	public LocationReceiver locationReceiver = new LocationReceiver();

	LocationClient locationClient;
	/**
	 * True between onResume and onPause; LocationReceiver stops the location client if a fix
	 * arrives while this is false.
	 */
	private boolean resumed;

	boolean pendingFit = false;

	/**
	 * Set in onCreate so the first device list fits all markers when nothing is followed;
	 * devicesHandler clears it after its first pass.
	 */
	boolean initialFit = false;

	/**
	 * Cleared and refilled by each device response, so an index into it (selectedIndex, a view
	 * tag, a marker lookup) holds only until the next response.
	 */
	private List<DeviceInfo> devices;
	/**
	 * These three maps are keyed by the device id as a string, which is also each marker's title;
	 * their entries are only added or updated here.
	 */
	private HashMap<String, DeviceInfo> devicesById;
	private HashMap<String, View> itemViews;
	private HashMap<String, Marker> markers;
	private BaiduMap baiduMap;
	private LatLng selectedLatLng;
	private LatLng myLatLng;
	/**
	 * 0 follows nothing, 1 keeps the map centred on myLatLng, and 2 keeps it centred on
	 * selectedLatLng; read by the map status listener, devicesHandler and LocationReceiver.
	 */
	private int focusMode = 0;
	/**
	 * Last seen tilt and rotation; a finished map change that leaves both unchanged is treated as
	 * a pan or zoom.
	 */
	private float overlook;
	private float rotate;
	private InfoWindow infoWindow;

	/**
	 * Seconds between device requests, because refreshThread ticks once per second;
	 * refreshCountdown counts down to zero and is then reset to this value.
	 */
	private int refreshInterval = 15;
	private int refreshCountdown = 15;
	private Thread refreshThread = null;
	private boolean infoWindowShown = false;
	private TextView infoText = null;
	private LinearLayout addressLayout;
	private TextView addressText;
	private TextView timeoutText;

	/**
	 * Index of the device the watch button showed last, or -1 for none; the next press shows the
	 * device after it and wraps to 0.
	 */
	private int selectedIndex = -1;

	/**
	 * Created with the activity, so requestDevices and the label update run on the UI thread even
	 * though the ticks come from refreshThread.
	 */
	private Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Example: with the countdown at 1, a tick drops it to 0, sends a request and
				// resets it to 15, so the label then shows 15.
				refreshCountdown--;
				if (refreshCountdown <= 0) {
					requestDevices();
					refreshCountdown = refreshInterval;
				}
				// The #n placeholder in the string resource is replaced by the seconds left.
				timeoutText.setText(getResources()
						.getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(refreshCountdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};

	private boolean loadingDevices = true;
	private boolean loadingAddress = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initialFit = true;
		devices = new LinkedList<DeviceInfo>();
		devicesById = new HashMap<String, DeviceInfo>();
		itemViews = new HashMap<String, View>();
		markers = new HashMap<String, Marker>();

		setContentView(R.layout.monitoring);
		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Setting both flags, and the countdown to 1, makes the message below
						// trigger an immediate request with the loading indicators shown again.
						loadingDevices = true;
						loadingAddress = true;
						refreshCountdown = 1;
						countdownHandler.sendEmptyMessage(0);
					}

				});
		timeoutText = findViewById(R.id.textView_timeout);
		addressLayout = findViewById(R.id.linearLayout_address);
		addressLayout.setVisibility(View.GONE);
		addressText = findViewById(R.id.textView_address);
		addressText.setText("");
		
		mapView=(MapView) findViewById(R.id.bmapsView);
		baiduMap=mapView.getMap();
		
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		
		
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(new LatLng(35.915, 112.4035)).zoom(5);
		// Initial camera, used until a device list or location arrives.
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		
		//定位
		locationClient=new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationReceiver);

		LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//打开GPS
        option.setCoorType("bd09ll");//设置坐标系类型
        // Asks for a fix every 10000 milliseconds; each fix arrives in locationReceiver.
        option.setScanSpan(10000);
        locationClient.setLocOption(option);
        
        baiduMap.setMyLocationEnabled(true);
        
        
        baiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The title holds the device's id; its index is looked up in the current list,
				// whose order can change between refreshes. A device no longer listed is ignored.
				int deviceIndex = -1;
				for (int i = 0; i < devices.size(); i++) {
					if (marker.getTitle().equals(String.valueOf(devices.get(i).id))) {
						deviceIndex = i;
					}
				}
				if (deviceIndex < 0) {
					return false;
				}
				// Clicking a marker follows that device: showDevice sets selectedLatLng, the
				// camera moves there, and the status listener keeps it centred.
				focusMode=2;
				showDevice(deviceIndex);
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(selectedLatLng);
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				// Set past the last index so the next watch button press wraps to the first
				// device.
				selectedIndex = devices.size();
				return false;
			}
		});
        
		findViewById(R.id.button_zoomin).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap
										.getMapStatus().zoom + 1));

						// Disables zoom-in once the maximum level is reached and re-enables
						// zoom-out; the zoom-out handler mirrors this at the minimum level.
						if (baiduMap
								.getMapStatus().zoom >= baiduMap
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin)
									.setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}

				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap
										.getMapStatus().zoom - 1));

						if (baiduMap
								.getMapStatus().zoom <= baiduMap
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout)
									.setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no devices the button does nothing.
						if (devices.size() > 0) {
				
							selectedIndex++;
							if (selectedIndex < 0) {
								selectedIndex = 0;
							} else if (selectedIndex > (devices.size() - 1)) {
								selectedIndex = 0;
							}
							// showDevice always sets selectedLatLng, so it is non-null here.
							// focusMode is left unchanged, so the map keeps following this device
							// only if a marker click set mode 2 earlier.
							showDevice(selectedIndex);
							if(selectedLatLng!=null){
								MapStatus.Builder builder = new MapStatus.Builder();
								builder.target(selectedLatLng).zoom(15.0f);
								baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
							}
						}
					}

				});

		findViewById(R.id.btn_mlocat).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Before the first location fix the camera is left alone; the pop-up is
						// closed and following stops in either case.
						if(myLatLng!=null){
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(myLatLng).zoom(15.0f);
							baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						}
						if (infoWindowShown) {
							baiduMap.hideInfoWindow(infoWindow);
						}
						infoWindowShown = false;
						selectedIndex = -1;
						focusMode = 0;
					}

				});
		
		baiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
			
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
				
			}
			
			@Override
			public void onMapStatusChangeStart(MapStatus status, int reason) {
				
			}
			
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Unchanged tilt and rotation means a pan or zoom. In a follow mode, the camera is
				// moved back to the followed point whenever its centre differs from it.
				if (overlook == status.overlook && rotate == status.rotate) {// 放大缩小移动时
					// The status's own centre, which a move to the followed point sets exactly, so
					// the finished move does not start another one.
					LatLng currentMapCenter = status.target;

					if (focusMode == 1) {
						if (myLatLng != null
								&& (currentMapCenter.latitude != myLatLng.latitude || currentMapCenter.longitude != myLatLng.longitude)) {
							MapStatus.Builder builder2 = new MapStatus.Builder();
							builder2.target(myLatLng);
							baiduMap
									.setMapStatus(MapStatusUpdateFactory
											.newMapStatus(builder2.build()));
						}
					} else if (focusMode == 2) {
						if (selectedLatLng != null
								&& (currentMapCenter.latitude != selectedLatLng.latitude || currentMapCenter.longitude != selectedLatLng.longitude)) {
							MapStatus.Builder builder2 = new MapStatus.Builder();
							builder2.target(selectedLatLng);
							baiduMap
									.setMapStatus(MapStatusUpdateFactory
											.newMapStatus(builder2.build()));
						}
					}
				} else {// 俯仰或旋转
					// A tilt or rotation is only recorded, with no re-centring, so the next plain
					// pan or zoom is compared against the new values.
					overlook = status.overlook;
					rotate = status.rotate;
				}
				
			}
			
			@Override
			public void onMapStatusChange(MapStatus status) {
				
			}
		});
		
		
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Satellite imagery while checked, the normal map otherwise.
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
						} else {
							baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						}
					}
				});
	}

	/**
	 * Builds bounds over the user's location, when known, and over every listed device, then sets
	 * the camera to show them all.
	 */
	private void fitAllMarkers() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (myLatLng != null) {
			builder.include(myLatLng);
		}
		for (int i = 0; i < devices.size(); i++) {
			LatLng latLng = new LatLng(devices.get(i).lat, devices.get(i).lng);
			builder.include(latLng);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder
				.build()));
	}

	/**
	 * Posted by onResponse after it rebuilds devices; syncs the markers with the new list, then
	 * adjusts the camera and refreshes an open pop-up.
	 */
	private Handler devicesHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				int deviceIndex = -1;
				String deviceId;
				for (int i = 0; i < devices.size(); i++) {
					// Finds the index of the device that showDevice stored in UserPrefs; the index
					// stays -1 when that device is not listed, and the open pop-up is then not
					// refreshed.
					if (UserPrefs.getInstance(Monitoring.this)
							.getDeviceId() == devices.get(i).id) {
						deviceIndex = i;
					}

					deviceId = String.valueOf(devices.get(i).id);
					// A device whose previous entry has the same status, course, latitude and
					// longitude is skipped. Its marker, view and stored entry stay as they were,
					// and selectedLatLng is not updated from it.
					if (devicesById.containsKey(deviceId)
							&& devicesById.get(deviceId).status == devices
									.get(i).status
							&& devicesById.get(deviceId).course == devices
									.get(i).course
							&& devicesById.get(deviceId).lat == devices.get(i).lat
							&& devicesById.get(deviceId).lng == devices.get(i).lng) {
						continue;
					}

					LatLng latLng = new LatLng(devices.get(i).lat,
							devices.get(i).lng);
					// A course that is not an integer makes parseInt throw; the catch below then
					// ends the whole pass and leaves the later devices unprocessed.
					Drawable iconDrawable = getResources()
							.getDrawable(
									DeviceResources
											.getDeviceIcon(
													Integer.parseInt(devices
															.get(i).course),
													devices.get(i).status));
					View v;
					if (UserPrefs.getInstance(Monitoring.this)
							.getDeviceId() == devices.get(i).id) {
						selectedLatLng = latLng;
					}
					// One inflated view per device is reused and redrawn into the marker icon, so
					// the icon shows the current course icon and name.
					if (itemViews.containsKey(deviceId)) {
						v = itemViews.get(deviceId);
					} else {
						v = getLayoutInflater().inflate(R.layout.map_item_g,
								null);

						itemViews.put(deviceId, v);
					}

					TextView tv = v
							.findViewById(R.id.textView_map_item);
					((ImageView) v.findViewById(R.id.imageView_map_item))
							.setImageDrawable(iconDrawable);
					tv.setText(devices.get(i).name);
					v.setTag(i);
						
					devicesById.put(String.valueOf(devices.get(i).id),
							devices.get(i));
					if (markers.containsKey(deviceId)) {
						Marker marker = markers.get(deviceId);
						marker.setPosition(latLng);
						marker.setIcon(BitmapDescriptorFactory
								.fromBitmap(viewToBitmap(v)));

					} else {
						Bitmap bitmap = viewToBitmap(v);
						// Anchor x is half the icon's width over the whole bitmap's width, so the
						// icon's centre, not the bitmap's, sits on the position; a 40-pixel icon
						// in a 200-pixel bitmap gives 0.1. The title holds the device id so the
						// marker click listener can find the device.
						MarkerOptions markerOptions = new MarkerOptions().position(latLng).zIndex(200).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
						.anchor((float) (iconDrawable.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 0.5f);
						Marker marker = (Marker) mapView.getMap().addOverlay(markerOptions);
						marker.setTitle(deviceId);
						markers.put(deviceId, marker);
					}
				}

				if (focusMode == 2) {
					if (selectedLatLng != null) {
						// The centre is the midpoint of the visible bounds; when it differs from
						// the selected device's position, the camera is moved there.
						LatLng currentMapCenter = new LatLng(
								(baiduMap.getMapStatus().bound.northeast.latitude + baiduMap
										.getMapStatus().bound.southwest.latitude) / 2,
								(baiduMap.getMapStatus().bound.northeast.longitude + baiduMap
										.getMapStatus().bound.southwest.longitude) / 2);
						if (selectedLatLng != null
								&& (currentMapCenter.latitude != selectedLatLng.latitude || currentMapCenter.longitude != selectedLatLng.longitude)) {
							MapStatus.Builder builder2 = new MapStatus.Builder();
							builder2.target(selectedLatLng);
							baiduMap
									.setMapStatus(MapStatusUpdateFactory
											.newMapStatus(builder2.build()));
						}
					}
				} else if (focusMode == 0) {
					// With no follow mode, only the first list after onCreate or a pending fit
					// sets the camera to show every marker.
					if (pendingFit || initialFit) {
						pendingFit = false;
						fitAllMarkers();
					}
				}
				initialFit = false;
				// An open pop-up for the stored device is redrawn at its new position with fresh
				// text, and its address is requested again.
				if (infoWindowShown && deviceIndex > -1) {
					baiduMap.hideInfoWindow(infoWindow);
					requestAddress(devices.get(deviceIndex).lat,
							devices.get(deviceIndex).lng);// 获得地址名
					infoText.setText(popupText(deviceIndex));
					infoWindow.setPosition(selectedLatLng);
					baiduMap.showInfoWindow(infoWindow);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};

	private void requestDevices() {
		// Tag 0 routes the reply to the device branch of onResponse. loadingDevices is passed as
		// it is and then cleared, so only the first request after creation or a refresh click
		// carries true.
		ServerRequest request = new ServerRequest(this, 0, loadingDevices,
				"GetMonitorByUserID");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", UserPrefs.getInstance(this).getUserId());
		params.put("TimeZones", UserPrefs.getInstance(this).getTimeZone());
		
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
		loadingDevices = false;
	}

	private void requestAddress(double lat, double lng) {
		// Sends a request only while the address bar is shown, that is from showDevice until the
		// pop-up is tapped. The loading text appears only on the first request after showDevice or
		// a refresh click.
		if (addressLayout.getVisibility() == View.VISIBLE) {
			if (loadingAddress)
				addressText.setText(UserPrefs.getInstance(this).getUserName()
						+ ":" + getResources().getString(R.string.loading));
			// Tag 1 routes the reply to the address branch of onResponse.
			ServerRequest request = new ServerRequest(this, 1, false,
					"GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(lat));
			params.put("Lng", String.valueOf(lng));
			params.put("MapType", "Baidu");
			params.put("Language", getResources().getConfiguration().locale
					.getLanguage());
			request.setResponseListener(this);
			request.execute(params);
			loadingAddress = false;
		}
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		resumed = false;
		// Interrupting the sleep ends the tick loop; onResume starts a new thread each time.
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		mapView.onPause();
		// Location updates stop while the activity is paused and restart in onResume.
		if(locationClient!=null)
		locationClient.stop();

		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
	
		// A countdown of 1 makes this first message request devices at once instead of after a
		// full interval.
		refreshCountdown = 1;
		countdownHandler.sendEmptyMessage(0);

		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						// Ticks are posted to countdownHandler instead of touching views here,
						// because this loop runs on a background thread.
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		});
		refreshThread.start();
		mapView.onResume();
		if(locationClient!=null)
			locationClient.start();
		super.onResume();
	}

	/**
	 * The pop-up text of a listed device: name, fix type and status, position time, speed and
	 * course, and how long a stopped device has stood.
	 */
	private String popupText(int deviceIndex) {
		String statusDesc = "";
		// A status outside 0 to 4 leaves the description empty; statusDetail is whatever followed
		// the dash in the server's status field.
		switch (devices.get(deviceIndex).status) {
		case 0:
			statusDesc = getResources().getString(R.string.notenabled) + " "
					+ devices.get(deviceIndex).statusDetail;
			break;
		case 1:
			statusDesc = getResources().getString(R.string.movement) + " "
					+ devices.get(deviceIndex).statusDetail;
			break;
		case 2:
			statusDesc = getResources().getString(R.string.stationary) + " "
					+ devices.get(deviceIndex).statusDetail;
			break;
		case 3:
			statusDesc = getResources().getString(R.string.offline) + " "
					+ devices.get(deviceIndex).statusDetail;
			break;
		case 4:
			statusDesc = getResources().getString(R.string.arrears) + " "
					+ devices.get(deviceIndex).statusDetail;
			break;
		}
		String loctypeDesc = "";

		// locationType holds the server's isGPS value; any other value gives no label.
		switch (devices.get(deviceIndex).locationType) {
		case 0:
			loctypeDesc = "LBS";
			break;
		case 1:
			loctypeDesc = "BD+GPS";
			break;
		case 2:
			loctypeDesc = "WIFI";
			break;
		}
		String text = devices.get(deviceIndex).name + " " + loctypeDesc + " "
				+ statusDesc + "\n" + devices.get(deviceIndex).positionTime
				+ "\n" + getResources().getString(R.string.speed) + ":"
				+ devices.get(deviceIndex).speed + "Km/h" + "  "
				+ getResources().getString(R.string.course) + ":"
				+ getResources().getString(DeviceResources.getDirectionName(
						Integer.parseInt(devices.get(deviceIndex).course)));
		if (devices.get(deviceIndex).stopped) {
			// days counts whole days at 1440 minutes each, hours the remaining hours, and minutes
			// keeps the rest. For example, 1500 gives days=1, hours=1 and minutes=0, shown as one
			// day, one hour and 0 minutes. Hours are shown whenever days are, even when hours is 0.
			int minutes = Integer
					.parseInt(devices.get(deviceIndex).stopTime);
			int days = minutes / 1440;
			int hours = (minutes - days * 1440) / 60;
			minutes = minutes - days * 1440 - hours * 60;
			text += "\n"
					+ getResources().getString(R.string.parkingTime)
					+ ":"
					+ (days > 0 ? days + getResources().getString(R.string.day)
							: "")
					+ (hours > 0 || days > 0 ? hours
							+ getResources().getString(R.string.hour) : "")
					+ minutes + getResources().getString(R.string.minute);
		}
		return text;
	}

	public void showDevice(int deviceIndex) {
		// Only one InfoWindow exists: it is hidden, then either built on first use or refilled and
		// moved.
		if (infoWindowShown) {
			baiduMap.hideInfoWindow(infoWindow);
		}

		String text = popupText(deviceIndex);
		selectedLatLng = new LatLng(devices.get(deviceIndex).lat,
				devices.get(deviceIndex).lng);
		if (infoWindow == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.map_pop_view, null);
			infoText = view.findViewById(R.id.textcache);
			infoText.setText(text);
			// The y offset is minus 10 dp converted by dpToPx, for example -20 pixels at density
			// 2.0.
			infoWindow = new InfoWindow(view, selectedLatLng,
					-(dpToPx(10))
					);

			// Tapping the pop-up closes it, stops following and hides the address bar, which also
			// stops later address requests.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedIndex = -1;
					if (infoWindowShown) {
						baiduMap.hideInfoWindow(infoWindow);
					}
					infoWindowShown = false;
					focusMode = 0;
					addressLayout.setVisibility(View.GONE);
				}
			});
			baiduMap.showInfoWindow(infoWindow);
		} else {
			infoText.setText(text);
			infoWindow.setPosition(selectedLatLng);
			baiduMap.showInfoWindow(infoWindow);
		}

		// loadingAddress makes requestAddress show the loading text. The address bar must be
		// visible before requestAddress is called below, or no request is sent.
		loadingAddress = true;
		infoWindowShown = true;
		addressText.setText("");
		addressLayout.setVisibility(View.VISIBLE);
		// devicesHandler uses this stored id on each refresh to find the device and update this
		// pop-up.
		UserPrefs.getInstance(Monitoring.this).setDeviceId(
				devices.get(deviceIndex).id);
		UserPrefs.getInstance(Monitoring.this).setDeviceName(
				devices.get(deviceIndex).name);

		boolean commandFound = false;
		// Looks for the command entry whose id matches the stored device. A bad entry is logged
		// and skipped, and with no match the default command string is stored.
		for (int i = 0; i < Application.getCommandList().length(); i++) {
			try {
				JSONObject device = Application.getCommandList()
						.getJSONObject(i);
				if (UserPrefs.getInstance(Monitoring.this)
						.getDeviceId() == device.getInt("id")) {
					UserPrefs.getInstance(Monitoring.this).setCommand(
							device.getString("sendCommand"));
					commandFound = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!commandFound) {
			UserPrefs.getInstance(Monitoring.this).setCommand("0-0-0-0-0");
		}

		requestAddress(devices.get(deviceIndex).lat,
				devices.get(deviceIndex).lng);// 获得地址名
	}

	@Override
	public void onResponse(String method, int tag, String response) {
		// Tag 0 is the device list from requestDevices; any other tag is the address from
		// requestAddress.
		if (tag == 0) {
			try {
				JSONObject responseObject = new JSONObject(response);
				// The list is cleared before parsing, so a JSONException part-way leaves it
				// holding only the devices read so far, and devicesHandler is not posted.
				devices.clear();
				JSONArray deviceObjects = responseObject
						.getJSONArray("devices");
				for (int i = 0, len = deviceObjects.length(); i < len; i++) {
					JSONObject deviceObject = deviceObjects.getJSONObject(i);
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.id = deviceObject.getInt("id");
					deviceInfo.name = deviceObject.getString("name");
					deviceInfo.positionTime = deviceObject
							.getString("positionTime");
					deviceInfo.lng = Double.parseDouble(deviceObject
							.getString("lng"));
					deviceInfo.lat = Double.parseDouble(deviceObject
							.getString("lat"));
					deviceInfo.course = deviceObject.getString("course");
					deviceInfo.speed = Double.parseDouble(deviceObject
							.getString("speed"));
					deviceInfo.locationType = deviceObject.getInt("isGPS");
					deviceInfo.stopped = deviceObject.getInt("isStop") == 1;
					deviceInfo.stopTime = deviceObject
							.getString("stm");
					deviceInfo.statusDetail = "";
					// A status such as "2-5" is split at the dash, giving status 2 and detail "5";
					// a status without a dash is read as a plain integer.
					if(deviceObject.getString("status").indexOf("-")>=0){
						String [] substrs=deviceObject.getString("status").split("-");
						deviceInfo.status =Integer.parseInt(substrs[0]);
						if(substrs.length>1){
							deviceInfo.statusDetail = substrs[1];
						}
					}else{
						deviceInfo.status = deviceObject.getInt("status");
					}
					devices.add(deviceInfo);
				}
				devicesHandler.sendEmptyMessage(0);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else {
			// An empty reply hides the address text; otherwise the address is shown after the user
			// name.
			if (response.length() > 0) {
				addressText.setVisibility(View.VISIBLE);
				addressText.setText(UserPrefs.getInstance(Monitoring.this)
						.getUserName() + ":" + response);
			} else {
				addressText.setVisibility(View.GONE);
			}
		}
	}

	public class LocationReceiver implements BDLocationListener{
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			
			 if (location == null)
		            return;
			
			 MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
		                // 此处设置开发者获取到的方向信息，顺时针0-360
		                .direction(100).latitude(location.getLatitude())
		                .longitude(location.getLongitude()).build();
		        baiduMap.setMyLocationData(locData);
		        
			 // Kept for fitAllMarkers, the location button and mode-1 following.
			 myLatLng = new LatLng(location.getLatitude(),
                     location.getLongitude());
		        
		     // While paused, a late fix stops the client instead of moving the camera.
		     if(resumed){
		    	 if(focusMode==1){
		    		 MapStatus.Builder builder = new MapStatus.Builder();
		    		 builder.target(myLatLng);
		    		 baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		    	 }
		    	 
		     }else{
		    	 if(locationClient!=null)
		    		 locationClient.stop();
		     }
			
		}

	}

	/**
	 * Measures with unspecified specs so the view takes its natural size, lays it out at that
	 * size, and returns its drawing cache as the bitmap.
	 */
	public static Bitmap viewToBitmap(View view) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat asks before exiting; a held back stays handled here. Other keys go
		// on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming stops the Alert service and then kills the whole process; cancelling only closes
	 * the dialog.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(Monitoring.this, Alert.class);
						stopService(intent);
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);

					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public int dpToPx(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 3 dp at density
		// 1.5 gives 4.5 + 0.5, so 5.
		return (int) (dpValue * scale + 0.5f);
	}



}
