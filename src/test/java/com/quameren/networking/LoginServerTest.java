/*
 * Robolectric tests run the login flow through WebRequest's apiInterface against OrbisServer,
 * started on base_url's port. userLogin asks the server for a code, and OrbisServer.codeFor reads
 * the code the server holds for the number. The right code returns status 1 with the user's
 * profile and removes the code. A wrong code returns status 0 with no data and leaves the code in
 * place. Each request runs synchronously on the test thread through execute().
 */
package com.quameren.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.quameren.R;
import com.quameren.model.LoginBeans;
import com.quameren.model.VerifyBeans;
import com.quameren.server.OrbisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Logs in through the app's own WebRequest against the server replacement, started on the port of
 * the app's base_url: a number, then the code the server sent by SMS, or a wrong one.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginServerTest {

    private final String number = OrbisServer.DEMO_NUMBER;

    @Before
    public void startServer() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        OrbisServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
        // Sets up the static apiInterface that both helpers call, so it has to run before any
        // request.
        WebRequest.getSingleton(context);
    }

    @After
    public void stopServer() {
        OrbisServer.stop();
    }

    @Test
    public void rightCodeLogsIn() throws IOException {
        assertEquals("1", requestCode().getStatus());

        VerifyBeans verify = verify(OrbisServer.codeFor(number)).body();
        assertEquals("1", verify.getStatus());
        assertEquals("Sam Taylor", verify.getData().getFullname());
        assertEquals("501", verify.getData().getLindex());
        assertEquals("1", verify.getData().getUpdateTemplateSettings());
        assertEquals("4", verify.getData().getGpsposcriteria());
        assertEquals("0", verify.getData().getGeofence_settings());
        assertNull("the code is used up", OrbisServer.codeFor(number));
    }

    @Test
    public void wrongCodeIsRefused() throws IOException {
        assertEquals("1", requestCode().getStatus());
        String code = OrbisServer.codeFor(number);
        assertNotNull(code);
        // Picks a code certain to differ from the real one: if the server holds "000000", "111111"
        // is sent; otherwise "000000" is sent.
        String wrong = code.equals("000000") ? "111111" : "000000";

        VerifyBeans verify = verify(wrong).body();
        assertEquals("0", verify.getStatus());
        assertNull(verify.getData());
        assertEquals("the code still holds", code, OrbisServer.codeFor(number));
    }

    private LoginBeans requestCode() throws IOException {
        // execute() blocks until the reply arrives and returns its parsed body.
        return WebRequest.apiInterface.userLogin(number, "FA+9qCX9VSu", "Orbis Red Alert").execute().body();
    }

    private retrofit2.Response<VerifyBeans> verify(String otp) throws IOException {
        // Only the OTP changes between calls; the other arguments are fixed app and device details
        // plus the test number.
        return WebRequest.apiInterface.verifyOTP("Orbis Red Alert Professional", "1.2.0", "", number,
                "OrbisRedAlert", "android", "test-device", "", otp, "vodafone", "Robolectric", "15").execute();
    }
}
