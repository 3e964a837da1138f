package com.priravex.driver.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.priravex.driver.IncomingJobActivity;
import com.priravex.driver.R;
import com.priravex.driver.model.Job;

import java.io.InputStream;
import java.net.URL;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Small helpers shared by the screens and services.
 */
public class MyTool {

	private static final String TAG = "MyTool";

	/**
	 * Shows an ISO-8601 time in the device's zone with the given pattern, e.g. "hh:mm a" gives
	 * "03:30 PM". Text that is not an ISO time is returned as it is.
	 */
	public static String formatDateTime(String isoTime, String pattern) {
		try {
			DateTime dt = ISODateTimeFormat.dateTimeParser().parseDateTime(isoTime);
			return dt.toString(DateTimeFormat.forPattern(pattern));
		} catch (IllegalArgumentException e) {
			MyLog.d(TAG, "formatDateTime: " + isoTime);
			return isoTime;
		}
	}

	/**
	 * Whether GPS or the network provider is on; when neither is, the driver is told.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!enabled) {
			showAlertForSeconds(context, context.getString(R.string.msg_location_off));
		}
		return enabled;
	}

	public static boolean checkRingerIsOn(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * The phone vibrates unless it is on silent.
	 */
	public static boolean checkVibrationIsOn(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
	}

	/**
	 * The shuttle types among Job.getCarTypeValue's names: 14 "Shuttle" and 81 "Eco Shuttle".
	 */
	public static boolean isShuttle(int vehicleType) {
		return vehicleType == 14 || vehicleType == 81;
	}

	/**
	 * Distance in metres between two points (degrees), with the height difference (metres)
	 * taken into account.
	 */
	public static double distance(double lat1, double lat2, double lon1,
			double lon2, double el1, double el2) {
		final int R = 6371; // radius of the earth in km
		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double meters = R * c * 1000;
		double height = el1 - el2;
		return Math.sqrt(meters * meters + height * height);
	}

	/**
	 * A message that closes by itself after a few seconds; any context will do, so it can be
	 * called with the application context.
	 */
	public static void showAlertForSeconds(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The job's identifier line, by the offer screen's rule.
	 */
	public static String getIdentifier(Job job) {
		return IncomingJobActivity.getIdentifier(job);
	}

	/**
	 * Fetches the image off the main thread and shows it, scaled to fit width x height (pixels).
	 * An empty URL shows nothing.
	 */
	public static void loadImage(final String url, final ImageView imageView,
			String width, String height) {
		if (url == null || url.length() == 0) {
			return;
		}
		final int maxWidth = Integer.parseInt(width);
		final int maxHeight = Integer.parseInt(height);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					URL imageUrl = new URL(url);
					InputStream in = imageUrl.openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					MyLog.d(TAG, "loadImage " + url + ": " + e);
				}
				if (bitmap == null) {
					return;
				}
				float scale = Math.min((float) maxWidth / bitmap.getWidth(),
						(float) maxHeight / bitmap.getHeight());
				final Bitmap shown = Bitmap.createScaledBitmap(bitmap,
						Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(shown);
					}
				});
			}
		}).start();
	}

	/**
	 * The image at width x height, as loadImage shows it (crop is not used).
	 */
	public static void loadCloudinaryImage(String url, ImageView imageView,
			String width, String height, boolean crop) {
		loadImage(url, imageView, width, height);
	}
}
