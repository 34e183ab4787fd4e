/*
 * Robolectric tests drive MagnifierService through start, two-finger touch, configuration change,
 * destroy and bind, and check the zoom origin and factor it writes into its dialog window's
 * attributes. Each test calls start, which keeps the controller and the service in fields. The
 * touch helper feeds MotionEvents built by event to the service's main view, and assertWindow
 * reads zoomX, zoomY and magnificationFactor back from the latest dialog. Every two-finger gesture
 * begins with twoFingersDown, so the view sees both pointers go down before any move.
 */
package com.sec.android.magnifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of MagnifierService on Robolectric's 320 x 470 display, where the origin may reach
 * size - size / factor: 160, 235 at factor 2.
 */
@RunWith(RobolectricTestRunner.class)
public class MagnifierServiceTest {

    /**
     * Reassigned on each start, so a test that starts more than once works on the newest service,
     * and dialog() then returns that service's window.
     */
    private ServiceController<MagnifierService> controller;
    private MagnifierService service;

    /**
     * The tests expect the origin to be these int extras divided by the factor: 300, 200 at factor
     * 2 gives 150, 100.
     */
    private static Intent intent(int startX, int startY) {
        return new Intent(RuntimeEnvironment.getApplication(), MagnifierService.class)
                .putExtra("startX", startX)
                .putExtra("startY", startY);
    }

    private void start(int startX, int startY) {
        controller = Robolectric.buildService(MagnifierService.class, intent(startX, startY));
        // The service is created and then started with flags 0 and start id 1. get returns the
        // same instance that touch and the shadow checks use.
        service = controller.create().startCommand(0, 1).get();
    }

    private static Dialog dialog() {
        // This is the latest dialog shown anywhere in the test. It is null before any has been
        // shown, which nullOrRepeatedStartChangesNothing relies on.
        return ShadowDialog.getLatestDialog();
    }

    private static void assertWindow(int zoomX, int zoomY, float factor) {
        WindowManager.LayoutParams attributes = dialog().getWindow().getAttributes();
        assertEquals("zoomX", zoomX, attributes.zoomX);
        assertEquals("zoomY", zoomY, attributes.zoomY);
        // Only the float factor gets a tolerance; the int origin must match exactly, so each
        // expected value has to follow the service's rounding.
        assertEquals("factor", factor, attributes.magnificationFactor, 1e-6f);
    }

    private static MotionEvent event(int action, float... xy) {
        // xy holds x, y pairs, and integer division drops an odd trailing value. Pointer ids run 0
        // to count - 1, so each pointer's index equals its id.
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device id, edge flags, source and flags are all 0, and x
        // and y precision are 1. Every event therefore carries the same time 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Sends one event with a pointer at each x, y pair to the magnifier's view. */
    private void touch(int action, float... xy) {
        service.mMagnifierMainView.dispatchTouchEvent(event(action, xy));
    }

    private void twoFingersDown(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // This is the second-pointer-down action, and it carries both pointers, the first one
        // unmoved.
        touch(MotionEvent.ACTION_POINTER_2_DOWN, x1, y1, x2, y2);
    }

    /**
     * Two fingers 200 px apart around 160, 235, then a move past the span slop of 32 that begins
     * the pinch at scale 1.
     */
    private void beginPinch() {
        twoFingersDown(60, 235, 260, 235);
        // The span grows from 200 to 240.
        touch(MotionEvent.ACTION_MOVE, 40, 235, 280, 235);
        // At scale 1 neither the origin nor the factor of a service started at 0, 0 moves.
        assertWindow(0, 0, 2f);
    }

    // Job 1
    @Test
    public void startShiftsOriginByExtrasOverFactorAndShowsInForeground() {
        start(300, 200);

        assertWindow(150, 100, 2f);
        WindowManager.LayoutParams attributes = dialog().getWindow().getAttributes();
        // Width and height match the whole display.
        assertEquals(320, attributes.width);
        assertEquals(470, attributes.height);
        assertTrue(dialog().isShowing());
        // The notification is expected under id 1, on a channel the NotificationManager already
        // knows.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.getSmallIcon());
        assertNotNull(service.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()));
    }

    // Job 2
    @Test
    public void nullOrRepeatedStartChangesNothing() {
        controller = Robolectric.buildService(MagnifierService.class, intent(300, 200));
        // The service is created but not started, so the null intent below is its first start. It
        // must show no dialog and enter no foreground.
        service = controller.create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(dialog());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());

