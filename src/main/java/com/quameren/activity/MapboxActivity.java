/*
 * Lets the user place, update and remove a circular geofence on a Google Map, and send a manual
 * position report on demand. The fence is kept in Session preferences. The camera-idle listener
 * writes the map centre to Geolat/Geolng, and Save copies them to GeolatSaved/GeolngSaved along
 * with the title and radius. onCreate, onMapReady, Cancel and the delete callback read the saved
 * keys to pick the labels and to draw the marker and circle. The map field is set only in
 * onMapReady, so handlers that draw on it depend on getMapAsync having delivered the map. The
 * update-location button sends a PUDM report as a Retrofit call, a local database row or an SMS
 * callback, depending on connectivity and the "sms" preference, and a successful network reply
 * records the send time behind the "last sent" label.
 */
package com.quameren.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.CounterClass;
import com.quameren.Util.Session;
import com.quameren.Util.Utility;
import com.quameren.database.DatabaseHelper;
import com.quameren.interfaces.OnSipDialogShowService;
import com.quameren.model.AllSignalModel;
import com.quameren.model.GeoFenceResponse;
import com.quameren.model.SignalBeans;
import com.quameren.networking.GeoFenceSignals;
import com.quameren.networking.MainTimerHandler;
import com.quameren.networking.TriggerSignal;
import com.quameren.networking.WebRequest;
import com.quameren.services.BackgroundDetectedActivitiesService;
import com.quameren.services.GPSTracker;
import com.quameren.services.UpdateCoordinatesFusedApiService;
import com.quameren.services.UpdateLocationIntentService;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements three callbacks. The map-ready callback receives the GoogleMap. The SIP dialog
 * callback is registered with Session in onCreate. The click listener is attached only to the
 * update-location button, while every other view gets its own anonymous listener.
 */
public class MapboxActivity extends OrbisActivity implements OnMapReadyCallback, OnSipDialogShowService, View.OnClickListener {
    private static final int INTERVAL_update = 10000;
    private static final String TAG = "MapBoxActivity";
    WebRequest mWebrequest;
    /**
     * Starts true and becomes false the first time the global layout listener sees the soft
     * keyboard open. After that, a closed keyboard makes the listener apply the 0.42/0.58 restore
     * weights; before it, a closed keyboard changes nothing.
     */
    boolean firstTime = true;
    public LinearLayout llLocationUpdate, llAddHomeSafe, llLocationName, llHomeSafeLocation, llTurnOff,llAddHomeTurn;
    public TextView txtCancel;
    public TextView txtSave, txtUpdateHomeSafe, txtRadius, txtGeoPwBtn,txtDoneHomeLocation;
    public ImageView ivCenterMarker, ivHomeSafe,ivAddDelete;
    public EditText etHomeSafeName;
    private GoogleMap map;
    LoopView loopViewRadius;
    /**
     * Gates the keyboard-resize logic in the global layout listener. It starts true, Done sets it
     * back to true for the naming step, and Save and Cancel set it to false so later keyboard
     * events no longer resize the map and bottom panel.
     */
    boolean secondTime = true;
    LinearLayout rootview;
    final int SDK_INT = Build.VERSION.SDK_INT;
    SupportMapFragment mapFrag;
    LocationManager locationManager;
    private GoogleApiClient googleApiClient;
    /**
     * Static copies of the last stored device position as strings. The update button refills them
     * from the currentLATTITUDE and currentLONGITUDE preferences on each press, before any of the
     * three send paths builds its message.
     */
    public static String currentLat = "", currentLong = "";
    String strAdd = "", cityName = "";
    /**
     * Upper bound for the radius picker. While it is 0 the picker offers 50 to 150; otherwise it
     * offers 50 up to radiusLimit minus one.
     */
    private int radiusLimit;
    RelativeLayout rlMap, rlbottom;
    GeoFenceResponse geoFenceResponseModel;
    String date;
    Calendar c1;
    private GeofencingRequest geofencingRequest;
    private PendingIntent pendingIntent;
    public LinearLayout llRadiusPicker, llTest;
    String status1 = "", formattime = "", fcmstatus = "", fcmmessage = "", redalertsmsnumber = "";
    private Call<GeoFenceResponse> geoFenceResponse, deleteGeoFenceResponse;
    SimpleDateFormat simpleDateFormat1;
    String time;
    String speed, datetime1, imei1, number1, messageType1, postype;
    boolean isDragble = false;
    TelephonyManager tManager;
    ArrayList<String> listRadius = new ArrayList<>();
    /**
     * Initial value shown in txtRadius when the screen opens. The picker listener later overwrites
     * it with the list index of the selected item, not with the radius itself.
     */
    private int radiusSelected = 100;
    private Dialog dialog;
    Dialog dialogDeleteHomeSafe;
    private LinearLayout linearLayout;
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Toggle for the HomeSafe menu: true means the next tap on ivHomeSafe shows the menu, false
     * means it hides it. Save and Cancel reset it to true, because both close the menu by other
     * means.
     */
    private boolean isClick = true;
    Address returnedAddress;
    /**
     * Static so that lastSentPudm, timeDifference and the signal callback all write to the same
     * label instance. It is reassigned in each onCreate.
     */
    static TextView tv_bottom_last_location_time;
    Button btn_update_location;
    private CounterClass counterClass;
    private Session mSession;
    String interval, posdatatime, refid1;
    private String timeDashboardUpdate;
    private String lastPudmSent;
    private Handler handler;
    private Handler mHandler;
    GPSTracker gps;
    double latitude;
    double longitude;
    private BroadcastReceiver receiver;
    Call<SignalBeans> signal_ResponseCall;
    SignalBeans signal_response;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById below; otherwise every lookup
        // returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Wraps the first view lookups and the singleton fetches. Any exception is printed and
        // onCreate continues, so a failure here surfaces later as a null field rather than here.
        try {
            linearLayout = findViewById(R.id.bottom_sheet);
            ivAddDelete = findViewById(R.id.ivAddDelete);
            rlMap = findViewById(R.id.rlMap);
            rlbottom = findViewById(R.id.rlbottom);
            try {
                counterClass = CounterClass.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both handlers come from a shared timer holder, so this activity uses the same
            // instances as the rest of the app instead of creating its own.
            handler = MainTimerHandler.getSubInstance();
            mHandler = MainTimerHandler.getMainInstance();

            // Resets the dashboard's shared status text to a single space each time this screen is
            // created.
            DashboardActivity.messageStatus = " ";
            // Kept for the offline branch of the update button, which stores an unsent PUDM row
            // through databaseHelper.createSignal.
            databaseHelper = new DatabaseHelper(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starting split between the map and the bottom panel. Every layout change in this class
        // gives the two panels weights that add up to 1, here 0.2 for the map and 0.8 for the
        // bottom.
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f);
        rlMap.setLayoutParams(param);
        rlbottom.setLayoutParams(params);

        // These values are read once per onCreate. A status of "0" later blocks all three send
        // paths with a "Request Failed" dialog, and a change to the preference does not take
        // effect until the activity is recreated.
        fcmstatus = preferences.getString("FCMSignalStatus", "");
        fcmmessage = preferences.getString("FCMSignalmessage", "");
        redalertsmsnumber = preferences.getString("redalertsmsnumber", "");
        // An empty stored number is replaced by the fixed literal below, so redalertsmsnumber is
        // never empty after this point.
        if (redalertsmsnumber.equalsIgnoreCase("")) {
            redalertsmsnumber = "07700900000";
        }
        // Registering this activity with Session routes SIP dialog requests to showDialogView
        // below.
        mSession = new Session(this);
        Session.setOnSipDialogShowService(this);
        mWebrequest = WebRequest.getSingleton(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        c1 = Calendar.getInstance();
        // Produces hour and minute only. It formats c1, the Calendar captured on the previous
        // line, into formattime when the update button is pressed.
        simpleDateFormat1 = new SimpleDateFormat("HH:mm");
        // The date and time strings are concatenated with no separator wherever a datetime field
        // is built, for example datetime1 on the lines below and every message of the update
        // button.
        date = get_current_date();
        time = get_current_time();
        tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Default field values for the PUDM report. The speed field holds the version string
        // "v1.2.0", which is sent as the report's last field and also appended literally in the
        // SMS and offline messages.
        postype = "GPS";
        interval = "";
        speed = "v1.2.0";
        // The IMEI, reference id and phone number are read once here, and the update button uses
        // these copies. signal_Send, however, rereads IMEI_NUMBER from preferences for the network
        // call.
        imei1 = preferences.getString("IMEI_NUMBER", "");
        refid1 = preferences.getString("REF_ID", "");
        number1 = preferences.getString("number", "");
        String formattime = preferences.getString("formattime", "");
        messageType1 = "PUDM";
        datetime1 = date + time;
        rootview = findViewById(R.id.rootview);
        //GEOFENCING
        txtUpdateHomeSafe = findViewById(R.id.txtUpdateHomeSafe);
        ivCenterMarker = findViewById(R.id.ivCenterMarker);
        txtRadius = findViewById(R.id.txtRadius);
        llRadiusPicker = findViewById(R.id.llRadiusPicker);
        txtGeoPwBtn = findViewById(R.id.txtGeoPwBtn);
        etHomeSafeName = findViewById(R.id.etHomeSafeName);
        txtSave = findViewById(R.id.txtSave);
        txtCancel = findViewById(R.id.txtCancel);
        txtDoneHomeLocation = findViewById(R.id.txtDoneHomeLocation);
        llAddHomeSafe = findViewById(R.id.llAddHomeSafe);
        llLocationUpdate = findViewById(R.id.llLocationUpdate);
        llLocationName = findViewById(R.id.llLocationName);
        llLocationUpdate = findViewById(R.id.llLocationUpdate);
        llHomeSafeLocation = findViewById(R.id.llHomeSafeLocation);
        llTurnOff = findViewById(R.id.llTurnOff);
        ivHomeSafe = findViewById(R.id.ivHomeSafe);
        llAddHomeTurn = findViewById(R.id.llAddHomeTurn);
        tv_bottom_last_location_time = findViewById(R.id.tv_bottom_last_location_time);
        // Applies the app's Helvetica font helper to the "last sent" label only.
        Utility.text_font_helvetica(MapboxActivity.this,tv_bottom_last_location_time);



        //ADD OR UPDATE TEXT
        txtRadius.setText(String.valueOf(radiusSelected));

        // The dashboard's last interval text is shown only when it is non-null, non-empty and not
        // the literal text "null"; otherwise the label is blanked.
        if (DashboardActivity.globalTimeIntervalPud != null && !DashboardActivity.globalTimeIntervalPud.toString().equalsIgnoreCase("") && !DashboardActivity.globalTimeIntervalPud.toString().equalsIgnoreCase("null")) {
            tv_bottom_last_location_time.setText(String.valueOf(DashboardActivity.globalTimeIntervalPud));
        } else {
            tv_bottom_last_location_time.setText("");
        }
        //getLastPudmTime
        if(preferences.getString("gpsposcriteria","").equalsIgnoreCase("2") || preferences.getString("gpsposcriteria","").equalsIgnoreCase("1")) {
            // The "last sent" label is handled only when gpsposcriteria is "1" or "2". In that
            // case it shows the age of the ManualPudmSent timestamp, computed by lastSentPudm, or
            // is hidden when no manual report has been recorded.
            if (!new Session(MapboxActivity.this).getPrefrences("ManualPudmSent", "").toString().isEmpty() &&
                    !(new Session(MapboxActivity.this).getPrefrences("ManualPudmSent", "").toString().equalsIgnoreCase(""))) {
                tv_bottom_last_location_time.setVisibility(View.VISIBLE);
                lastSentPudm();
            }
            else {
                tv_bottom_last_location_time.setVisibility(View.INVISIBLE);
            }
        }

        // The button uses the activity's own onClick, so all of the PUDM sending logic lives in
        // the switch further down.
        btn_update_location = findViewById(R.id.btn_update_location);
        btn_update_location.setOnClickListener(this);
        // Vibrates for 50 ms on each touch event the listener receives and returns false, so the
        // event is not consumed and the click still reaches onClick.
        btn_update_location.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                return false;
            }
        });

