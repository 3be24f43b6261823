// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): the frames' way into
// a video source, which takes none here.
package org.webrtc;

public class CapturerObserver {
}
