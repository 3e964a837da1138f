/*
 * Sends one request with HttpURLConnection in doInBackground and passes the result to the listener
 * in onPostExecute. An error status still delivers its body; an I/O failure, a missing stream or
 * an empty body all give null.
 */
package com.priravex.driver.util;

import android.os.AsyncTask;

import com.priravex.driver.PriravexRestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One JSON request off the main thread, run as execute(method, path, jsonBody) with a path such as
 * "/api/fare" on the same server as PriravexRestClient. The listener gets the reply body, or null
 * when there is none, on the main thread.
 */
public class AsyncHttpMethod extends AsyncTask<String, Void, String> {

    private static final String TAG = "AsyncHttpMethod";

    public interface TaskListener {
        void onFinished(String result);
    }

    private final TaskListener taskListener;

    public AsyncHttpMethod(TaskListener listener) {
        this.taskListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // The method and path are required; the body is an optional third argument.
        String method = params[0];
        String path = params[1];
        String body = params.length > 2 ? params[2] : null;
        HttpURLConnection conn = null;
        try {
            // The base URL ends with "/" and the path starts with one.
            String base = PriravexRestClient.getBaseUrl();
            URL url = new URL(base.substring(0, base.length() - 1) + path);
            MyLog.d(TAG, method + " " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // A timeout throws SocketTimeoutException, an IOException, so it ends as a null
            // result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // A GET never sends a body, even when one is passed.
            if (body != null && !method.equals("GET")) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Status 400 or above reads the error stream so the server's error text reaches the
            // listener; that stream may be null, which gives a null result.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            String result = reply.toString("UTF-8");
            MyLog.d(TAG, path + " reply: " + result);
            // An empty body is reported as null, the same as a failure.
            return result.length() > 0 ? result : null;
        } catch (IOException e) {
            MyLog.d(TAG, path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns.
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread; the listener must not be null.
        taskListener.onFinished(result);
    }
}
