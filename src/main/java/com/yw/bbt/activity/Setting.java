/*
 * Shows a per-device settings screen whose entries depend on the device model number, and pushes
 * each change to the device as a server command. On start, the model is resolved, the labelled
 * list is built and the current settings are fetched with GetDeviceSetInfo. Tapping an entry
 * either opens a dialog or launches another activity. Confirming a dialog stores the typed value
 * in a pending field and calls sendCommand, whose answer returns through onResponse under the tag
 * that was passed in. Under tag 1 the pending value is committed, a wait dialog and a 50 s
 * watchdog timer start, and GetResponse is polled through the Handlers until the device answers,
 * the polls run out or the server reports failure.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.yw.bbt.R;
import com.yw.bbt.util.Application;
import com.yw.bbt.util.ServerRequest;
import com.yw.bbt.util.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServerRequest calls back onResponse on this activity for every request it starts here; the
 * integer tag passed to each request selects which part of onResponse handles the reply.
 */
public class Setting extends Activity implements
		ServerRequest.ResponseListener {
	private ListView listView;
	private CommandListAdapter adapter;
	/**
	 * Labels shown in the list, in display order. Most models are dispatched by matching the label
	 * text, but models 71 and 151 are dispatched by position, so their order here must match the
	 * switch cases in showItemDialog.
	 */
	private List<String> commandList;
	/**
	 * Non-null only while the "waiting for response" dialog is up; the watchdog task reports a
	 * timeout only when it still finds a dialog here, and dismissWaitHandler clears it.
	 */
	private Dialog progressDialog;
	/**
	 * Watchdog for the command being awaited; each accepted command cancels the previous timer and
	 * schedules a new 50 s one, and it is cancelled again once a final poll result arrives.
	 */
	Timer timer;
	/**
	 * Type of the most recent command sent; the tag-1 branch of onResponse reads it to decide
	 * which pending value to copy into its current field.
	 */
	private String command;
	/**
	 * Server id of the awaited command, parsed from the tag-1 reply and sent as CommandID by every
	 * GetResponse poll.
	 */
	private int commandId;
	/**
	 * Maps each label's text to its row icon; getView looks icons up by the text in commandList,
	 * so every label added in onCreate needs an entry here.
	 */
	private Map<String, Integer> iconMap;
	/**
	 * Current values as last read from the server (sos1..sos3, centerPhone, dhb); they prefill the
	 * dialogs and start out null until the settings read arrives.
	 */
	private String sosNumber1;
	private String sosNumber2;
	private String sosNumber3;
	private String centerNumber;
	private String phoneBookData; // 电话薄 数据

	// command数据
	private String pendingSosNumber1;
	/**
	 * Each pending field holds what the user confirmed in a dialog. onResponse copies it into the
	 * matching current field once the server accepts the command, and before the device itself has
	 * answered.
	 */
	private String pendingSosNumber2;
	/**
	 * Starting as an empty string keeps the literal text "null" out of the SOS parameter when no
	 * dialog has set a third number.
	 */
	private String pendingSosNumber3 = "";
	private String pendingCenterNumber;
	/**
	 * Comma-separated list of up to five numbers, as the whitelist dialog writes it.
	 */
	private String whitelistData; // 白名单 数据
	private String pendingWhitelist;
	private String pendingPhoneBook; // 电话薄

	/**
	 * Up to four "HH:mm-HH:mm" periods joined by commas, such as "22:00-07:00,-,-,-".
	 */
	private String silenceTimeData; // 请勿打扰
	private String pendingSilenceTime;
	/**
	 * Shared by every time field of the silence dialog; the click listener seeds it from the field
	 * text and the picker callback writes the chosen time back through timeFormat.
	 */
	private Calendar calendar;
	SimpleDateFormat timeFormat;

	private String clockRemindData; // 闹钟提醒
	private String drinkRemindData; // 服药提醒
	/**
	 * Read from "hrtstart" in seconds; the heart dialog shows it divided by 60, so 300 appears as
	 * 5, and any non-zero value preselects the custom option.
	 */
	private int heartRateInterval; // 心率监测间隔 秒为单位 eg.5分钟 300
	/**
	 * Value sent with HRTSTART: 0 for the first spinner option, otherwise the typed minutes times
	 * 60.
	 */
	private int heartStartSeconds; // 开启心率计算 间隔 以秒为单位
	/**
	 * Spinner positions used by the heart dialog: kindNone is the first option and kindFirst the
	 * custom one.
	 */
	private final int kindNone = 0;
	private final int kindFirst = 1;
	private final int kindSecond = 2;
	/**
	 * Read from "SENALM"; a value of 1 preselects the second spinner entry, and any other value
	 * preselects the first.
	 */
	private int vibrationAlarmState; // 震动报警设置状态

	/**
	 * Rebuilt each time showLanguageTimeZoneDialog runs, and kept in fields so that the confirm
	 * handler can read the spinner and the time-zone text.
	 */
	private LinearLayout languageLayout;
	private EditText timeZoneEdit;
	private Spinner languageSpinner;
	private AlertDialog.Builder languageDialogBuilder;
	/**
	 * Counts the GetResponse polls for the awaited command; it is set to 1 before the first poll
	 * and increments on each unanswered one.
	 */
	private int retryCount;

	/**
	 * Defaults to 60 until the settings read supplies "uploadTime"; the work-pattern spinners map
	 * 60, 600, 3600 and 36000 to their indices.
	 */
	private int uploadInterval = 60;
	/**
	 * Read from "workTime" and committed from pendingWorkTime after a WORKTIME command is
	 * accepted.
	 */
	private int workTime = 10; // 手表 工作间隔
	private int pendingWorkTime = 10; // 手表 工作间隔
	private int pendingUploadInterval = 60; // 滞留上传工作间隔

	/**
	 * Stays 71 when the user-type-0 lookup finds no device with the current id.
	 */
	private int deviceModel = 71;

	/**
	 * Used directly as a spinner index in the remove-alert dialog, so it must stay 0 or 1.
	 */
	private int removeAlert = 1; // 防拆报警 状态 0为关闭 1为打开
	private int pendingRemoveAlert = 1;

	/**
	 * Resolves the model, builds the model-specific list, wires the buttons and the list, and then
	 * starts the settings read. The dialogs opened before that read answers show the defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_send);

		// For user type 0, the model comes from the cached device list entry whose "id" equals the
		// stored device id. For other users it comes from UserPrefs. A JSONException on one entry
		// is printed and the scan moves on.
		if (UserPrefs.getInstance(this).getUserType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					final JSONObject o = Application.getDeviceList().getJSONObject(i);
					if (UserPrefs.getInstance(this).getDeviceId() == o.getInt("id")) {
						deviceModel = o.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = UserPrefs.getInstance(this).getDeviceModel();
		}

		// Created here, before the list can be tapped, because the silence dialog's time listener
		// uses both without a null check.
		calendar = Calendar.getInstance();
		timeFormat = new SimpleDateFormat("HH:mm");

		findViewById(R.id.button_back)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		// The list button and the send button both open the Command activity.
		findViewById(R.id.button_list)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, Command.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.button_send)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, Command.class);
						startActivity(intent);
					}
				});

		// Worked example for model 155: work_pattern, center_number, whitelist, phonebook,
		// voice_monitoring, languageAndTimeZone, shutdown, deviceinfo and change_password. Restore
		// is then appended, which gives 10 rows. A model number that matches no branch gets only
		// the Restore row.
		commandList = new LinkedList<String>(); // 初始化设置列表
		// For model 71 the order is centernumber, family, work pattern, call center, shutdown,
		// info, password. The positions 0 to 6 are what the 71 switch in showItemDialog handles,
		// and Restore becomes index 7.
		if (deviceModel == 71) {
			commandList.add(getResources().getString(R.string.centernumber));
			commandList.add(getResources().getString(R.string.family_number));
			commandList.add(getResources().getString(R.string.work_pattern));
			commandList
					.add(getResources().getString(R.string.callcenternumber));
			commandList.add(getResources().getString(R.string.shutdown));
			commandList.add(getResources().getString(R.string.deviceinfo));
			commandList.add(getResources().getString(R.string.change_password));
		} else if (deviceModel == 152 || deviceModel == 184
				|| deviceModel == 155
				|| deviceModel == 156 || deviceModel == 157
				|| deviceModel == 158) {
			// Models 152 and 184 get the "2" variants of the center and family labels and no
			// phonebook. Model 155 gets no family entry at all.
			commandList.add(getResources().getString(R.string.work_pattern));
			if (deviceModel == 152 || deviceModel == 184) {
				commandList.add(getResources().getString(R.string.center_number2));
			} else {
				commandList.add(getResources().getString(R.string.center_number));
			}

			if (deviceModel == 152 || deviceModel == 184) {
				commandList.add(getResources().getString(R.string.family_number2));
			} else if (deviceModel != 155) {
				commandList.add(getResources().getString(R.string.family_number));
			}

			commandList.add(getResources().getString(R.string.whitelist));
			if (deviceModel != 152 && deviceModel != 184) {
				commandList.add(getResources().getString(R.string.phonebook));
			}

			// Model 158 gets both the clock and the medicine reminders, while 156 and 157 get only
			// the clock.
			if (deviceModel == 158) {
				commandList.add(getResources().getString(R.string.clock_remind));
				commandList.add(getResources().getString(R.string.medicine_remind));
			} else if (deviceModel == 156 || deviceModel == 157) {
				commandList.add(getResources().getString(R.string.clock_remind));
			}
			commandList.add(getResources().getString(R.string.voice_monitoring));

			if (deviceModel != 155 && deviceModel != 152 && deviceModel != 158 && deviceModel != 184
					&& deviceModel != 156 && deviceModel != 157) {
				commandList.add(getResources().getString(R.string.removeAlert));
			}
			commandList.add(getResources().getString(R.string.languageAndTimeZone));

			if (deviceModel == 158 || deviceModel == 156 || deviceModel == 157) {
				commandList.add(getResources().getString(R.string.find_watch));
			}
			commandList.add(getResources().getString(R.string.shutdown));
			commandList.add(getResources().getString(R.string.deviceinfo));
			commandList.add(getResources().getString(R.string.change_password));
		} else if (deviceModel == 151) {
			// The order must match the 151 switch: 0 work pattern, 1 center number, 2 device info,
			// 3 password.
			commandList.add(getResources().getString(R.string.work_pattern));
			commandList.add(getResources().getString(R.string.center_number));
			commandList.add(getResources().getString(R.string.deviceinfo));
			commandList.add(getResources().getString(R.string.change_password));
		} else if (deviceModel == 150) {
			// Model 150 is dispatched by label in the grouped branch, so its order is free. It is
			// also the only listed model without a Restore entry.
			commandList.add(getResources().getString(R.string.upload_interval));
			commandList.add(getResources().getString(R.string.SOS_num));
			commandList.add(getResources().getString(R.string.shutdown));
			commandList.add(getResources().getString(R.string.remote_reboot));
			commandList
					.add(getResources().getString(R.string.continuous_positioning));
			commandList.add(getResources().getString(R.string.deviceinfo));
			commandList.add(getResources().getString(R.string.change_password));
		}
		if (deviceModel != 150) {
			commandList.add(getString(R.string.Restore_factory_settings));
		}

		// Must run before the adapter is attached, because the first getView call already looks up
		// icons in iconMap.
		initIconMap();
		listView = findViewById(R.id.listView);
		adapter = new CommandListAdapter(this);
		listView.setAdapter(adapter);
		// A cache color hint of 0 keeps the list background transparent while it scrolls.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

		// 绑定列表选项点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showItemDialog(position);
			}
		});

		// Runs last, so that the reply under tag 0 overwrites defaults that are already in place.
		requestDeviceSetInfo();
	}

	/**
	 * The keys are the localized label strings, so two resources with the same text would share
	 * one key. This map also holds entries for labels that onCreate does not add.
	 */
	private void initIconMap() {
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.centernumber),
				R.drawable.centernumber_icon);
		iconMap.put(getResources().getString(R.string.center_number),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.family_number),
				R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.center_number2),
				R.drawable.center_number_icon);
		iconMap.put(getResources().getString(R.string.family_number2),
				R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.work_pattern),
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.callcenternumber),
				R.drawable.callcenternumber_icon);
		iconMap.put(getResources().getString(R.string.shutdown),
				R.drawable.shutdown_icon);
		iconMap.put(getResources().getString(R.string.deviceinfo),
				R.drawable.deviceinfo_icon);
		iconMap.put(getResources().getString(R.string.change_password),
				R.drawable.change_password_icon);
		iconMap.put(getResources().getString(R.string.whitelist),
				R.drawable.whitelist_icon);
		iconMap.put(getResources().getString(R.string.removeAlert),
				R.drawable.removealert_icon);
		iconMap.put(getResources().getString(R.string.languageAndTimeZone),
				R.drawable.languageandtimezone_icon);
		iconMap.put(getResources().getString(R.string.boot_time),
				R.drawable.boot_time_icon);
		iconMap.put(getResources().getString(R.string.voice_monitoring),
				R.drawable.monitor_number_icon);
		iconMap.put(getResources().getString(R.string.phonebook),
				R.drawable.callcenternumber_icon);
		iconMap.put(getResources().getString(R.string.Do_Not_Disturb),
				R.drawable.do_not_disturb);
		iconMap.put(getResources().getString(R.string.clock_remind),
				R.drawable.clock_alarm_icon);
		iconMap.put(getResources().getString(R.string.heart_demand),
				R.drawable.heart_rate_icon);
		iconMap.put(getResources().getString(R.string.find_watch),
				R.drawable.look_for_watch_icon);
		iconMap.put(getResources().getString(R.string.medicine_remind),
				R.drawable.medicatio_reminder_icon);
		iconMap.put(getResources().getString(R.string.Restore_factory_settings),//恢复出厂设置
				R.drawable.restart_icon);
		iconMap.put(getResources().getString(R.string.upload_interval), // 上传间隔
				R.drawable.work_pattern_icon);
		iconMap.put(getResources().getString(R.string.remote_monitoring), // 远程监听
				R.drawable.monitor_number_icon);
		iconMap.put(getResources().getString(R.string.remote_reboot), // 远程重启
				R.drawable.restart_icon);
		iconMap.put(getResources().getString(R.string.continuous_positioning), // 连续定位
				R.drawable.date_format_icon);
		iconMap.put(getResources().getString(R.string.SOS_num), // SOS号码
				R.drawable.family_number_icon);
		iconMap.put(getResources().getString(R.string.vibration_alarm_setting), // 震动报警设置
				R.drawable.alarmvibration_icon);
	}

	// 获取网络数据 设置信息 返回相应的设备参数
	private void requestDeviceSetInfo() {
		// Tag 0 routes the reply to the settings-parsing branch of onResponse. This is also called
		// after a command succeeds, to reload the values the device now holds.
		ServerRequest request = new ServerRequest(this, 0,
				getResources().getString(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", UserPrefs.getInstance(this).getDeviceId());
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Dispatch happens in this order: the Restore and vibration labels first, for every model,
	 * then the grouped models matched by label, then models 71 and 151 matched by list position.
	 * Because the Restore check comes first, position 7 of model 71 never reaches its switch.
	 */
	private void showItemDialog(final int position) {
		if (commandList.get(position).equals(getString(R.string.Restore_factory_settings))) {//恢复出厂设置
			final LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(commandList.get(position)).setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Tag 10 sends without waiting for the device; onResponse only
									// shows a toast for it and commits no pending value.
									sendCommand("FACTORY", "", 10);
								}
							});
			dialog.create();
			dialog.show();
		} else if (commandList.get(position).equals( getString(R.string.vibration_alarm_setting))) { // 震动报警设置
			// The spinner index is sent as the parameter, "0" for the first option and "1" for the
			// second. No pending field is kept, so vibrationAlarmState changes only when the
			// settings are read again.
			final LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			String[] spinner = { getString(R.string.close),getString(R.string.open) };
			final ArrayAdapter<String>adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,spinner);
			final Spinner spinnerSpinner = new Spinner(this);
			spinnerSpinner.setAdapter(adapter);
			if (vibrationAlarmState == 1) {
				spinnerSpinner.setSelection(1);
			} else {
				spinnerSpinner.setSelection(0);
			}
			layout.addView(spinnerSpinner);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setTitle(commandList.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									sendCommand("SENALM",spinnerSpinner.getSelectedItemPosition() + "",1);
								}
							});
			dialog.create();
			dialog.show();
		} else if (deviceModel == 150
				|| deviceModel == 152
				|| deviceModel == 155
				|| deviceModel == 156 || deviceModel == 157
				|| deviceModel == 158
				|| deviceModel == 184) {
			// Four fixed intervals; a stored uploadInterval matching none of them leaves the
			// spinner at its default first item.
			if (commandList.get(position).equals(
					getResources().getString(R.string.work_pattern))) {
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				String[] spinner = {
						getResources().getString(R.string.gps_location_60),
						getResources().getString(R.string.gps_location_600),
						getResources().getString(R.string.gps_location_3600),
						getString(R.string.gps_location_36000) };
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item, spinner);
				final Spinner spinnerSpinner = new Spinner(this);
				spinnerSpinner.setAdapter(adapter);
				if (uploadInterval == 60) {
					spinnerSpinner.setSelection(0);
				} else if (uploadInterval == 600) {
					spinnerSpinner.setSelection(1);
				} else if (uploadInterval == 3600) {
					spinnerSpinner.setSelection(2);
				} else if (uploadInterval == 36000) {
					spinnerSpinner.setSelection(3);
				}
				layout.addView(spinnerSpinner);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The spinner position is reused as a temporary before it
										// is mapped to seconds. For example, picking the third
										// item gives 2, which becomes 3600 and is sent as UPLOAD
										// "3600". uploadInterval takes that value only after the
										// tag-1 reply is accepted.
										pendingUploadInterval = spinnerSpinner
												.getSelectedItemPosition();
										switch (pendingUploadInterval) {
										case 0:
											pendingUploadInterval = 60;
											break;
										case 1:
											pendingUploadInterval = 600;
											break;
										case 2:
											pendingUploadInterval = 3600;
											break;
										case 3:
											pendingUploadInterval = 36000;
											break;
										}
										sendCommand("UPLOAD",
												pendingUploadInterval + "", 1);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
						getResources().getString(R.string.heart_demand))) { // 心率需求
				// The first option sends 0. The custom option takes minutes in the edit box, and
				// the field is enabled only while that option is selected.
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				String[] spinner = {
						getResources().getString(
								R.string.close_upload),
						getResources().getString(
								R.string.custom_upload) };
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item,
						spinner);
				final Spinner spinnerSpinner = new Spinner(this);
				spinnerSpinner.setAdapter(adapter);
				final EditText kindEdit = new EditText(this);
				kindEdit.setHint(R.string.notice_heart);
				kindEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

				layout.addView(spinnerSpinner);
				layout.addView(kindEdit);
				// Example: a stored 600 shows the custom option with "10" in the field.
				if (heartRateInterval != 0) {
					spinnerSpinner.setSelection(kindFirst);
					kindEdit.setEnabled(true);
					kindEdit.setText(String.valueOf(heartRateInterval/60));
				} else {
					spinnerSpinner.setSelection(kindNone);
					kindEdit.setEnabled(false);
				}
				// 监听下拉listview选中事件
				spinnerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						switch (position) {
						case 0:
							kindEdit.setEnabled(false);
							break;
						case 1:
							kindEdit.setEnabled(true);
							break;
						default:
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									// Nothing runs here; AlertDialog closes itself after any of
									// its buttons is pressed.
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// With the first option selected, the position itself (0)
										// becomes the value sent.
										if (spinnerSpinner
												.getSelectedItemPosition() == 0) {
											heartStartSeconds = spinnerSpinner
													.getSelectedItemPosition();
										} else {
											if (kindEdit.getText()
													.toString().length() > 0) {
												heartStartSeconds = Integer.parseInt(kindEdit.getText().toString()) * 60;
												// The accepted range is 300 to 43200 seconds, that
												// is 5 to 720 minutes. For example, 3 minutes gives
												// 180, which is out of range, so the dialog is
												// rebuilt from the stored value and the typed text
												// is lost; 10 minutes sends "600".
												if (heartStartSeconds < 300
														|| heartStartSeconds > 43200) {
													showItemDialog(position);
													return;
												}
											} else {
												showItemDialog(position);
												return;
											}

										}
										// Tag 1 waits for the device, but HRTSTART has no commit
										// case, so heartRateInterval updates only through the
										// settings reload after success.
										sendCommand("HRTSTART",heartStartSeconds + "", 1);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.Do_Not_Disturb))) { // 请勿打扰
				// The stored text is split only when it has at least 4 characters. Each period
				// then fills one row of start and end fields.
				String[] periods = null;
				if (silenceTimeData != null && silenceTimeData.length() >= 4) {
					periods = silenceTimeData.split(",");
				}
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				LinearLayout row1 = new LinearLayout(this);
				row1.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout row2 = new LinearLayout(this);
				row2.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout row3 = new LinearLayout(this);
				row3.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout row4 = new LinearLayout(this);
				row4.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(row1);
				layout.addView(row2);
				layout.addView(row3);
				layout.addView(row4);

				// 点击时间框 弹出时间选择
				View.OnClickListener timeClickListener = new View.OnClickListener() {
					// Seeds the picker from the field's current text. An empty or unparsable field
					// fails to parse and falls back to 00:00 today, and the picked time is written
					// back as HH:mm.
					public void onClick(View v) {
						final EditText timeEdit = (EditText) v;
						try {
							calendar.setTime(timeFormat.parse(timeEdit.getText()
									.toString()));
						} catch (ParseException e) {
							e.printStackTrace();
							Date date = new Date();
							date.setHours(0);
							date.setMinutes(0);
							date.setSeconds(0);
							calendar.setTime(date);
						}
						new TimePickerDialog(Setting.this,
								new TimePickerDialog.OnTimeSetListener() {
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
										calendar.set(Calendar.MINUTE, minute);
										timeEdit.setText(timeFormat
												.format(calendar.getTime()));
									}
								}, calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE), true).show();
					}
				};

				// The time fields cannot take focus or show a cursor, so no keyboard opens and the
				// only way to change them is the picker opened by the click listener.
				final EditText startTime1 = new EditText(this);
				startTime1.setHint(getResources().getString(R.string.startTime));
				startTime1.setCursorVisible(false);
				startTime1.setFocusable(false);
				startTime1.setFocusableInTouchMode(false);
				row1.addView(startTime1, params);
				final EditText endTime1 = new EditText(this);
				endTime1.setHint(getResources().getString(R.string.endTime));
				endTime1.setCursorVisible(false);
				endTime1.setFocusable(false);
				endTime1.setFocusableInTouchMode(false);
				row1.addView(endTime1, params);
				// A period shorter than 2 characters, such as "-" for an empty slot, is skipped.
				// "08:00-12:00" splits into start "08:00" and end "12:00".
				if (periods != null && periods.length >= 1 && periods[0].length() > 1) {
					String[] times = periods[0].split("-");
					startTime1.setText(times[0]);
					endTime1.setText(times[1]);
				}

				final EditText startTime2 = new EditText(this);
				startTime2.setHint(getResources().getString(R.string.startTime));
				startTime2.setCursorVisible(false);
				startTime2.setFocusable(false);
				startTime2.setFocusableInTouchMode(false);
				row2.addView(startTime2, params);
				final EditText endTime2 = new EditText(this);
				endTime2.setHint(getResources().getString(R.string.endTime));
				endTime2.setCursorVisible(false);
				endTime2.setFocusable(false);
				endTime2.setFocusableInTouchMode(false);
				row2.addView(endTime2, params);
				if (periods != null && periods.length >= 2 && periods[1].length() > 1) {
					String[] times = periods[1].split("-");
					startTime2.setText(times[0]);
					endTime2.setText(times[1]);
				}

				final EditText startTime3 = new EditText(this);
				startTime3.setHint(getResources().getString(R.string.startTime));
				startTime3.setCursorVisible(false);
				startTime3.setFocusable(false);
				startTime3.setFocusableInTouchMode(false);
				row3.addView(startTime3, params);
				final EditText endTime3 = new EditText(this);
				endTime3.setHint(getResources().getString(R.string.endTime));
				endTime3.setCursorVisible(false);
				endTime3.setFocusable(false);
				endTime3.setFocusableInTouchMode(false);
				row3.addView(endTime3, params);
				if (periods != null && periods.length >= 3 && periods[2].length() > 1) {
					String[] times = periods[2].split("-");
					startTime3.setText(times[0]);
					endTime3.setText(times[1]);
				}

				final EditText startTime4 = new EditText(this);
				startTime4.setHint(getResources().getString(R.string.startTime));
				startTime4.setCursorVisible(false);
				startTime4.setFocusable(false);
				startTime4.setFocusableInTouchMode(false);
				row4.addView(startTime4, params);
				final EditText endTime4 = new EditText(this);
				endTime4.setHint(getResources().getString(R.string.endTime));
				endTime4.setCursorVisible(false);
				endTime4.setFocusable(false);
				endTime4.setFocusableInTouchMode(false);
				row4.addView(endTime4, params);
				if (periods != null && periods.length >= 4 && periods[3].length() > 1) {
					String[] times = periods[3].split("-");
					startTime4.setText(times[0]);
					endTime4.setText(times[1]);
				}

				startTime1.setOnClickListener(timeClickListener);
				endTime1.setOnClickListener(timeClickListener);
				startTime2.setOnClickListener(timeClickListener);
				endTime2.setOnClickListener(timeClickListener);
				startTime3.setOnClickListener(timeClickListener);
				endTime3.setOnClickListener(timeClickListener);
				startTime4.setOnClickListener(timeClickListener);
				endTime4.setOnClickListener(timeClickListener);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// 起止时间不完整的时段清空
										if (startTime1.getText().toString().length() == 0
												|| endTime1.getText().toString().length() == 0) {
											startTime1.setText("");
											endTime1.setText("");
										}
										if (startTime2.getText().toString().length() == 0
												|| endTime2.getText().toString().length() == 0) {
											startTime2.setText("");
											endTime2.setText("");
										}
										if (startTime3.getText().toString().length() == 0
												|| endTime3.getText().toString().length() == 0) {
											startTime3.setText("");
											endTime3.setText("");
										}
										if (startTime4.getText().toString().length() == 0
												|| endTime4.getText().toString().length() == 0) {
											startTime4.setText("");
											endTime4.setText("");
										}
										// The rows emptied above serialize as "-", so four slots
										// are always sent. Example: only row 1 set to 22:00 and
										// 07:00 gives "22:00-07:00,-,-,-".
										pendingSilenceTime = startTime1.getText().toString() + "-"
												+ endTime1.getText().toString() + ","
												+ startTime2.getText().toString() + "-"
												+ endTime2.getText().toString() + ","
												+ startTime3.getText().toString() + "-"
												+ endTime3.getText().toString() + ","
												+ startTime4.getText().toString() + "-"
												+ endTime4.getText().toString();
										sendCommand("SILENCETIME",
												pendingSilenceTime, 1);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.center_number)) ||
					commandList.get(position).equals(
					            getResources().getString(R.string.center_number2) )) { // 中心号码
				// The center_number and center_number2 labels share this dialog. The text is sent
				// as typed, empty included, and becomes centerNumber once the server accepts it.
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText editText = new EditText(this);
				editText.setHint(getResources().getString(R.string.center_number));
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				editText.setText(centerNumber);
				layout.addView(editText);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										pendingCenterNumber = editText
												.getText().toString();
										sendCommand("CENTER",
												pendingCenterNumber, 1);

									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.family_number)) ||
					commandList.get(position).equals(
							getResources().getString(R.string.family_number2)) ||//亲人号码值
					commandList.get(position).equals(
					        getResources().getString(R.string.SOS_num))) { // SOS号码设置
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				// Field hints depend on the model: numbered family labels for 158, SOS1 and SOS2
				// for 150, father and mother labels otherwise. Only model 150 gets a third field.
				final EditText editFather = new EditText(this);
				if(deviceModel == 158) {
					editFather.setHint(getResources().getString(
							R.string.family_number) + "1");
				}else if(deviceModel == 150) {
					editFather.setHint("SOS1");
				}else {
					editFather.setHint(getResources().getString(
							R.string.father));
				}
				editFather.setFocusable(true);
				editFather.setInputType(InputType.TYPE_CLASS_PHONE);
				editFather.setText(sosNumber1);
				layout.addView(editFather);

				final EditText editMother = new EditText(this);
				if(deviceModel == 158) {
					editMother.setHint(getResources().getString(
							R.string.family_number) + "2");
				}else if(deviceModel == 150) {
					editMother.setHint("SOS2");
				}else {
					editMother.setHint(getResources().getString(
							R.string.mother));
				}
				editMother.setFocusable(true);
				editMother.setInputType(InputType.TYPE_CLASS_PHONE);
				editMother.setText(sosNumber2);
				layout.addView(editMother);

				final EditText editOther;
				if (deviceModel == 150) {
					editOther = new EditText(this);
					editOther.setHint("SOS3");
					editOther.setFocusable(true);
					editOther.setInputType(InputType.TYPE_CLASS_PHONE);
					editOther.setText(sosNumber3);
					layout.addView(editOther);
				} else {
					editOther = null;
				}

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										pendingSosNumber1 = editFather
												.getText().toString();
										pendingSosNumber2 = editMother
												.getText().toString();
										// Without a third field, the third part sent is whatever
										// pendingSosNumber3 already holds: empty, as model 71 sends it.
										if (editOther != null) {
											pendingSosNumber3 = editOther
													.getText().toString();
										}
										sendCommand(
												"SOS",
												pendingSosNumber1 + ","
														+ pendingSosNumber2
														+ ","
														+ pendingSosNumber3,
												1);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.whitelist))) { // 白名单
				String[] items = null;
				// The stored list is split only when it is longer than 4 characters. String.split
				// drops trailing empty parts, so "111,222,,," fills fields 1 and 2 and leaves 3 to
				// 5 showing their hints.
				if(whitelistData != null && whitelistData.length() > 4) {  
					items = whitelistData.split(",");
				}
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText editNumber1 = new EditText(this);
				editNumber1.setHint(getResources().getString(R.string.phoneNumber) + "1");
				editNumber1.setFocusable(true);
				editNumber1.setInputType(InputType.TYPE_CLASS_PHONE);
				if (items != null && items.length >= 1) {
					editNumber1.setText(items[0]);
				}
				layout.addView(editNumber1);

				final EditText editNumber2 = new EditText(this);
				editNumber2.setHint(getResources().getString(R.string.phoneNumber) + "2");
				editNumber2.setFocusable(true);
				editNumber2.setInputType(InputType.TYPE_CLASS_PHONE);
				if (items != null && items.length >= 2) {
					editNumber2.setText(items[1]);
				}
				layout.addView(editNumber2);

				final EditText editNumber3 = new EditText(this);
				editNumber3.setHint(getResources().getString(R.string.phoneNumber) + "3");
				editNumber3.setFocusable(true);
				editNumber3.setInputType(InputType.TYPE_CLASS_PHONE);
				if (items != null && items.length >= 3) {
					editNumber3.setText(items[2]);
				}
				layout.addView(editNumber3);

				final EditText editNumber4 = new EditText(this);
				editNumber4.setHint(getResources().getString(R.string.phoneNumber) + "4");
				editNumber4.setFocusable(true);
				editNumber4.setInputType(InputType.TYPE_CLASS_PHONE);
				if (items != null && items.length >= 4) {
					editNumber4.setText(items[3]);
				}
				layout.addView(editNumber4);

				final EditText editNumber5 = new EditText(this);
				editNumber5.setHint(getResources().getString(R.string.phoneNumber) + "5");
				editNumber5.setFocusable(true);
				editNumber5.setInputType(InputType.TYPE_CLASS_PHONE);
				if (items != null && items.length >= 5) {
					editNumber5.setText(items[4]);
				}
				layout.addView(editNumber5);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Empty fields keep their slot, so five comma-separated
										// parts are sent even when some are blank, for example
										// "111,222,,,".
										pendingWhitelist = editNumber1
												.getText().toString() + ","
												+ editNumber2.getText().toString() +","
												+ editNumber3.getText().toString() + ","
												+ editNumber4.getText().toString() +","
												+ editNumber5.getText().toString();
										sendCommand("WHITELIST1",
												pendingWhitelist, 1);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.phonebook))) { // 电话薄
				// Passes the current phonebook as "dhb" under request code 0. The edited result
				// comes back through onActivityResult and is sent as PHB.
				Intent intent = new Intent(this, PhoneBook.class);
				intent.putExtra("dhb", phoneBookData);
				startActivityForResult(intent, 0);
			} else if (commandList.get(position).equals(getResources()
					.getString(R.string.clock_remind))) { // 闹钟提醒
				// Clock and medicine reminders share the Clock activity and are told apart by the
				// "type" extra and by request codes 1 and 2, which onActivityResult maps to REMIND
				// and DRINKREMIND.
				Intent intent = new Intent(this, Clock.class);
				intent.putExtra("clock", clockRemindData);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 1);
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.medicine_remind))) { // 服药提醒
				Intent intent = new Intent(this, Clock.class);
				intent.putExtra("type", 2);
				intent.putExtra("clock", drinkRemindData);
				startActivityForResult(intent, 2);
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.voice_monitoring))
					|| commandList
							.get(position)
							.equals(getResources().getString(
									R.string.remote_monitoring))) {
				// The monitor number is kept in UserPrefs rather than read from the server, and it
				// is shown whenever the dialog opens.
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText editText = new EditText(this);
				editText.setHint(getResources().getString(
						R.string.monitor_number));
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				editText.setText(UserPrefs.getInstance(this).getMonitorNumber());
				layout.addView(editText);

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// The number is saved even when empty, but MONITOR is sent
										// only for non-empty text, so clearing the field stores
										// the blank and sends nothing.
										UserPrefs
												.getInstance(Setting.this)
												.setMonitorNumber(editText.getText()
														.toString());
										if (editText.getText()
												.toString().length() > 0) {
											sendCommand(
													"MONITOR",
													editText.getText()
															.toString(),
													1);
										}
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.removeAlert))) { // 防拆报警
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				String[] spinner = {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item,
						spinner);
				final Spinner spinnerSpinner = new Spinner(this);
				spinnerSpinner.setAdapter(adapter);
				// The stored removeAlert value is used directly as the spinner index, so it must be 0
				// or 1.
				spinnerSpinner.setSelection(removeAlert);
				layout.addView(spinnerSpinner);

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Position 0 sends "0" and position 1 sends "1";
										// removeAlert takes the same value when the server accepts
										// the command.
										pendingRemoveAlert = spinnerSpinner
												.getSelectedItemPosition();
										sendCommand("REMOVE",
												pendingRemoveAlert
														+ "", 1);

									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.find_watch))) { // 查找手表
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// FIND uses tag 1, so it waits for the device's reply,
										// unlike shutdown, reboot and continuous positioning,
										// which use tag 10.
										sendCommand("FIND", "", 1);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.shutdown))) { // 关机
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										sendCommand("POWEROFF", "", 10);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.languageAndTimeZone))) { // 语言设置
				// Language and time zone use a separate method because its confirm handler may
				// rebuild and reshow the dialog.
				showLanguageTimeZoneDialog();
			} else if (commandList.get(position).equals(
			getResources().getString(R.string.remote_reboot) )) { // 远程重启
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
			
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position)).setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// RESET and CR, like POWEROFF, are sent under tag 10, and
										// their result is only a toast.
										sendCommand("RESET", "", 10);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
					getResources().getString(R.string.continuous_positioning)) ) { // 连续定位
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
			
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position)).setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										sendCommand("CR", "", 10);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList.get(position).equals(
			getResources().getString(R.string.upload_interval) )) { // 上传间隔
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
			
				final EditText editText = new EditText(this);
				// This model takes a free-form number. The typed number is sent, and an empty
				// field or one that is not a number sends nothing.
				editText.setHint(R.string.minute);
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				// Prefilled with the current uploadInterval as a number; the value sent is the
				// typed integer, with no mapping.
				editText.setText(uploadInterval + "");
				layout.addView(editText);
			
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position)).setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// An empty or non-numeric entry returns before
										// pendingUploadInterval is sent, so nothing goes out and
										// the dialog simply closes.
										String interval = editText.getText().toString();
										if(TextUtils.isEmpty(interval)) {
											return;
										}
										try {
											pendingUploadInterval = Integer.valueOf(interval);
										} catch (NumberFormatException e) {
											return;
										}
										sendCommand("UPLOAD",pendingUploadInterval + "",1);
									}
								});
				dialog.create();
				dialog.show();
			} else if (commandList
					.get(position)
					.equals(getResources().getString(R.string.deviceinfo))) { // 设备信息
				Intent intent = new Intent();
				intent.setClass(this, DeviceInfo.class);
				startActivity(intent);
			} else if (commandList.get(position).equals(getResources()
					.getString(R.string.change_password))) { // 修改密码
				Intent intent = new Intent();
				intent.setClass(this, Password.class);
				startActivity(intent);
			}
		} else if (deviceModel == 71) {
			// Positions here follow the model-71 order built in onCreate. The command names S2,
			// S8, D1 and S81 are used only for this model.
			switch (position) {
			case 0:
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText editText = new EditText(this);
				editText.setHint(getResources().getString(
						R.string.centernumber));
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				editText.setText(centerNumber);
				layout.addView(editText);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										pendingCenterNumber = editText
												.getText().toString();
										// S2 shares its commit case with CENTER in onResponse, so
										// centerNumber updates once the server accepts it.
										sendCommand("S2", pendingCenterNumber,
												1);
									}
								});
				dialog.create();
				dialog.show();
				break;
			case 1:
				final LinearLayout familyNumberLayout = new LinearLayout(this);
				familyNumberLayout.setOrientation(LinearLayout.VERTICAL);

				final EditText editFather = new EditText(this);
				editFather.setHint(getResources().getString(R.string.father));
				editFather.setFocusable(true);
				editFather.setInputType(InputType.TYPE_CLASS_PHONE);
				editFather.setText(sosNumber1);
				familyNumberLayout.addView(editFather);

				final EditText editMother = new EditText(this);
				editMother.setHint(getResources().getString(R.string.mother));
				editMother.setFocusable(true);
				editMother.setInputType(InputType.TYPE_CLASS_PHONE);
				editMother.setText(sosNumber2);
				familyNumberLayout.addView(editMother);

				AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
				dialog2.setTitle(commandList.get(position))
						.setView(familyNumberLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										pendingSosNumber1 = editFather
												.getText().toString();
										pendingSosNumber2 = editMother
												.getText().toString();
										// The third part is reset to empty, so two numbers "a" and
										// "b" are sent as "a,b,".
										pendingSosNumber3 = "";
										sendCommand(
												"S8",
												pendingSosNumber1 + ","
														+ pendingSosNumber2
														+ ","
														+ pendingSosNumber3, 1);
									}
								});
				dialog2.create();
				dialog2.show();
				break;
			case 2:
				final LinearLayout layout2 = new LinearLayout(this);
				layout2.setOrientation(LinearLayout.VERTICAL);

				// Model 71 offers only three intervals; position 2 maps to 3600 and is sent as D1,
				// which commits like UPLOAD.
				String[] spinner = {
						getResources().getString(R.string.gps_location_60),
						getResources().getString(R.string.gps_location_600),
						getResources().getString(R.string.gps_location_3600) };
				final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item, spinner);
				final Spinner spinnerSpinner2 = new Spinner(this);
				spinnerSpinner2.setAdapter(adapter2);
				if (uploadInterval == 60) {
					spinnerSpinner2.setSelection(0);
				} else if (uploadInterval == 600) {
					spinnerSpinner2.setSelection(1);
				} else if (uploadInterval == 3600) {
					spinnerSpinner2.setSelection(2);
				}
				layout2.addView(spinnerSpinner2);

				AlertDialog.Builder dialog3 = new AlertDialog.Builder(this);
				dialog3.setTitle(commandList.get(position))
						.setView(layout2)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										pendingUploadInterval = spinnerSpinner2
												.getSelectedItemPosition();
										switch (pendingUploadInterval) {
										case 0:
											pendingUploadInterval = 60;
											break;
										case 1:
											pendingUploadInterval = 600;
											break;
										case 2:
											pendingUploadInterval = 3600;
											break;
										}
										sendCommand("D1",
												pendingUploadInterval + "", 1);
									}
								});
				dialog3.create();
				dialog3.show();
				break;
			case 3:
				final LinearLayout layout4 = new LinearLayout(this);
				layout4.setOrientation(LinearLayout.VERTICAL);

				final EditText editText2 = new EditText(this);
				editText2.setHint(getResources().getString(
						R.string.callcenternumber));
				editText2.setFocusable(true);
				editText2.setInputType(InputType.TYPE_CLASS_PHONE);
				// The call-center number is kept in UserPrefs only and is never sent to the
				// device; confirming places a phone call instead.
				editText2.setText(UserPrefs.getInstance(this).getCallCenterNumber());
				layout4.addView(editText2);

				AlertDialog.Builder dialog5 = new AlertDialog.Builder(this);
				dialog5.setTitle(commandList.get(position))
						.setView(layout4)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.call),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String callCenterNumber = editText2
												.getText().toString();
										// An empty number reopens the dialog, prefilled from
										// UserPrefs. A non-empty number is saved before dialing.
										if (callCenterNumber.length() == 0) {
											showItemDialog(position);
											return;
										}
										UserPrefs.getInstance(Setting.this).setCallCenterNumber(callCenterNumber);
										// ACTION_CALL dials without a confirmation screen, which
										// Android permits only when the app holds the CALL_PHONE
										// permission.
										Intent call = new Intent(
												Intent.ACTION_CALL,
												Uri.parse("tel:"+ callCenterNumber));
										startActivity(call);
									}
								});
				dialog5.create();
				dialog5.show();
				break;
			case 4:
				final LinearLayout layout5 = new LinearLayout(this);
				layout5.setOrientation(LinearLayout.VERTICAL);

				AlertDialog.Builder dialog6 = new AlertDialog.Builder(this);
				dialog6.setTitle(commandList.get(position))
						.setView(layout5)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// S81 is sent under tag 10, with no wait for the device.
										sendCommand("S81", "", 10);
									}
								});
				dialog6.create();
				dialog6.show();
				break;
			case 5:
				Intent intent = new Intent();
				intent.setClass(this, DeviceInfo.class);
				startActivity(intent);
				break;
			case 6:
				Intent intent2 = new Intent();
				intent2.setClass(this, Password.class);
				startActivity(intent2);
				break;
			}
		} else if (deviceModel == 151) {
			switch (position) {
			case 0:
				final LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				// The third option, "other", takes a manual value in seconds from the edit box
				// below the spinner.
				String[] spinner = {
						getResources().getString(R.string.gps_location_60),
						getResources().getString(R.string.gps_location_3600),
						getResources().getString(R.string.other), };
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item, spinner);
				final Spinner spinnerSpinner = new Spinner(this);
				spinnerSpinner.setAdapter(adapter);
				/* 手动设置 */
				final EditText editText = new EditText(this);
				editText.setHint(getResources().getString(R.string.second));
				editText.setFocusable(true);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				// The manual field starts hidden and takes no space. A stored interval other than
				// 60 or 3600 shows it prefilled and selects the third option.
				editText.setVisibility(View.GONE);
				if (uploadInterval == 60) {
					spinnerSpinner.setSelection(0);
				} else if (uploadInterval == 3600) {
					spinnerSpinner.setSelection(1);
				} else {
					editText.setText(uploadInterval + "");
					editText.setVisibility(View.VISIBLE);
					spinnerSpinner.setSelection(2);
				}
				spinnerSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								// Leaving the third option sets the field to INVISIBLE, not GONE,
								// so it keeps its space in the dialog.
								if (spinnerSpinner.getSelectedItemPosition() == 2) {
									editText.setVisibility(View.VISIBLE);
								} else {
									editText.setVisibility(View.INVISIBLE);
								}
							}

							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
				layout.addView(spinnerSpinner);
				layout.addView(editText);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(commandList.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Example: the first option sends "60", the second "3600",
										// and the third sends whatever seconds were typed, such as
										// "120".
										pendingUploadInterval = spinnerSpinner
												.getSelectedItemPosition();
										switch (pendingUploadInterval) {
										case 0:
											pendingUploadInterval = 60;
											break;
										case 1:
											pendingUploadInterval = 3600;
											break;
										case 2:
											// The manual value is in seconds. If it is empty, a
											// message is shown and nothing is sent; if it is not
											// a number, nothing is sent.
											if (TextUtils
													.isEmpty(editText
															.getText()
															.toString()
															.trim())) {
												Toast.makeText(Setting.this,
														R.string.no_empty,
														Toast.LENGTH_SHORT)
														.show();
												return;
											}
											try {
												pendingUploadInterval = Integer
														.valueOf(editText.getText()
																.toString().trim()); // 秒为单位
											} catch (NumberFormatException e) {
												return;
											}
											break;
										}
										sendCommand("UPLOAD",
												pendingUploadInterval + "", 1);
									}
								});
				dialog.create();
				dialog.show();
				break;
			case 1:
				final LinearLayout layout4 = new LinearLayout(this);
				layout4.setOrientation(LinearLayout.VERTICAL);

				final EditText editText2 = new EditText(this);
				editText2.setHint(getResources().getString(
						R.string.center_number));
				editText2.setFocusable(true);
				editText2.setInputType(InputType.TYPE_CLASS_PHONE);
				editText2.setText(centerNumber);
				layout4.addView(editText2);

				AlertDialog.Builder dialog5 = new AlertDialog.Builder(this);
				dialog5.setTitle(commandList.get(position))
						.setView(layout4)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Model 151 uses the CENTER command, like the grouped
										// models, so the same commit case applies.
										pendingCenterNumber = editText2
												.getText().toString();
										sendCommand("CENTER",
												pendingCenterNumber, 1);
									}
								});
				dialog5.create();
				dialog5.show();
				break;
			case 2:
				Intent intent = new Intent();
				intent.setClass(this, DeviceInfo.class);
				startActivity(intent);
				break;
			case 3:
				Intent intent2 = new Intent();
				intent2.setClass(this, Password.class);
				startActivity(intent2);
				break;
			}
		}
	}

	/**
	 * Rebuilds the spinner, the time-zone field and the builder into fields each time. An empty
	 * time zone reopens a fresh copy in which both selections are reset.
	 */
	private void showLanguageTimeZoneDialog() {
		languageLayout = new LinearLayout(this);
		languageLayout.setOrientation(LinearLayout.VERTICAL);

		String[] spinner = {
				getResources().getString(R.string.language_en),
				getResources().getString(R.string.language_cn) };
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinner);
		languageSpinner = new Spinner(this);
		languageSpinner.setAdapter(adapter);
		languageLayout.addView(languageSpinner);

		timeZoneEdit = new EditText(this);
		timeZoneEdit.setHint(getResources().getString(R.string.timeZone));
		timeZoneEdit.setFocusable(true);
		timeZoneEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		languageLayout.addView(timeZoneEdit);

		languageDialogBuilder = new AlertDialog.Builder(this);
		languageDialogBuilder
				.setTitle(getResources().getString(R.string.languageAndTimeZone))
				.setView(languageLayout)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The language value equals the spinner position, 0 for the first
								// label and 1 for the second; any other position leaves 0.
								int selectPos = languageSpinner.getSelectedItemPosition();
								int language = 0;
								switch (selectPos) {
								case 0:
									language = 0;
									break;
								case 1:
									language = 1;
									break;
								default:
									break;
								}
								String timeZones = timeZoneEdit.getText()
										.toString();
								if (timeZones.length() == 0) {
									showLanguageTimeZoneDialog();
									return;
								}
								// Example: the second language with time zone "8" sends LZ "1,8".
								// No pending field is kept for it.
								sendCommand("LZ", language + "," + timeZones, 1);
							}
						});
		languageDialogBuilder.create();
		languageDialogBuilder.show();
	}

	// 发送Command
	private void sendCommand(String commandType, String parameter,
			int commandResponseType) {
		// This is recorded before the request runs so that the tag-1 reply can find the command it
		// belongs to.
		this.command = commandType;
		// The response tag is the caller's commandResponseType: 1 starts the wait-and-poll cycle,
		// and 10 only shows a toast.
		ServerRequest request = new ServerRequest(this, commandResponseType,
				true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// SN is sent empty and Model as 0. The parameter travels under the key "Paramter", exactly
		// as spelled, which the server must expect.
		params.put("SN", "");
		params.put("DeviceID", UserPrefs.getInstance(this).getDeviceId());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Handles every ServerRequest reply by tag: 0 is the settings read, 1 a command send that
	 * waits for the device, 10 a command send without waiting, and 2 a poll result for the awaited
	 * command.
	 */
	@Override
	public void onResponse(String method, int tag, String response) {
		// A tag of 0 is the settings read started by requestDeviceSetInfo.
		if (tag == 0) {
			try {
				JSONObject obj = new JSONObject(response);
				// Fields change only when state is 0. The plain getString keys must all be
				// present, otherwise the JSONException stops the read and the later fields keep
				// their old values.
				int state = obj.getInt("state");
				if (state == 0) {

					// The whitelist is replaced only by a non-empty "bmd", so an empty value from
					// the server keeps the previous list.
					if (obj.getString("bmd").length() > 0) {
						whitelistData = obj.getString("bmd");
					}
					sosNumber1 = obj.getString("sos1");
					sosNumber2 = obj.getString("sos2");
					sosNumber3 = obj.getString("sos3");
					phoneBookData = obj.getString("dhb"); // 电话薄
					silenceTimeData = obj.getString("silencetime");
					centerNumber = obj.getString("centerPhone");
					clockRemindData = obj.getString("remind"); // 闹钟
					drinkRemindData = obj.getString("drinkremind"); //服药提醒
					// The optional keys are read only when present and non-empty, so a missing or
					// blank value keeps the current number or default.
					if (obj.has("hrtstart")) {
						if (obj.getString("hrtstart").length() > 0) {
							heartRateInterval = Integer.parseInt(obj
											.getString("hrtstart"));
						}
					}
					if (obj.has("uploadTime")) {
						if (obj.getString("uploadTime").length() > 0) {
							uploadInterval = Integer.parseInt(obj.getString("uploadTime"));
						}
					}
					if (obj.has("workTime")) {
						if (obj.getString("workTime").length() > 0) {
							workTime = Integer.parseInt(obj.getString("workTime"));
						}
					}
					if (obj.has("remove")) {
						if (obj.getString("remove").length() > 0) {
							removeAlert = Integer.parseInt(obj.getString("remove"));
						}
					}
					if (obj.has("SENALM")) {
						if (obj.getString("SENALM").length() > 0) {
							vibrationAlarmState = obj.getInt("SENALM");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (tag == 1) { // 判断回发验证情况
			// The codes -1 to -5 are failure replies, each shown as a toast with nothing
			// committed. Any other reply is taken as the new command id.
			if (response.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist,
						3000).show();
			} else if (response.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline,
						3000).show();
			} else if (response.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed,
						3000).show();
			} else if (response.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid,
						3000).show();
			} else if (response.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave,
						3000).show();
			} else {
				// The pending value is committed as soon as the server accepts the command, before
				// the device has answered. Commands without a case here, such as HRTSTART or
				// REMIND, change nothing locally.
				if (command.equals("S2") || command.equals("CENTER")) {
					centerNumber = pendingCenterNumber;
				} else if (command.equals("S8") || command.equals("SOS")) {
					sosNumber1 = pendingSosNumber1;
					sosNumber2 = pendingSosNumber2;
					sosNumber3 = pendingSosNumber3;
				} else if (command.equals("WORKTIME")) {
					workTime = pendingWorkTime; // 手表 工作间隔
				} else if (command.equals("D1") || command.equals("UPLOAD")) { // 上传间隔
					uploadInterval = pendingUploadInterval;
				} else if (command.equals("REMOVE")) {
					removeAlert = pendingRemoveAlert;
				} else if(command.equals("WHITELIST1")) {
					whitelistData = pendingWhitelist;
				} else if(command.equals("PHB")) { //电话薄
					phoneBookData = pendingPhoneBook;
				} else if (command.equals("SILENCETIME")) {
					silenceTimeData = pendingSilenceTime;
				}
				// The wait dialog is shown through a Handler, so it is created on the main
				// thread's queue.
				showWaitHandler.sendEmptyMessage(0);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				// If the wait dialog is still up after 50 s, the timer shows a timeout toast and
				// dismisses the dialog. A final poll result cancels this timer first.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The task runs on the Timer's own thread, which needs a Looper before a
						// Toast can be created there.
						Looper.prepare();
						if (progressDialog != null) {
							Toast.makeText(Setting.this,
									R.string.commandsendtimeout,
									3000).show();
							dismissWaitHandler.sendEmptyMessage(0);
						}
						timer = null;
						Looper.loop();
					}
				}, 50000);

				// 启动查询
				retryCount = 1;
				// The first poll is queued right away; the later ones follow from the tag-2
				// branch.
				commandId = Integer.parseInt(response);
				queryResponseHandler.sendEmptyMessage(0);
			}
		} else if (tag == 10) {
			// 发送命令并且不等待回复
			if (response.equals("-1")) {
				// Same failure codes as tag 1; a success reply only reports that the command is
				// being sent, with no polling and no commit.
				Toast.makeText(Setting.this, R.string.device_notexist,
						3000).show();
			} else if (response.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline,
						3000).show();
			} else if (response.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed,
						3000).show();
			} else if (response.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid,
						3000).show();
			} else if (response.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave,
						3000).show();
			} else {
				Toast.makeText(Setting.this, R.string.commandsending,
						3000).show();
			}
		} else if (tag == 2) {
			// A state of 0 carries isResponse, which tells whether the device has answered. State
			// 2002 and any other state end the wait at once: the timer is cancelled, the dialog is
			// dismissed and a toast is shown.
			try {
				JSONObject obj = new JSONObject(response);
				int state = obj.getInt("state");
				if (state == 0) {
					int isResponse = obj.getInt("isResponse");
					// An isResponse of 0 means the device has not answered yet. The code waits 5 s
					// and queries again while retryCount is below 3, counting each query, so the
					// third unanswered query reports a timeout through resultHandler with what = 0.
					if (isResponse == 0) {
						if (retryCount++ < 3) {
							try {
								Thread.sleep(5000); // query every 5 seconds
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							queryResponseHandler.sendEmptyMessage(0);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						resultHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) { // 无响应
					// Cancelling before dismissing keeps the watchdog from also reporting a
					// timeout for the same command.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissWaitHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result,
							3000).show();
				} else { // other failed
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissWaitHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror,
							3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new progress dialog for each message and stores it in progressDialog, where the
	 * watchdog and dismissWaitHandler look for it.
	 */
	private Handler showWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = createProgressDialog(Setting.this,
						getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.show();// 显示Dialog
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Setting the field to null after dismissing tells the watchdog task that the wait is over, so
	 * it shows no timeout toast.
	 */
	private Handler dismissWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each message sends one GetResponse poll under tag 2, carrying the stored commandId and the
	 * time zone from UserPrefs.
	 */
	private Handler queryResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ServerRequest request = new ServerRequest(Setting.this, 2, false,
						"GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", UserPrefs.getInstance(Setting.this).getTimeZone());
				request.setResponseListener(Setting.this);
				request.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A message with what 1 means the device answered: the timer is cancelled and the settings are
	 * reloaded so the fields match the device. Any other what value reports a timeout.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				dismissWaitHandler.sendEmptyMessage(0);
				if (msg.what == 1) { // succeeded
					Toast.makeText(Setting.this, R.string.commandsendsuccess,
							3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					requestDeviceSetInfo();
				} else { // failed
					Toast.makeText(Setting.this, R.string.commandsendtimeout,
							3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Rows come straight from commandList. getItem returns the position rather than the label, and
	 * showItemDialog reads commandList directly.
	 */
	private class CommandListAdapter extends BaseAdapter {
		private Context mContext;

		public CommandListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return commandList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			// A recycled row is reused; otherwise a new one is inflated without attaching it to
			// the parent.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.command_send_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			ImageView imageView = layout.findViewById(R.id.iv1);
			System.out.println(commandList.get(position) + "     "
					+ iconMap.get(commandList.get(position)));
			// The looked-up Integer is unboxed here, so a label that has no iconMap entry stops
			// the row from drawing.
			imageView.setImageResource(iconMap.get(commandList.get(position)));
			TextView textView_name = layout
					.findViewById(R.id.textView_name);
			textView_name.setText(commandList.get(position));
			return layout;
		}
	}

	/**
	 * Inflates the loading layout, starts the spinning animation on its image and wraps the inner
	 * dialog_view layout in a styled dialog that the back key cannot cancel. It is static, so any
	 * Context can use it.
	 */
	public static Dialog createProgressDialog(Context context, String message) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = v.findViewById(R.id.img);
		TextView tipTextView = v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(message);// 设置加载信息
		// The caller shows and dismisses the dialog; this method only builds it.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}

	/**
	 * Results are acted on only with RESULT_OK, so a cancelled phonebook or clock screen sends
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) { // 电话薄
				// PHB keeps the returned text as pendingPhoneBook so that onResponse can commit
				// it. REMIND and DRINKREMIND keep no pending value, so their data updates only
				// through the reload after success.
				pendingPhoneBook = data.getStringExtra("dhbs");
				sendCommand("PHB", data.getStringExtra("dhbs"), 1);
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) { // 设置闹钟
				sendCommand("REMIND", data.getStringExtra("data"), 1);
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				sendCommand("DRINKREMIND", data.getStringExtra("data"), 1);
			}
			break;
		default:
			break;
		}
	}
}
