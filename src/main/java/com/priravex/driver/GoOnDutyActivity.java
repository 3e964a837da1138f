/*
 * Shows the off-duty driver screen: the stored vehicle name and license plate, an action-bar
 * button that opens a sliding menu, and a go-on-duty action. onCreate builds the session wrapper
 * first because the action bar, the menu and the info binding all read from it. Menu rows map by
 * position to trips, future trips, waybill, an external trips link, status, about and logout.
 * Going on duty marks the shift in the session, sends an on-duty request without waiting for its
 * answer, opens the main screen and closes this one.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class GoOnDutyActivity extends Activity {
    SessionManager session;
    /**
     * Static so the action-bar click listener can reach it; initSlidingMenu assigns it, so each
     * new instance of this screen replaces the menu held here.
     */
    public static SlidingMenu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_on_duty);
        session = new SessionManager(getApplicationContext());

        // The action bar is wired before the menu exists, which works because the button reads
        // menu only at click time, after initSlidingMenu has run.
        setCustomActionBar();
        initSlidingMenu();
        bindDriverInfo();
    }

    private void bindDriverInfo() {
        TextView vehicleNameTxtv = (TextView) findViewById(R.id.txtv_vehicle_name);
        TextView licensePlateTxtv = (TextView) findViewById(R.id.txtv_license_plate);
        vehicleNameTxtv.setText(session.getVehicleName());
        licensePlateTxtv.setText(session.getLicensePlate());
    }

    private void setCustomActionBar() {
        TextView title = (TextView) findViewById(R.id.actionbarTitle);
        title.setText(R.string.title_activity_go_on_duty);

        Button menuBtn = (Button) findViewById(R.id.actionbar_left_button);
        menuBtn.setVisibility(View.VISIBLE);
        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.menu);

        if (img != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so the icon is given a 40
            // by 40 box here before it is attached.
            img.setBounds(0, 0, 40, 40);
        }

        menuBtn.setCompoundDrawables(img, null, null, null);
        menuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.showMenu();
            }
        });
    }

    private void initSlidingMenu() {
        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setMenu(R.layout.menu);

        // Row order here is the position order the click switch below relies on; inserting or
        // moving an item shifts every later case.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.menu_item);

        adapter.add(getString(R.string.title_activity_trips));
        adapter.add(getString(R.string.title_activity_future_trips));
        adapter.add(getString(R.string.title_activity_waybill));
        adapter.add(getString(R.string.dashboard));
        adapter.add(getString(R.string.title_activity_status));
        adapter.add(getString(R.string.title_activity_about));
        adapter.add(getString(R.string.log_out));

        ListView lv = (ListView) findViewById(R.id.menu_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = null;
                switch (position) {
                    case 0:
                        intent = new Intent(getApplicationContext(), TripsActivity.class);
                        // Both trip rows open the same screen; the isFutureJob extra, 0 for
                        // current trips and 1 for future trips, selects which list it shows.
                        intent.putExtra("isFutureJob", 0);
                        break;
                    case 1:
                        intent = new Intent(getApplicationContext(), TripsActivity.class);
                        intent.putExtra("isFutureJob", 1);
                        break;
                    case 2:
                        intent = new Intent(getApplicationContext(), WaybillActivity.class);
                        break;
                    case 3:
                        String tripsUrl = session.getTripsUrl();
                        Uri uri;
                        // A stored URL of five or fewer characters is treated as unset and the
                        // link from string resources is used instead; either one is opened by
                        // whatever app handles ACTION_VIEW.
                        if (tripsUrl.length() > 5) {
                            uri = Uri.parse(tripsUrl);
                        } else {
                            uri = Uri.parse(getResources().getString(R.string.tripsLink));
                        }
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        break;
                    case 4:
                        intent = new Intent(getApplicationContext(), StatusActivity.class);
                        break;
                    case 5:
                        intent = new Intent(getApplicationContext(), AboutActivity.class);
                        break;
                    case 6:
                        // Logout starts no screen, so intent stays null and the check below skips
                        // startActivity.
                        logoutUser();
                        break;
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Posts the user name and session token to api/logout; the local session is ended through
     * onLogoutSuccess in the success handler whatever the status code and in the failure handler,
     * so the driver is signed out locally even when the server cannot be reached.
     */
    public void logoutUser() {
        RequestParams params = new RequestParams();
        params.put("userName", session.getUserName());
        params.put("session", session.getSession());

        PriravexRestClient.post("api/logout", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (statusCode == 200) {
                            session.onLogoutSuccess(getApplicationContext());
                        } else {
                            session.onLogoutSuccess(getApplicationContext());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                        MyLog.d("logout", "error:" + String.valueOf(obj));
                        session.onLogoutSuccess(getApplicationContext());
                    }
                });
    }

    /**
     * The session is marked on shift with status flag 0 before the request is sent, and the main
     * screen opens at once; finish removes this screen so Back does not return to it.
     */
    public void goOnDuty(View v) {
        session.setShift(true);
        session.setStatusFlag(0);
        doOnDuty();
        Intent intentDashboard = new Intent(getApplicationContext(),
                MainActivity.class);
        startActivity(intentDashboard);
        finish();
    }

    private void doOnDuty() {
        RequestParams params = new RequestParams();
        params.put("userId", session.getUserId());
        params.put("session", session.getSession());
        // The post carries the user id and session token and runs asynchronously; neither response
        // handler changes local state, so the shift and flag set in goOnDuty stand whatever the
        // server returns.
        session.setStatusFlag(0);
        PriravexRestClient.post("api/onDuty", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject error) {

                    }


                });
    }
}
