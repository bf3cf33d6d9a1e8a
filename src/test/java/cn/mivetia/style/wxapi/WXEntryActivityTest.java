/*
 * Checks that WeChat can open both callback activities: each must be declared and exported,
 * because WeChat, a different app, starts it by explicit class name. Each must also build and run
 * onCreate from that intent.
 */
package cn.mivetia.style.wxapi;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatCanOpenBothCallbacks() {
        for (Class<?> callback : new Class<?>[] {WXEntryActivity.class, WXPayEntryActivity.class}) {
            Intent intent = new Intent().setClassName("cn.mivetia.style", callback.getName());
            // resolveActivity gives null for an activity missing from the manifest, so the chained
            // field access then fails the test.
            assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
            assertNotNull(Robolectric.buildActivity(callback.asSubclass(android.app.Activity.class), intent).create().get());
        }
    }
}
