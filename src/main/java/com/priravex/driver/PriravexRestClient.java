package com.priravex.driver;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

/**
 * The app's REST client. Paths are relative ("api/login") and resolved against the base URL of
 * the chosen server: the server_url setting in production, server_url_qa in development.
 */
public class PriravexRestClient {

	private static final String TAG = "PriravexRestClient";

	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Static, so the choice MainActivity makes holds for every caller.
	 */
	private static boolean isProduction = true;

	/**
	 * The application context, handed over by PriravexApplication; the settings are read from it.
	 */
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static boolean getIsProduction() {
		return isProduction;
	}

	public void setIsProduction(boolean production) {
		isProduction = production;
	}

	/**
	 * The chosen server's base URL, ending with "/".
	 */
	public static String getBaseUrl() {
		String url = appContext.getString(isProduction ? R.string.server_url
				: R.string.server_url_qa);
		return url.endsWith("/") ? url : url + "/";
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		if (relativeUrl.startsWith("/")) {
			relativeUrl = relativeUrl.substring(1);
		}
		return getBaseUrl() + relativeUrl;
	}

	public static void post(String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		MyLog.d(TAG, "POST " + url);
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void put(String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		MyLog.d(TAG, "PUT " + url);
		client.put(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Posts the object as a JSON body.
	 */
	public static void postJson(String url, JSONObject json,
			ResponseHandlerInterface responseHandler) {
		MyLog.d(TAG, "POST JSON " + url);
		StringEntity entity = new StringEntity(json.toString(),
				ContentType.APPLICATION_JSON);
		client.post(appContext, getAbsoluteUrl(url), entity,
				"application/json", responseHandler);
	}
}
