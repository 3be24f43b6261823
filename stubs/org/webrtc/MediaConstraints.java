// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): constraints with none
// set.
package org.webrtc;

public class MediaConstraints {
}
