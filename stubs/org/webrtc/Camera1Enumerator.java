// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): the cameras that
// android.hardware.Camera lists, named by their index.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            // Names are bare indices in this stub, whereas WebRTC's Camera1Enumerator names each
            // camera with its index, facing and orientation.
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        Camera camera = Camera.open(Integer.parseInt(deviceName));
        try {
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height));
                }
            }
        } finally {
            camera.release();
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(this, deviceName, eventsHandler);
    }
}
