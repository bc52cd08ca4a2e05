package com.velnenor.audioeffect;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * Stand-in for the phone's post audio effect, which its audio framework holds and no registry
 * serves: a device, so it is not rebuilt. It is an AudioEffect of its own UUID, so the framework
 * keeps the enabled state, refuses calls after release and, where a call fails, checkStatus throws
 * as on a phone.
 */
public class PostAudioEffect extends AudioEffect {
    private static final UUID EFFECT_TYPE = UUID.fromString("6c6b0f4e-3b52-4f1a-9d2e-0a1f5e2c7d31");

    /** Parameter id of xLoud: 1 on, 0 off. */
    public static final int PARAM_XLOUD = 0;

    /** Parameter id of ClearPhase: 1 on, 0 off. */
    public static final int PARAM_CLEARPHASE = 1;

    public PostAudioEffect(int priority, int audioSession) {
        super(EFFECT_TYPE, EFFECT_TYPE_NULL, priority, audioSession);
    }

    public void setXLoud(boolean enabled) {
        checkStatus(setParameter(PARAM_XLOUD, enabled ? 1 : 0));
    }

    public void setClearPhase(boolean enabled) {
        checkStatus(setParameter(PARAM_CLEARPHASE, enabled ? 1 : 0));
    }
}
