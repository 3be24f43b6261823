// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): a track with a
// distinct non-zero handle.
package org.webrtc;

public class VideoTrack {
    private static long lastHandle;

    private final long nativeTrack = ++lastHandle;
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getNativeMediaStreamTrack() {
        return nativeTrack;
    }
}
