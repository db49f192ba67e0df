/*
 * Loads a device's location history for the start and end times passed in the Intent, puts a
 * marker on a Baidu map for each fix, and can join the fixes with a line and replay them. The play
 * seek bar's progress is an index into historyList, and each change moves a heading icon and an
 * info window to that fix through showPosition. For replay, onResume starts a thread that posts to
 * playHandler at a rate set by the speed bar. The handler advances the play bar only while the
 * play box is checked. onPause unchecks the box and interrupts the thread. onResponse fills
 * historyList from the server reply, and closes the screen when nothing comes back.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.yw.bbt.R;
import com.yw.bbt.model.DeviceInfo;
import com.yw.bbt.util.DeviceResources;
import com.yw.bbt.util.ServerRequest;
import com.yw.bbt.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements ServerRequest.ResponseListener {
    private String startTime;
    private String endTime;
    private boolean showLine;
    /**
     * Fixes from the last reply, in server order; the play bar's max is set to size minus one so
     * every progress value is a valid index.
     */
    private List<DeviceInfo> historyList;
    /**
     * Polyline from the last drawTrack, removed before a new one is drawn.
     */
    Overlay trackOverlay;
    private MapView mapView = null;
    private BaiduMap baiduMap;
    private Button backButton;
    /**
     * Set once a history loads, so the first showPosition zooms to level 15. Later calls only pan,
     * keeping whatever zoom the user picked.
     */
    boolean needZoom = false;
    /**
     * Created on the first showPosition, then moved and given a new icon for each later fix.
     */
    private Marker positionMarker;
    private InfoWindow infoWindow;
    private TextView infoTextView;
    private CheckBox playCheckBox;
    private SeekBar playSeekBar, speedSeekBar;
    /**
     * Ticker thread; a new one is started on every resume because onPause interrupts the old one.
     */
    private Thread playThread = null;
    
    /**
     * Created on the main thread, so messages are handled there. Each tick moves the bar one step,
     * which fires onProgressChanged and so showPosition. Ticks while unchecked do nothing.
     * Reaching the end unchecks the box, which re-enables the bar.
     */
    private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() < playSeekBar.getMax()) {
						playSeekBar.setProgress(playSeekBar.getProgress() + 1);
					} else {
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		startTime = intent.getStringExtra("start");
		endTime = intent.getStringExtra("end");
		showLine = intent.getBooleanExtra("showline", false);

		historyList = new LinkedList<DeviceInfo>();

		// Comes after requestWindowFeature, which Android requires before content is set.
		setContentView(R.layout.devicehistoryview);
		backButton = findViewById(R.id.mylocation_button_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
        //获取地图控件引用
        mapView = findViewById(R.id.bmapsView);
        baiduMap = mapView.getMap();
        mapView.showScaleControl(true);
        mapView.showZoomControls(false);
        MapStatus.Builder builder = new MapStatus.Builder();
        // Wide starting view at zoom 5 until the history arrives and showPosition zooms in.
        builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        playCheckBox = findViewById(R.id.checkBox_play);
        // Starting play at the last fix rewinds to 0 so replay runs again. The bar is disabled
        // while playing so dragging can't fight the ticker.
        playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() >= playSeekBar.getMax()) {
						playSeekBar.setProgress(0);
					}
					playSeekBar.setEnabled(false);
				} else {
					playSeekBar.setEnabled(true);
				}
			}
		});
        playSeekBar = findViewById(R.id.seekBar_play);
        speedSeekBar = findViewById(R.id.seekBar_Speed);
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires both for user drags and for ticks from playHandler.
				showPosition(progress);
			}
		});
		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Steps one zoom level; the button disables itself at the map's limit, and the
				// opposite button is re-enabled.
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom + 1.0f));
				if (baiduMap.getMapStatus().zoom >= baiduMap.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom - 1.0f));
				if (baiduMap.getMapStatus().zoom <= baiduMap.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// Checked shows satellite imagery, unchecked the normal map.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				} else {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});

		// Runs last, so every view and listener the response touches is already set up.
		requestHistory();
	}

	/**
	 * Drops only adjacent repeats before drawing; for example A, A, B, A gives A, B, A.
	 */
	public void drawTrack() {
		if (trackOverlay != null) {
			trackOverlay.remove();
		}
		List<LatLng> points = new ArrayList<LatLng>();

		for (int i = 0; i < historyList.size(); i++) {
			LatLng latLng = new LatLng(historyList.get(i).lat, historyList.get(i).lng);
			if (points.size() > 0) {
				if (points.get(points.size() - 1).latitude != latLng.latitude || points.get(points.size() - 1).longitude != latLng.longitude) {
					points.add(latLng);
				}
			} else {
				points.add(latLng);
			}
		}

		// A line needs two different points; a history at one spot gets none.
		if (points.size() < 2) {
			return;
		}
		// Green, 5 px wide, zIndex 100 so it sits below the markers at 200.
		OverlayOptions ooPolyline = new PolylineOptions().points(points).color(Color.rgb(0, 255, 51)).width(5).zIndex(100);
		trackOverlay = baiduMap.addOverlay(ooPolyline);
	}

	/**
	 * Sends GetDevicesHistory for the saved device and time zone. The showlbs extra defaults to
	 * true and is sent as 1 or 0, with at most 10000 rows asked for. The reply comes back through
	 * onResponse, since this activity is the listener.
	 */
	private void requestHistory() {

		historyList.clear();
		ServerRequest sr = new ServerRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", UserPrefs.getInstance(this).getDeviceId());
		params.put("StartTime", startTime);
		params.put("EndTime", endTime);
		params.put("TimeZones", UserPrefs.getInstance(this).getTimeZone());
		params.put("ShowLBS", getIntent().getBooleanExtra("showlbs", true) ? 1 : 0);
		params.put("MapType", "Baidu");
		params.put("SelectCount", 10000);
		sr.setResponseListener(this);
		sr.execute(params);
	}

    @Override 
    protected void onDestroy() { 
    	mapView.clearAnimation();
        mapView.onDestroy();
        super.onDestroy(); 
    }

    @Override 
    protected void onPause() { 
    	// Unchecking first stops the handler from advancing; the interrupt wakes the ticker from
    	// sleep and ends its loop.
    	playCheckBox.setChecked(false);
    	if(playThread!=null){
    		playThread.interrupt();
    	}
        mapView.onPause();
        super.onPause(); 
    }

    @Override 
    protected void onResume() { 
    	playThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						playHandler.sendEmptyMessage(0);
						// Delay is 20 ms times 2 to the power (100 minus speed)/20. Speed 100
						// gives 20 ms, 50 gives about 113 ms, and 0 gives 640 ms; every 20 steps
						// down doubles it.
						double i = 100 - speedSeekBar.getProgress();
						Thread.sleep((long) (20 * Math.pow(2, i / 100 * 5)));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
    	playThread.start();
        mapView.onResume(); 
        super.onResume(); 
    } 

	@Override
	public void onResponse(String method, int tag, String response) {
		try {
			JSONObject json = new JSONObject(response);
			historyList.clear();
			if (json.getInt("state") == 0) {
				JSONArray array = json.getJSONArray("devices");
				int size = array.length();
				for (int i = 0; i < size; i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					DeviceInfo info = new DeviceInfo();
					info.id = UserPrefs.getInstance(this).getDeviceId();
					info.name = UserPrefs.getInstance(this).getDeviceName();
					info.positionTime = jsonObject.getString("pt");
					info.lng = Double.parseDouble(jsonObject.getString("lng"));
					info.lat = Double.parseDouble(jsonObject.getString("lat"));
					info.course = jsonObject.getString("c");
					info.speed = Double.parseDouble(jsonObject.getString("s"));
					info.stopped = jsonObject.getInt("stop") == 1;
					info.locationType = jsonObject.getInt("g");
					info.stopTime = jsonObject.getString("stm");
					info.iconType = info.stopped ? 2 : 1;
					historyList.add(info);
				}
			}
			if (historyList.size() == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				finish();
			} else {
				if (showLine) {
					drawTrack();
				}
				// One shared bitmap for all fixes. Anchor 0.5, 1.0 puts the pin's bottom center on
				// the point.
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker);
				for (int i = 0; i < historyList.size(); i++) {
					LatLng latlng = new LatLng(historyList.get(i).lat, historyList.get(i).lng);
					OverlayOptions option = new MarkerOptions().position(latlng).icon(bitmap).anchor(0.5f, 1.0f).zIndex(200);
					baiduMap.addOverlay(option);
				}
				// Set before setProgress so the showPosition it may trigger zooms in. A single fix
				// gives a max of 0.
				needZoom = true;
				playSeekBar.setProgress(0);
				playSeekBar.setMax(historyList.size() - 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * progress must be below historyList.size(). The course string is parsed as an int for both
	 * icon and direction, so a non-numeric course throws NumberFormatException.
	 */
	private void showPosition(int progress) {
		if (historyList.size() > 0) {
			LatLng latLng = new LatLng(historyList.get(progress).lat, historyList.get(progress).lng);
			if (needZoom) {
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(latLng).zoom(15.0f);
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				needZoom = false;
			} else {
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(latLng);
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}

			int imageResId = DeviceResources.getDeviceIcon(Integer.parseInt(historyList.get(progress).course), historyList.get(progress).iconType);
			if (positionMarker == null) {
				MarkerOptions option = new MarkerOptions();
				option.position(latLng);
				option.zIndex(200);
				// Centered anchor, unlike the bottom-anchored history pins, so the heading icon
				// sits over the fix.
				option.icon(BitmapDescriptorFactory.fromResource(imageResId)).anchor(0.5f, 0.5f);
				option.visible(true);
				positionMarker = (Marker) mapView.getMap().addOverlay(option);
			} else {
				positionMarker.setIcon(BitmapDescriptorFactory.fromResource(imageResId));
				positionMarker.setPosition(latLng);
			}
			String label = "";
			// Any other locationType leaves the label empty.
			switch (historyList.get(progress).locationType) {
			case 0:
				label = "LBS";
				break;
			case 1:
				label = "BD+GPS";
				break;
			case 2:
				label = "WIFI";
				break;
			}
			String pText = historyList.get(progress).name + " " + label + "\n" + historyList.get(progress).positionTime + "\n" + getResources().getString(R.string.speed) + ":"
					+ historyList.get(progress).speed + "Km/h" + "  " + getResources().getString(R.string.course) + ":"
					+ getResources().getString(DeviceResources.getDirectionName(Integer.parseInt(historyList.get(progress).course)));
			if (historyList.get(progress).stopped) {
				// stopTime is given in minutes
				int days = Integer.parseInt(historyList.get(progress).stopTime) / (60 * 24);
				int hours = (Integer.parseInt(historyList.get(progress).stopTime) - days * 24 * 60) / 60;
				int minutes = Integer.parseInt(historyList.get(progress).stopTime) - days * 24 * 60 - hours * 60;
				pText += "\n" + getResources().getString(R.string.parkingTime) + ":" + (days > 0 ? (days + getResources().getString(R.string.day)) : "")
						+ (((hours <= 0 && days <= 0 ? "" : (hours + getResources().getString(R.string.hour))) + "" + (minutes + getResources().getString(R.string.minute))));
			}
			// The popup is inflated once and reused. infoTextView keeps its text view so later
			// calls only change text and position. It is offset 20 dp on the y axis, negated.
			if (infoWindow == null) {
				View base = getLayoutInflater().inflate(R.layout.map_pop_view, null);
				infoTextView = base.findViewById(R.id.textcache);
				infoTextView.setText(pText);
				infoWindow = new InfoWindow(base, positionMarker.getPosition(), -dpToPx(20));
				baiduMap.showInfoWindow(infoWindow);
			} else {
				infoTextView.setText(pText);
				infoWindow.setPosition(positionMarker.getPosition());
				baiduMap.showInfoWindow(infoWindow);
			}
		}
	}

	/**
	 * Adds 0.5 before truncating to round. For example, 20 dp at density 2.625 is 52.5, which
	 * becomes 53 px.
	 */
	public int dpToPx(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

}
