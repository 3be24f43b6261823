// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): the factory of the
// audio processing module that the engine takes.
package org.webrtc;

public interface AudioProcessingFactory {
    long createNative();
}