        // getMapAsync calls onMapReady later, and only then is map assigned. Until that callback,
        // any handler below that dereferences map would fail.
        mapFrag = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFrag.getMapAsync(this);

        // Shows or hides the add/turn-off menu. Opening fades it in and lifts it by 40 pixels;
        // closing slides it back and sets it to GONE only when the animation ends, so it stays
        // touchable while fading out.
        ivHomeSafe.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("Range")
            @Override
            public void onClick(View v) {
                if (isClick) {
                    llAddHomeTurn.setVisibility(View.VISIBLE);
                    llAddHomeTurn.setAlpha(0.0f);
                    llAddHomeTurn.animate()
                            .translationY(-40)
                            .setDuration(300)
                            .alpha(2.0f)
                            .setListener(null);
                    // Cancels any pending animation on the add button so it does not run alongside
                    // the menu's fade-in.
                    llAddHomeSafe.animate().cancel();
                    isClick = false;
                } else {
                    llAddHomeTurn.setAlpha(4.0f);
                    llAddHomeTurn.animate()
                            .translationY(0)
                            .setDuration(300)
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    llAddHomeTurn.setVisibility(View.GONE);
                                }
                            });
                    isClick = true;
                }
            }
        });

        // When a fence is already saved, the user must first confirm in the update dialog.
        // Otherwise the screen goes straight into placement mode, where the user pans the map
        // under the fixed centre marker.
        llAddHomeSafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                    showUpdateLocationDialog();
                } else {
                    llAddHomeTurn.setVisibility(View.GONE);
                    llLocationUpdate.setVisibility(View.GONE);
                    llLocationName.setVisibility(View.GONE);
                    llHomeSafeLocation.setVisibility(View.VISIBLE);
                    // Placement mode gives the map 0.35 and the bottom panel 0.65 of the space.
                    LinearLayout.LayoutParams param =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.35f);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.65f);
                    rlMap.setLayoutParams(param);
                    rlbottom.setLayoutParams(params);
                    // Each time the camera stops, its centre is stored as Geolat/Geolng and passed
                    // to getAddress. Done and the radius picker later read these keys to draw the
                    // preview circle, so the fence centre is wherever the map is when the user
                    // taps Done.
                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            double lat = map.getCameraPosition().target.latitude;
                            double lng = map.getCameraPosition().target.longitude;
                            new Session(MapboxActivity.this).setPrefrences("Geolat", lat);
                            new Session(MapboxActivity.this).setPrefrences("Geolng", lng);
                            getAddress(lat, lng);
                        }
                    });
                    // Missing preferences default to "0", so with no stored position the camera
                    // centres on 0,0. A stored value that does not parse as a number makes
                    // Double.valueOf throw.
                    LatLng calymayors = new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0")));
                    map.setMyLocationEnabled(true);
                    // Jumps to the position at zoom 15, then animates to zoom 18, so the final
                    // view is the close zoom with a short visible zoom-in.
                    map.moveCamera(CameraUpdateFactory.newLatLng(calymayors));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(calymayors, 15));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0"))), 18));
                    ivCenterMarker.setVisibility(View.VISIBLE);
                }
            }
        });

        // Done ends placement and moves to the naming step (map 0.45, bottom 0.55). It clears the
        // map and draws a preview circle at the Geolat/Geolng centre the camera-idle listener
        // stored, using the radius currently shown in txtRadius.
        txtDoneHomeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAddHomeTurn.setVisibility(View.GONE);
                llLocationUpdate.setVisibility(View.GONE);
                llHomeSafeLocation.setVisibility(View.GONE);
                llLocationName.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams param =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.45f);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.55f);

                rlMap.setLayoutParams(param);
                rlbottom.setLayoutParams(params);
                map.clear();
                // Re-enables the keyboard-driven resizing, because the naming step shows the name
                // field and the soft keyboard.
                secondTime = true;
                addCircle(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("Geolat", "").toString()),
                        Double.valueOf(new Session(MapboxActivity.this).getPrefrences("Geolng", "").toString()),
                        Float.valueOf(txtRadius.getText().toString()));
            }
        });

        // Save works only with a non-empty name; otherwise it shows a toast and leaves the screen
        // in the naming step. isClick is reset in both cases.
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(etHomeSafeName.getText().toString().isEmpty())) {
                    // The candidate centre must be copied into the saved keys before
                    // saveGeofencingData runs, because registerGeofence draws the marker and
                    // circle from GeolatSaved/GeolngSaved and the radius preference.
                    new Session(MapboxActivity.this).setPrefrences("GeolatSaved", new Session(MapboxActivity.this).getPrefrences("Geolat", "").toString());
                    new Session(MapboxActivity.this).setPrefrences("GeolngSaved", new Session(MapboxActivity.this).getPrefrences("Geolng", "").toString());
                    LinearLayout.LayoutParams param =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f);
                    // Slides the menu back to its resting position and hides it 500 ms later on
                    // the main looper, matching the length of the slide.
                    llAddHomeTurn.animate().translationY(0);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llAddHomeTurn.setVisibility(View.GONE);
                        }
                    }, 500);
                    llLocationUpdate.setVisibility(View.VISIBLE);
                    llHomeSafeLocation.setVisibility(View.GONE);
                    llLocationName.setVisibility(View.GONE);
                    ivCenterMarker.setVisibility(View.GONE);
                    rlMap.setLayoutParams(param);
                    rlbottom.setLayoutParams(params);
                    // Stores the title and radius, then calls registerGeofence. That posts the
                    // notification, sends the "HSC" signal and draws the saved fence after the map
                    // is cleared.
                    saveGeofencingData(etHomeSafeName.getText().toString(), txtRadius.getText().toString());
                    setResult(Activity.RESULT_OK);
                    // Picks the button labels and icon by whether a saved latitude now exists:
                    // "Update HomeSafe" with the reload icon and a visible turn-off row, or "Add
                    // HomeSafe" with the plus icon.
                    if (!new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                        llTurnOff.setVisibility(View.VISIBLE);
                        txtUpdateHomeSafe.setText("Update HomeSafe");
                        ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.reload));
                    } else {
                        llTurnOff.setVisibility(View.GONE);
                        txtUpdateHomeSafe.setText("Add HomeSafe");
                        ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.plus_orbis));
                    }
                    secondTime = false;
                    // Must come after saveGeofencingData. apiGeoFenceCall reads the name field for
                    // the backend call and then clears it, and saveGeofencingData needs that text
                    // as the fence title.
                    apiGeoFenceCall();

                } else {
                    Toast.makeText(MapboxActivity.this, "Please enter location name", Toast.LENGTH_SHORT).show();
                }
                isClick = true;

            }
        });

        // Cancel leaves placement or naming and returns to the main layout (map 0.2, bottom 0.8).
        // It clears the map, then redraws the saved fence if there is one, or otherwise centres
        // the camera on the last stored device position at zoom 17.5.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.clear();
                if (firstTime) {
                    secondTime = false;
                    llAddHomeTurn.setVisibility(View.GONE);
                    llLocationUpdate.setVisibility(View.VISIBLE);
                    llHomeSafeLocation.setVisibility(View.GONE);
                    llLocationName.setVisibility(View.GONE);
                    LinearLayout.LayoutParams param =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f);
                    rlMap.setLayoutParams(param);
                    rlbottom.setLayoutParams(params);
                    ivCenterMarker.setVisibility(View.GONE);

                    // The saved fence is read through the application context here, while
                    // addCircle's arguments are read through the activity. Both go through
                    // Session, so they see the same keys.
                    if (!new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                        addMarker();
                        addCircle(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                                Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString()),
                                Float.valueOf(new Session(MapboxActivity.this).getPrefrences("radius", "").toString()));

                    } else {
                        LatLng calymayors = new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0")));
                        map.setMyLocationEnabled(true);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(calymayors, 17.5f));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0"))), 17.5f));

                    }
                } else {
                    secondTime = false;
                    llAddHomeTurn.setVisibility(View.GONE);
                    llLocationUpdate.setVisibility(View.VISIBLE);
                    llHomeSafeLocation.setVisibility(View.GONE);
                    llLocationName.setVisibility(View.GONE);
                    LinearLayout.LayoutParams param =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f);
                    rlMap.setLayoutParams(param);
                    rlbottom.setLayoutParams(params);
                    ivCenterMarker.setVisibility(View.GONE);

                    if (!new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                        addMarker();
                        addCircle(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                                Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString()),
                                Float.valueOf(new Session(MapboxActivity.this).getPrefrences("radius", "").toString()));

                    } else {
                        LatLng calymayors = new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0")));
                        map.setMyLocationEnabled(true);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(calymayors, 17.5f));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0"))), 17.5f));

                    }
                }
                // The name is cleared on every cancel, so a half-typed name is not kept for the
                // next placement.
                etHomeSafeName.getText().clear();
                isClick = true;
            }
        });

        // Removal always goes through a confirmation dialog; the backend delete call is made only
        // from its Yes button.
        llTurnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteHomeSafe();
            }
        });

        // The picker redraws the preview circle at the Geolat/Geolng candidate centre, not at the
        // saved fence.
        llRadiusPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiusPickerDialog();
            }
        });

        // The naming and placement panels start hidden, so the screen opens in the main layout
        // whatever the stored state.
        llLocationName.setVisibility(View.GONE);
        llHomeSafeLocation.setVisibility(View.GONE);

        // Same label logic as after Save: an existing saved latitude shows "Update HomeSafe" with
        // the reload icon and the turn-off row.
        if (!new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
            llTurnOff.setVisibility(View.VISIBLE);
            txtUpdateHomeSafe.setText("Update HomeSafe");
            ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.reload));

        } else {
            llTurnOff.setVisibility(View.GONE);
            txtUpdateHomeSafe.setText("Add HomeSafe");
            ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.plus_orbis));

        }

        //ANIMATION TO INCREASE TOP AND BOTTOM
        rootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Detects the soft keyboard from the visible window frame. keypadHeight is the root
            // view height minus the bottom of the visible frame. For example, a 2000 px root with
            // the frame ending at 1200 gives 800, which is above 2000 × 0.15 = 300, so the
            // keyboard counts as open and both panels get 0.5. Nothing happens while secondTime is
            // false.
            public void onGlobalLayout() {
                if (secondTime) {
                    Rect r = new Rect();
                    rootview.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootview.getRootView().getHeight();
                    int keypadHeight = screenHeight - r.bottom;
                    if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                        LinearLayout.LayoutParams param =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
                        rlMap.setLayoutParams(param);
                        rlbottom.setLayoutParams(params);
                        firstTime = false;
                    } else {
                        // Runs only once the keyboard has been seen open. Note the crossed
                        // assignment: rlMap receives params (0.42) and rlbottom receives param
                        // (0.58).
                        if (!firstTime) {
                            LinearLayout.LayoutParams param =
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.58f);
                            LinearLayout.LayoutParams params =
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.42f);
                            rlMap.setLayoutParams(params);
                            rlbottom.setLayoutParams(param);

                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the delete call keyed by the L_INDEX preference. deleteGeoFence then enqueues it and
     * clears the local fence state only when the backend reports error 0.
     */
    private void deleteHomeSafeApi() {
        deleteGeoFenceResponse = WebRequest.apiInterface.deleteUserGeofence(preferences.getString("L_INDEX", ""));
        deleteGeoFence();

    }

    /**
     * Sends the user's name, phone number and L_INDEX, the saved centre, the radius text, the
     * fence name and the platform string "android". The call is only built here;
     * getGeoFenceResponse enqueues it.
     */
    private void apiGeoFenceCall() {
        geoFenceResponse = WebRequest.apiInterface.geoFenceUpdateToBackend(preferences.getString("Name", ""), preferences.getString("number", ""),
                preferences.getString("L_INDEX", ""), new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()
                , new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString(), txtRadius.getText().toString()
                , etHomeSafeName.getText().toString(), "android");
        // The name field is read in the call above before it is cleared here, so swapping these
        // two steps would send an empty fence name.
        etHomeSafeName.getText().clear();

        getGeoFenceResponse();
    }

    /**
     * Fades a view from 30 % to full opacity over 500 ms. Static, because it touches only the view
     * it is given.
     */
    public static void setAlphaAnimation(View v) {

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v, "alpha", .3f, 1f);
        fadeIn.setDuration(500);

        final AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.play(fadeIn);
        mAnimationSet.start();
    }

    /**
     * Fades the given view from full opacity to 30 % over 500 ms. When the fade ends it hides
     * llAddHomeTurn, whichever view was faded.
     */
    public void setAlphaAnimationOut(View v) {

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(v, "alpha", 1f, .3f);
        fadeOut.setDuration(500);

        final AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.play(fadeOut);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                llAddHomeTurn.setVisibility(View.GONE);
            }
        });

        mAnimationSet.start();
    }

    /**
     * Attaches the bottom_to_original animation to the menu with setAnimation, which sets it to
     * run without starting it explicitly.
     */
    public void SlideToAbove() {

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_original);
        llAddHomeTurn.setAnimation(animation);

    }

    /**
     * Asks the fused provider through googleApiClient for high-accuracy updates every 2 s, and no
     * more often than every 1 s. Each update is only logged. A SecurityException from missing
     * location permission is logged and no updates are registered.
     */
    private void startLocationMonitor() {

        Log.d(TAG, "start location monitor");

        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(2000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {

            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {

                            Log.d(TAG, "Location Change Lat Lng " + location.getLatitude() + " " + location.getLongitude());
                        }
                    });

        } catch (SecurityException e) {

            Log.d(TAG, e.getMessage());

        }

    }


    /**
     * Same placement mode as the add button, but with a 0.32/0.68 split and without moving the
     * camera. The update dialog positions the camera on the saved centre before calling this.
     */
    private void showAddLocation() {
        llAddHomeTurn.setVisibility(View.GONE);
        llLocationUpdate.setVisibility(View.GONE);
        llLocationName.setVisibility(View.GONE);
        llHomeSafeLocation.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.32f);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.68f);
        rlMap.setLayoutParams(param);
        rlbottom.setLayoutParams(params);
        // Replaces any earlier camera-idle listener, since GoogleMap keeps only one; from here on
        // each stop of the camera rewrites Geolat/Geolng.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                double lat = map.getCameraPosition().target.latitude;
                double lng = map.getCameraPosition().target.longitude;
                new Session(MapboxActivity.this).setPrefrences("Geolat", lat);
                new Session(MapboxActivity.this).setPrefrences("Geolng", lng);
                getAddress(lat, lng);
            }
        });
        ivCenterMarker.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the transparent-background removal dialog. It cannot be dismissed by touching
     * outside, so the user must choose Yes or Cancel.
     */
    private void deleteHomeSafe() {
        dialogDeleteHomeSafe = new Dialog(MapboxActivity.this);
        if (dialogDeleteHomeSafe != null) {
            dialogDeleteHomeSafe.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogDeleteHomeSafe.setContentView(R.layout.dialog_delete_geo_homesafe);
            dialogDeleteHomeSafe.setCanceledOnTouchOutside(false);
            final TextView txtYes = (TextView) dialogDeleteHomeSafe.findViewById(R.id.txtYes);
            final TextView txtCancel = (TextView) dialogDeleteHomeSafe.findViewById(R.id.txtCancel);
            txtYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes right after the request is enqueued. The map and
                    // preferences change later, in deleteGeoFence's callback, and only on a
                    // successful reply.
                    deleteHomeSafeApi();
                    dialogDeleteHomeSafe.dismiss();
                }
            });

            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDeleteHomeSafe.dismiss();
                }
            });
            dialogDeleteHomeSafe.show();
        }
    }


    /**
     * Builds a wheel of radius strings. With radiusLimit 0 the loop adds "50" through "150", 101
     * items, and the initial position 100 selects "150". On OK the shown radius becomes the
     * selected index plus 50, for example index 30 gives 80, and the preview circle is redrawn
     * with it.
     */
    private void radiusPickerDialog() {
        Dialog dialog = new Dialog(MapboxActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_radius_picker);
        dialog.setCanceledOnTouchOutside(false);
        TextView txtok = dialog.findViewById(R.id.txtok);
        loopViewRadius = dialog.findViewById(R.id.loopViewRadius);
        loopViewRadius.setCenterTextColor(getResources().getColor(R.color.black));
        loopViewRadius.setDividerColor(getResources().getColor(R.color.black));
        loopViewRadius.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index_min) {
                // Stores the index of the item the wheel lands on, not the radius; the OK handler
                // reads the wheel directly instead.
                radiusSelected = index_min;
            }
        });
        // Cleared first, because listRadius is a field and would otherwise keep growing each time
        // the dialog opens.
        listRadius.clear();
        if (radiusLimit != 0) {
            for (int j = 50; j < radiusLimit; j++) {
                listRadius.add("" + j);
            }
        } else {
            for (int j = 50; j < 151; j++) {
                listRadius.add("" + j);
            }
        }
        loopViewRadius.setItems(listRadius);
        loopViewRadius.setInitPosition(100);

        txtok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // list items start at 50, so the index is offset to get the radius
                txtRadius.setText(String.valueOf((loopViewRadius.getSelectedItem()) + 50));
                // The map is cleared before the new circle is added, because addCircle draws on
                // top of any existing overlays.
                map.clear();
                addCircle(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("Geolat", "").toString()),
                        Double.valueOf(new Session(MapboxActivity.this).getPrefrences("Geolng", "").toString()),
                        Float.valueOf(txtRadius.getText().toString()));
                // Resets the wheel so the next opening starts again at index 100.
                loopViewRadius.setInitPosition(100);

                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Draws a borderless circle filled with transparent_black. CircleOptions takes the radius in
     * metres, and the circle is added on top of whatever is already drawn, so callers clear the
     * map first when replacing a fence.
     */
    private void addCircle(double lat, double lng, float radius) {
        map.addCircle(new CircleOptions()
                .center(new LatLng(lat, lng))
                .radius(radius)
                .strokeWidth(0)
                .fillColor(getResources().getColor(R.color.transparent_black)));
    }

    /**
     * Stores the fence title and radius and sets GeoPowerButton to "true". It then clears the map,
     * so registerGeofence starts from an empty map when it draws the saved fence.
     */
    private void saveGeofencingData(String title, String radius) {
        new Session(MapboxActivity.this).setPrefrences("title", title);
        new Session(MapboxActivity.this).setPrefrences("radius", radius);
        new Session(MapboxActivity.this).setPrefrences("GeoPowerButton", "true");
        map.clear();


        registerGeofence();
    }


    /**
     * Announces the new fence with a notification and the "HSC" signal, then draws it from the
     * saved keys. Three seconds later it measures how far the last stored device position is from
     * the fence centre, to decide whether the device starts outside or inside.
     */
    public void registerGeofence() {
        notificationMap("HomeSafe fence location set - Orbis RedAlert", "Orbis RedAlert has set the new HomeSafe location.");
        GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "HSC");
        txtGeoPwBtn.setText("Delete HomeSafe");
        addMarker();
        addCircle(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString()),
                Float.valueOf(new Session(MapboxActivity.this).getPrefrences("radius", "").toString()));
        setResult(Activity.RESULT_OK);
        // The Handler binds to the looper of the calling thread, which is the main thread when
        // Save triggers this, so the delayed check runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                    float distance = distance(Double.valueOf(preferences.getString("currentLATTITUDE", "")), Double.valueOf(preferences.getString("currentLONGITUDE", "")),
                            Double.valueOf(new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "").toString()), Double.valueOf(new Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolngSaved", "").toString()));
                    // A distance greater than the stored radius counts as outside. ExitValue must
                    // be empty for either branch to act, so only the first check after the fence
                    // is created sends a signal. deleteGeoFence resets ExitValue to empty.
                    if (distance > Float.valueOf(new Session(MapboxActivity.this).getPrefrences("radius", "").toString())) {
                        if (new Session(MapboxActivity.this).getPrefrences("ExitValue", "").toString().isEmpty()) {
                            // Outside at creation stores "false" and sends "HSL"; inside stores
                            // "true" and sends "HSE".
                            new Session(MapboxActivity.this).setPrefrences("ExitValue", "false");
                            notificationMap("HomeSafe Exited - Orbis RedAlert", "Orbis RedAlert has detected that you have exited the HomeSafe location.");
                            GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "HSL");
                        }
                    } else {
                        if (new Session(MapboxActivity.this).getPrefrences("ExitValue", "").toString().isEmpty()) {
                            new Session(MapboxActivity.this).setPrefrences("ExitValue", "true");
                            notificationMap("HomeSafe Entered - Orbis RedAlert", "Orbis RedAlert has detected that you entered the HomeSafe location. Any running Ambers will be stopped.");
                            GeoFenceSignals.sendGeoFenceSignal(OrbisRedAlert.getAppContext(), "HSE");
                        }
                    }
                }
            }
        }, 3000);
    }


    /**
     * Posts a high-importance notification on Android O and later only; on older versions nothing
     * is shown and nothing vibrates. Tapping it opens TabHostActivity with the extra MapScreen set
     * to "true". Any exception while building or posting is printed and swallowed.
     */
    public void notificationMap(String title, String subText) {

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String CHANNEL_ID = "my_channel_01";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) OrbisRedAlert.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                PendingIntent pi = PendingIntent.getActivity(this, 0,
                        new Intent(this, TabHostActivity.class).putExtra("MapScreen", "true"), 0);

                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                // In an Android vibration pattern the first value is a delay. This one waits 1 s,
                // vibrates 1 s, pauses 1 s and vibrates 1 s again; the -1 passed below means it
                // plays once without repeating.
                long[] pattern = {1000, 1000, 1000, 1000, 1000};

                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(pattern, -1);
                Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(subText)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(new Notification.BigTextStyle().bigText(subText))
                        .setContentIntent(pi);
                // Creating a channel with an ID that already exists does not replace the settings
                // the user sees, so changes to sound, lights or vibration here do not reach
                // existing installs.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setSound(uri, att);
                notificationChannel.setDescription("Important Notification");
                notificationChannel.enableLights(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.shouldShowLights();
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
                // Every call uses the fixed id 9896, so each new HomeSafe notification replaces
                // the previous one instead of stacking.
                notificationManager.notify(9896, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Places the pin at the saved centre with the saved title, opens its info window, and animates
     * the camera there at zoom 17.5.
     */
    private void addMarker() {
        LatLng latLng = new LatLng(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString()));
        Marker marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_geo))
                .title(new Session(MapboxActivity.this).getPrefrences("title", "").toString())
                .position(latLng));
        marker.showInfoWindow();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString())), 17.5f));
    }

    /**
     * Adds the same saved-centre pin as addMarker, but points the camera at the last stored device
     * position instead. Without either location permission it returns after adding the pin and
     * leaves the camera where it was.
     */
    private void addMarkerCurrentPosition() {
        LatLng latLng = new LatLng(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString()));
        Marker marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_geo))
                .title(new Session(MapboxActivity.this).getPrefrences("title", "").toString())
                .position(latLng));
        marker.showInfoWindow();
        LatLng calymayors = new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0")));


        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        map.setMyLocationEnabled(true);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(calymayors, 17.5f));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0"))), 17.5f));
    }


    /**
     * Confirms before the user replaces an existing fence. On Update it clears the drawn fence,
     * moves the camera to the saved centre, and enters placement mode through showAddLocation. The
     * saved keys are not changed until Save.
     */
    private void showUpdateLocationDialog() {
        dialog = new Dialog(MapboxActivity.this);
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_update_homesafe);
            dialog.setCanceledOnTouchOutside(false);
            final TextView txtUpdate = (TextView) dialog.findViewById(R.id.txtUpdate);
            final TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
            txtUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    map.clear();
                    LatLng latLng = new LatLng(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                            Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString()));
                    // Without location permission the handler returns before dismissing the
                    // dialog, so the dialog stays open and the map stays cleared.
                    if (ActivityCompat.checkSelfPermission(MapboxActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(MapboxActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    map.setMyLocationEnabled(true);
                    // The camera jumps to the saved centre at zoom 15 and then animates to 18, the
                    // same pattern the add button uses.
                    map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

                    if (!new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                        llTurnOff.setVisibility(View.VISIBLE);
                        txtUpdateHomeSafe.setText("Update Homesafe");
                        ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.reload));

                    } else {
                        llTurnOff.setVisibility(View.GONE);
                        txtUpdateHomeSafe.setText("Add HomeSafe");
                        ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.plus_orbis));
                    }
                    showAddLocation();
                    dialog.dismiss();
                }
            });

            txtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

    }

    /**
     * Formats the current moment as month/day/year with a 12-hour clock and AM/PM marker, in the
     * device's zone and locale. This text is stored under locationupdate after each manual report.
     */
    public static String get_locationcurrent_time() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
        String formattime = simpleDateFormat.format(c.getTime());
        return formattime;
    }

    /**
     * Handles the update button. It requires GPS on and location enabled, otherwise it prompts for
     * them. It records Triggerfrom as PUDM, fires the trigger signal and reschedules the periodic
     * alarm, then sends the report over the network, stores it offline, or hands it to the SMS
     * callback. Any path whose fcmstatus is "0" shows the restricted-requests dialog instead.
     */
    public void onClick(View v) {


        switch (v.getId()) {

            case R.id.btn_update_location:
                if (Utility.checkGpsStatus(MapboxActivity.this)) {
                    if (isLocationEnable()) {
                        // Both the stored date and time are refreshed on each press, so every
                        // field built below reflects the moment of the click.
                        formattime = simpleDateFormat1.format(c1.getTime());
                        date = get_current_date();
                        time = get_current_time();
                        currentLat = preferences.getString("currentLATTITUDE", "");
                        currentLong = preferences.getString("currentLONGITUDE", "");
                        // commit writes synchronously, so Triggerfrom is on disk before
                        // TriggerSignal and the alarm reset run.
                        SharedPreferences.Editor editor2 = preferences.edit();
                        editor2.putString("Triggerfrom", "PUDM");
                        editor2.commit();
                        // TRIGGER SIGNAL EVENT
                        TriggerSignal.sendTriggerSignal(MapboxActivity.this, "", "");
                        // reschedule the periodic location update
                        resetAlarm();
                        // With a network connection the report goes straight to the backend.
                        // Without one, the "sms" preference picks between an offline database row
                        // (anything but "1") and an SMS message ("1").
                        if (isNetworkAvailable()) {
                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(MapboxActivity.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");
                            } else {
                                // SimpleDateFormat.format returns a string, so the removal branch
                                // runs and locationupdate is removed before being written again
                                // just below.
                                String updatedtime = get_locationcurrent_time();
                                if (updatedtime != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove("locationupdate");
                                    editor.apply();
                                }
                                posdatatime = date + time;
                                SharedPreferences.Editor editor1 = preferences.edit();
                                editor1.putString("locationupdate", updatedtime);
                                editor1.putString("posdatatime", posdatatime);
                                editor1.commit();
                                // date + time is passed as both the message time and the position
                                // time. The lat and lng arguments are passed along, but
                                // signal_Send rereads the coordinates from preferences.
                                signal_Send(date + time, imei1, number1, "PUDM", currentLat, currentLong, date + time, postype, status1, interval, "v1.2.0");
                            }
                        } else if (!preferences.getString("sms", "").equalsIgnoreCase("1")) {
                            if (fcmstatus.equalsIgnoreCase("0")) {
                                showBuilder(MapboxActivity.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");
                            } else {
                                date = get_current_date();
                                time = get_current_time();
                                datetime1 = date + time;
                                posdatatime = date + time;
                                // The checksum is the md5 of the comma-separated report without
                                // its last field. Because speed holds "v1.2.0", the text that was
                                // hashed is exactly the prefix of the message that carries the
                                // checksum.
                                String update_message = "PRT," + datetime1 + "," + imei1 + "," + number1 + ",PUDM," + currentLat + ","
                                        + currentLong + "," + date + time + "," + postype + "," + status1 + "," + interval + "," + speed;
                                String checksum = md5(update_message);
                                String s = "PRT," + datetime1 + "," + imei1 + "," + number1 + ",PUDM," + currentLat + ","
                                        + currentLong + "," + date + time + "," + postype + "," + status1 + "," + interval + ",v1.2.0," + checksum;
                                String msgupdatedtime = get_locationcurrent_time();
                                if (msgupdatedtime != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove("locationupdate");
                                    editor.apply();
                                }
                                SharedPreferences.Editor editor1 = preferences.edit();
                                editor1.putString("locationupdate", msgupdatedtime);
                                editor1.putString("posdatatime", posdatatime);
                                editor1.commit();
                                // Offline path: the report is saved as a database row instead of
                                // being sent. A non-empty dashboard event status replaces status1,
                                // and when the dashboard's gpsPosition is "1" the coordinates are
                                // stored as single spaces.
                                AllSignalModel allSignalModel = new AllSignalModel();
                                allSignalModel.setSpeed(speed);
                                allSignalModel.setImei(imei1);
                                allSignalModel.setInterval(interval);
                                if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                                    allSignalModel.setStatusType(status1);
                                } else {
                                    allSignalModel.setStatusType(DashboardActivity.eventStatus);
                                }
                                allSignalModel.setPostType(postype);
                                allSignalModel.setPostDateTime(date + time);
                                if (!DashboardActivity.gpsPosition.equalsIgnoreCase("1")) {
                                    allSignalModel.setCurrentLng(currentLong);
                                    allSignalModel.setCurrentLat(currentLat);
                                } else {
                                    allSignalModel.setCurrentLng(" ");
                                    allSignalModel.setCurrentLat(" ");
                                }
                                allSignalModel.setMessageType("PUDM");
                                allSignalModel.setNumber(number1);
                                // The row's own date and time come from the superclass helpers,
                                // separately from the concatenated date + time used as the post
                                // time.
                                allSignalModel.setDate(getCurrentDate());
                                allSignalModel.setTime(getCurrentTimeDB());
                                databaseHelper.createSignal(allSignalModel);


                            }
                        } else if (fcmstatus.equalsIgnoreCase("0")) {
                            showBuilder(MapboxActivity.this, "Request Failed", "Your data requests are restricted. Please contact Orbis");
                        } else {
                            date = get_current_date();
                            time = get_current_time();
                            datetime1 = date + time;
                            posdatatime = date + time;
                            // Same message layout and checksum as the offline path: PRT, time,
                            // IMEI, number, PUDM, coordinates, post time, position type, status,
                            // interval, version, then the checksum as the final field.
                            String update_message = "PRT," + datetime1 + "," + imei1 + "," + number1 + ",PUDM," + currentLat + ","
                                    + currentLong + "," + date + time + "," + postype + "," + status1 + "," + interval + "," + speed;
                            String checksum = md5(update_message);
                            String message_send = "PRT," + datetime1 + "," + imei1 + "," + number1 + ",PUDM," + currentLat + ","
                                    + currentLong + "," + date + time + "," + postype + "," + status1 + "," + interval + ",v1.2.0," + checksum;

                            // The full message is placed in DashboardActivity.sSmsMessage before
                            // the SMS callback is invoked.
                            DashboardActivity.sSmsMessage = message_send;
                            String msgupdatedtime = get_locationcurrent_time();
                            if (msgupdatedtime != null) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.remove("locationupdate");
                                editor.apply();
                            }
                            // The send time is stored before the SMS callback fires, so
                            // locationupdate and posdatatime reflect the attempt whether or not
                            // the SMS goes out.
                            SharedPreferences.Editor editor1 = preferences.edit();
                            editor1.putString("locationupdate", msgupdatedtime);
                            editor1.putString("posdatatime", posdatatime);
                            editor1.commit();
                            new Session(this);
                            Session.getSmsCallBack("PUDM");

                        }
                    } else {
                        // GPS is on but location access is off, so the user is prompted to enable
                        // it and nothing is sent.
                        checkLocationEnable(this);
                    }
                } else {
                    gpsCheck(MapboxActivity.this);
                }
                break;
        }

    }

    //RESET TIMER AS MANUAL pudm
    private void resetAlarm() {
        // Reschedules the periodic update service from now. PUD_TIMER holds minutes, so "5" gives
        // 5 × 60 × 1000 = 300000 ms, and an empty or "0" value falls back to 15 minutes (900000
        // ms). Using the same service intent and request code 0 makes AlarmManager replace the
        // pending alarm instead of adding a second one.
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        int interval;
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(this, UpdateLocationIntentService.class);
        alarmIntent = PendingIntent.getService(this, 0, intent1, 0);

        if (preferences.getString("PUD_TIMER", "") != null && !preferences.getString("PUD_TIMER", "").isEmpty() && !preferences.getString("PUD_TIMER", "").equalsIgnoreCase("0")) {
            interval = Integer.valueOf(preferences.getString("PUD_TIMER", "")) * 60 * 1000;
        } else {
            interval = 60 * 15 * 1000;
        }
        // Picks the strongest one-shot alarm the API level offers: plain set before KitKat,
        // setExact up to Lollipop, and setExactAndAllowWhileIdle from Marshmallow, so the alarm
        // also fires during Doze.
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
        } else if (SDK_INT < Build.VERSION_CODES.M && SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
        }


    }

    private void signal_Send(String datetime, String imei, String number, String messageType, String lat, String lng, String posdatatime, String postype, String status, String interval, String speed) {
        // The coordinates sent are read from preferences, not from the lat and lng arguments.
        // Blanks (" ") are sent when the stored latitude is 0 or missing, or GPS is off.
        if (Double.valueOf(preferences.getString("currentLATTITUDE", "0")) != 0.00 && Utility.checkGpsStatus(MapboxActivity.this)) {
            // A non-empty dashboard event status replaces the status argument in the sent report,
            // the same rule the offline row applies.
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, preferences.getString("currentLATTITUDE", ""), preferences.getString("currentLONGITUDE", ""), posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
            }
        } else {
            if (DashboardActivity.eventStatus.equalsIgnoreCase("")) {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, " ", " ", posdatatime, postype, status, interval, speed);
            } else {
                signal_ResponseCall = WebRequest.apiInterface.signal(datetime, preferences.getString("IMEI_NUMBER", ""), number, messageType, " ", " ", posdatatime, postype, DashboardActivity.eventStatus, interval, speed);
            }
        }
        // Every branch above assigns signal_ResponseCall, so the call handed over here is always
        // the one just built.
        getSignalResponse(signal_ResponseCall);
    }

    /**
     * Enqueues the geofence update built in apiGeoFenceCall. A successful body is kept in
     * geoFenceResponseModel, and a failure is only printed, so the local fence stays saved
     * whatever the backend answers.
     */
    private void getGeoFenceResponse() {
        geoFenceResponse.enqueue(new retrofit2.Callback<GeoFenceResponse>() {
            @Override
            public void onResponse(Call<GeoFenceResponse> call, Response<GeoFenceResponse> response) {
                if (response.isSuccessful()) {
                    geoFenceResponseModel = response.body();
                    if (geoFenceResponseModel.getError() != 0) {
                        geoFenceResponseModel.getError();
                    }
                }
            }

            @Override
            public void onFailure(Call<GeoFenceResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Enqueues the delete call. Only error 0 clears the local fence: it sends "HSD", clears the
     * map, recentres at zoom 16, empties the saved centre and ExitValue, resets the labels and
     * calls removeGeoFencing. Error 1 shows the backend message, and any other reply or failure
     * leaves everything unchanged.
     */
    private void deleteGeoFence() {
        deleteGeoFenceResponse.enqueue(new retrofit2.Callback<GeoFenceResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onResponse(Call<GeoFenceResponse> call, Response<GeoFenceResponse> response) {
                if (response.isSuccessful()) {
                    geoFenceResponseModel = response.body();
                    if (geoFenceResponseModel.getError() == 0) {
                        GeoFenceSignals.sendGeoFenceSignal(MapboxActivity.this, "HSD");
                        map.clear();
                        LatLng calymayor = new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0")));
                        // Runs while map may still be unset if onMapReady has not fired yet. The
                        // callback arrives on the main thread, which Retrofit uses on Android, so
                        // the map and view calls here are allowed.
                        map.setMyLocationEnabled(true);
                        map.moveCamera(CameraUpdateFactory.newLatLng(calymayor));
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(calymayor, 15));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0"))), 16));
                        // ExitValue is emptied together with the centre, so the next fence created
                        // gets a fresh first inside/outside check in registerGeofence.
                        new Session(MapboxActivity.this).setPrefrences("GeolatSaved", "");
                        new Session(MapboxActivity.this).setPrefrences("GeolngSaved", "");
                        new Session(MapboxActivity.this).setPrefrences("ExitValue", "");
                        if (!new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                            llTurnOff.setVisibility(View.VISIBLE);
                            txtUpdateHomeSafe.setText("Update HomeSafe");
                            ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.reload));

                        } else {
                            llTurnOff.setVisibility(View.GONE);
                            txtUpdateHomeSafe.setText("Add HomeSafe");
                            ivAddDelete.setImageDrawable(getResources().getDrawable(R.drawable.plus_orbis));

                        }

                        removeGeoFencing();
                    } else if (geoFenceResponseModel.getError() == 1) {
                        Toast.makeText(MapboxActivity.this, geoFenceResponseModel.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GeoFenceResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public long lastSentPudm() {
        // ManualPudmSent holds Unix seconds. Both it and the current time go through getDate and
        // are parsed back with the same pattern, so the two dates shift by the same zone offset
        // and the difference stays correct to the second. A parse failure leaves the result at 0.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        long minute = 0;
        try {
            // Long.valueOf throws NumberFormatException on a non-numeric stored value, and only
            // ParseException is caught here. Callers check that the key is non-empty before
            // calling.
            d1 = simpleDateFormat.parse(getDate(Long.valueOf(new Session(MapboxActivity.this).getPrefrences("ManualPudmSent", "").toString())));
            d2 = simpleDateFormat.parse(getDate((System.currentTimeMillis() / 1000L)));
            minute = timeDifference(d1, d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.e("Mint", String.valueOf(minute));
        return minute;
    }

    /**
     * Splits the gap into days, hours, minutes and seconds and labels the largest non-zero unit.
     * For example, 3780000 ms is 0 days, 1 hour, 3 minutes, so the label reads "1 hour ago". Note
     * the return is the leftover minutes after removing whole hours and days (3 here), not the
     * total minutes.
     */
    public long timeDifference(Date startDate, Date endDate) {
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        System.out.printf("%d days, %d hours, %d minutes, %d seconds%n",
                elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds);

        // Checks go from the largest unit down, so any gap under one minute, including a negative
        // one from clock changes, shows " A few seconds ago".
        if (elapsedDays > 0) {
            lastPudmSent = elapsedDays + " day ago";
        } else if (elapsedHours > 0) {
            lastPudmSent = elapsedHours + " hour ago";
        } else if (elapsedMinutes > 0) {
            lastPudmSent = elapsedMinutes + " minutes ago";
        } else {
            lastPudmSent = " A few seconds ago";
        }
        tv_bottom_last_location_time.setText(lastPudmSent);
        tv_bottom_last_location_time.setVisibility(View.VISIBLE);
        return (elapsedMinutes);
    }

    //for dashBaord update
    public long passDate() {
        // Same computation as lastSentPudm, but from the oldPudTime seconds stored when
        // gpsposcriteria is "4". printDifference publishes the result to Session and to the
        // TimeDashBoard preference for the dashboard.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        long minute = 0;
        try {
            d1 = simpleDateFormat.parse(getDate(Long.valueOf(new Session(MapboxActivity.this).getPrefrences("oldPudTime", "").toString())));
            d2 = simpleDateFormat.parse(getDate((System.currentTimeMillis() / 1000L)));
            minute = printDifference(d1, d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.e("Mint", String.valueOf(minute));
        return minute;
    }

    /**
     * Takes Unix seconds, multiplies by 1000 for the Date constructor, and formats in a fixed
     * GMT-4 zone whatever the device's zone. The single M prints the month without zero padding.
     */
    private String getDate(long time) {
        SimpleDateFormat sdf;
        Date date = new Date(time * 1000L);
        sdf = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-4")); // give a timezone reference for formatting
        return sdf.format(date);
    }

    /**
     * Same breakdown as timeDifference, but instead of setting the label it passes the text to
     * Session.getUpdateTime and stores it as TimeDashBoard. It also returns only the leftover
     * minutes.
     */
    public long printDifference(Date startDate, Date endDate) {
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        System.out.printf("%d days, %d hours, %d minutes, %d seconds%n",
                elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds);

        if (elapsedDays > 0) {
            timeDashboardUpdate = elapsedDays + " day ago";
        } else if (elapsedHours > 0) {
            timeDashboardUpdate = elapsedHours + " hour ago";
        } else if (elapsedMinutes > 0) {
            timeDashboardUpdate = elapsedMinutes + " minutes ago";
        } else {
            timeDashboardUpdate = " A few seconds ago";
        }
        new Session(MapboxActivity.this).getUpdateTime(timeDashboardUpdate);
        new Session(MapboxActivity.this).setPrefrences("TimeDashBoard", timeDashboardUpdate);
        return (elapsedMinutes);
    }

    /**
     * Shows a progress dialog before enqueueing and dismisses it in both callbacks, so the dialog
     * does not stay open after a failure. Only a successful HTTP reply whose status is "1" counts
     * as delivered.
     */
    private void getSignalResponse(Call<SignalBeans> signalResp) {
        showProgressDialog(this, "Sending location to ARC");
        signalResp.enqueue(new retrofit2.Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    signal_response = response.body();
                    if (response.body().getStatus().equalsIgnoreCase("1")) {
                        // Clears both the label and the dashboard's interval text before the
                        // criteria checks decide whether to show a new "last sent" age.
                        tv_bottom_last_location_time.setText("");
                        DashboardActivity.globalTimeIntervalPud = "";
                        showToast("Location updated and sent to Orbis");
                        if(preferences.getString("gpsposcriteria","").equalsIgnoreCase("2") || preferences.getString("gpsposcriteria","").equalsIgnoreCase("1")) {
                          // Stores the send moment as Unix seconds; lastSentPudm, both here and in
                          // a later onCreate, turns it into the "… ago" label. The emptiness check
                          // just after reads the value this line wrote.
                          new Session(MapboxActivity.this).setPrefrences("ManualPudmSent",String.valueOf(System.currentTimeMillis() / 1000L)) ;
                            if (!new Session(MapboxActivity.this).getPrefrences("ManualPudmSent", "").toString().isEmpty() &&
                                    !(new Session(MapboxActivity.this).getPrefrences("ManualPudmSent", "").toString().equalsIgnoreCase(""))) {
                                tv_bottom_last_location_time.setVisibility(View.VISIBLE);
                                lastSentPudm();
                            }
                            else {
                                tv_bottom_last_location_time.setVisibility(View.INVISIBLE);
                            }

                        }
   //SAVE LAST TIME
                        if (preferences.getString("gpsposcriteria", "").equalsIgnoreCase("4")) {
                            // With gpsposcriteria "4" the send time is kept as oldPudTime for the
                            // dashboard's age text, and the activity-detection service is started
                            // after the manual report.
                            new Session(MapboxActivity.this).setPrefrences("oldPudTime", String.valueOf(System.currentTimeMillis() / 1000L));
                            passDate();
                            Intent intent = new Intent(MapboxActivity.this, BackgroundDetectedActivitiesService.class);
                            startService(intent);

                        }
                        //FUSED API
                        if (!isFusedServiceRunning()) {
                            // When the fused-coordinates service is not running, an alarm is set
                            // to start it. coordinatesRefreshTime holds seconds, so "30" schedules
                            // it 30 × 1000 = 30000 ms from now; an empty or non-numeric value
                            // makes Integer.valueOf throw inside the callback.
                            appendLog("Fused Api re-run ");
                            int interval = Integer.valueOf(preferences.getString("coordinatesRefreshTime", "")) * 1000;
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent alarm = new Intent(MapboxActivity.this, UpdateCoordinatesFusedApiService.class);
                            PendingIntent pendingIntent = PendingIntent.getService(MapboxActivity.this, 0, alarm, 0);
                            // Uses the same API-level ladder as resetAlarm. The service intent
                            // with request code 0 replaces any pending alarm for the same service.
                            if (SDK_INT < Build.VERSION_CODES.KITKAT) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);

                            } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);

                            } else if (SDK_INT >= Build.VERSION_CODES.M) {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);

                            }
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }
        });
    }

    /**
     * Called through Session when a SIP dialog should appear. In the background it launches the
     * app with the given package name and sets SIPDIALOG to "1"; in the foreground it shows the
     * dialog right away.
     */
    @Override
    public void showDialogView() {

        String packageName;
        if (isAppIsInBackground(this)) {
            packageName = "com.orbisalertNew";
            launchApp(packageName, this);
            SharedPreferences.Editor editor1 = preferences.edit();
            editor1.putString("SIPDIALOG", "1");
            editor1.commit();
        } else {
            showDialogForSip(this);
        }

    }

    /**
     * Scans the running services for UpdateCoordinatesFusedApiService by class name. On newer
     * Android versions getRunningServices reports only the calling app's own services, which is
     * enough here because the service is this app's.
     */
    private boolean isFusedServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                ActivityManager.RunningServiceInfo info = services.get(i);
                ComponentName name = info.service;
                if (name.getClassName().equals(UpdateCoordinatesFusedApiService.class.getName())) {
                    return (true);
                }
            }
        }
        return (false);
    }

    protected void onResume() {
        super.onResume();

    }


    /**
     * Stores the map that later handlers draw on. Without either location permission it returns
     * before any overlay or camera setup. With a saved fence it draws the pin and circle and
     * centres on the device; otherwise it centres on the last stored position at zoom 16.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        if (map != null) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (isDragble) {
            } else {
                if (!new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString().isEmpty()) {
                    txtGeoPwBtn.setText("Delete HomeSafe");
                    map.setMyLocationEnabled(true);
                    // Marker first, then circle. addMarkerCurrentPosition may return early on
                    // permission, but permission was already checked above, so both overlays are
                    // drawn here.
                    addMarkerCurrentPosition();
                    addCircle(Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolatSaved", "").toString()),
                            Double.valueOf(new Session(MapboxActivity.this).getPrefrences("GeolngSaved", "").toString()),
                            Float.valueOf(new Session(MapboxActivity.this).getPrefrences("radius", "").toString()));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 3000);
                } else {
                    // Defaults of "0" put the camera at 0,0 when no position has been stored yet.
                    LatLng calymayor = new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0")));
                    map.setMyLocationEnabled(true);
                    map.moveCamera(CameraUpdateFactory.newLatLng(calymayor));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(calymayor, 16));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0"))), 16));
                    PolylineOptions rectOptions = new PolylineOptions();
                    rectOptions.color(Color.CYAN);
                    rectOptions.width(30);
                    txtGeoPwBtn.setText("Delete HomeSafe");
                }
            }


            // Drag mode centres the camera on the stored position and sets the same camera-idle
            // listener used in placement mode, so the candidate centre follows the map.
            if (isDragble) {
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        double lat = map.getCameraPosition().target.latitude;
                        double lng = map.getCameraPosition().target.longitude;
                        new Session(MapboxActivity.this).setPrefrences("Geolat", lat);
                        new Session(MapboxActivity.this).setPrefrences("Geolng", lng);
                        getAddress(lat, lng);
                    }
                });
                LatLng calymayors = new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0")));
                map.setMyLocationEnabled(true);
                map.moveCamera(CameraUpdateFactory.newLatLng(calymayors));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(calymayors, 15));
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(preferences.getString("currentLATTITUDE", "0")), Double.valueOf(preferences.getString("currentLONGITUDE", "0"))), 16));

            }

        }
    }


    /**
     * Uses the network provider's last known fix, which may be null. The resulting
     * NullPointerException is caught and ignored, so nothing is drawn when there is no cached fix.
     */
    private void getLocation() {
        Location location;
        String locationProvider = LocationManager.NETWORK_PROVIDER;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        location = locationManager.getLastKnownLocation(locationProvider);
        try {
            map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title(""));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
        } catch (NullPointerException e) {
        }
    }

    /**
     * Stores the coordinates as GeoFenceLat/GeoFenceLng and then asks Geocoder for one address.
     * getFromLocation blocks the calling thread, here the main thread through the camera-idle
     * listener, and any exception, such as an unavailable geocoding backend, is logged.
     */
    private void getAddress(double lat, double lng) {


        new Session(MapboxActivity.this).setPrefrences("GeoFenceLat", lat);
        new Session(MapboxActivity.this).setPrefrences("GeoFenceLng", lng);
        Geocoder geocoder = new Geocoder(MapboxActivity.this);
        try {
            List<Address> address = geocoder.getFromLocation(lat, lng, 1);
            if (address != null && address.size() >= 1) {
                Address address1 = address.get(0);
            }
        } catch (Exception e) {
            Log.e("TAG", "error", e);

        }
    }



}