        // The first real start uses the built intent, 300, 200. The second start, 100, 100, must
        // leave that origin at 150, 100.
        controller.startCommand(0, 2);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent(100, 100), 0, 3));
        assertWindow(150, 100, 2f);
    }

    // Job 3
    @Test
    public void twoFingerDragPansByCentreMoveOverFactor() {
        start(300, 200);
        twoFingersDown(100, 100, 200, 100);
        // The centre moves from 150, 100 to 130, 80. The origin moves the opposite way by 20 / 2,
        // from 150, 100 to 160, 110.
        touch(MotionEvent.ACTION_MOVE, 80, 80, 180, 80);

        assertWindow(160, 110, 2f);
    }

    // Job 4
    @Test
    public void pinchZoomsAroundFocusFollowsItsDriftAndLiftingRestoresPanning() {
        start(0, 0);
        beginPinch();
        // span 480 is twice 240; the focus drifts from 160, 235 to 140, 215
        touch(MotionEvent.ACTION_MOVE, -100, 215, 380, 215);
        // 70 * 4 - 140 over 4 is 35, plus a drift of 20 / 4; 107.5 * 4 - 215 over 4 plus 5 is 58.75
        assertWindow(40, 59, 4f);

        // Lifting both fingers ends the pinch. The drag after it pans from 35 and 58.75 by 20 / 4,
        // giving 40 and 63.75, shown as 45, 64 after the earlier 40, 59.
        touch(MotionEvent.ACTION_POINTER_2_UP, -100, 215, 380, 215);
        touch(MotionEvent.ACTION_UP, -100, 215);
        twoFingersDown(100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 80, 80, 180, 80);
        assertWindow(45, 64, 4f);
    }

    // Job 5
    @Test
    public void onlyAChangeOfOrientationHidesAndStops() {
        start(300, 200);
        Configuration config = new Configuration(service.getResources().getConfiguration());
        config.fontScale = 1.3f;
        // A font scale change alone must leave the dialog showing, the service running and the
        // window unchanged.
        service.onConfigurationChanged(config);
        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertWindow(150, 100, 2f);

        // The orientation is set to whichever of the two it is not, so the change holds on either
        // default.
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(config);
        assertFalse(dialog().isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Job 6
    @Test
    public void destroyDismissesDialogAndLeavesForeground() {
        start(300, 200);
        controller.destroy();

        assertFalse(dialog().isShowing());
        assertTrue(shadowOf(dialog()).hasBeenDismissed());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    // Job 7
    @Test
    public void bindIsNotSupported() {
        start(0, 0);
        assertNull(service.onBind(intent(0, 0)));
    }

    @Test
    public void startKeepsOriginWithinBoundsAndRoundsIt() {
        // 300 / 2 is outside neither bound, but -100 / 2 = -50 is held at 0 and 1000 / 2 = 500 at
        // 235.
        start(-100, 1000);
        assertWindow(0, 235, 2f);
        start(1000, -100);
        assertWindow(160, 0, 2f);
        // 150.5 and 99.5 round up
        start(301, 199);
        assertWindow(151, 100, 2f);
    }

    @Test
    public void panKeepsOriginWithinBounds() {
        start(0, 0);
        twoFingersDown(100, 100, 200, 100);
        // The centre moves 100 down-right, which would put the origin at -50. It is held at 0.
        touch(MotionEvent.ACTION_MOVE, 200, 200, 300, 200);
        assertWindow(0, 0, 2f);
        // The centre moves 1000 up-left, which would add 500. The origin stops at 160, 235.
        touch(MotionEvent.ACTION_MOVE, -800, -800, -700, -800);
        assertWindow(160, 235, 2f);
    }

    @Test
    public void pinchKeepsFactorAndOriginWithinBounds() {
        start(0, 0);
        beginPinch();
        // span 2400: factor 20 is kept at 6 around the focus 160, 235
        touch(MotionEvent.ACTION_MOVE, -1040, 235, 1360, 235);
        // The content point under the focus, 0 + 160 / 2 = 80, less 160 / 6 gives 53.3; 117.5 -
        // 235 / 6 gives 78.3.
        assertWindow(53, 78, 6f);
        // the focus drifts 2000 up-left: the origin stops at 320 - 320 / 6, 470 - 470 / 6
        touch(MotionEvent.ACTION_MOVE, -3040, -1765, -640, -1765);
        assertWindow(267, 392, 6f);
        // span 240: factor 0.6 is kept at 1.5, the origin at 320 - 320 / 1.5, 470 - 470 / 1.5
        touch(MotionEvent.ACTION_MOVE, -1960, -1765, -1720, -1765);
        // 240 / 2400 scales factor 6 to 0.6.
        assertWindow(107, 157, 1.5f);
        // the focus drifts 2000 down-right: the origin stops at 0
        touch(MotionEvent.ACTION_MOVE, 40, 235, 280, 235);
        assertWindow(0, 0, 1.5f);
    }

    @Test
    public void infiniteOrNaNScaleChangesNothing() {
        start(0, 0);
        beginPinch();
        // fingers at both ends of the float range: an infinite span
        touch(MotionEvent.ACTION_MOVE, -Float.MAX_VALUE, 235, Float.MAX_VALUE, 235);
        assertWindow(0, 0, 2f);
        // A NaN coordinate must leave the window as it was.
        touch(MotionEvent.ACTION_MOVE, Float.NaN, 235, 280, 235);
        assertWindow(0, 0, 2f);
    }

    @Test
    public void pinchKeepsTwoFingerMoveFromPanningUntilCancelled() {
        start(0, 0);
        beginPinch();
        // both fingers move 20 up-left: the pinch's drift alone moves the origin, by 20 / 2
        touch(MotionEvent.ACTION_MOVE, 20, 215, 260, 215);
        assertWindow(10, 10, 2f);

        // Cancel ends the pinch as lifting does. The following drag pans from 10, 10 by 20 / 2.
        touch(MotionEvent.ACTION_CANCEL, 20, 215, 260, 215);
        twoFingersDown(100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 80, 80, 180, 80);
        assertWindow(20, 20, 2f);
    }

    @Test
    public void centreIsLeftAloneUnderTwoPointersAndFoldsThreeInOrder() {
        start(0, 0);
        float[] centre = {7, 7};
        // With a single pointer the array keeps its 7, 7.
        service.calculateCenterPosition(centre, event(MotionEvent.ACTION_MOVE, 40, 40));
        assertArrayEquals(new float[] {7, 7}, centre, 0f);

        // x: 0, 100 gives 50, then 50, 200 gives 125; y: 200, 100 gives 150, then 150, 0 gives 75
        service.calculateCenterPosition(centre, event(MotionEvent.ACTION_MOVE, 0, 200, 100, 100, 200, 0));
        assertArrayEquals(new float[] {125, 75}, centre, 0f);
    }
}
