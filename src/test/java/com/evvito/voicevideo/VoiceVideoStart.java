/*
 * Runs the module's main calls once, in the order a game makes them, on Robolectric's simulated
 * device. It prints each answer, then the events that the native-event shadow recorded. Cameras,
 * permission grants and the screen-capture answer are faked through shadows just before the calls
 * that need them.
 */
package com.evvito.voicevideo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import com.evvito.voicevideo.shadows.ShadowVoiceVideo;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowService;

/**
 * The start example: does the game's part, under Robolectric, and prints each answer.
 * Run it with: mvn -q test -Dtest=VoiceVideoStart
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceVideoStart {
    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    @Test
    public void start() {
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Registers a front and a back camera under ids equal to their facing constants, with no
        // preview sizes set, so that both facings exist for switchCamera.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }

        // Runs before any other module call, as VoiceVideoTest's setUp also does.
        VoiceVideo.initialize();
        print("nativePeerConnectionFactory()", VoiceVideo.nativePeerConnectionFactory());
        print("nativeAudioDeviceModule()", VoiceVideo.nativeAudioDeviceModule());

        print("getCurrentPermission()", VoiceVideo.getCurrentPermission());
        // 3 is camera (1) plus record audio (2). The dialog is answered by granting both at the
        // application shadow, then passing the grant to the activity, which forwards it to the
        // module.
        print("requestPermission(3)", VoiceVideo.requestPermission(3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        print("getCurrentPermission()", VoiceVideo.getCurrentPermission());

        // 4 is the screen-capture bit. Its dialog is answered RESULT_OK, with a Binder under
        // EXTRA_MEDIA_PROJECTION.
        print("requestPermission(4)", VoiceVideo.requestPermission(4));
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent grant = new Intent();
        grant.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, grant);
        // Robolectric only records startService. The service is therefore built from that intent
        // and given a start command so that it reaches the foreground.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ScreenCastForegroundService service = Robolectric.buildService(ScreenCastForegroundService.class, started)
            .create().startCommand(0, 1).get();
        ShadowService shadowService = shadowOf(service);
        print("ScreenCastForegroundService in the foreground", shadowService.getLastForegroundNotification() != null);

        print("createAudioTrack(\"audio\", true)", VoiceVideo.createAudioTrack("audio", true));
        print("createVideoTrack(\"video\")", VoiceVideo.createVideoTrack("video"));
        print("cameraWidth()", VoiceVideo.cameraWidth());
        print("cameraHeight()", VoiceVideo.cameraHeight());
        VoiceVideo.switchCamera();
        print("switchCamera()", "done");
        VoiceVideo.setOutputMode(1);
        print("setOutputMode(1)", "done");
        VoiceVideo.setCameraFps(30);
        print("setCameraFps(30)", "done");

        // closeEverything takes the screen-capture notification down and stops the service before
        // shutdown.
        VoiceVideo.closeEverything();
        VoiceVideo.shutdown();
        print("closeEverything(), shutdown()", "done");
        for (String event : ShadowVoiceVideo.events) {
            System.out.println("event: " + event);
        }
    }
}
