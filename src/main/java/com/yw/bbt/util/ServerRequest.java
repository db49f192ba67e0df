/*
 * Runs one form-encoded HTTP POST to the configured server address with the method name appended,
 * off the main thread, and passes the body to a listener on the main thread. A caller builds it
 * with a tag and a method, sets the listener, then calls execute with the parameters. The optional
 * progress dialog is shown before the thread starts and is dismissed in the same main-thread
 * callback that delivers the result. Any IOException or non-200 status becomes a null body, which
 * shows a toast instead of calling the listener.
 */
package com.yw.bbt.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.yw.bbt.R;
import com.yw.bbt.activity.Setting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One call of a tracking server method. execute POSTs the parameters form-encoded to the server
 * address setting plus the method name on a background thread and hands the body to the listener
 * on the main thread, with the method and the caller's tag. A network failure shows a toast and
 * calls nothing.
 */
public class ServerRequest {

    /**
     * The method and tag are passed back so one listener can tell several requests apart.
     */
    public interface ResponseListener {
        void onResponse(String method, int tag, String response);
    }

    private final Context context;
    private final int tag;
    private final String method;
    private final String progressMessage;
    /**
     * Read only when the response arrives; if no listener is set, the body is dropped.
     */
    private ResponseListener listener;

    public ServerRequest(Context context, int tag, boolean showProgress, String method) {
        // true shows the "loading" string, and false passes null, so no dialog appears.
        this(context, tag, showProgress ? context.getString(R.string.loading) : null, method);
    }

    /** A null progressMessage shows no dialog. */
    public ServerRequest(Context context, int tag, String progressMessage, String method) {
        this.context = context;
        this.tag = tag;
        this.progressMessage = progressMessage;
        this.method = method;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void execute(final Map<String, Object> params) {
        // The dialog is created and shown on the calling thread, so execute has to be called from
        // the main thread.
        final Dialog progressDialog = progressMessage == null ? null
                : Setting.createProgressDialog(context, progressMessage);
        if (progressDialog != null) {
            progressDialog.show();
        }
        // The handler is bound to the main looper, so the callback always runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    body = post(params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String response = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The isShowing check skips the dismiss when the dialog is already gone.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The body is null only on the IOException path; an empty 200 body arrives
                        // as "" and still reaches the listener.
                        if (response == null) {
                            Toast.makeText(context, R.string.getdataerror, Toast.LENGTH_SHORT).show();
                        } else if (listener != null) {
                            listener.onResponse(method, tag, response);
                        }
                    }
                });
            }
        }).start();
    }

    private String post(Map<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // For example {LoginName=a, Password=b c} gives "LoginName=a&Password=b+c", because
        // URLEncoder turns a space into '+'. The pair order follows the map's iteration order, and
        // a null value is sent as "null".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // The URL is plain concatenation, so the server address string must end where the method
        // name begins.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                context.getString(R.string.server_address) + method).openConnection();
        try {
            // Connect times out after 10 s and reads after 20 s; a timeout throws an IOException
            // and so ends in the same toast.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1; with a non-empty buffer it never returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever Content-Type the server sends.
            return bytes.toString("UTF-8");
        } finally {
            // Disconnects on every path, including the HTTP-status throw above.
            connection.disconnect();
        }
    }
}
