/*
 * Checks that DeviceInfoActivity shows the Android ID from secure settings and the operator name
 * and SIM serial planted on the shadow telephony manager before each screen is built. The second
 * test withdraws the phone-state permission from the telephony shadow, and tearDown restores it so
 * that later tests see it granted again.
 */
package com.quameren.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.quameren.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device info screen: the phone's identifiers as Android reports them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The ANDROID_ID put in secure settings is what the screen must show as the device ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c01d2e4b687");
        shadowOf(telephony()).setNetworkOperatorName("Vodafone UK");
        shadowOf(telephony()).setSimSerialNumber("8944100000000000001");
    }

    @After
    public void tearDown() {
        shadowOf(telephony()).setReadPhoneStatePermission(true);
    }

    @Test
    public void showsTheDeviceInfo() {
        DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals("5f3a9c01d2e4b687", text(screen, R.id.tv_device_id));
        assertEquals(Build.MODEL, text(screen, R.id.tv_model));
        assertEquals("Vodafone UK", text(screen, R.id.tv_carrier));
        assertEquals(Build.VERSION.RELEASE, text(screen, R.id.tv_version));
        assertEquals("8944100000000000001", text(screen, R.id.tv_serialno));
        // No IMEI is planted on the shadow, and the screen is expected to show an empty string for
        // it.
        assertEquals("", text(screen, R.id.tv_iemi));
    }

    @Test
    public void withoutPhoneStatePermissionTheSimSerialIsNotShown() {
        // Without this permission the SIM serial must show the no_value string, while the operator
        // name, which needs no such permission, still shows.
        shadowOf(telephony()).setReadPhoneStatePermission(false);
        DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_value), text(screen, R.id.tv_serialno));
        assertEquals("Vodafone UK", text(screen, R.id.tv_carrier));
    }

    private TelephonyManager telephony() {
        // Each call fetches the service from the application; state set on its shadow lasts for
        // the rest of the test.
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String text(DeviceInfoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
