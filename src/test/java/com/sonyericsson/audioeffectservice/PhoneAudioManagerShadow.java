package com.sonyericsson.audioeffectservice;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Makes the host take audio parameters as a phone does: Robolectric's AudioManager refuses a
 * string without a trailing ';', which a phone takes as it is sent ("xloud_enabled=true").
 */
@Implements(AudioManager.class)
public class PhoneAudioManagerShadow extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
