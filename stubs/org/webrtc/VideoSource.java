// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): keeps the output
// format it is asked to adapt to.
package org.webrtc;

public class VideoSource {
    private final boolean isScreencast;
    private final CapturerObserver capturerObserver = new CapturerObserver();
    private int outputWidth;
    private int outputHeight;
    private int outputFps;

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
        outputFps = fps;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
