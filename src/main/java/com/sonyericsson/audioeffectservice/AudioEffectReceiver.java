package com.sonyericsson.audioeffectservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AduioEffect broadcast receiver.
 */
public class AudioEffectReceiver extends BroadcastReceiver {
    /** Tag for this class. */
    private static final String TAG = "AudioEffectReceiver";

    /** flag of the debug log output */
    public static final boolean AUDIOEFFECT_SERVICE_LOG_DEBUG = false;

    /** flag of the verbose log output */
    public static final boolean AUDIOEFFECT_SERVICE_LOG_VERBOSE = false;

    /** flag of the information log output */
    public static final boolean AUDIOEFFECT_SERVICE_LOG_INFO = true;

    /** flag of the warning log output */
    public static final boolean AUDIOEFFECT_SERVICE_LOG_WARN = true;

    /** flag of the error log output */
    public static final boolean AUDIOEFFECT_SERVICE_LOG_ERROR = true;

    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received broadcast is sent on unchanged to AudioEffectService. Only
        // PostAudioEffectAdapter.execute looks at the action, so any action the receiver is
        // registered for reaches it.
        intent.setClass(context, AudioEffectService.class);
        context.startService(intent);
    }
}
