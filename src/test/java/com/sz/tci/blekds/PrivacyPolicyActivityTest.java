/*
 * Drives the privacy policy screen through Robolectric. It is opened on top of a StartActivity
 * instance, and the test checks its version label, the start of its policy text, and that each
 * button finishes it with its own result code.
 */
package com.sz.tci.blekds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    /**
     * Calls Peripheral.closeAll after each test, so what one test opened through Peripheral is not
     * carried into the next.
     */
    @After
    public void tearDown() {
        Peripheral.closeAll();
    }

    @Test
    public void agreeAndDisagreeAnswerTheCaller() {
        Peripheral.open(StartActivity.class, null);
        PrivacyPolicyActivity policy = Peripheral.open(PrivacyPolicyActivity.class, null);
        assertEquals("Ver 1.0", ((TextView) policy.findViewById(R.id.version)).getText().toString());
        assertTrue(((TextView) policy.findViewById(R.id.user_protocol_tv)).getText().toString().startsWith("Privacy policy\n\n"));
        policy.findViewById(R.id.btn_agree).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());

        // A fresh instance is needed for the disagree case because the first one is already
        // finishing after agree; the expected result code flips to RESULT_CANCELED.
        policy = Peripheral.open(PrivacyPolicyActivity.class, null);
        policy.findViewById(R.id.btn_disagree).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(policy).getResultCode());
    }
}
