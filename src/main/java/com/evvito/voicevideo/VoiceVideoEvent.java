package com.evvito.voicevideo;

/**
 * Events sent to the game's native code. The ordinal is what native code receives.
 */
public enum VoiceVideoEvent {
    /**
     * Add new events only at the end, because native code matches events by ordinal.
     */
    VOICE_VIDEO_PERMISSION_CHANGED,
    VOICE_VIDEO_ERROR,
    VOICE_VIDEO_ON_CAMERA_SWITCHED
}
