// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM).
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
