package com.evvito.voicevideo;

/**
 * Error codes sent with each event. The ordinal is what native code receives.
 */
public enum ErrorCode {
    /**
     * Keep this order and add new codes at the end, because native code reads each code by its
     * ordinal.
     */
    SUCCESS,
    NEED_CAMERA_PERMISSION,
    NEED_RECORD_AUDIO_PERMISSION,
    NEED_SCREEN_CAPTURE_PERMISSION,
    NO_CAMERA_DETECTED,
    CREATE_CAMERA_ERROR,
    EXCEPTION
}
