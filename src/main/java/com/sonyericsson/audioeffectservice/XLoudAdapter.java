package com.sonyericsson.audioeffectservice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.sonyericsson.audioeffect.XLoud;

/**
 * Adapter class which is specific for XLoud
 */
public final class XLoudAdapter {

    /**
     * Class specific logging tag
     */
    private static final String TAG = "XLoudAdapter";

    /**
     * Action intent for XLoud requests
     */
    private static final String INTENT_XLOUD_REQUEST =
            "com.sonyericsson.audioeffectservice.intent.action.XLOUD_REQUEST";

    /**
     * Action intent for XLoud status
     */
    private static final String INTENT_XLOUD_STATUS =
            "com.sonyericsson.audioeffectservice.intent.action.XLOUD_STATUS";

    /**
     * Extra value for XLoud intent
     * Values:
     *        0x0 = off
     *        0x1 = on
     */
    private static final String INTENT_EXTRA_XLOUD_STATUS =
            "com.sonyericsson.audioeffectservice.intent.extra.XLOUD_STATUS";

    /**
     * Action intent for booting
     */
    public static final String INTENT_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /**
     * The system property to set the default enabled value of xloud.
     * The default value of this property is true.
     */
    private static final String XLOUD_PRODUCT_DEFAULT =
            "ro.semc.xloud.default_setting";

    /**
     * The default pre-defined enabled value of xloud.
     * The default value of this property is true.
     */
    private static final boolean XLOUD_DEFAULT = SystemProperties.getBoolean(
            XLOUD_PRODUCT_DEFAULT, true);

    /**
     * The XLoud effect object
     */
    private XLoud mXLoud = null;

    /**
     * The XLoud's parameter key
     */
    private static final String XLOUD_ENABLED = "com.sonyericsson.xloud_enabled";

    /**
     * The XLoud's parameter (String) which is to be set through AudioManager
     */
    private static final String XLOUD_PARAMETER = "xloud_enabled=";

    /**
     * Constructor.
     */
    public XLoudAdapter() {
        createXLoud();
    }

    /**
     * Execute the action intent
     *
     * @param context The application context.
     * @param intent The received action intent
     */
    public void execute(Context context, Intent intent) {
        if (intent.getAction().equals(INTENT_BOOT_COMPLETED)) {
            loadFromSystemSettings(context);
        } else if (intent.getAction().equals(INTENT_XLOUD_REQUEST)) {
            // A missing extra yields -1 and is rejected; only 0 and 1 are accepted.
            int status = intent.getIntExtra(INTENT_EXTRA_XLOUD_STATUS, -1);
            if (status == 1 || status == 0) {
                setEnabledAndSaveToSystemSettings(context, status != 0);
            } else {
                Log.e(TAG, "Illegal intent extra value");
            }
        } else {
            Log.e(TAG, "Illegal intent action");
        }
    }

    /**
     * Load the XLoud's setting from SystemSettings.
     * If there is no XLoud's setting in SystemSettings yet, XLOUD_DEFAULT
     * will be used.
     *
     * @param context The application context.
     */
    private void loadFromSystemSettings(Context context) {
        boolean enabled = XLOUD_DEFAULT;
        ContentResolver cr = context.getContentResolver();
        try {
            // Any nonzero stored value means enabled.
            enabled = (Settings.System.getInt(cr, XLOUD_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            // Write the default once so later reads find a stored value instead of falling back
            // again.
            Settings.System.putInt(cr, XLOUD_ENABLED, (enabled ? 1 : 0));
        }
        // The object is null after a failed constructor or a failed earlier apply.
        if (mXLoud == null) {
        	createXLoud();
        }
        // If applying fails, store off so the saved setting matches the off state that was just
        // broadcast.
        if (!setEnabledAndParameters(context, enabled)) {
            saveToSystemSettings(context, false);
        }
    }

    /**
     * Set the XLoud's setting to the whole OS and to SystemSettings.
     *
     * @param context The application context.
     * @param enabled The desired state.
     */
    private void setEnabledAndSaveToSystemSettings(Context context, boolean enabled) {
    	if (mXLoud == null) {
    		createXLoud();
        }
        // Persist the requested state only when it was applied; otherwise persist off.
        if (!setEnabledAndParameters(context, enabled)) {
            saveToSystemSettings(context, false);
        } else {
            saveToSystemSettings(context, enabled);
        }
    }

    /**
     * Save the XLoud's setting to SystemSettings.
     *
     * @param context The application context.
     * @param enabled The desired state.
     */
    private void saveToSystemSettings(Context context, boolean enabled) {
        ContentResolver cr = context.getContentResolver();
        Settings.System.putInt(cr, XLOUD_ENABLED, (enabled ? 1 : 0));
    }

    /**
     * Broadcast the status for XLoud
     *
     * @param context The application context
     * @param enabled XLoud enabled / disabled
     */
    private void sendXLoudBroadcast(Context context, boolean enabled) {
        Intent intent = new Intent(INTENT_XLOUD_STATUS);
        intent.putExtra(INTENT_EXTRA_XLOUD_STATUS, (enabled ? 1 : 0));
        // Sticky, so receivers registered later still get the last status.
        context.sendStickyBroadcast(intent);
    }

    /**
     * Recreate the XLoud effect object.
     *
     * @param context The application context.
     */
    public void recreateObject(Context context) {
        boolean enabled = XLOUD_DEFAULT;
        ContentResolver cr = context.getContentResolver();
        try {
            enabled = (Settings.System.getInt(cr, XLOUD_ENABLED) != 0);
        } catch (Settings.SettingNotFoundException e) {
            saveToSystemSettings(context, enabled);
        }
        // This always builds a fresh effect object, unlike loadFromSystemSettings, which creates
        // one only when none exists.
        createXLoud();
        if (!setEnabledAndParameters(context, enabled)) {
            saveToSystemSettings(context, false);
        }
    }

    /**
     * Call XLoud's constructor.
     * If XLoud has been already created, release.
     */
    private void createXLoud() {
        // Release any existing effect before creating its replacement.
        if (mXLoud != null) {
            mXLoud.release();
            mXLoud = null;
        }
        try {
            // If construction throws, mXLoud stays null, and setEnabledAndParameters reports
            // failure.
            mXLoud = new XLoud(0,0);
        } catch (RuntimeException e) {
            Log.e(TAG, "createXLoud : " + e);
            mXLoud = null;
        }
    }

    /**
     * Set the XLoud effect's parameter and enable/disable it.
     * If this method fails to set XLoud's state, it will release the XLoud
     * effect object.
     *
     * @param context The application context.
     * @param enabled The desired state.
     * @return true, if set the parameter successfully. Otherwise, false.
     */
    private boolean setEnabledAndParameters(Context context, boolean enabled) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // A missing effect or a nonzero result from setEnabled counts as failure. The object is
        // released and nulled so the next request recreates it, and the audio parameter and status
        // broadcast both report off.
        if (mXLoud == null || mXLoud.setEnabled(enabled) != 0) {
            if (mXLoud != null) {
                mXLoud.release();
                mXLoud = null;
            }
            am.setParameters(XLOUD_PARAMETER + "false");
            sendXLoudBroadcast(context, false);
            return false;
        } else {
            // Boolean concatenation gives "xloud_enabled=true" or "xloud_enabled=false".
            am.setParameters(XLOUD_PARAMETER + enabled);
            sendXLoudBroadcast(context, enabled);
            return true;
        }
    }
}
