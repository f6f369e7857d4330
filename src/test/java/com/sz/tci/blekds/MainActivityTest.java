/*
 * Checks the control page: the power button, the status request sent every second, how status
 * answers and notices set the icons and the top status, which frames are ignored, the power-off
 * guard and the no-response timeout, and the lost-link and no-notice paths. The helpers icon,
 * image, background and root turn a view's drawable into the resource id it came from, and powerOn
 * sends the power-on notice; the other page tests reuse them.
 */
package com.sz.tci.blekds;

import static com.sz.tci.blekds.Peripheral.await;
import static com.sz.tci.blekds.Peripheral.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Peripheral device = new Peripheral("KDS-A", "00:11:22:33:44:01", true);

    @After
    public void tearDown() {
        Peripheral.closeAll();
    }

    /**
     * Gives the resource id the drawable was created from, or 0 when there is none, so 0 means the
     * view shows no icon.
     */
    static int icon(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * image reads an ImageView's drawable and background reads any view's background; both give 0
     * when nothing is set.
     */
    static int image(View page, int id) {
        return icon(((ImageView) page.findViewById(id)).getDrawable());
    }

    static int background(View page, int id) {
        return icon(page.findViewById(id).getBackground());
    }

    /**
     * The decor view holds the whole window, so findViewById on it reaches every view of the page.
     */
    static View root(android.app.Activity page) {
        return page.getWindow().getDecorView();
    }

    /** The device reports power on, as after the power frame. */
    static void powerOn(Peripheral device) {
        // Notices that arrive while power is off are ignored, so tests send this before the frames
        // they check.
        device.notify('3', 'D', '1', 0xFF, 0x0A);
    }

    @Test
    public void powerSendsItsFrameAndTheNoticeShowsItOn() {
        MainActivity page = device.openControlPage();
        // The status request goes out about once a second, so two writes within await's eight
        // seconds show that it repeats.
        assertTrue("status request every second", device.awaitWritten(Constants.commandFrame26, 2));

        page.findViewById(R.id.btn_power).performClick();
        assertTrue(device.awaitWritten(Constants.commandFrame2, 1));
        powerOn(device);
        assertEquals(R.mipmap.on_power_icon, image(root(page), R.id.btn_power));
        // The notice also sets the static powerOn flag, which closeAll resets between tests.
        assertTrue(MainActivity.powerOn);
    }

    @Test
    public void statusAnswerSetsEveryIconAndButtonsSendByTheirState() {
        MainActivity page = device.openControlPage();
        View v = root(page);
        powerOn(device);
        // 1V, 4V and 4H on; receiver and slope on, low sensitivity off
        device.notify('2', '9', 0x40 | 0x01 | 0x04 | 0x10, 0x30 | 0x04 | 0x01, 0x0A);
        assertEquals(R.mipmap.on_v1_icon, image(v, R.id.btn_oneV));
        assertEquals(R.mipmap.off_v2_icon, image(v, R.id.btn_twoV));
        assertEquals(R.mipmap.on_v4_icon, image(v, R.id.btn_fourV));
        assertEquals(R.mipmap.off_h1_icon, image(v, R.id.btn_oneH));
        assertEquals(R.mipmap.on_h4_icon, image(v, R.id.btn_fourH));
        assertEquals(R.mipmap.on_receiver_icon, image(v, R.id.btn_receiver));
        assertEquals(R.mipmap.off_low_sensitivity_icon, image(v, R.id.btn_low_sensitivity));
        assertEquals(R.mipmap.on_fixed_icon, image(v, R.id.btn_fixed_mode));

        // The button sends its off frame because the last status reported 1V on.
        page.findViewById(R.id.btn_oneV).performClick();
        assertTrue("1V on sends its off frame", device.awaitWritten(Constants.commandFrame3, 1));
        // A status with 1V off: the icon follows and the button is enabled again for the next
        // press.
        device.notify('2', '9', 0x40, 0x30, 0x0A);
        assertEquals(R.mipmap.off_v1_icon, image(v, R.id.btn_oneV));
        assertTrue(page.findViewById(R.id.btn_oneV).isEnabled());
        page.findViewById(R.id.btn_oneV).performClick();
        assertTrue("1V off sends its on frame", device.awaitWritten(Constants.commandFrame4, 1));
    }

    @Test
    public void noticesSetTheTopStatusAndAnErrorAnswerShowsItsMessage() {
        MainActivity page = device.openControlPage();
        View v = root(page);
        powerOn(device);
        // Three notices in one value: battery, action mode and temperature alert, each five bytes
        // ending in 0x0A.
        device.notify('3', 'A', '3', 0xFF, 0x0A, '3', 'B', '1', 0xFF, 0x0A, '3', 'C', '1', 0xFF, 0x0A);
        assertEquals(R.mipmap.most_battery_icon, background(v, R.id.iv_battery));
        assertEquals(R.mipmap.levelling_icon, background(v, R.id.iv_action_mode));
        assertNotNull("levelling flashes", page.findViewById(R.id.iv_action_mode).getAnimation());
        assertEquals(R.mipmap.warning_icon, background(v, R.id.iv_error));
        TextView status = page.findViewById(R.id.tv_error);
        assertEquals("Temperature alert", status.getText().toString());

        device.notify('3', 'B', '2', 0xFF, 0x0A);
        assertEquals(R.mipmap.out_of_range_icon, background(v, R.id.iv_action_mode));
        // An error answer appends its message to the alert text.
        device.notify('2', '9', '1', '3', 0x0A);
        assertEquals("Temperature alertError: invalid value", status.getText().toString());
        device.notify('3', 'C', '0', 0xFF, 0x0A);
        // The same notice with '0' removes the warning, leaving no background.
        assertEquals(0, background(v, R.id.iv_error));
    }

    @Test
    public void malformedValuesAndNoticesWhilePowerIsOffAreIgnored() {
        MainActivity page = device.openControlPage();
        View v = root(page);
        // Sent before power is on, so it must leave the battery icon empty.
        device.notify('3', 'A', '3', 0xFF, 0x0A);
        assertEquals("battery notice while power is off", 0, background(v, R.id.iv_battery));
        powerOn(device);
        // Each of these breaks the frame shape: a missing end byte, a wrong end byte, or an
        // unknown first byte; none may change an icon.
        device.notify('3', 'A', '3', 0xFF);
        device.notify('2', '9', 0x41, 0x30, 0xFF);
        device.notify('4', 'A', '3', 0xFF, 0x0A);
        assertEquals(0, background(v, R.id.iv_battery));
        assertEquals(R.mipmap.off_v1_icon, image(v, R.id.btn_oneV));
        device.notify('2', '9', 0x41, 0x20, 0x0A);
        assertEquals("status without its marker bits", R.mipmap.off_v1_icon, image(v, R.id.btn_oneV));
        // The power-off notice clears both the static flag and the power icon.
        device.notify('3', 'D', '0', 0xFF, 0x0A);
        assertFalse(MainActivity.powerOn);
        assertEquals(R.mipmap.off_power_icon, image(v, R.id.btn_power));
    }

    @Test
    public void powerOffGuardAndNoResponseTimeout() {
        MainActivity page = device.openControlPage();
        // Power is off, so the press shows the dialog and writes nothing.
        page.findViewById(R.id.btn_oneV).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Turn the power on first.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, device.count(Constants.commandFrame4));

        powerOn(device);
        page.findViewById(R.id.btn_twoV).performClick();
        // The frame is written but never answered, so the page times out, shows the toast and
        // enables the button again.
        assertTrue(device.awaitWritten(Constants.commandFrame5, 1));
        assertTrue(await(() -> ShadowToast.showedToast("No response from the device")));
        assertTrue(page.findViewById(R.id.btn_twoV).isEnabled());
    }

    @Test
    public void noNoticeLeadsBackToTheListAndALostLinkReconnectsOnAPress() {
        MainActivity page = device.openControlPage();
        View v = root(page);
        powerOn(device);
        device.notify('2', '9', 0x40 | 0x01, 0x30 | 0x04, 0x0A);
        // Losing the link puts the icons back to off, as if no status had arrived.
        device.drop();
        assertEquals(R.mipmap.off_v1_icon, image(v, R.id.btn_oneV));
        assertEquals(R.mipmap.off_receiver_icon, image(v, R.id.btn_receiver));
        assertEquals(R.mipmap.off_power_icon, image(v, R.id.btn_power));
        assertFalse(ConnectActivity.connected);

        // The press finds no link and reconnects, which accept() answers.
        page.findViewById(R.id.btn_oneV).performClick();
        device.accept();
        assertTrue("a press reconnects", ConnectActivity.connected);

        // Setting the counter to 60 reaches the no-notice limit without waiting a minute; the
        // dialog is then awaited.
        MainActivity.noticeCounter = 60;
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No notice from the device for 60 seconds. Back to the device list.",
                shadowOf(dialog).getMessage().toString());
        // The positive button starts the device list and finishes the control page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Peripheral.startedIntent(ConnectActivity.class);
        assertTrue(page.isFinishing());
    }
}
