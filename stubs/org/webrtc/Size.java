// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): a width and a height.
package org.webrtc;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
