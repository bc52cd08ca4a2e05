/*
 * Drives AudioEffectService as the device would. A broadcast is sent, the main looper is idled so
 * the manifest receiver runs, and the service intent it started is run as a start command on a
 * newly built service. Results are read from Settings.System, the AudioManager "xloud_enabled"
 * parameter, sticky and recorded status broadcasts, and the PostAudioEffect reached by reflection
 * through the service's static adapter. Tests that need a starting state write settings before
 * boot(), and tests that count sent statuses clear recorded broadcasts after it.
 */
package com.sonyericsson.audioeffectservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.provider.Settings;

import com.velnenor.audioeffect.PostAudioEffect;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job starts as on a phone: a broadcast reaches the manifest's receiver, and the service
 * intent that it starts is run. The service's adapter, and so its effect, outlives each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEffectServiceTest {
    private static final String XLOUD_ENABLED = "com.sonyericsson.xloud_enabled";
    private static final String CLEARPHASE_ENABLED = "com.velnenor.clearphase_enabled";
    /**
     * There are two action prefixes: XLOUD requests and statuses exist under both NEW and OLD,
     * while CLEARPHASE ones exist only under NEW.
     */
    private static final String NEW = "com.velnenor.audioeffect.intent.";
    private static final String OLD = "com.sonyericsson.audioeffectservice.intent.";
    private static final String XLOUD_REQUEST = NEW + "action.XLOUD_REQUEST";
    private static final String XLOUD_STATUS = NEW + "action.XLOUD_STATUS";
    private static final String XLOUD_EXTRA = NEW + "extra.XLOUD_STATUS";
    private static final String OLD_XLOUD_REQUEST = OLD + "action.XLOUD_REQUEST";
    private static final String OLD_XLOUD_STATUS = OLD + "action.XLOUD_STATUS";
    private static final String OLD_XLOUD_EXTRA = OLD + "extra.XLOUD_STATUS";
    private static final String CLEARPHASE_REQUEST = NEW + "action.CLEARPHASE_REQUEST";
    private static final String CLEARPHASE_STATUS = NEW + "action.CLEARPHASE_STATUS";
    private static final String CLEARPHASE_EXTRA = NEW + "extra.CLEARPHASE_STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Fails unless the broadcast started AudioEffectService. getNextStartedService removes that
     * intent from the queue, so each call consumes one start, and if nothing was started, started
     * is null and getComponent throws.
     */
    private AudioEffectService deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Broadcast receivers run on the main looper, so without idling no service would have been
        // started yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioEffectService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 are passed, so the service sees the intent the receiver built,
        // extras included.
        return Robolectric.buildService(AudioEffectService.class, started).create().startCommand(0, 1).get();
    }

    private AudioEffectService boot() {
        return deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * The value is sent as an int extra; the tests use 0 and 1 as the two states, and 2 as a value
     * outside them.
     */
    private void request(String action, String extra, int value) {
        deliver(new Intent(action).putExtra(extra, value));
    }

    /**
     * Passing null to get works because the adapter field is static. The result is null once the
     * adapter has released and dropped its effect.
     */
    private static PostAudioEffect effect() throws ReflectiveOperationException {
        Field adapter = AudioEffectService.class.getDeclaredField("mPostAudioEffectAdapter");
        adapter.setAccessible(true);
        Field effect = PostAudioEffectAdapter.class.getDeclaredField("mPostAudioEffect");
        effect.setAccessible(true);
        return (PostAudioEffect) effect.get(adapter.get(null));
    }

    /**
     * getParameter fills a one-element array and its return status is ignored, so a failed read
     * returns 0.
     */
    private static int parameter(PostAudioEffect effect, int param) {
        int[] value = new int[1];
        effect.getParameter(param, value);
        return value[0];
    }

    private int setting(String name) {
        // The default of -1 separates a setting that was never written from a saved 0 or 1.
        return Settings.System.getInt(resolver, name, -1);
    }

    private String xloudParameter() {
        // Returns what the service last set for the key, as "true" or "false".
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getParameter("xloud_enabled");
    }

    /** The sticky status that a receiver registering now gets. */
    private int status(String action, String extra) {
        // A null receiver only fetches the current sticky intent. If none exists, the call returns
        // null and getIntExtra throws instead of returning -1.
        return app.registerReceiver(null, new IntentFilter(action)).getIntExtra(extra, -1);
    }

    /** The last status sent since the broadcasts were cleared, or -1 if none was. */
    private int sent(String action, String extra) {
        int value = -1;
        // Broadcasts are listed in send order, so the last match wins: if 1 and then 0 were sent,
        // the result is 0.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                value = intent.getIntExtra(extra, -1);
            }
        }
        return value;
    }

    /**
     * Checks every place the XLOUD state lives, under both prefixes. The effect is disabled
     * because CLEARPHASE is also off after boot, and the effect is enabled only while at least one
     * feature is on.
     */
    private void assertXLoudOff() throws ReflectiveOperationException {
        assertEquals(0, setting(XLOUD_ENABLED));
        assertEquals("false", xloudParameter());
        assertEquals(0, status(XLOUD_STATUS, XLOUD_EXTRA));
        assertEquals(0, status(OLD_XLOUD_STATUS, OLD_XLOUD_EXTRA));
        assertEquals(0, parameter(effect(), PostAudioEffect.PARAM_XLOUD));
        assertFalse(effect().getEnabled());
    }

    @Test
    public void bootSavesAndAppliesTheDefaults() throws Exception {
        boot();

        // With no saved values, boot writes the defaults XLOUD 1 and CLEARPHASE 0 and applies them
        // to the effect.
        assertEquals(1, setting(XLOUD_ENABLED));
        assertEquals(0, setting(CLEARPHASE_ENABLED));
        assertEquals(1, parameter(effect(), PostAudioEffect.PARAM_XLOUD));
        assertEquals(0, parameter(effect(), PostAudioEffect.PARAM_CLEARPHASE));
        assertTrue(effect().getEnabled());
        assertEquals("true", xloudParameter());
        assertEquals(1, status(XLOUD_STATUS, XLOUD_EXTRA));
        assertEquals(1, status(OLD_XLOUD_STATUS, OLD_XLOUD_EXTRA));
        assertEquals(0, status(CLEARPHASE_STATUS, CLEARPHASE_EXTRA));
    }

    @Test
    public void xLoudRequestTurnsXLoudOff() throws Exception {
        boot();
        request(XLOUD_REQUEST, XLOUD_EXTRA, 0);
        assertXLoudOff();
    }

    @Test
    public void oldXLoudRequestTurnsXLoudOff() throws Exception {
        boot();
        request(OLD_XLOUD_REQUEST, OLD_XLOUD_EXTRA, 0);
        assertXLoudOff();
    }

    @Test
    public void clearPhaseRequestTurnsClearPhaseOn() throws Exception {
        // Saving XLOUD 0 before boot makes boot apply it instead of the default, so both features
        // start off and the effect is disabled. Turning CLEARPHASE on alone must then enable the
        // effect.
        Settings.System.putInt(resolver, XLOUD_ENABLED, 0);
        boot();
        assertFalse(effect().getEnabled());

        request(CLEARPHASE_REQUEST, CLEARPHASE_EXTRA, 1);

        assertEquals(1, setting(CLEARPHASE_ENABLED));
        assertEquals(1, status(CLEARPHASE_STATUS, CLEARPHASE_EXTRA));
        assertEquals(1, parameter(effect(), PostAudioEffect.PARAM_CLEARPHASE));
        assertTrue(effect().getEnabled());
    }

    @Test
    public void masterResetRestoresTheDefaults() throws Exception {
        Settings.System.putInt(resolver, XLOUD_ENABLED, 0);
        boot();
        // CLEARPHASE is written after boot, so the effect stays disabled; the reset must restore
        // both defaults in the settings and turn the effect on.
        Settings.System.putInt(resolver, CLEARPHASE_ENABLED, 1);
        assertFalse(effect().getEnabled());

        deliver(new Intent("com.sonyericsson.settings.MASTERRESET"));

        assertEquals(1, setting(XLOUD_ENABLED));
        assertEquals(0, setting(CLEARPHASE_ENABLED));
        assertTrue(effect().getEnabled());
    }

    @Test
    public void audioServerDeathRebuildsTheEffectFromTheSettings() throws Exception {
        AudioEffectService service = boot();
        PostAudioEffect old = effect();
        // The settings are changed without any request, so the live effect still holds the boot
        // values, and only a rebuild that reads the settings can produce 0 and 1.
        Settings.System.putInt(resolver, XLOUD_ENABLED, 0);
        Settings.System.putInt(resolver, CLEARPHASE_ENABLED, 1);

        service.binderDied();
        // Runs any work the death handler posted to the main looper before the new effect is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotSame(old, effect());
        // A released effect throws on use, which shows the old effect was released and not merely
        // replaced.
        assertThrows(IllegalStateException.class, old::getEnabled);
        assertEquals(0, parameter(effect(), PostAudioEffect.PARAM_XLOUD));
        assertEquals(1, parameter(effect(), PostAudioEffect.PARAM_CLEARPHASE));
        assertTrue(effect().getEnabled());
        assertEquals("false", xloudParameter());
        assertEquals(1, status(CLEARPHASE_STATUS, CLEARPHASE_EXTRA));
    }

    @Test
    public void badExtrasUnknownActionsAndNullIntentsChangeNothing() throws Exception {
        Settings.System.putInt(resolver, XLOUD_ENABLED, 0);
        boot();
        // Clears the record so that sent() sees only what the four calls below send.
        shadowOf(app).clearBroadcastIntents();

        // Carries no extra, while the next request carries 2, which is neither state.
        deliver(new Intent(XLOUD_REQUEST));
        request(CLEARPHASE_REQUEST, CLEARPHASE_EXTRA, 2);
        // Uses an action the service does not handle, started directly without the receiver.
        Robolectric.buildService(AudioEffectService.class, new Intent("com.example.UNKNOWN")).create().startCommand(0, 1);
        Robolectric.buildService(AudioEffectService.class).create().get().onStartCommand(null, 0, 1);

        assertEquals(0, setting(XLOUD_ENABLED));
        assertEquals(0, setting(CLEARPHASE_ENABLED));
        assertEquals(-1, sent(XLOUD_STATUS, XLOUD_EXTRA));
        assertEquals(-1, sent(CLEARPHASE_STATUS, CLEARPHASE_EXTRA));
        assertFalse(effect().getEnabled());
    }

    @Test
    public void requestsEqualToTheSavedStateSendNothing() {
        // Boot saves XLOUD 1 and CLEARPHASE 0, so both requests below match the saved state.
        boot();
        shadowOf(app).clearBroadcastIntents();

        request(XLOUD_REQUEST, XLOUD_EXTRA, 1);
        request(CLEARPHASE_REQUEST, CLEARPHASE_EXTRA, 0);

        assertEquals(-1, sent(XLOUD_STATUS, XLOUD_EXTRA));
        assertEquals(-1, sent(CLEARPHASE_STATUS, CLEARPHASE_EXTRA));
    }

    @Test
    public void aFailingEffectIsReleasedAndItsSettingSavedOff() throws Exception {
        Settings.System.putInt(resolver, XLOUD_ENABLED, 0);
        boot();
        PostAudioEffect failing = effect();
        // Makes the effect's calls report ERROR_INVALID_OPERATION, so the next setter's
        // checkStatus throws.
        shadowOf(failing).setErrorCode(AudioEffect.ERROR_INVALID_OPERATION);
        shadowOf(app).clearBroadcastIntents();

        request(XLOUD_REQUEST, XLOUD_EXTRA, 1);

        // Although 1 was requested, the service stores 0 and announces 0, leaving the setting
        // matching what the device can do.
        assertEquals(0, setting(XLOUD_ENABLED));
        assertEquals(0, sent(XLOUD_STATUS, XLOUD_EXTRA));
        assertEquals("false", xloudParameter());
        assertNull(effect());
        assertThrows(IllegalStateException.class, failing::getEnabled);

        // Boot builds a new effect because the adapter dropped the failed one; this checks the
        // same path for CLEARPHASE.
        boot();
        failing = effect();
        shadowOf(failing).setErrorCode(AudioEffect.ERROR_INVALID_OPERATION);
        shadowOf(app).clearBroadcastIntents();

        request(CLEARPHASE_REQUEST, CLEARPHASE_EXTRA, 1);

        assertEquals(0, setting(CLEARPHASE_ENABLED));
        assertEquals(0, sent(CLEARPHASE_STATUS, CLEARPHASE_EXTRA));
        assertNull(effect());
        assertThrows(IllegalStateException.class, failing::getEnabled);
    }
}
