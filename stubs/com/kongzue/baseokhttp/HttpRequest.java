/*
 * Stand-in for the request entry point of the kongzue BaseOkHttp library, which no registry
 * serves. post(context, url, parameters, listener) POSTs the parameters form-encoded to the
 * base URL serviceUrl followed by url, on a worker thread with HttpURLConnection, and hands the
 * body or the failure to the listener on the main thread. debugMode switches on logging.
 */
package com.kongzue.baseokhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kongzue.baseokhttp.listener.ResponseListener;
import com.kongzue.baseokhttp.util.Parameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    public static boolean debugMode;
    public static String serviceUrl;

    public static void post(Context context, final String url, final Parameter parameters, final ResponseListener listener) {
        final String address = serviceUrl + url;
        final String body = parameters.toFormBody();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                Exception error = null;
                HttpURLConnection connection = null;
                try {
                    if (debugMode) {
                        Log.d(">>>", "POST " + address + " " + body);
                    }
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    in.close();
                    response = bytes.toString("UTF-8");
                    if (debugMode) {
                        Log.d(">>>", "response " + address + " " + response);
                    }
                } catch (Exception e) {
                    error = e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final String result = response;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(result, failure);
                    }
                });
            }
        }).start();
    }
}
