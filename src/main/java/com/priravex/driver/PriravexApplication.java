package com.priravex.driver;

import android.app.Application;

/**
 * The application: hands its context to PriravexRestClient, which reads the server settings
 * through it (util.AsyncHttpMethod uses the same base URL).
 */
public class PriravexApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PriravexRestClient.init(this);
	}
}
