package com.priravex.driver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priravex.driver.util.MyLog;

public class AboutActivity extends Activity {

	/**
	 * Created in onCreate and read only there, so it is null until onCreate runs.
	 */
	SessionManager sessionMgr ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Must follow setContentView, because setCustomActionBar looks up views in the inflated
		// layout and findViewById would return null before it.
		setCustomActionBar();
		
		sessionMgr = new SessionManager(getApplicationContext());
		String driverAppName = sessionMgr.getDriverAppName();
		String facebookUrl = sessionMgr.getFacebookUrl();
		String contactUrl = sessionMgr.getContactUrl();
		String termsUrl = sessionMgr.getTermsUrl();
		String privacyUrl = sessionMgr.getPrivacyUrl();
		String twitterUrl = sessionMgr.getTwitterUrl();
		String copyright = sessionMgr.getCopyright();

		// A stored URL counts only when it is non-null and longer than 5 characters, so "http" (4
		// characters) falls back to the resource; a counted URL becomes an anchor with a fixed
		// label.
		if (facebookUrl != null && facebookUrl.length() > 5) {
			facebookUrl = "<a href='" + facebookUrl + "'>facebook</a>";

		}
		if (twitterUrl != null && twitterUrl.length() > 5) {
			twitterUrl = "<a href='" + twitterUrl + "'>Twitter</a>";
		}
		if (contactUrl != null && contactUrl.length() > 5) {
			contactUrl = "<a href='" + contactUrl + "'>Contact</a>";
		}
		if (termsUrl != null && termsUrl.length() > 5) {
			termsUrl = "<a href='" + termsUrl + "'>Terms</a>";
		}
		if (privacyUrl != null && privacyUrl.length() > 5) {
			privacyUrl = "<a href='" + privacyUrl + "'>Privacy</a>";
		}
	
		
		TextView linkFacebook = (TextView) findViewById(R.id.txtFacebook);
		// Without this movement method the anchor would render as link text but a tap would not
		// open it.
		linkFacebook.setMovementMethod(LinkMovementMethod.getInstance());
		// A wrapped value is always longer than 5, so this test separates a usable URL from the
		// fallback resource, which is also parsed as HTML and may hold its own anchor.
		if (facebookUrl != null && facebookUrl.length() > 5) {
			linkFacebook.setText(Html.fromHtml(facebookUrl));
			
		}else{
			linkFacebook.setText(Html.fromHtml(getResources().getString(R.string.facebookLink)));			
		}
		
		TextView linkTwitter = (TextView) findViewById(R.id.txtTwitter);
		linkTwitter.setMovementMethod(LinkMovementMethod.getInstance());
		if (twitterUrl != null && twitterUrl.length() > 5) {
			linkTwitter.setText(Html.fromHtml(twitterUrl));

		}else{
			linkTwitter.setText(Html.fromHtml(getResources().getString(R.string.twitterLink)));
		}
		
		TextView linkContact = (TextView) findViewById(R.id.txtContact);
		linkContact.setMovementMethod(LinkMovementMethod.getInstance());
		if (contactUrl != null && contactUrl.length() > 5) {
			linkContact.setText(Html.fromHtml(contactUrl));

		}else{
			linkContact.setText(Html.fromHtml(getResources().getString(R.string.contactLink)));
		}
		
		TextView linkTerms = (TextView) findViewById(R.id.txtTerms);
		linkTerms.setMovementMethod(LinkMovementMethod.getInstance());
		if (termsUrl != null && termsUrl.length() > 5) {
			linkTerms.setText(Html.fromHtml(termsUrl));

		}else{
			linkTerms.setText(Html.fromHtml(getResources().getString(R.string.termsLink)));			
		}
		TextView linkPrivacy = (TextView) findViewById(R.id.txtPrivacy);
		linkPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		if (privacyUrl != null && privacyUrl.length() > 5) {
			linkPrivacy.setText(Html.fromHtml(privacyUrl));

		}else{
			linkPrivacy.setText(Html.fromHtml(getResources().getString(R.string.privacyLink)));
		}
		
		TextView txtAppName = (TextView)findViewById(R.id.txtAppName);
		// A name of two or more characters is shown; an empty or one-character value falls back to
		// app_name, and either way the version is appended, so VERSION_NAME "4.7" gives "<name>
		// Android 4.7".
		if(driverAppName.length() > 1){
			txtAppName.setText(driverAppName + " Android " + BuildConfig.VERSION_NAME);
		}else{
			String appName = getResources().getString(R.string.app_name);
			String version = BuildConfig.VERSION_NAME;
			txtAppName.setText(appName + " Android " + version);
		}	

		
		TextView txtCopyright = (TextView)findViewById(R.id.txtCopyright);
		if(copyright.length() > 1){
			txtCopyright.setText(copyright);
		}else{
			String defaultCopyright = getResources().getString(R.string.copyright);
			txtCopyright.setText(defaultCopyright);
		}	
		

	}
	
	private void setCustomActionBar(){
		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_about);

		Button backbtn = (Button)findViewById(R.id.actionbar_left_button);
        backbtn.setVisibility(View.VISIBLE);
        backbtn.setText(R.string.button_back);
        Drawable img = getApplicationContext().getResources().getDrawable( R.drawable.back );
        // setCompoundDrawables draws with the drawable's own bounds, so without this 60x60 box the
        // back icon would not show.
        img.setBounds(0, 0, 60, 60);
        backbtn.setCompoundDrawables(img, null, null, null);
        
		backbtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }
		});
	}
	
	/**
	 * Takes a View and is public so it fits a layout onClick binding; the view argument is not
	 * used.
	 */
	public void onClickBtn(View v){
		showTestNotification();
	}
	
	private void showTestNotification(){
		 NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	     // The content intent wraps an empty Intent with request code 0, and setAutoCancel removes
	     // the notification when tapped.
	     PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);

	     Notification notification = new NotificationCompat.Builder(this)
	     .setSmallIcon(R.drawable.ic_launcher)
	     .setContentTitle("Order")
	     .setContentText("test title")
	     .setContentIntent(contentIntent)
	     .setStyle(new NotificationCompat.BigTextStyle().bigText("test message"))
	     .setAutoCancel(true)
	     .build();
	    
		 // Sound and defaults are set on the built object after build(); the URI points at the raw
		 // resource named chime inside this package.
		 notification.sound = Uri.parse("android.resource://" + getPackageName() + "/raw/chime");
		 MyLog.d("sound url", notification.sound.toString());
		 // OR-ing keeps any defaults already set and adds vibration.
		 notification.defaults |= Notification.DEFAULT_VIBRATE;
	     // Id 0 is fixed, so repeated taps replace the same notification instead of stacking new
	     // ones.
	     notificationManager.notify(0, notification);
	}
}
