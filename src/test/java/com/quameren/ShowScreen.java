/*
 * Boots the app under Robolectric against the local server replacement and walks its screens. show
 * drives the loop: it starts the server, grants permissions and sets a GPS fix, then builds each
 * screen, idles, prints it and waits for the next started intent. logIn is called only on the
 * login screen when a number is given. print and printTexts do the output and the screenshot for
 * every screen.
 */
package com.quameren;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quameren.activity.LoginActivity;
import com.quameren.activity.SplashActivity;
import com.quameren.activity.UserGuideActivity;
import com.quameren.server.OrbisServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not part of the suite): boots SplashActivity with the server replacement
 * running, follows each screen that is started as a new user would (the guide skipped; with
 * -Dnumber=... it logs in with that number and the code that the server sent), prints what each
 * shows and saves a screenshot of each in target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreen {

    @Test
    public void show() throws Exception {
        // The server listens on the port named in base_url, so the app's requests reach it without
        // any change to the app.
        OrbisServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's permission checks pass and no permission prompt stops the
        // walk.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPSTracker reads last known fixes only from enabled providers, so GPS is enabled before
        // the fix is simulated; the network provider stays off, so this is the only fix it can
        // choose.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5007);
        here.setLongitude(-0.1246);
        shadowOf(lm).simulateLocation(here);
        String number = System.getProperty("number");
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most five screens are visited. The walk ends early when a screen starts nothing or a
        // started class cannot be built.
        for (int i = 0; activity != null && i < 5; i++) {
            // idleFor moves the looper clock on by 2 s, so messages posted with a delay (such as a
            // splash timer) run before the screen is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print(activity);
            if (activity instanceof UserGuideActivity) {
                activity.findViewById(R.id.btn_skip).performClick();
            } else if (activity instanceof LoginActivity && number != null) {
                logIn(activity, number);
            }
            // Only the screen started after the current one's actions is followed. With no number,
            // the login screen starts nothing and the walk ends there.
            Intent next = waitForNextScreen(app);
            if (next == null) {
                break;
            }
            // The started intent is passed to the built activity, so its extras reach the next
            // screen as they would on a device.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Types the number, then the code that the server sent by SMS. */
    private static void logIn(Activity login, String number) throws Exception {
        ((EditText) login.findViewById(R.id.et_phone)).setText(number);
        login.findViewById(R.id.btn_login).performClick();
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        // Polls for up to 300 × 100 ms ≈ 30 s, idling the main looper so the server's reply to the
        // login request can open the code dialog. The loop stops once the dialog shows and has the
        // code field.
        for (int i = 0; i < 300 && (codeDialog == null || !codeDialog.isShowing() || codeDialog.findViewById(R.id.et_otp) == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            codeDialog = ShadowDialog.getLatestDialog();
        }
        print(login);
        ((EditText) codeDialog.findViewById(R.id.et_otp)).setText(OrbisServer.codeFor(number));
        codeDialog.findViewById(R.id.btn_login_otp).performClick();
    }

    private static Intent waitForNextScreen(Application app) throws InterruptedException {
        Intent next = null;
        // Up to 300 tries of 100 ms each. getNextStartedActivity removes the intent it returns, so
        // each started screen is reported once.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(100);
            }
        }
        // null means nothing was started within about 30 s.
        return next;
    }

    static void print(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        printTexts(root);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // The bitmap matches the decor view's laid-out size. Under NATIVE graphics mode, draw
        // paints real pixels into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The file is named after the activity class, so a screen shown twice overwrites its first
        // screenshot.
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden text is
        // not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in layout order, which matches the order in which
            // texts are printed.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
