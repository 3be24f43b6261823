/*
 * Asks for camera, microphone and screen-capture consent on the UI thread, and turns the answers,
 * delivered through the Cocos2d-x plugin listener, into permission events for native code.
 * VoiceVideo calls initialize and shutdown, which add and remove the single listener instance. A
 * granted screen-capture result is kept as an intent until VoiceVideo takes it to build a
 * MediaProjection, and ScreenCastForegroundService is restarted when it is granted.
 */
package com.evvito.voicevideo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;

public class VoiceVideoPermission implements PluginListener {
    /**
     * Request codes that match results back to their requests; the camera code also covers the
     * combined camera and microphone request.
     */
    public static final int CAMERA_CAPTURE_PERMISSION_REQUEST = 0x111DEAD;
    public static final int AUDIO_RECORD_PERMISSION_REQUEST = 0x111DEAF;
    public static final int SCREEN_CAPTURE_PERMISSION_REQUEST = 0x111FEED;

    private static final String TAG = "VoiceVideoPermission";
    private final static VoiceVideoPermission instance = new VoiceVideoPermission();

    /**
     * Consent result from the screen-capture dialog; onActivityResult sets it and
     * takeScreenCaptureIntent clears it.
     */
    private static Intent screenCaptureIntent;

    /**
     * Starts at most one request per call, in this order: camera and microphone together, then
     * camera, then microphone, then screen capture. It returns true only when a runtime permission
     * dialog was started; screen capture is skipped while a runtime permission is still asked for,
     * so the caller must call again. Example: with the camera granted, the microphone missing and
     * all three asked for, only the microphone dialog starts and the result is true.
     */
    public static boolean requestPermission(boolean requestScreen, boolean requestCam, boolean requestMic)
    {
        Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (!hasPermission(Manifest.permission.CAMERA) && !hasPermission(Manifest.permission.RECORD_AUDIO) && requestCam && requestMic)
        {
            // Posted to the UI thread, so this method returns before any dialog appears; answers
            // arrive later in onRequestPermissionsResult.
            context.runOnUiThread(() -> {
                try
                {
                    ActivityCompat.requestPermissions(
                        context,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        CAMERA_CAPTURE_PERMISSION_REQUEST);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "Request cam & mic permission", e);
                }
            });
            return true;
        }
        if (!hasPermission(Manifest.permission.CAMERA) && requestCam)
        {
            context.runOnUiThread(() -> {
                try
                {
                    ActivityCompat.requestPermissions(
                        context,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_CAPTURE_PERMISSION_REQUEST);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "Request cam permission", e);
                }
            });
            return true;
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO) && requestMic)
        {
            context.runOnUiThread(() -> {
                try
                {
                    ActivityCompat.requestPermissions(
                        context,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        AUDIO_RECORD_PERMISSION_REQUEST);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "Request mic permission", e);
                }
            });
            return true;
        }
        if (requestScreen)
        {
            context.runOnUiThread(() -> {
                try
                {
                    MediaProjectionManager projectionManager =
                        (MediaProjectionManager) context.getApplication().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
                    context.startActivityForResult(
                        projectionManager.createScreenCaptureIntent(),
                        SCREEN_CAPTURE_PERMISSION_REQUEST);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "Request Screencast Permission", e);
                }
            });
        }

        return false;
    }

    public static boolean hasPermission(String permission)
    {
        // Reads the current grant on each call rather than caching it.
        return Cocos2dxActivity.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Intent screenCaptureIntent() {
        return screenCaptureIntent;
    }

    /**
     * Hands the intent out once; later calls get null until the dialog is granted again.
     */
    public static Intent takeScreenCaptureIntent() {
        Intent ret = screenCaptureIntent;
        screenCaptureIntent = null;
        return ret;
    }

    static void initialize()
    {
        PluginWrapper.addListener(instance);
    }

    static void shutdown()
    {
        PluginWrapper.removeListener(instance);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Handles only the screen-capture code. A granted result stores the intent and restarts
     * ScreenCastForegroundService, stopping it and then starting it, before sending SUCCESS; a
     * refusal leaves any earlier intent in place.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCREEN_CAPTURE_PERMISSION_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK) {
                Context context = Cocos2dxActivity.getContext();
                screenCaptureIntent = data;
                context.stopService(new Intent(context, ScreenCastForegroundService.class));
                context.startService(new Intent(context, ScreenCastForegroundService.class));
                VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.SUCCESS);
            }
            else
            {
                VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.NEED_SCREEN_CAPTURE_PERMISSION);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reports only the first denial. Index 0 of a camera request is the camera; any other
        // denial is reported as a missing microphone. An empty result, from a cancelled dialog,
        // counts as a denial of index 0. When every result is granted, SUCCESS is sent.
        if (requestCode == CAMERA_CAPTURE_PERMISSION_REQUEST || requestCode == AUDIO_RECORD_PERMISSION_REQUEST)
        {
            if (grantResults.length == 0)
            {
                grantResults = new int[]{PackageManager.PERMISSION_DENIED};
            }
            int index = 0;
            for (int result : grantResults)
            {
                if (result == PackageManager.PERMISSION_DENIED) 
                {
                    VoiceVideo.dispatchCustomEvent(
                        VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED,
                        requestCode == CAMERA_CAPTURE_PERMISSION_REQUEST && index == 0 
                        ? ErrorCode.NEED_CAMERA_PERMISSION
                        : ErrorCode.NEED_RECORD_AUDIO_PERMISSION);
                    return;
                }
                ++index;
            }
            VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.SUCCESS);
        }
    }
}
