/*
 * Exercises the slope page: how the control page opens it, how its arrow buttons send commands
 * while held and stop on release, cancel or close, and how it follows status and notice frames.
 * openSlopePage() builds the shared starting point with MainActivityTest's helpers, and touch()
 * sends raw touch events because the arrows act on press and release rather than on clicks. Timing
 * checks use Peripheral.sleep(), which keeps running the main looper so the app's timers fire.
 */
package com.sz.tci.blekds;

import static com.sz.tci.blekds.MainActivityTest.background;
import static com.sz.tci.blekds.MainActivityTest.image;
import static com.sz.tci.blekds.MainActivityTest.powerOn;
import static com.sz.tci.blekds.MainActivityTest.root;
import static com.sz.tci.blekds.Peripheral.await;
import static com.sz.tci.blekds.Peripheral.idle;
import static com.sz.tci.blekds.Peripheral.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FixedModeOperationActivityTest {
    /**
     * The same device opens the control page and answers frames in every test.
     */
    private final Peripheral device = new Peripheral("KDS-A", "00:11:22:33:44:01", true);

    @After
    public void tearDown() {
        Peripheral.closeAll();
    }

    /** Control page, power on, a status with the receiver on, then the slope button and its ack. */
    private FixedModeOperationActivity openSlopePage() {
        MainActivity control = device.openControlPage();
        powerOn(device);
        device.notify('2', '9', 0x40, 0x30 | 0x04, 0x0A);
        control.findViewById(R.id.btn_fixed_mode).performClick();
        // The slope button sends commandFrame13 and waits; only the ack frame after it makes the
        // control page start the slope page.
        assertTrue(device.awaitWritten(Constants.commandFrame13, 1));
        device.notify('2', '5', '0', 0xFF, 0x0A);
        // Robolectric records the started intent without running the page, so the page is opened
        // here with that intent.
        return Peripheral.open(FixedModeOperationActivity.class, Peripheral.startedIntent(FixedModeOperationActivity.class));
    }

    /**
     * A single event at (10, 10) inside the button; down, up and cancel come as separate calls so
     * a test can hold a button between them.
     */
    private static void touch(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
        // Idling lets the handlers posted by the touch run before the test asserts.
        idle();
    }

    @Test
    public void theSlopeAckOpensThePageWithNameAndReceiverState() {
        FixedModeOperationActivity page = openSlopePage();
        assertEquals("KDS-A", ((TextView) page.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(R.mipmap.on_receiver_icon, image(root(page), R.id.btn_receiver));
    }

    @Test
    public void fullSpeedArrowRepeatsUntilAckedAndStopsOnRelease() {
        FixedModeOperationActivity page = openSlopePage();
        View up = page.findViewById(R.id.btn_upper_full);
        touch(up, MotionEvent.ACTION_DOWN);
        assertEquals(R.mipmap.upper_full_on_icon, image(root(page), R.id.btn_upper_full));
        assertEquals(R.mipmap.operation_icon, image(root(page), R.id.iv_operation));
        // At least two writes of commandFrame19 show that the press is repeated while held, not
        // sent once.
        assertTrue("repeated while held", device.awaitWritten(Constants.commandFrame19, 2));
        device.notify('2', '6', '0', 0xFF, 0x0A);
        // Counts are taken over two 1.1-second windows after the ack; equal counts mean nothing
        // was sent once the ack arrived.
        sleep(1100);
        int sent = device.count(Constants.commandFrame19);
        sleep(1100);
        assertEquals("the ack ends the repeat", sent, device.count(Constants.commandFrame19));

        touch(up, MotionEvent.ACTION_UP);
        // The release sends the stop frame exactly once at once and puts both icons back.
        assertEquals(1, device.count(Constants.commandFrame21));
        assertEquals(R.mipmap.upper_full_icon, image(root(page), R.id.btn_upper_full));
        assertEquals(R.mipmap.no_operation_icon, image(root(page), R.id.iv_operation));
        // an unanswered stop is sent twice more, then given up
        assertTrue(device.awaitWritten(Constants.commandFrame21, 3));
        // After the third stop frame, nothing more goes out in the next 1.5 seconds.
        sleep(1500);
        assertEquals(3, device.count(Constants.commandFrame21));
    }

    @Test
    public void aCancelledHoldStopsLikeAReleaseAndClosingThePageEndsTheRepeat() {
        FixedModeOperationActivity page = openSlopePage();
        View left = page.findViewById(R.id.btn_left_full);
        touch(left, MotionEvent.ACTION_DOWN);
        assertTrue(device.awaitWritten(Constants.commandFrame14, 1));
        // A cancelled gesture must send the same stop frame as a release.
        touch(left, MotionEvent.ACTION_CANCEL);
        assertEquals(1, device.count(Constants.commandFrame16));
        // The short sleep lets a send already under way land before the baseline count, so the
        // later comparison only catches a repeat that keeps going.
        sleep(100);
        int sent = device.count(Constants.commandFrame14);
        sleep(1200);
        assertEquals("the repeat ended", sent, device.count(Constants.commandFrame14));

        touch(page.findViewById(R.id.btn_right_full), MotionEvent.ACTION_DOWN);
        assertTrue(device.awaitWritten(Constants.commandFrame18, 1));
        // The page is destroyed while the right arrow is still held, with no release, and the
        // repeat must still stop.
        Peripheral.close(page);
        sleep(100);
        sent = device.count(Constants.commandFrame18);
        sleep(1200);
        assertEquals("nothing is sent after the page is gone", sent, device.count(Constants.commandFrame18));
    }

    @Test
    public void aStatusShowingSlopeModeBeforeTheAckOpensThePageOnce() {
        MainActivity control = device.openControlPage();
        powerOn(device);
        control.findViewById(R.id.btn_fixed_mode).performClick();
        assertTrue(device.awaitWritten(Constants.commandFrame13, 1));
        // This status already reports slope mode while the commandFrame13 ack is pending, and it
        // alone opens the page.
        device.notify('2', '9', 0x40, 0x30 | 0x01, 0x0A);
        // Takes that start off the queue; the ack that follows must start nothing more.
        Peripheral.startedIntent(FixedModeOperationActivity.class);
        device.notify('2', '5', '0', 0xFF, 0x0A);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPressWithTheLinkLostAsksForAReconnectAndLeavesTheButtonsUsable() {
        FixedModeOperationActivity page = openSlopePage();
        device.drop();
        // The press finds no link and starts a reconnect, which accept() answers.
        page.findViewById(R.id.btn_receiver).performClick();
        device.accept();
        assertTrue(ConnectActivity.connected);
        // After the reconnect both buttons stay enabled rather than being left disabled by the
        // press that found no link.
        assertTrue(page.findViewById(R.id.btn_receiver).isEnabled());
        assertTrue(page.findViewById(R.id.btn_return).isEnabled());
    }

    @Test
    public void singleStepArrowSendsOnceAndLightsForAMoment() {
        FixedModeOperationActivity page = openSlopePage();
        // Single-step arrows act on the press alone, so no up event is sent.
        touch(page.findViewById(R.id.btn_left_single), MotionEvent.ACTION_DOWN);
        assertEquals(1, device.count(Constants.commandFrame15));
        assertEquals(R.mipmap.left_single_on_icon, image(root(page), R.id.btn_left_single));
        // The lit icon goes back by itself, and the count is still one afterwards, so nothing was
        // repeated meanwhile.
        assertTrue(await(() -> image(root(page), R.id.btn_left_single) == R.mipmap.left_single_icon));
        assertEquals(1, device.count(Constants.commandFrame15));
    }

    @Test
    public void receiverFollowsTheStatusAndReturnClosesOnTheAck() {
        FixedModeOperationActivity page = openSlopePage();
        View receiver = page.findViewById(R.id.btn_receiver);
        // Each press picks its frame from the receiver state: the first press sends
        // commandFrame25, and after the status below shows the on icon the next press sends
        // commandFrame24.
        receiver.performClick();
        assertTrue("receiver off in the last status: turn on", device.awaitWritten(Constants.commandFrame25, 1));
        device.notify('2', '9', 0x40, 0x30 | 0x04 | 0x01, 0x0A);
        assertEquals(R.mipmap.on_receiver_icon, image(root(page), R.id.btn_receiver));
        receiver.performClick();
        assertTrue("receiver on: turn off", device.awaitWritten(Constants.commandFrame24, 1));
        // commandFrame24 is never acknowledged, so the page times out and shows its no-response
        // toast.
        assertTrue(await(() -> ShadowToast.showedToast("No response from the device")));

        page.findViewById(R.id.btn_return).performClick();
        assertTrue(device.awaitWritten(Constants.commandFrame12, 1));
        // Return only sends commandFrame12; the page stays open until the ack arrives.
        assertFalse(page.isFinishing());
        device.notify('2', '5', '0', 0xFF, 0x0A);
        assertTrue(page.isFinishing());
    }

    @Test
    public void topStatusShowsTheAlertThenTheErrorAfterIt() {
        FixedModeOperationActivity page = openSlopePage();
        device.notify('3', 'C', '1', 0xFF, 0x0A);
        TextView status = page.findViewById(R.id.tv_error);
        assertEquals("Temperature alert", status.getText().toString());
        assertEquals(R.mipmap.warning_icon, background(root(page), R.id.iv_error));
        // An error answer is appended right after the alert text, with no separator.
        device.notify('2', '9', '1', '2', 0x0A);
        assertEquals("Temperature alertError: invalid command", status.getText().toString());
    }
}
