/*
 * Signs a user in through the "Login" server method and opens the next screen. login checks the
 * fields and starts the request, and ServerRequest calls onResponse on the main thread. onResponse
 * stores the account and the first device in UserPrefs and puts the devices array in Application.
 * It then opens Monitoring or Home and finishes, so back does not return to the form.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.yw.bbt.R;
import com.yw.bbt.util.Application;
import com.yw.bbt.util.ServerRequest;
import com.yw.bbt.util.UserPrefs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs in with a name and password. On success the account and its first device
 * go into UserPrefs and the device list into Application, then Home opens, or Monitoring for an
 * account with more than one device.
 */
public class Login extends Activity implements ServerRequest.ResponseListener {
    private EditText nameEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        nameEdit = findViewById(R.id.editText_name);
        passwordEdit = findViewById(R.id.editText_password);
        findViewById(R.id.button_login).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login();
                    }
                });
    }

    private void login() {
        String name = nameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Empty fields never reach the server; the user only sees a toast.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.no_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Tag 0 is not read by onResponse; true shows the loading dialog while the request runs.
        ServerRequest request = new ServerRequest(this, 0, true, "Login");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("LoginName", name);
        params.put("Password", password);
        // The listener must be set before execute, since the request calls it only when the
        // response arrives.
        request.setResponseListener(this);
        request.execute(params);
    }

    @Override
    public void onResponse(String method, int tag, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // Any non-zero state is a failure: nothing is stored and the form stays open.
            if (obj.getInt("state") != 0) {
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // A missing key throws JSONException at that point, so the fields already written stay
            // and nothing after them runs.
            UserPrefs prefs = UserPrefs.getInstance(this);
            prefs.setUserType(obj.getInt("userType"));
            prefs.setUserId(obj.getInt("userId"));
            prefs.setUserName(obj.getString("userName"));
            prefs.setTimeZone(obj.getString("timeZone"));

            JSONArray devices = obj.getJSONArray("devices");
            // The first device becomes the current one. An account without devices keeps no
            // current device (id 0), so Home sends no status polls.
            if (devices.length() > 0) {
                JSONObject device = devices.getJSONObject(0);
                prefs.setDeviceId(device.getInt("id"));
                prefs.setDeviceName(device.getString("name"));
                prefs.setDeviceModel(device.getInt("model"));
            } else {
                prefs.setDeviceId(0);
                prefs.setDeviceName("");
                prefs.setDeviceModel(0);
            }
            // Each entry carries id, name, model and sendCommand, so the same array serves both.
            Application.setDeviceList(devices);
            Application.setCommandList(devices);

            Intent intent = new Intent();
            // For example, an account with 0 or 1 device goes to Home, and one with 2 or more goes
            // to Monitoring.
            if (devices.length() > 1) {
                intent.setClass(this, Monitoring.class);
            } else {
                intent.setClass(this, Home.class);
            }
            startActivity(intent);
            // Finishing removes Login from the back stack, so back from the next screen leaves the
            // app instead.
            finish();
        } catch (JSONException e) {
            // A malformed response is only logged, and the user stays on the form with no message.
            e.printStackTrace();
        }
    }
}
