package com.quameren.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameren.OrbisRedAlert;
import com.quameren.R;
import com.quameren.Util.Session;
import com.quameren.adapter.TordaLioSOSAdapter;
import com.quameren.interfaces.TordaLioScanningListener;
import com.tordalio.spotypalconnect.service.BleInterface;
import com.tordalio.spotypalconnect.service.BleScanner;

import java.util.ArrayList;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The SOS button screen: scans for nearby TordaLio buttons, lists them, connects one for red
 * alerts, rings it to find it and disconnects it. The button found by a scan after a disconnect
 * (OrbisRedAlert.firstTime) is connected at once; the row menu connects or disconnects by hand.
 * Once connected, Session holds "SpotiPalDeviceStatus" = "Connected" and the dashboard is told
 * (Session.getTordaLioListener), which rings the button once and turns its long press into a red
 * alert. The connection outlives this screen.
 */
public class TordaLioSOSActivity extends OrbisActivity implements TordaLioSOSAdapter.OnItemClickListener, TordaLioScanningListener {

    /**
     * The connection's subscription is kept beyond this screen: disposing it disconnects the
     * button, which must stay connected after the screen is closed.
     */
    static Disposable connection;

    private BluetoothAdapter bluetoothAdapter;
    private BleScanner bleScanner;
    private Disposable scanningDisposable;
    private TordaLioSOSAdapter tordaLioSOSAdapter;
    private RecyclerView rvTordaLioDevices;
    private TextView txtScan, txtNoDevice;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tordalio_sos);
        Session.setTordaLioScanningListener(this);

        ivBack = findViewById(R.id.ivBack);
        txtScan = findViewById(R.id.txtScan);
        txtNoDevice = findViewById(R.id.txtNoDevice);
        rvTordaLioDevices = findViewById(R.id.rvTordaLioDevices);
        rvTordaLioDevices.setLayoutManager(new LinearLayoutManager(this));
        tordaLioSOSAdapter = new TordaLioSOSAdapter();
        rvTordaLioDevices.setAdapter(tordaLioSOSAdapter);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        bleScanner = new BleScanner(this, bluetoothAdapter);
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), TordaLioPaireBluetoothActivityKt.REQUEST_ENABLE_BT);
        }
        // The scanner reports nothing without fine location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, TordaLioPaireBluetoothActivityKt.REQUEST_LOCATION);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txtScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanningDisposable != null) {
                    stopScan();
                } else {
                    startScan();
                }
            }
        });

        showDevices(new Session(this).getPrefrences("SpotiPalDeviceStatus", "").toString());
        // No button is connected since the last disconnect, so look for one at once.
        if (OrbisRedAlert.firstTime) {
            startScan();
        }
    }

    private void startScan() {
        txtScan.setText("Stop Scan");
        scanningDisposable = bleScanner.startScanForDevices().subscribe(macAddress -> runOnUiThread(() -> {
            OrbisRedAlert.tordaLioNearbyList.add(macAddress);
            // The row menu reads the connection, so a listed button always has one.
            if (OrbisRedAlert.bleDeviceConnection == null || OrbisRedAlert.firstTime) {
                OrbisRedAlert.bleDeviceConnection = new BleInterface(OrbisRedAlert.getAppContext(), bluetoothAdapter, macAddress);
            }
            if (OrbisRedAlert.firstTime) {
                OrbisRedAlert.firstTime = false;
                connect();
            }
            showDevices(new Session(this).getPrefrences("SpotiPalDeviceStatus", "").toString());
        }), error -> runOnUiThread(() -> {
            Toast.makeText(this, "An error occurred: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            stopScan();
        }));
        // Bluetooth off or no location access ends the scan before subscribe returns.
        if (scanningDisposable.isDisposed()) {
            stopScan();
        }
    }

    private void stopScan() {
        if (scanningDisposable != null) {
            scanningDisposable.dispose();
            scanningDisposable = null;
        }
        txtScan.setText("Scan");
    }

    /**
     * Connects OrbisRedAlert.bleDeviceConnection. The states arrive as "Connected" and
     * "Disconnected"; a drop after a connection is handled as a disconnect.
     */
    private void connect() {
        if (connection != null) {
            connection.dispose();
        }
        connection = OrbisRedAlert.bleDeviceConnection.connect(false).subscribe(connectionState -> runOnUiThread(() -> {
            Session session = new Session(OrbisRedAlert.getAppContext());
            if (connectionState.equalsIgnoreCase("connected")) {
                session.setPrefrences("SpotiPalDeviceStatus", "Connected");
                stopScan();
                Session.getTordaLioListener();
                Session.getTordaLioScanning("Connected");
            } else if (session.getPrefrences("SpotiPalDeviceStatus", "").toString().equalsIgnoreCase("Connected")) {
                connection = null;
                disconnected();
            } else {
                Toast.makeText(this, "New connection state: " + connectionState, Toast.LENGTH_SHORT).show();
            }
        }), error -> runOnUiThread(() ->
                Toast.makeText(this, "Connection error occurred: " + error.getMessage(), Toast.LENGTH_SHORT).show()));
    }

    /**
     * Stored as disconnected, then the dashboard posts its "SOS Button Disconnected" notice,
     * empties the nearby list and drops the connection, so the next scan connects anew.
     */
    private void disconnected() {
        new Session(OrbisRedAlert.getAppContext()).setPrefrences("SpotiPalDeviceStatus", "Disconnected");
        Session.getTordalioDisconnected();
        showDevices("Disconnected");
    }

    private void showDevices(String connectionStatus) {
        tordaLioSOSAdapter.setUserList(OrbisRedAlert.tordaLioNearbyList, this, this, connectionStatus);
        txtNoDevice.setVisibility(OrbisRedAlert.tordaLioNearbyList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * From the row menu: "ringing" turns the button's ringer on or off; otherwise the row's
     * connection text came, and the button is disconnected when connected, else connected.
     */
    @Override
    public void onItemClick(int position, String dividerIdentity) {
        if (dividerIdentity.equalsIgnoreCase("ringing")) {
            OrbisRedAlert.isDeviceRinging = !OrbisRedAlert.isDeviceRinging;
            OrbisRedAlert.ringDevice();
        } else if (OrbisRedAlert.bleDeviceConnection != null && OrbisRedAlert.bleDeviceConnection.isDeviceConnected()) {
            if (connection != null) {
                connection.dispose();
                connection = null;
            }
            disconnected();
        } else {
            String macAddress = new ArrayList<>(OrbisRedAlert.tordaLioNearbyList).get(position);
            OrbisRedAlert.bleDeviceConnection = new BleInterface(OrbisRedAlert.getAppContext(), bluetoothAdapter, macAddress);
            connect();
        }
    }

    /**
     * Session.getTordaLioScanning: the dashboard and the location service report "Connected" or
     * "Disconnected".
     */
    @Override
    public void scanCompleted(String connectionStatus) {
        runOnUiThread(() -> showDevices(connectionStatus));
    }

    @Override
    public void onBackPressed() {
        DashboardActivity.onbackPressForFingerPrint = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the scan ends with the screen; the connection stays.
        if (scanningDisposable != null) {
            scanningDisposable.dispose();
            scanningDisposable = null;
        }
    }
}
