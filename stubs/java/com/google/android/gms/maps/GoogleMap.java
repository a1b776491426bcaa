// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps),
// which needs the Google Play services app, missing on these hosts. Only what the app's code
// uses: setOnCameraIdleListener, getCameraPosition, setMyLocationEnabled, moveCamera,
// animateCamera, addCircle, addMarker, clear, and OnCameraIdleListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it records the markers, circles and camera it is given and draws them on
 * SupportMapFragment's view in Web Mercator, as the library places them (256 dp world at zoom 0,
 * doubling per zoom level). Camera moves take effect at once (animateCamera does not animate);
 * the camera-idle listener runs on the main thread after each move or drag. The my-location
 * setting is only recorded: there is no location layer to draw.
 */
public class GoogleMap {

    private static final double EARTH_RADIUS_METERS = 6378137.0;
    private static final float DEFAULT_ZOOM = 2f;

    private final View view;
    private final Context context;
    private final float density;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CircleOptions> circles = new ArrayList<>();
    private final List<MarkerOptions> markerOptions = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), DEFAULT_ZOOM);
    private OnCameraIdleListener onCameraIdleListener;
    private boolean myLocationEnabled;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };

    GoogleMap(View view) {
        this.view = view;
        this.context = view.getContext();
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check is made here, unlike the library, which throws SecurityException
        // when location permission is not granted and draws the device's position when enabled.
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        cameraPosition = new CameraPosition(update.target, zoom);
        redraw.run();
        cameraMoved();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Circle addCircle(CircleOptions options) {
        circles.add(options);
        redraw.run();
        return new Circle();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(redraw);
        markerOptions.add(options);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    /**
     * Removes every marker and circle.
     */
    public void clear() {
        circles.clear();
        markerOptions.clear();
        markers.clear();
        redraw.run();
    }

    /**
     * Runs the camera-idle listener once after the latest of several quick moves.
     */
    void cameraMoved() {
        mainHandler.removeCallbacks(cameraIdle);
        mainHandler.post(cameraIdle);
    }

    /**
     * Moves the camera by a drag of dx, dy pixels.
     */
    void panBy(float dx, float dy) {
        double world = worldSize(cameraPosition.zoom);
        double x = toX(cameraPosition.target.longitude, world) + dx;
        double y = Math.max(0, Math.min(world, toY(cameraPosition.target.latitude, world) + dy));
        double longitude = x / world * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        cameraPosition = new CameraPosition(new LatLng(latitude, longitude), cameraPosition.zoom);
        redraw.run();
    }

    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(232, 228, 216));
        double world = worldSize(cameraPosition.zoom);
        double left = toX(cameraPosition.target.longitude, world) - width / 2.0;
        double top = toY(cameraPosition.target.latitude, world) - height / 2.0;

        for (CircleOptions circle : circles) {
            float cx = (float) (toX(circle.getCenter().longitude, world) - left);
            float cy = (float) (toY(circle.getCenter().latitude, world) - top);
            double metersPerPixel = Math.cos(Math.toRadians(circle.getCenter().latitude)) * 2 * Math.PI * EARTH_RADIUS_METERS / world;
            float radius = (float) (circle.getRadius() / metersPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(cx, cy, radius, paint);
            if (circle.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.getStrokeWidth());
                // The outline is always black and ignores any stroke colour set on the options,
                // where the library draws it in CircleOptions' strokeColor, black only by default.
                paint.setColor(Color.BLACK);
                canvas.drawCircle(cx, cy, radius, paint);
            }
        }

        for (int i = 0; i < markers.size(); i++) {
            MarkerOptions options = markerOptions.get(i);
            if (options.getPosition() == null) {
                continue;
            }
            float px = (float) (toX(options.getPosition().longitude, world) - left);
            float py = (float) (toY(options.getPosition().latitude, world) - top);
            float markerHeight = drawMarker(canvas, options, px, py);
            if (markers.get(i).isInfoWindowShown() && options.getTitle() != null && !options.getTitle().isEmpty()) {
                drawInfoWindow(canvas, options.getTitle(), px, py - markerHeight);
            }
        }
    }

    /**
     * Draws the marker with its bottom centre at the point (the library's default anchor) and
     * returns its height.
     */
    private float drawMarker(Canvas canvas, MarkerOptions options, float px, float py) {
        Drawable icon = options.getIcon() != null ? context.getDrawable(options.getIcon().getResourceId()) : null;
        if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
            int w = icon.getIntrinsicWidth();
            int h = icon.getIntrinsicHeight();
            icon.setBounds(Math.round(px - w / 2f), Math.round(py - h), Math.round(px + w / 2f), Math.round(py));
            icon.draw(canvas);
            return h;
        }
        // With no usable icon a plain red dot is drawn, 16 dp across with its bottom on the point,
        // where the library draws its default red pin.
        float r = 8 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(234, 67, 53));
        canvas.drawCircle(px, py - r, r, paint);
        return 2 * r;
    }

    private void drawInfoWindow(Canvas canvas, String title, float px, float bottom) {
        paint.setTextSize(14 * density);
        float padding = 8 * density;
        float textWidth = paint.measureText(title);
        RectF box = new RectF(px - textWidth / 2 - padding, bottom - paint.getTextSize() - 2 * padding,
                px + textWidth / 2 + padding, bottom - padding / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, padding / 2, padding / 2, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(title, box.left + padding, box.bottom - padding - paint.descent(), paint);
    }

    private double worldSize(float zoom) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    private static double toX(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    private static double toY(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }
}
