/*
 * Starts the Sign activity with a prompt text, feeds synthetic touch strokes into its SignView and
 * checks what the activity returns or refuses. It covers the cropped PNG and serialized point list
 * on confirm, toasts for too-short input, a cleared pad, a cancelled result and pressure scaling.
 * The fixed geometry of stroke() (y=50, x stepping by 3 from 20, 10 ms apart by default) is what
 * the size, coordinate and timestamp assertions depend on. Settings that change the pad are
 * committed to the default shared preferences before start() builds the activity.
 */
package de.melrobex.signosign;

import static de.melrobex.signosign.ScreenTestUtil.idle;
import static de.melrobex.signosign.ScreenTestUtil.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import de.melrobex.signosign.subclasses.SignData;
import de.melrobex.signosign.subclasses.SignView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** S1–S4: the signature pad as Main starts it (request 1), drawn on with touch events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignTest {

    /**
     * setup() takes the activity through create, start and resume; the idle afterwards lets work
     * posted during startup run before any touch is sent.
     */
    private Sign start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sign.class)
                .putExtra("DisplayText", "Please sign the contract");
        Sign sign = Robolectric.buildActivity(Sign.class, intent).setup().get();
        idle();
        return sign;
    }

    private static MotionEvent event(int action, long time, float x, float pressure) {
        // Arguments are downTime 0, event time, action, x, a fixed y of 50, pressure, size 1, no
        // meta state, precision 1 on both axes, device 0 and no edge flags.
        return MotionEvent.obtain(0, time, action, x, 50, pressure, 1, 0, 1, 1, 0, 0);
    }

    /** A horizontal stroke at y=50 from x=20, with the given number of moves step ms apart. */
    private static void stroke(View pad, int moves, float pressure, int step) {
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1000, 20, pressure));
        for (int i = 1; i <= moves; i++) {
            // With moves=30 the moves run from t=1010, x=23 to t=1300, x=110.
            pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 1000 + step * i, 20 + 3 * i, pressure));
        }
        // UP repeats the last move's x one step later, so a 30-move stroke spans x 20..110 and
        // ends at t=1310 with 32 touch events in all.
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1000 + step * (moves + 1), 20 + 3 * moves, pressure));
    }

    private static void stroke(View pad, int moves, float pressure) {
        // Default spacing of 10 ms between events.
        stroke(pad, moves, pressure, 10);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void drawnSignatureComesBackAsPngAndBiometricData() {
        Sign sign = start();
        SignView pad = sign.findViewById(R.id.sign_View);
        stroke(pad, 30, 1f);
        // the first stroke keeps the screen in its orientation
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, sign.getRequestedOrientation());

        sign.findViewById(R.id.btn_sign).performClick();

        assertTrue(sign.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        Intent result = shadowOf(sign).getResultIntent();
        byte[] png = result.getByteArrayExtra("signoSign.signData");
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // cropped to the stroke (x 20..110, y 50) with a margin of 10
        assertEquals(110, image.getWidth());
        assertEquals(20, image.getHeight());
        // Cropping starts at y=40, so image row 10 is the stroke's row and row 0 lies in the empty
        // margin.
        assertEquals(Color.BLUE, image.getPixel(50, 10));
        assertEquals(Color.TRANSPARENT, image.getPixel(50, 0));

        ArrayList<SignData> points = (ArrayList<SignData>) SignData.deserializeObject(
                result.getSerializableExtra("signoSign.signData.bio"), sign);
        // 30 moves plus DOWN and UP give 32 events; the 33rd point is the pressureless start point
        // at index 0.
        assertEquals(33, points.size());
        // a point without pressure starts the stroke
        assertEquals(0, points.get(0).getP());
        // Index 1 is the DOWN event; a pressure of 1f maps to the full value 1024.
        assertEquals(1024, points.get(1).getP());
        assertEquals(0, points.get(1).getTimestamp());
        assertEquals(110, points.get(32).getX());
        // Timestamps count from the DOWN event: the UP at 1310 minus 1000 gives 310, and its x is
        // 110.
        assertEquals(310, points.get(32).getTimestamp());
    }

    @Test
    public void tooShortSignatureIsRefused() {
        Sign sign = start();
        // Six moves give only eight touch events, which the sign button refuses with the
        // signtoshort2 toast while the activity stays open.
        stroke(sign.findViewById(R.id.sign_View), 6, 1f);
        sign.findViewById(R.id.btn_sign).performClick();
        assertEquals(sign.getString(R.string.signtoshort2), toast());
        assertFalse(sign.isFinishing());

        // with biometric data the minimum is a fifth of the sample rate: 200/s needs 40 points
        sign.getSharedPreferences(sign.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("getBiometric", true).commit();
        // A fresh activity is started so that it is built with the biometric preference just
        // committed.
        sign = start();
        // 25 moves 5 ms apart give 27 touch events, fewer than the 40 points needed, so the button
        // again leaves the activity open.
        stroke(sign.findViewById(R.id.sign_View), 25, 1f, 5);
        sign.findViewById(R.id.btn_sign).performClick();
        assertFalse(sign.isFinishing());
    }

    @Test
    public void clearStartsTheSignatureAgain() {
        Sign sign = start();
        SignView pad = sign.findViewById(R.id.sign_View);
        stroke(pad, 30, 1f);
        sign.findViewById(R.id.btn_refresh).performClick();
        // Clearing empties the point list and releases the fixed state, and the orientation
        // returns to following the sensor.
        assertTrue(pad.alSignData.isEmpty());
        assertFalse(pad.fixed);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, sign.getRequestedOrientation());
        sign.findViewById(R.id.btn_sign).performClick();
        // An empty pad gets signtoshort1, not the signtoshort2 seen above for a stroke that is too
        // short.
        assertEquals(sign.getString(R.string.signtoshort1), toast());
    }

    @Test
    public void cancelReturnsNoSignature() {
        Sign sign = start();
        stroke(sign.findViewById(R.id.sign_View), 30, 1f);
        sign.findViewById(R.id.btn_close).performClick();
        assertTrue(sign.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sign).getResultCode());
        // Cancel stores an empty string under the key, so the byte-array lookup on that key finds
        // no byte[] and gives null.
        assertEquals("", shadowOf(sign).getResultIntent().getStringExtra("signoSign.signData"));
        assertNull(shadowOf(sign).getResultIntent().getByteArrayExtra("signoSign.signData"));
    }

    @Test
    public void pressureIsScaledToTheCalibratedMaximum() {
        // Pressure mode is on and the calibrated maximum is 0.5, so raw pressures are measured
        // against 0.5 instead of 1.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("de.melrobex.signosign_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("signwithpresure", true).putFloat("maxpressure", 0.5f).commit();
        Sign sign = start();
        SignView pad = sign.findViewById(R.id.sign_View);
        stroke(pad, 2, 0.25f);
        // Index 1 is the first stroke's DOWN: 0.25 / 0.5 × 1024 = 512.
        assertEquals(512, pad.alSignData.get(1).getP());
        stroke(pad, 2, 0.8f);
        // The first stroke fills indices 0..4 (start point, DOWN, two moves, UP) and index 5 is
        // the second start point, so index 6 is the second DOWN; 0.8 / 0.5 × 1024 would be about
        // 1638, yet the value stays at 1024.
        assertEquals(1024, pad.alSignData.get(6).getP());
    }
}
