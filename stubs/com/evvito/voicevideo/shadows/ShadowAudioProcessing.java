// Stand-in for the game's native library (the host, not rebuilt here): a Robolectric shadow that
// runs in place of AudioProcessing's native method and answers a new non-zero handle.
package com.evvito.voicevideo.shadows;

import com.evvito.voicevideo.AudioProcessing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioProcessing.class)
public class ShadowAudioProcessing {
    private static long lastHandle;

    @Implementation
    protected static long nativeCreateAudioProcessing() {
        return ++lastHandle;
    }
}
