// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): a capturer that keeps
// its camera and format and reports the events of a capture that starts, switches and stops, with
// no frames behind them.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Context applicationContext;
    private CapturerObserver capturerObserver;
    private int width;
    private int height;
    private int framerate;

    CameraVideoCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
        this.capturerObserver = capturerObserver;
    }

    /**
     * Both events fire at once on the caller's thread, and no frames ever reach the capturer
     * observer. The real SDK's capturer opens the camera asynchronously and feeds the observer
     * frames.
     */
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        eventsHandler.onCameraOpening(cameraName);
        eventsHandler.onFirstFrameAvailable();
    }

    /**
     * Moves to the next listed camera.
     */
    public void switchCamera(CameraSwitchHandler switchHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
        switchHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        eventsHandler.onFirstFrameAvailable();
    }

    /**
     * Only onCameraClosed fires. No camera is released, because none was opened.
     */
    public void stopCapture() throws InterruptedException {
        eventsHandler.onCameraClosed();
    }

    public void dispose() {
    }
}
