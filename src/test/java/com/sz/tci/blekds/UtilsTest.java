/*
 * Exercises the static helpers in Utils: frame checking against every commandFrame constant, the
 * mapping of notice bytes to icons, and the mapping of error bytes to messages. Some helpers also
 * leave results in CommandState, which is read back right after each call, so assertions depend on
 * the order of calls within a test. Toasts raised by refused frames are counted through
 * Robolectric's ShadowToast.
 */
package com.sz.tci.blekds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void everyCommandFrameIsValidAndMalformedFramesAreRefused() throws Exception {
        // Reflection picks up every field of Constants whose name begins with commandFrame, so a
        // new frame constant is checked without editing this test; each must be a static byte
        // array, since get is called with null.
        for (Field f : Constants.class.getDeclaredFields()) {
            if (f.getName().startsWith("commandFrame")) {
                assertTrue(f.getName(), Utils.verifyCommand((byte[]) f.get(null)));
            }
        }
        // No format-error toast may have appeared while the valid frames were checked.
        assertFalse(ShadowToast.showedToast("Command format error"));
        assertFalse(Utils.verifyCommand(null));
        assertFalse(Utils.verifyCommand(new byte[0]));
        // Each malformed frame differs from a common pattern in one way: this one lacks its last
        // byte, the next has a different first byte, and the one after ends in 0x0B instead of
        // 0x0A.
        assertFalse(Utils.verifyCommand(new byte[]{49, 49, 48, (byte) 0xFF}));
        assertFalse(Utils.verifyCommand(new byte[]{50, 49, 48, (byte) 0xFF, 0x0A}));
        assertFalse(Utils.verifyCommand(new byte[]{49, 49, 48, (byte) 0xFF, 0x0B}));
        // Five refused inputs above and five toasts in total, so each refusal, null and empty
        // included, shows exactly one toast and the valid frames in the loop show none.
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void noticeValuesChooseTheirIconsAndTexts() {
        assertEquals(R.mipmap.rare_battery_icon, Utils.getBatteryIcon((byte) '0'));
        assertEquals(R.mipmap.some_battery_icon, Utils.getBatteryIcon((byte) '1'));
        assertEquals(R.mipmap.many_battery_icon, Utils.getBatteryIcon((byte) '2'));
        assertEquals(R.mipmap.most_battery_icon, Utils.getBatteryIcon((byte) '3'));
        // A value outside '0' to '3' yields 0 rather than a resource id.
        assertEquals(0, Utils.getBatteryIcon((byte) '4'));
        assertEquals(R.mipmap.levelling_icon, Utils.getCorrectionIcon((byte) '1'));
        assertEquals(R.mipmap.out_of_range_icon, Utils.getCorrectionIcon((byte) '2'));
        assertEquals(0, Utils.getCorrectionIcon((byte) '0'));

        assertEquals(R.mipmap.warning_icon, Utils.getAlertIcon((byte) '5'));
        // The byte '5' has char code 53, the number carried in the alert text, trailing space
        // included; the following '0' clears the text to empty.
        assertEquals("Alert (code 53) ", CommandState.getAlertText());
        assertEquals(0, Utils.getAlertIcon((byte) '0'));
        assertEquals("", CommandState.getAlertText());

        assertEquals(R.mipmap.on_power_icon, Utils.getPowerIcon((byte) '1'));
        // '7' is neither '0' nor '1', so the off icon comes back, but isPowerOn still holds true
        // from the '1' before; these three calls must stay in this order.
        assertEquals("an unknown value shows off but keeps the state", R.mipmap.off_power_icon, Utils.getPowerIcon((byte) '7'));
        assertTrue(CommandState.isPowerOn());
        assertEquals(R.mipmap.off_power_icon, Utils.getPowerIcon((byte) '0'));
        assertFalse(CommandState.isPowerOn());
    }

    @Test
    public void errorCodesHaveTheirMessages() {
        String[] expected = {"Error: unknown command type", "Error: invalid command", "Error: invalid value",
                "Error: device abnormality", "Error: connection failed", "Error: connection lost"};
        for (int i = 0; i < expected.length; i++) {
            // '1' + i runs through '1' to '6', matching the six messages in order; '7' lies past
            // them and gives an empty string.
            assertEquals(expected[i], Utils.getErrorMessage((byte) ('1' + i)));
        }
        assertEquals("", Utils.getErrorMessage((byte) '7'));
    }
}
