// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): an EGL context with
// nothing behind it.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context eglBaseContext = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}
