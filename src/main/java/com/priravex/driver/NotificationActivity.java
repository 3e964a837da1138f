/*
 * Shows one notice at a time: onCreate wires the close button and fills the screen from its
 * starting intent, and onNewIntent fills the same views again from each later intent.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a notice from the server (PubnubService, MyFirebaseMessagingService): the
 * Constants.NOTIFICATION_STRING text, and a button titled Constants.NOTIFICATION_BUTTON_TITLE
 * that closes it.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.notification_title);

		Button button = (Button) findViewById(R.id.btn_notification);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showNotice(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// started SINGLE_TOP: a newer notice replaces the one shown
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the first notice.
		setIntent(intent);
		showNotice(intent);
	}

	private void showNotice(Intent intent) {
		TextView text = (TextView) findViewById(R.id.txt_notification);
		text.setText(intent.getStringExtra(Constants.NOTIFICATION_STRING));

		String buttonTitle = intent.getStringExtra(Constants.NOTIFICATION_BUTTON_TITLE);
		// A missing or empty title leaves the button's current text, which is the layout's or an
		// earlier notice's title.
		if (buttonTitle != null && buttonTitle.length() > 0) {
			Button button = (Button) findViewById(R.id.btn_notification);
			button.setText(buttonTitle);
		}
	}
}
