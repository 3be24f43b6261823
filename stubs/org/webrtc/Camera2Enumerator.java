// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): the cameras that
// CameraManager lists.
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;

import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * True when a camera is listed and none is at the LEGACY hardware level.
     */
    public static boolean isSupported(Context context) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            Integer level = enumerator.characteristics(name).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
        }
        // With no camera listed this stub answers false, whereas WebRTC's isSupported returns true
        // for an empty id list.
        return names.length > 0;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Integer facing = characteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        StreamConfigurationMap map = characteristics(deviceName).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            for (android.util.Size size : map.getOutputSizes(SurfaceTexture.class)) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight()));
            }
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(this, deviceName, eventsHandler);
    }

    private CameraCharacteristics characteristics(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName);
        } catch (CameraAccessException e) {
            // WebRTC's isSupported catches an access failure and answers false, whereas here the
            // exception thrown by this method propagates out of isSupported.
            throw new IllegalStateException(e);
        }
    }
}
