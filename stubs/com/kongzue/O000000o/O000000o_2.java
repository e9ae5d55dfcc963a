/*
 * Stand-in for the request entry point of the kongzue BaseOkHttp library, which no registry
 * serves. O000000o(context, url, parameters, listener) POSTs the parameters form-encoded to the
 * base URL O00000Oo followed by url, on a worker thread with HttpURLConnection, and hands the body
 * or the failure to the listener on the main thread. O000000o switches on logging.
 */
package com.kongzue.O000000o;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kongzue.O000000o.O00000Oo.O00000Oo_2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class O000000o_2 {
    public static boolean O000000o;
    public static String O00000Oo;

    public static void O000000o(Context context, final String url, final com.kongzue.O000000o.O00000o0.O000000o_2 parameters, final O00000Oo_2 listener) {
        final String address = O00000Oo + url;
        final String body = parameters.toFormBody();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                Exception error = null;
                HttpURLConnection connection = null;
                try {
                    if (O000000o) {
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
                    if (O000000o) {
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
                        listener.O000000o(result, failure);
                    }
                });
            }
        }).start();
    }
}
