package com.evvito.voicevideo;

import org.webrtc.AudioProcessingFactory;

/**
 * The module's software audio processing (echo cancelling, noise suppression and gain control),
 * made by the game's native library.
 */
public class AudioProcessing {
    /**
     * Hands WebRTC's engine the native module as a long handle, not as a Java object.
     */
    public static class Factory implements AudioProcessingFactory {
        @Override
        public long createNative() {
            return nativeCreateAudioProcessing();
        }
    }

    private static native long nativeCreateAudioProcessing();
}
