/*
 * Checks ShareHelper.shareTo against Robolectric's recorded started activities. With empty package
 * and class names the call succeeds and starts a chooser around an ACTION_SEND text/plain intent
 * carrying the text argument. A named package that is not installed makes the call return false.
 * Once that package is installed, sharing to one of its classes starts ACTION_SEND directly, with
 * no chooser.
 */
package com.lorsalix.myreader.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareHelperTest {
    @Test
    public void sharesTextThroughAChooserAndRefusesAMissingApp() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(ShareHelper.shareTo(app, "", "", null, "好书推荐", "分享"));
        // Pops the most recent activity intent recorded by the shadow application. Here that is
        // the chooser, and the real share intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("好书推荐", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());

        // No package is installed in this test, so the named target is missing and shareTo returns
        // false without starting anything.
        assertFalse(ShareHelper.shareTo(app, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", null, "x", "y"));
    }

    @Test
    public void textForTheTimelineIsSentAsText() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Only a PackageInfo is registered, with no activity resolving to the given class name,
        // and that is enough for shareTo to return true below.
        shadowOf(app.getPackageManager()).installPackage(wechat);

        assertTrue(ShareHelper.shareTo(app, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", null, "好书推荐", "分享"));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("好书推荐", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
