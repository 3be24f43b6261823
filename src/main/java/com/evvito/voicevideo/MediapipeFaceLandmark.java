package com.evvito.voicevideo;

import android.util.Log;

/**
 * Face-landmark step. It holds the camera frame rate that the game sets.
 */
public class MediapipeFaceLandmark {
    private static final String TAG = "MediapipeFaceLandmark";

    /**
     * The rate at which VoiceVideo starts the camera.
     */
    private static final int DEFAULT_CAMERA_FPS = 15;

    private static int cameraFps = DEFAULT_CAMERA_FPS;

    public static void init() {
        // Resets to 15 fps and drops any rate set earlier, so setCameraFps must come after init().
        cameraFps = DEFAULT_CAMERA_FPS;
        Log.i(TAG, "init(), camera fps " + cameraFps);
    }

    public static void setCameraFps(int val) {
        cameraFps = val;
        Log.i(TAG, "setCameraFps " + cameraFps);
    }
}
