/*
 * Stand-in for Mapbox's MapView. The Mapbox SDK is a native map renderer that cannot run here
 * (no GPU, no tiles). This is a plain View, usable in layouts, holding one MapboxMap that keeps
 * the camera and markers the app sets. It draws a plain pale-green area with each marker as a
 * dark dot, placed by its distance from the camera target. getMapAsync hands the map to the callback at once
 * (there is no style or tile to wait for). The lifecycle calls have nothing to start or stop.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends View {

    private final MapboxMap mMap = new MapboxMap(this);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xDD, 0xEB, 0xD3));
        mDotPaint.setColor(Color.rgb(0x20, 0x20, 0x20));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mMap);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LatLng centre = mMap.getCameraPosition().target;
        float dp = getResources().getDisplayMetrics().density, perDegree = 20000 * dp;
        for (Marker marker : mMap.getMarkers()) {
            LatLng at = marker.getPosition();
            float x = getWidth() / 2f, y = getHeight() / 2f;
            if (centre != null && at != null) {
                x += (at.getLongitude() - centre.getLongitude()) * perDegree;
                y -= (at.getLatitude() - centre.getLatitude()) * perDegree;
            }
            canvas.drawCircle(x, y, 6 * dp, mDotPaint);
        }
    }
}
