// Part of the Google Play services stand-in (play-services-maps, which needs the Google Play
// services app): the view of SupportMapFragment. Not a library class.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws its GoogleMap and lets a finger drag the map: the camera follows the drag, and the
 * camera-idle listener runs when the finger lifts.
 */
@SuppressLint("ViewConstructor")
final class MapCanvas extends View {

    private GoogleMap map;
    private float lastX;
    private float lastY;

    MapCanvas(Context context) {
        super(context);
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) {
            map.draw(canvas, getWidth(), getHeight());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                map.panBy(lastX - event.getX(), lastY - event.getY());
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                map.cameraMoved();
                return true;
            default:
                return true;
        }
    }
}
