/*
 * Keeps one PostAudioEffect and two on/off values in Settings.System in step, picking an action by
 * the intent's action string. Boot loads the stored values, or seeds them from system-property
 * defaults, and applies them. A request action carrying 0 or 1 changes one value, and master reset
 * writes the defaults. Each apply step sets the effect, sends a sticky status broadcast and
 * reports success. On failure it releases the shared effect, sends off, and the caller stores
 * false. After any save, setPostAudioEffectEnabled switches the whole effect on if either stored
 * value is nonzero.
 */
package com.sonyericsson.audioeffectservice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.velnenor.audioeffect.PostAudioEffect;

/**
 * AduioEffect adapter.
 */
public final class PostAudioEffectAdapter {
    /** Tag for this class. */
    private static final String TAG = "PostAudioEffectAdapter";

    /**
     * intent name to say boot complete.
     */
    public static final String INTENT_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /**
     * intent name to say master reset.
     */
    private static final String MASTER_RESET = "com.sonyericsson.settings.MASTERRESET";

    /**
     * intent name of xloud.
     */
    private static final String INTENT_XLOUD_REQUEST = "com.velnenor.audioeffect.intent.action.XLOUD_REQUEST";
    /**
     * A second request action with its own extra key, handled exactly like INTENT_XLOUD_REQUEST;
     * sendXLoudBroadcast sends status under both action names.
     */
    private static final String INTENT_XLOUD_REQUEST_OLD = "com.sonyericsson.audioeffectservice.intent.action.XLOUD_REQUEST";
    private static final String INTENT_XLOUD_STATUS = "com.velnenor.audioeffect.intent.action.XLOUD_STATUS";
    private static final String INTENT_XLOUD_STATUS_OLD = "com.sonyericsson.audioeffectservice.intent.action.XLOUD_STATUS";
    private static final String INTENT_EXTRA_XLOUD_STATUS = "com.velnenor.audioeffect.intent.extra.XLOUD_STATUS";
    private static final String INTENT_EXTRA_XLOUD_STATUS_OLD = "com.sonyericsson.audioeffectservice.intent.extra.XLOUD_STATUS";
    private static final String XLOUD_PRODUCT_DEFAULT = "ro.semc.xloud.default_setting";
    private static final String XLOUD_ENABLED = "com.sonyericsson.xloud_enabled";
    /**
     * The boolean is appended as text, giving "xloud_enabled=true" or "xloud_enabled=false" for
     * AudioManager.setParameters.
     */
    private static final String XLOUD_PARAMETER = "xloud_enabled=";
    /**
     * Read once when the class loads; true if the system property is absent.
     */
    private static final boolean XLOUD_DEFAULT = SystemProperties.getBoolean(XLOUD_PRODUCT_DEFAULT, true);

    private static final String INTENT_CLEARPHASE_REQUEST = "com.velnenor.audioeffect.intent.action.CLEARPHASE_REQUEST";
    private static final String INTENT_CLEARPHASE_STATUS = "com.velnenor.audioeffect.intent.action.CLEARPHASE_STATUS";
    private static final String INTENT_EXTRA_CLEARPHASE_STATUS = "com.velnenor.audioeffect.intent.extra.CLEARPHASE_STATUS";
    private static final String CLEARPHASE_PRODUCT_DEFAULT = "ro.semc.cp.default_setting";
    private static final String CLEARPHASE_ENABLED = "com.velnenor.clearphase_enabled";
    /**
     * Unlike the XLoud default, this falls back to false when the property is absent.
     */
    private static final boolean CLEARPHASE_DEFAULT = SystemProperties.getBoolean(CLEARPHASE_PRODUCT_DEFAULT, false);

    /**
     * Shared by both effects; null after a failed creation or after either set method fails, and
     * recreated on demand by most entry points.
     */
    private PostAudioEffect mPostAudioEffect = null;

    /**
     * The service holds this adapter in a static field, so the effect is created when that class
     * initializes, before any intent arrives.
     */
    public PostAudioEffectAdapter() {
        createPostAudioEffect();
    }

