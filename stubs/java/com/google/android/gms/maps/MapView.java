// Stand-in for the Google Maps MapView: a plain grey placeholder with the word "Map" that owns one
// GoogleMap; no map is drawn. A tap on the placeholder is reported as a map click at the camera
// target. The lifecycle forwarders do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private final GoogleMap mMap = new GoogleMap();

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(0xFFE0E0E0);
        TextView label = new TextView(context);
        label.setText("Map");
        label.setGravity(Gravity.CENTER);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the Maps MapView, which reports the touched point, this click uses the
                // camera target, else the centre of its bounds, else 0,0.
                CameraUpdate camera = mMap.getCameraUpdate();
                LatLng target = null;
                if (camera != null) {
                    target = camera.getTarget();
                    if (target == null && camera.getBounds() != null) {
                        target = new LatLng(
                                (camera.getBounds().southwest.latitude + camera.getBounds().northeast.latitude) / 2,
                                (camera.getBounds().southwest.longitude + camera.getBounds().northeast.longitude) / 2);
                    }
                }
                mMap.clickMap(target != null ? target : new LatLng(0, 0));
            }
        });
        addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Nothing is rendered here: simulateLoaded runs on every size change where both sides are
        // nonzero.
        if (w > 0 && h > 0) {
            mMap.simulateLoaded();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }
}
