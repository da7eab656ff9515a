/*
 * Tests the app under Robolectric: the volume-key accessibility service, the main activity's
 * titles and the manifest's service entry. Key events go straight into the service's onKeyEvent,
 * and the paused main looper is advanced by hand so timed behaviour is checked at exact delays. A
 * shadow AudioManager records the volume call instead of making it.
 */
package com.milator.app;

import static android.content.Intent.*;
import static android.media.AudioManager.*;
import static android.view.KeyEvent.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.*;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Audio.class)
public class AppTest {

    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        /**
         * Static, so it persists across test methods; a test asserting it stays null must clear it
         * first.
         */
        static String call;

        @Implementation
        protected void adjustSuggestedStreamVolume(int direction, int stream, int flags) {
            // Packs all three arguments into one string so a single comparison checks them.
            call = direction + "," + stream + "," + flags;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final VolumeKeyService service = Robolectric.setupService(VolumeKeyService.class);

    private boolean volumeUp(int action, int repeat) {
        return service.onKeyEvent(new KeyEvent(0, 0, action, KEYCODE_VOLUME_UP, repeat));
    }

    private void hold(long ms) {
        // Runs only main-looper tasks due within the given time, so delayed callbacks fire when
        // the test chooses.
        idleMainLooper(ms, MILLISECONDS);
    }

    @Test
    public void shortPressRaisesVolume() {
        assertTrue(volumeUp(ACTION_DOWN, 0));
        assertTrue(volumeUp(ACTION_UP, 0));
        // Waits past any long-press delay to show that a quick release gives only the volume
        // change and no activity.
        hold(1000);
        assertEquals(ADJUST_RAISE + "," + USE_DEFAULT_STREAM_TYPE + "," + FLAG_SHOW_UI, Audio.call);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Volume-down is not consumed, so it passes on to the system.
        assertFalse(service.onKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void longPressOpensPaloanVoice() {
        Audio.call = null;
        volumeUp(ACTION_DOWN, 0);
        // 400 ms plus the 300 ms below makes 700 ms since the first down; restarting on the repeat
        // would leave only 300 ms.
        hold(400);
        assertTrue(volumeUp(ACTION_DOWN, 1)); // 连发不重新计时
        hold(300);
        assertEquals(40, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        var open = shadowOf(app).getNextStartedActivity();
        assertEquals(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
        hold(400); // 仍按住
        assertTrue(volumeUp(ACTION_UP, 0));
        // Releasing after a long press must not also change the volume.
        assertNull(Audio.call);
        assertEquals("paloan-voice", Robolectric.buildActivity(MainActivity.class, open).setup().get().getTitle());
        volumeUp(ACTION_DOWN, 0);
        // Interrupting mid-press must cancel the pending long press, checked a full second later.
        service.onInterrupt();
        hold(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void linksSwitchPages() throws Exception {
        var launch = pm.getLaunchIntentForPackage("com.milator.app");
        assertNotNull(launch);
        var main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The launcher intent carries no data, so the title stays the app label.
        assertEquals("Milator", main.get().getTitle());
        main.newIntent(parseUri("milator://go/settings", 0));
        assertEquals("settings", main.get().getTitle());
    }

    @Test
    public void manifestDeclaresService() throws Exception {
        // Builds the service info, including its meta-data, from the first service that answers
        // the accessibility service action.
        var info = new AccessibilityServiceInfo(pm.queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService"), PackageManager.GET_META_DATA).get(0), app);
        assertEquals("com.milator.app/.VolumeKeyService", info.getId());
        assertNotEquals(0, info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS);
        assertNotEquals(0, info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS);
        // The manifest must grant VIBRATE, which the long-press feedback uses.
        assertEquals(PackageManager.PERMISSION_GRANTED, pm.checkPermission("android.permission.VIBRATE", "com.milator.app"));
    }
}
