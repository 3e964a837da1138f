/*
 * Shows the driver's jobs as a paged list that keeps loading as the user scrolls, either regular
 * trips or future jobs depending on the isFutureJob extra. Each resume clears the list and
 * requests page 0, and the scroll listener asks for later pages while moreJobs is true. getOrders
 * posts a paged request, and OrderListResponseHandler hands the returned array to
 * populateListView, which appends it to MyListAdapter and stops paging on a short page.
 * MyListAdapter renders each order object into a job row whose labels vary by build flavor.
 * Tapping an active job of this driver stores it in SessionManager and closes the screen.
 */
package com.priravex.driver;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.model.JobStatus;
import com.priravex.driver.util.EndlessScrollListener;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsActivity extends ListActivity {

	private final static String LOGTAG = "OrderActivity";

	private OrderListResponseHandler listResponseHandler;

	private SessionManager sessionMgr;

	private MyListAdapter adapter;

	/**
	 * Cleared once a page returns fewer than PAGE_SIZE orders, so the scroll listener stops asking
	 * for further pages; onResume sets it back to true.
	 */
	private boolean moreJobs = true;
	
	private static final int PAGE_SIZE = 10;
	
	/**
	 * A value of 1 selects future jobs: it is sent as the isFutureJob parameter and retitles the
	 * screen. A missing extra leaves 0, which is the regular trips list.
	 */
	private int isFutureJob;

	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.activity_trips);
		
		setCustomActionBar();
		
		Intent intent = getIntent();
		if(intent != null){
			isFutureJob = intent.getIntExtra("isFutureJob", 0);
		}
		
		if(isFutureJob == 1){
			setTitle(getResources().getText(R.string.title_activity_future_trips));
			((TextView) findViewById(R.id.actionbarTitle)).setText(R.string.title_activity_future_trips);
		}
		
		sessionMgr = new SessionManager(getApplicationContext());
		adapter = new MyListAdapter(this, new ArrayList<JSONObject>());
		setListAdapter(adapter);
		listResponseHandler = new OrderListResponseHandler(this);
		
		Toast.makeText(getApplicationContext(), R.string.trip_hint, Toast.LENGTH_LONG).show();

	}

	public void onResume() {
		super.onResume();

		// Each resume starts from an empty list at page 0, so coming back from another screen
		// reloads the jobs instead of appending them a second time.
		adapter.clear();
		moreJobs = true;

		getOrders(0); // get first page.
		getListView().setOnScrollListener(
				new EndlessScrollListener(0) {
					@Override
					protected void loadMoreData(int page) {
						// page is the index the listener passes in, and getOrders turns it into an
						// offset.
						getOrders(page); // load next page;
					}

					@Override
					protected boolean hasMoreDataToLoad() {
						return moreJobs;
					}
				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Runs for every page reply and appends that page's orders after the rows already shown.
	 */
	private void populateListView(JSONArray ordersArray) {

		JSONObject[] orders = new JSONObject[ordersArray.length()];
		for (int n = 0; n < ordersArray.length(); n++) {
			try {
				JSONObject order = ordersArray.getJSONObject(n);
				orders[n] = order;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A short page marks the end. With PAGE_SIZE 10, a reply of 7 orders sets moreJobs to
		// false. A reply of exactly 10 leaves it true, so one more request is made, and an empty
		// reply of 0 then ends paging.
		if(ordersArray.length() < PAGE_SIZE){ //load all.
			moreJobs = false;
		}

		adapter.addAll(orders);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The offset is page times PAGE_SIZE, so page 2 gives start 20 and size 10. The same start and
	 * size go both in the URL query and in the posted params, together with the session token and
	 * the future-job flag.
	 */
	private void getOrders(int page) {
		RequestParams params = new RequestParams();
		params.put("start", String.valueOf(page * PAGE_SIZE));
		params.put("size", String.valueOf(PAGE_SIZE));
		params.put("session", sessionMgr.getSession());
		
		if(isFutureJob == 1){
			params.put("isFutureJob", "1");
		}else{
			params.put("isFutureJob", "0");
		}

		int userId = sessionMgr.getUserId();
		MyLog.d(LOGTAG, "passenger userId: " + userId);
		
		String getUrl = "api/getDriverJob/" + userId
				+ "?start=" + page*PAGE_SIZE 
				+ "&size=" + PAGE_SIZE;

		// The reply arrives in the shared listResponseHandler, which passes the JSON array on to
		// populateListView.
		PriravexRestClient.post(getUrl, params, listResponseHandler);
	}
	
	private void setCustomActionBar() {

		TextView title = (TextView)findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_trips);
		
		Button backButton = (Button)findViewById(R.id.actionbar_left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(R.string.button_back);
		
		Drawable img = this.getApplicationContext().getResources().getDrawable(R.drawable.back);
		// setCompoundDrawables draws the icon at its bounds, so the bounds are set to a 60 by 60
		// square first.
		img.setBounds(0, 0, 60, 60);
		backButton.setCompoundDrawables(img, null, null, null);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * Static and holds the activity in parent; it is created once in onCreate, so every page
	 * request reuses it.
	 */
	private static class OrderListResponseHandler extends
			JsonHttpResponseHandler {

		private TripsActivity parent;

		public OrderListResponseHandler(TripsActivity parent) {
			this.parent = parent;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONArray response) {

			// Only the JSON array overload is handled here. A 200 reply carrying an array is
			// appended, and anything thrown while populating is printed rather than rethrown.
			if (statusCode == 200 && response != null) {
				try {

					parent.populateListView(response);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e,
				JSONArray errorResponse) {
			// A failed page is only logged: the list keeps the rows it has and moreJobs is
			// unchanged.
			if (e != null) {
				e.printStackTrace();
			}
		}

	}

	private class MyListAdapter extends ArrayAdapter<JSONObject> {

		private final Context context;

		public MyListAdapter(Context context, List<JSONObject> values) {
			super(context, R.layout.job_item_view, values);
			this.context = context;
		}
		
		/**
		 * Fills one row from an order object. Missing fields fall back to 0, false or an empty
		 * string, and a missing status falls back to -1 before it reaches JobStatus.fromCode.
		 */
		public void populateJobItemView(View rowView, JSONObject jsonObj){
			int orderNo = jsonObj.optInt("orderNo");
			boolean isDispatch = jsonObj.optBoolean("isDispatch");
			int orderStatus = jsonObj.optInt("orderStatus", -1);
			String passengerName = jsonObj.optString("passengerName");

			String pickupTime = jsonObj.optString("pickupTime", "");
			String totalAmount = jsonObj.optString("totalAmount", "");

			String pickupAddress = null;
			// Dispatched orders show the four pickup parts joined by commas; other orders show
			// passengerLocation exactly as sent.
			if (isDispatch) {
				pickupAddress = String.format("%s, %s, %s, %s",
						jsonObj.optString("pickupAddress", ""),
						jsonObj.optString("pickupCity", ""),
						jsonObj.optString("pickupState", ""),
						jsonObj.optString("pickupZip", ""));
			} else {
				pickupAddress = jsonObj.optString("passengerLocation", "");
			}

			// set status text
			TextView item_statusText = (TextView) rowView.findViewById(R.id.item_statusText);
			JobStatus jobStatus = JobStatus.fromCode(orderStatus);
			
			String statusText = String.format(Locale.getDefault(), "<b>#%d</b> %s", orderNo, jobStatus.name());
			
			// For the allpro flavor, status codes 7 to 10 replace the enum name with service
			// wording. For example, order 42 with code 9 reads "#42 On Service". Every other code
			// keeps the enum name.
			if (BuildConfig.FLAVOR.equals("allpro")) {
				switch (jobStatus.getCode()) {
				case 7: {
					statusText = String.format(Locale.getDefault(), "<b>#%d</b> Tech Arrival", orderNo);
				} break;
				case 8: {
					statusText = String.format(Locale.getDefault(), "<b>#%d</b> Customer No Show", orderNo);
				} break;
				case 9: {
					statusText = String.format(Locale.getDefault(), "<b>#%d</b> On Service", orderNo);
				} break;
				case 10: {
					statusText = String.format(Locale.getDefault(), "<b>#%d</b> Service Completed", orderNo);
				} break;
				}
			}
			
			item_statusText.setText(Html.fromHtml(statusText));
			

			// set passenger name
			TextView item_PassengerNameText = (TextView) rowView.findViewById(R.id.item_PassengerNameText);
			String passenger = String.format("<b>Name:</b> %s", passengerName);
			item_PassengerNameText.setText(Html.fromHtml(passenger));
			

			// Set pickup time
			TextView item_timeText = (TextView) rowView.findViewById(R.id.item_timeText);
			// pickupTime must be an ISO date-time with milliseconds and an offset, because
			// parseDateTime throws otherwise. It is shown on a 12-hour clock with AM or PM,
			// followed by month, day and four-digit year.
			DateTimeFormatter parser = ISODateTimeFormat.dateTime();
			DateTime dt = parser.parseDateTime(pickupTime);
			DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a MM/dd/yyyy");
			String timeDisplay =  dt.toString(fmt);

			
			String timeText;
			if(!BuildConfig.FLAVOR.equals("allpro")){
				timeText = String.format("<b>Pickup Time:</b> %s", timeDisplay);
			}else{
				timeText = String.format("<b>Service Time:</b> %s", timeDisplay);
			}
			item_timeText.setText(Html.fromHtml(timeText));
			

			// Set Pickup
			TextView item_pickupText = (TextView) rowView.findViewById(R.id.item_pickupText);
			
			String pickupAddr;
			if(!BuildConfig.FLAVOR.equals("allpro")){
				pickupAddr = String.format("<b>Pickup:</b> %s", pickupAddress);
			}else{
				pickupAddr = String.format("<b>Address:</b> %s", pickupAddress);
			}
			item_pickupText.setText(Html.fromHtml(pickupAddr));
			

			// Set total amount
			TextView item_totalAmount = (TextView) rowView.findViewById(R.id.item_totalAmount);
			// The currency symbol resource is put in front of totalAmount as sent, so an absent
			// amount shows the symbol alone.
			String totalAmountText = "<b>Total:</b> " + getString(R.string.currency_symbol) + String.format("%s", totalAmount);
			item_totalAmount.setText(Html.fromHtml(totalAmountText));

		}

		/**
		 * A fresh row is inflated on every call and then filled from the item at position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater
					.inflate(R.layout.job_item_view, parent, false);
			JSONObject jsonObj = getItem(position);

			populateJobItemView(rowView, jsonObj);

			return rowView;
		}

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		JSONObject job = adapter.getItem(position);
		int orderNo = job.optInt("orderNo");
		int orderStatus = job.optInt("orderStatus", -1);
		
		int driverId = job.optInt("driverId", 0);
		
		MyLog.d("onListItemClick:", Integer.toString(position));
		
		// A job is made current only when it is assigned to this driver and is in ACCEPTED,
		// PICKUP, STARTED or ONBOARD. Any other tap does nothing beyond the log line. A job with
		// no driverId compares as 0.
		if(driverId == this.sessionMgr.getUserId() ){
			if (orderStatus == JobStatus.ACCEPTED.getCode()
					|| orderStatus == JobStatus.PICKUP.getCode()
					|| orderStatus == JobStatus.STARTED.getCode()
					|| orderStatus == JobStatus.ONBOARD.getCode()) {
				// set current job, finish activity, go to main activity.
				sessionMgr.setOrderNo(orderNo);
				// The whole job JSON is stored as the session message, next to the job's number
				// and status.
				sessionMgr.setMessage(job.toString());
				sessionMgr.setOrderStatus(orderStatus);
				this.finish();
				
				// MainActivity.menu is a static field; if the menu is showing, it is toggled
				// closed.
				if(MainActivity.menu.isMenuShowing()){
					MainActivity.menu.toggle();
				}
			}
		}
	}

}