    public void execute(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "intent is null");
        } else if (INTENT_BOOT_COMPLETED.equals(intent.getAction())) {
            loadFromSystemSettings(context);
        } else if (INTENT_XLOUD_REQUEST.equals(intent.getAction())) {
            // -1 stands for a missing extra and is then rejected by the range check below.
            int xloud = intent.getIntExtra(INTENT_EXTRA_XLOUD_STATUS, -1);

            if (xloud != 0 && xloud != 1) {
                Log.e(TAG, "Illegal intent extra value xLoud");
            } else {
                setXLoudEnableAndSaveToSystemSettings(context, xloud != 0);
            }
        } else if (INTENT_XLOUD_REQUEST_OLD.equals(intent.getAction())) {
            int xloud = intent.getIntExtra(INTENT_EXTRA_XLOUD_STATUS_OLD, -1);

            if (xloud != 0 && xloud != 1) {
                Log.e(TAG, "Illegal intent extra value xLoud");
            } else {
                setXLoudEnableAndSaveToSystemSettings(context, xloud != 0);
            }
        } else if (INTENT_CLEARPHASE_REQUEST.equals(intent.getAction())) {
            int clearphase = intent.getIntExtra(INTENT_EXTRA_CLEARPHASE_STATUS, -1);

            if (clearphase != 0 && clearphase != 1) {
                Log.e(TAG, "Illegal intent extra value ClearPhase");
            } else {
                setClearPhaseEnabledAndSaveToSystemSettings(context, clearphase != 0);
            }
        } else if (MASTER_RESET.equals(intent.getAction())) {
            // Writes the defaults without calling the set methods, so the effect parameters and
            // status broadcasts are not updated; each save only re-evaluates the overall enable.
            saveToSystemSettings(context, XLOUD_ENABLED, XLOUD_DEFAULT);
            saveToSystemSettings(context, CLEARPHASE_ENABLED, CLEARPHASE_DEFAULT);
        } else {
            Log.e(TAG, "Illegal intent action");
        }
    }

    /**
     * Seed writes use putInt directly and skip the enable update, which is done once at the end
     * after both values are applied.
     */
    private void loadFromSystemSettings(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean enabled_xloud = false;
        boolean enabled_clearphase = false;

        try {
            enabled_xloud = (Settings.System.getInt(contentResolver, XLOUD_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            enabled_xloud = XLOUD_DEFAULT;
            Settings.System.putInt(contentResolver, XLOUD_ENABLED, (enabled_xloud ? 1 : 0));
        }

        try {
            enabled_clearphase = (Settings.System.getInt(contentResolver, CLEARPHASE_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            enabled_clearphase = CLEARPHASE_DEFAULT;
            Settings.System.putInt(contentResolver, CLEARPHASE_ENABLED, (enabled_clearphase ? 1 : 0));
        }

        if (mPostAudioEffect == null) {
            createPostAudioEffect();
        }

        // XLoud runs first; if it fails, the effect is released and nulled, so the ClearPhase call
        // also fails and both settings end up stored as false.
        if (!setXLoudEnabledAndParameters(context, enabled_xloud)) {
            saveToSystemSettings(context, XLOUD_ENABLED, false);
        }
        if (!setClearPhaseEnabledAndParameters(context, enabled_clearphase)) {
            saveToSystemSettings(context, CLEARPHASE_ENABLED, false);
        }
        setPostAudioEffectEnabled(context);
    }

    /**
     * Does nothing when the request equals the stored value, or the default if none is stored. For
     * example, stored 1 and request 1 send no broadcast and write nothing.
     */
    private void setXLoudEnableAndSaveToSystemSettings(Context context, boolean enabled) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean enabled_xloud = false;

        try {
            enabled_xloud = (Settings.System.getInt(contentResolver, XLOUD_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            enabled_xloud = XLOUD_DEFAULT;
        }

        if (enabled_xloud != enabled) {
            if (mPostAudioEffect == null) {
                createPostAudioEffect();
            }

            // A failed set stores false whatever was requested, so the setting matches what the
            // effect actually holds.
            if (!setXLoudEnabledAndParameters(context, enabled)) {
                saveToSystemSettings(context, XLOUD_ENABLED, false);
            } else {
                saveToSystemSettings(context, XLOUD_ENABLED, enabled);
            }
        }
    }

    private void setClearPhaseEnabledAndSaveToSystemSettings(Context context, boolean enabled) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean enabled_clearphase = false;

        try {
            enabled_clearphase = (Settings.System.getInt(contentResolver, CLEARPHASE_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            enabled_clearphase = CLEARPHASE_DEFAULT;
        }

        if (enabled_clearphase != enabled) {
            if (mPostAudioEffect == null) {
                createPostAudioEffect();
            }

            if (!setClearPhaseEnabledAndParameters(context, enabled)) {
                saveToSystemSettings(context, CLEARPHASE_ENABLED, false);
            } else {
                saveToSystemSettings(context, CLEARPHASE_ENABLED, enabled);
            }
        }
    }

    /**
     * Every save also re-evaluates the overall enable from both stored values.
     */
    private void saveToSystemSettings(Context context, String type, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), type, (enabled ? 1 : 0));
        setPostAudioEffectEnabled(context);
    }

    private void sendXLoudBroadcast(Context context, boolean enabled) {
        Intent intent = new Intent(INTENT_XLOUD_STATUS);
        intent.putExtra(INTENT_EXTRA_XLOUD_STATUS, (enabled ? 1 : 0));
        // Sticky, so receivers registered later still get the latest status.
        context.sendStickyBroadcast(intent);

        Intent intent_old = new Intent(INTENT_XLOUD_STATUS_OLD);
        intent_old.putExtra(INTENT_EXTRA_XLOUD_STATUS_OLD, (enabled ? 1 : 0));
        context.sendStickyBroadcast(intent_old);
    }

    private void sendClearPhaseBroadcast(Context context, boolean enabled) {
        Intent intent = new Intent(INTENT_CLEARPHASE_STATUS);
        intent.putExtra(INTENT_EXTRA_CLEARPHASE_STATUS, (enabled ? 1 : 0));
        context.sendStickyBroadcast(intent);
    }

    /**
     * Unlike loadFromSystemSettings, always replaces the effect because the earlier one belonged
     * to the audio server that died. Missing values are seeded through saveToSystemSettings, which
     * updates the old effect before it is recreated.
     */
    public void recreateObject(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean enabled_xloud = false;
        boolean enabled_clearphase = false;

        try {
            enabled_xloud = (Settings.System.getInt(contentResolver, XLOUD_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            enabled_xloud = XLOUD_DEFAULT;
            saveToSystemSettings(context, XLOUD_ENABLED, enabled_xloud);
        }

        try {
            enabled_clearphase = (Settings.System.getInt(contentResolver, CLEARPHASE_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            enabled_clearphase = CLEARPHASE_DEFAULT;
            saveToSystemSettings(context, CLEARPHASE_ENABLED, enabled_clearphase);
        }

        createPostAudioEffect();
        if (!setXLoudEnabledAndParameters(context, enabled_xloud)) {
            saveToSystemSettings(context, XLOUD_ENABLED, false);
        }
        if (!setClearPhaseEnabledAndParameters(context, enabled_clearphase)) {
            saveToSystemSettings(context, CLEARPHASE_ENABLED, false);
        }
        setPostAudioEffectEnabled(context);
    }

    /**
     * Releases any current effect before creating a new one; a RuntimeException from the
     * constructor leaves the field null, and later set calls then fail.
     */
    private void createPostAudioEffect() {
        if (mPostAudioEffect != null) {
            mPostAudioEffect.release();
            mPostAudioEffect = null;
        }

        try {
            mPostAudioEffect = new PostAudioEffect(0, 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "createPostAudioEffect : " + e);
            mPostAudioEffect = null;
        }
    }

    private boolean setXLoudEnabledAndParameters(Context context, boolean enabled) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean isXLoudSet = false;

        // Only these three exception types count as failure; any other exception propagates to the
        // caller.
        if (mPostAudioEffect != null) {
            try {
                mPostAudioEffect.setXLoud(enabled);
                am.setParameters(XLOUD_PARAMETER + enabled);
                sendXLoudBroadcast(context, enabled);

                isXLoudSet = true;
            } catch (IllegalArgumentException e) {
                isXLoudSet = false;
            } catch (UnsupportedOperationException e) {
                isXLoudSet = false;
            } catch (IllegalStateException e) {
                isXLoudSet = false;
            }
        }

        // Failure tears down the shared effect, so ClearPhase also stops working until the effect
        // is recreated.
        if (!isXLoudSet) {
            if (mPostAudioEffect != null) {
                mPostAudioEffect.setEnabled(false);
                mPostAudioEffect.release();
                mPostAudioEffect = null;
            }

            // Runs even when no effect existed, so the audio parameter and listeners both see
            // XLoud as off.
            am.setParameters(XLOUD_PARAMETER + "false");
            sendXLoudBroadcast(context, false);
        }

        return isXLoudSet;
    }

    /**
     * Same pattern as the XLoud method, but with no AudioManager parameter and a single broadcast.
     */
    private boolean setClearPhaseEnabledAndParameters(Context context, boolean enabled) {
        boolean isClearPhaseSet = false;

        if (mPostAudioEffect != null) {
            try {
                mPostAudioEffect.setClearPhase(enabled);
                sendClearPhaseBroadcast(context, enabled);

                isClearPhaseSet = true;
            } catch (IllegalArgumentException e) {
                isClearPhaseSet = false;
            } catch (UnsupportedOperationException e) {
                isClearPhaseSet = false;
            } catch (IllegalStateException e) {
                isClearPhaseSet = false;
            }
        }

        // The broadcast of 0 goes out even when no effect existed.
        if (!isClearPhaseSet) {
            if (mPostAudioEffect != null) {
                mPostAudioEffect.setEnabled(false);
                mPostAudioEffect.release();
                mPostAudioEffect = null;
            }

            sendClearPhaseBroadcast(context, false);
        }

        return isClearPhaseSet;
    }

    /**
     * Turns the effect on when either stored value is nonzero. For example, XLoud 0 and ClearPhase
     * 1 give setEnabled(true), while both 0 give false.
     */
    private void setPostAudioEffectEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean enabled_xloud = false;
        boolean enabled_clearphase = false;

        // Returns without action when no effect exists, so a save made after a failure changes
        // only the stored value.
        if (mPostAudioEffect == null) {
            Log.e(TAG, "setPostAudioEffectEnabled null!");
            return;
        }

        try {
            enabled_xloud = (Settings.System.getInt(contentResolver, XLOUD_ENABLED) != 0);
            enabled_clearphase = (Settings.System.getInt(contentResolver, CLEARPHASE_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            // If either value is missing, the effect is switched off rather than left in its
            // previous state.
            mPostAudioEffect.setEnabled(false);
            Log.e(TAG, "setPostAudioEffectEnabled SettingNotFoundException!");
            return;
        }

        if (!enabled_xloud && !enabled_clearphase) {
            mPostAudioEffect.setEnabled(false);
        } else {
            mPostAudioEffect.setEnabled(true);
        }
    }
}
