/*
 * Main menu screen for the selected device. onCreate prepares two flipper pages, starts the Alert
 * service and asks for runtime permissions. Each onResume works out the device model, rebuilds the
 * icon grid with buildMenu and starts a thread that sends a message to statusHandler every ten
 * seconds while a device id is set. The handler issues a GetDeviceStatus ServerRequest with this
 * activity as listener, and onResponse writes the status into the title and shows or hides the
 * alarm bar. onPause interrupts that thread, horizontal flings switch grid pages, and back opens
 * an exit dialog.
 */
package com.yw.bbt.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.yw.bbt.R;
import com.yw.bbt.model.MenuItem;
import com.yw.bbt.service.Alert;
import com.yw.bbt.util.Application;
import com.yw.bbt.util.ServerRequest;
import com.yw.bbt.util.ServerRequest.ResponseListener;
import com.yw.bbt.util.UserPrefs;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements GestureDetector.OnGestureListener,
        ResponseListener {
    /**
     * Fed by onTouchEvent; of its callbacks only onFling and onDown affect behaviour.
     */
    private GestureDetector gestureDetector;
    TextView titleView;

    LinearLayout alarmLayout;
    TextView alarmText;

    /**
     * Reused by every buildMenu. The left page holds grid cells 0 to 8 and the right page holds
     * cells from index 9 on.
     */
    LinearLayout leftPage;
    LinearLayout rightPage;

    /**
     * Device model code, which decides which optional entries buildMenu adds.
     */
    private int model;

    /**
     * Entries in display order, padded with blank items to a multiple of three.
     */
    private List<MenuItem> menuItems;
    private ViewFlipper viewFlipper;
    /**
     * Started in onResume and interrupted in onPause, so status polling runs only while the screen
     * is in front.
     */
    private Thread refreshThread = null;
    /**
     * The request code passed to requestPermissions and compared in onRequestPermissionsResult.
     */
    private int permissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        gestureDetector = new GestureDetector(this);

        titleView = findViewById(R.id.textView_Title);

        alarmLayout = findViewById(R.id.linearlayout_alarm);
        // Hidden until onResponse finds a non-empty warnTxt. Tapping the bar opens DeviceMessage.
        alarmLayout.setVisibility(View.GONE);
        alarmText = findViewById(R.id.textView_alarm);
        findViewById(R.id.linearlayout_alarm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(Home.this, DeviceMessage.class);
                        startActivity(i);
                    }
                });

        viewFlipper = findViewById(R.id.viewFlipper);

        // Inflated without a parent; buildMenu attaches them to the flipper.
        leftPage = (LinearLayout) getLayoutInflater().inflate(
                R.layout.home_left, null);
        rightPage = (LinearLayout) getLayoutInflater().inflate(
                R.layout.home_right, null);

        menuItems = new LinkedList<>();

        Intent svrIntent = new Intent();
        svrIntent.setClass(Home.this, Alert.class);
        // From API 26 a service started this way must call startForeground soon after, as the
        // platform requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svrIntent);
        } else {
            startService(svrIntent);
        }
        requestAppPermissions();
    }

    private void requestAppPermissions() {
        // Before API 23 permissions are granted at install time, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        // The request is skipped only when all six checked permissions are granted. Otherwise all
        // seven listed below are requested together, including CALL_PHONE, which this check does
        // not test.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.VIBRATE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.RECORD_AUDIO,
                },
                permissionRequestCode);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == permissionRequestCode) {

            }
        }
    }

    /**
     * Converts dp to pixels rounded to the nearest integer. Example: 90 dp at density 1.33 gives
     * 119.7, plus 0.5 is 120.2, cast to 120.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * icon and title are resource ids; a title of 0 marks a blank cell for buildMenu.
     */
    private void addMenuItem(int icon, int title,
                             View.OnClickListener listener) {
        MenuItem menuItem = new MenuItem();
        menuItem.icon = icon;
        menuItem.title = title;
        menuItem.listener = listener;
        menuItems.add(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plain device name for now; the first status response appends the status text.
        titleView.setText(UserPrefs.getInstance(this).getDeviceName());

        // For user type 0 the model comes from the first device-list entry whose id matches, and
        // entries that fail to parse are skipped. If nothing matches, model keeps its previous
        // value, which starts at 0. Other user types read it from UserPrefs.
        if (UserPrefs.getInstance(this).getUserType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject o = Application.getDeviceList().getJSONObject(i);
                    if (UserPrefs.getInstance(this).getDeviceId() == o.getInt("id")) {
                        model = o.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            model = UserPrefs.getInstance(this).getDeviceModel();
        }

        // Rebuilt on every resume so a change of device or model updates the grid.
        buildMenu();

        // A fresh thread on each resume. The first poll is sent immediately and later ones every
        // 10 s. Posting to statusHandler moves the request onto the main thread. A device id of 0
        // or less skips the poll but keeps the loop going. An interrupt during sleep raises
        // InterruptedException and ends the loop.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (UserPrefs.getInstance(Home.this).getDeviceId() > 0) {
                            statusHandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(1000 * 10);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }

    private void buildMenu() {
        // Without clearing, each resume would append a second copy of every entry.
        menuItems.clear();
        // 实时定位
        addMenuItem(R.drawable.ic_home_realtime, R.string.Tracking,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        // Map type 1 opens DeviceTrackingG; any other value opens DeviceTracking.
                        if (UserPrefs.getInstance(Home.this).getMapType() == 1)
                            i.setClass(Home.this, DeviceTrackingG.class);
                        else
                            i.setClass(Home.this, DeviceTracking.class);
                        startActivity(i);
                    }
                });
        // 对讲
        if (model == 155 || model == 156
                || model == 157)
            addMenuItem(R.drawable.ic_home_voice, R.string.voice_intercom,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent();
                            i.setClass(Home.this, VoiceComm.class);
                            startActivity(i);
                        }
                    });
        else if (model == 184)
            addMenuItem(R.drawable.ic_home_voice, R.string.record,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent();
                            i.setClass(Home.this, VoiceComm.class);
                            startActivity(i);
                        }
                    });
        // 历史轨迹
        addMenuItem(R.drawable.ic_home_history, R.string.History,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        i.setClass(Home.this, DeviceHistory.class);
                        startActivity(i);
                    }
                });
        // 电子围栏
        addMenuItem(R.drawable.ic_home_fence, R.string.Electronic,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        i.setClass(Home.this, DeviceZone.class);
                        startActivity(i);
                    }
                });
        // 闹钟
        addMenuItem(R.drawable.ic_home_alarmset, R.string.AlarmSetting,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        i.setClass(Home.this, AlarmSet.class);
                        startActivity(i);
                    }
                });
        // 远程命令
        addMenuItem(R.drawable.ic_home_deviceset, R.string.Command,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        i.setClass(Home.this, Setting.class);
                        startActivity(i);
                    }
                });
        // 心率
        if (model == 156 || model == 157)
            addMenuItem(R.drawable.ic_home_heartrate, R.string.heart_blood,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent();
                            i.setClass(Home.this, DataSheet.class);
                            startActivity(i);
                        }
                    });

        // 消息
        addMenuItem(R.drawable.ic_home_devicemess, R.string.DeviceMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent();
                        i.setClass(Home.this, DeviceMessage.class);
                        startActivity(i);
                    }
                });

        // 退出
        addMenuItem(R.drawable.ic_home_logout, R.string.logout,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                Home.this);
                        builder.setMessage(R.string.sure_to_logout);
                        builder.setTitle(R.string.notice);
                        builder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Logout stops the Alert service before opening Login and
                                        // closing this screen.
                                        Intent sintent = new Intent(Home.this,
                                                Alert.class);
                                        stopService(sintent);

                                        Intent i = new Intent();
                                        i.setClass(Home.this, Login.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });

        // Example: a model with no optional entries has 7 items, so two blanks are added to make
        // 9. Model 156 has 9 and needs no padding.
        while (menuItems.size() % 3 != 0) {
            menuItems.add(new MenuItem());
        }

        TableLayout tl = leftPage
                .findViewById(R.id.home_tableLayout_left);
        // Both the left table and the flipper are emptied first so that repeated builds do not
        // stack rows or pages.
        tl.removeAllViews();
        viewFlipper.removeAllViews();
        viewFlipper.addView(leftPage);

        // The right page is added only when more than nine cells exist, so with nine or fewer
        // there is a single page.
        if (menuItems.size() > 9)
            viewFlipper.addView(rightPage);

        TableRow tr = null;
        for (int i = 0; i < menuItems.size(); i++) {
            // Cell 9 switches to the right page's table, which caps the left page at three rows of
            // three.
            if (i == 9) {
                tl = rightPage
                        .findViewById(R.id.home_tableLayout_right);
                tl.removeAllViews();
            }
            // A new row starts every third cell. Rows after the first on a page get a 20 dp top
            // margin; cell 9 begins the right page and gets none.
            if (i % 3 == 0) {
                tr = new TableRow(this);
                TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                tableLayoutParams.weight = 1;
                if (i / 3 > 0 && i != 9) {
                    tableLayoutParams.setMargins(0, dpToPx(Home.this, 20), 0, 0);
                }
                tr.setLayoutParams(tableLayoutParams);
                tl.addView(tr);
            }

            LinearLayout l = new LinearLayout(Home.this);
            l.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            l.setLayoutParams(layoutParams);

            // A real entry becomes a 90 dp square with its icon as background and its label at the
            // bottom. The same listener goes on both, so tapping either starts the action. A blank
            // becomes an empty 100 by 20 dp text view that keeps the row's columns even.
            if (menuItems.get(i).title != 0) {
                RelativeLayout r = new RelativeLayout(Home.this);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 90), dpToPx(Home.this, 90));
                layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
                r.setLayoutParams(layoutParams2);

                r.setBackgroundResource(menuItems.get(i).icon);
                if (menuItems.get(i).listener != null) {
                    r.setOnClickListener(menuItems.get(i).listener);
                }

                TextView t = new TextView(Home.this);
                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                        dpToPx(Home.this, 90), dpToPx(Home.this, 20));
                layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams3.setMargins(0, 0, 0, dpToPx(Home.this, 5));
                t.setLayoutParams(layoutParams3);
                t.setGravity(Gravity.CENTER_HORIZONTAL);
                t.setTextColor(Color.BLACK);
                t.setTextSize(12);
                t.setText(menuItems.get(i).title);
                if (menuItems.get(i).listener != null) {
                    t.setOnClickListener(menuItems.get(i).listener);
                }
                r.addView(t);
                l.addView(r);
            } else {
                TextView t = new TextView(Home.this);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        dpToPx(Home.this, 100), dpToPx(Home.this, 20));
                layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams2.setMargins(0, dpToPx(Home.this, 5), 0, 0);
                t.setLayoutParams(layoutParams2);
                t.setGravity(Gravity.CENTER_HORIZONTAL);
                l.addView(t);
            }
            tr.addView(l);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next onResume starts a new thread, so only one poller runs at a time.
        if (refreshThread != null)
            refreshThread.interrupt();
    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there. Any
     * exception while building or sending the request is caught and logged. The language is sent
     * as the locale's language code.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                ServerRequest serverRequest = new ServerRequest(Home.this, 0, null, "GetDeviceStatus");
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("DeviceID", UserPrefs.getInstance(Home.this).getDeviceId());
                parameters.put("TimeZones", UserPrefs.getInstance(Home.this).getTimeZone());
                parameters.put("FilterWarn", UserPrefs.getInstance(Home.this).getFilterWarn());
                parameters.put("Language", Home.this.getResources().getConfiguration().locale.getLanguage());
                serverRequest.setResponseListener(Home.this);
                serverRequest.execute(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only state 0 is handled. status is either a plain integer or "code-text": "3-xyz" gives code
     * 3 and suffix "xyz", and in "1-a-b" only "a" is kept. Codes outside 0 to 4 leave the status
     * text empty. Missing keys throw JSONException, which is caught, so the screen keeps its
     * previous state.
     */
    @Override
    public void onResponse(String method, int tag, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("state") == 0) {
                int status = 0;
                String statusStr = "";
                if (jsonObject.getString("status").indexOf("-") >= 0) {
                    String[] strs = jsonObject.getString("status").split("-");

                    status = Integer.parseInt(strs[0]);
                    if (strs.length > 1)
                        statusStr = strs[1];
                } else {
                    status = jsonObject.getInt("status");
                }
                String statusText = "";
                switch (status) {
                    case 0:
                        statusText = getResources().getString(R.string.notenabled) + " " + statusStr;
                        break;
                    case 1:
                        statusText = getResources().getString(R.string.movement) + " " + statusStr;
                        break;
                    case 2:
                        statusText = getResources().getString(R.string.stationary) + " " + statusStr;
                        break;
                    case 3:
                        statusText = getResources().getString(R.string.offline) + " " + statusStr;
                        break;
                    case 4:
                        statusText = getResources().getString(R.string.arrears) + " " + statusStr;
                        break;
                    default:
                        break;

                }
                titleView.setText(UserPrefs.getInstance(this).getDeviceName() + " " + statusText);

                // A non-empty warnTxt shows the bar as warnTime followed by the text; an empty one
                // hides it again.
                if (jsonObject.getString("warnTxt") != null && jsonObject.getString("warnTxt").length() > 0) {
                    alarmLayout.setVisibility(View.VISIBLE);
                    alarmText.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
                } else {
                    alarmLayout.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A back press without repeat opens the exit dialog; a held back stays handled here. Other
     * keys go on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        // A repeated back press from a held key is consumed here without opening a second dialog.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Confirm stops the Alert service, then ends this app's own process. Cancel only closes the
     * dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent svrIntent = new Intent(Home.this, Alert.class);
                        stopService(svrIntent);
                        // 正常情况不杀死进程是不会被杀死的
                        android.os.Process.killProcess(android.os.Process.myPid());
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

    /**
     * Touches that no child view consumed arrive here and are passed to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The start x minus the end x picks the direction. From 500 to 350 gives 150, over 100, so
        // the next page is shown. From 350 to 500 gives -150, under -100, so the previous page is
        // shown. Swipes of 100 px or less are ignored.
        if (e1.getX() - e2.getX() > 100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_out));
            viewFlipper.showNext();

            return true;
        } else if (e1.getX() - e2.getX() < -100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_out));
            viewFlipper.showPrevious();

            return true;
        }

        return false;
    }

    /**
     * The remaining gesture callbacks do nothing; onScroll and onSingleTapUp report the event as
     * not consumed.
     */
    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
