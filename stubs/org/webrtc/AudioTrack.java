// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): a track with a
// distinct non-zero handle.
package org.webrtc;

public class AudioTrack {
    private static long lastHandle;

    private final long nativeTrack = ++lastHandle;

    public long getNativeMediaStreamTrack() {
        return nativeTrack;
    }
}
