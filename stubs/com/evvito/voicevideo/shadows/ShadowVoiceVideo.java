// Stand-in for the game's native library (the host, not rebuilt here): a Robolectric shadow that
// runs in place of VoiceVideo.nativeDispatchCustomEvent and keeps each event it receives, in order.
package com.evvito.voicevideo.shadows;

import com.evvito.voicevideo.ErrorCode;
import com.evvito.voicevideo.VoiceVideo;
import com.evvito.voicevideo.VoiceVideoEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VoiceVideo.class)
public class ShadowVoiceVideo {
    /**
     * "EVENT ERROR_CODE data", by the names of the ordinals received.
     */
    public static final List<String> events = new ArrayList<>();

    @Implementation
    protected static int nativeDispatchCustomEvent(int event, int errorCode, String data) {
        events.add((VoiceVideoEvent.values()[event] + " " + ErrorCode.values()[errorCode] + " " + data).trim());
        return 0;
    }
}
