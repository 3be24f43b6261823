/*
 * Checks the module against Robolectric's simulated device: permission bits and dialogs, events
 * sent to native code, tracks, cameras, audio output mode and release. Permissions are faked
 * either by granting them at the application shadow or by calling onRequestPermissionsResult on
 * the activity stub, which forwards to PluginWrapper listeners. Screen capture is answered through
 * the activity's result. Events that reach native code are read back by name from
 * ShadowVoiceVideo.events. Module state is static and outlives a test, so setUp resets it and
 * initializes the module, and tearDown shuts it down.
 */
package com.evvito.voicevideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import com.evvito.voicevideo.shadows.ShadowVoiceVideo;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceVideoTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Static state of the module that shutdown() leaves: the learnt camera size and a held grant.
        ReflectionHelpers.setStaticField(VoiceVideo.class, "preferredVideoCameraResolution", null);
        // The returned intent is dropped, which empties the held grant, so the screen-capture bit
        // starts at 0 in each test.
        VoiceVideoPermission.takeScreenCaptureIntent();
        // Cleared before initialize, so each assertEvents list counts from initialize on. No test
        // expects an event from initialize itself.
        ShadowVoiceVideo.events.clear();
        VoiceVideo.initialize();
    }

    @After
    public void tearDown() {
        // Must tolerate a second call, because releaseClosesTracksAndTheListener already calls
        // shutdown itself.
        VoiceVideo.shutdown();
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * initSupportedPreviewSizes empties the list, so the given size is the only one. The
     * parameters are saved through open and setParameters, where the stub
     * Camera1Enumerator.getSupportedFormats reads them back.
     */
    private static void addCamera(int id, int facing, int width, int height) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(width, height);
        camera.setParameters(parameters);
        camera.release();
    }

    private static void addFrontAndBackCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 176, 144);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 176, 144);
    }

    /**
     * Answers the screen-capture dialog that requestPermission(4) starts.
     */
    private void answerScreenCapture(int resultCode) {
        // requestPermission answers false for the screen-capture bit alone, even though it starts
        // the capture dialog. In these tests true appears only when Android's runtime permission
        // dialog is started.
        assertFalse(VoiceVideo.requestPermission(4));
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VoiceVideoPermission.SCREEN_CAPTURE_PERMISSION_REQUEST, dialog.requestCode);
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        // Delivered through the activity's onActivityResult to the PluginWrapper listeners.
        shadowOf(activity).receiveResult(dialog.intent, resultCode, data);
    }

    private static void assertEvents(String... expected) {
        // Compares the whole ordered list, so an extra, missing or reordered event fails.
        assertEquals(List.of(expected), ShadowVoiceVideo.events);
    }

    @Test
    public void initializeHandsTheGameNonZeroHandles() {
        assertNotEquals(0, VoiceVideo.nativePeerConnectionFactory());
        assertNotEquals(0, VoiceVideo.nativeAudioDeviceModule());
    }

    /**
     * Bits are camera 1, record audio 2 and screen capture 4. For example, 1 | 2 = 3, and adding
     * screen capture gives 3 | 4 = 7.
     */
    @Test
    public void currentPermissionHasABitForEachGrant() {
        assertEquals(0, VoiceVideo.getCurrentPermission());
        grant(Manifest.permission.CAMERA);
        assertEquals(1, VoiceVideo.getCurrentPermission());
        grant(Manifest.permission.RECORD_AUDIO);
        assertEquals(3, VoiceVideo.getCurrentPermission());
        answerScreenCapture(Activity.RESULT_OK);
        assertEquals(7, VoiceVideo.getCurrentPermission());
    }

    @Test
    public void requestPermissionStartsTheFirstDialogThatFits() {
        // Asking for 7 starts only the camera-and-audio dialog. The screen-capture bit waits for a
        // later call.
        assertTrue(VoiceVideo.requestPermission(7));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Only Android's permission dialog is started, not the screen-capture one.
        assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant(Manifest.permission.RECORD_AUDIO);
        // With audio already held, only CAMERA is asked for, still under the camera request code.
        // With only the camera held, RECORD_AUDIO is asked for under the audio request code.
        assertTrue(VoiceVideo.requestPermission(3));
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        grant(Manifest.permission.CAMERA);
        assertTrue(VoiceVideo.requestPermission(3));
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(VoiceVideoPermission.AUDIO_RECORD_PERMISSION_REQUEST, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        grant(Manifest.permission.RECORD_AUDIO);
        // With both held there is nothing to ask for, so the answer is false and no dialog starts.
        assertFalse(VoiceVideo.requestPermission(3));
    }

    @Test
    public void dialogAnswersReachTheGame() {
        // Answers that both come out granted each give one PERMISSION_CHANGED SUCCESS event.
        activity.onRequestPermissionsResult(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST,
            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{GRANTED, GRANTED});
        answerScreenCapture(Activity.RESULT_OK);

        assertEvents("VOICE_VIDEO_PERMISSION_CHANGED SUCCESS", "VOICE_VIDEO_PERMISSION_CHANGED SUCCESS");
        // The service is stopped before it is started, so a running one is restarted for the new
        // grant.
        assertEquals(ScreenCastForegroundService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(ScreenCastForegroundService.class.getName(),
            shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // The camera and audio grants were only passed to onRequestPermissionsResult and never
        // granted at the shadow, so only the screen-capture bit (4) is set.
        assertEquals(4, VoiceVideo.getCurrentPermission());
    }

    @Test
    public void deniedDialogsReportWhatIsMissing() {
        // A denial names the first missing permission, camera before audio. Empty arrays under the
        // camera request code give NEED_CAMERA_PERMISSION. A cancelled capture dialog gives
        // NEED_SCREEN_CAPTURE_PERMISSION.
        activity.onRequestPermissionsResult(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST,
            new String[]{Manifest.permission.CAMERA}, new int[]{DENIED});
        activity.onRequestPermissionsResult(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST,
            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[]{GRANTED, DENIED});
        activity.onRequestPermissionsResult(VoiceVideoPermission.AUDIO_RECORD_PERMISSION_REQUEST,
            new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{DENIED});
        activity.onRequestPermissionsResult(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST,
            new String[0], new int[0]);
        answerScreenCapture(Activity.RESULT_CANCELED);

        assertEvents("VOICE_VIDEO_PERMISSION_CHANGED NEED_CAMERA_PERMISSION",
            "VOICE_VIDEO_PERMISSION_CHANGED NEED_RECORD_AUDIO_PERMISSION",
            "VOICE_VIDEO_PERMISSION_CHANGED NEED_RECORD_AUDIO_PERMISSION",
            "VOICE_VIDEO_PERMISSION_CHANGED NEED_CAMERA_PERMISSION",
            "VOICE_VIDEO_PERMISSION_CHANGED NEED_SCREEN_CAPTURE_PERMISSION");
        // A refused capture starts no service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(0, VoiceVideo.getCurrentPermission());
    }

    @Test
    public void screenCastServiceRunsInTheForegroundUntilClosed() {
        // Started directly, without any permission flow, to show that closeEverything reaches the
        // static closeNotification.
        ScreenCastForegroundService service = Robolectric.buildService(ScreenCastForegroundService.class)
            .create().startCommand(0, 1).get();
        ShadowService shadowService = shadowOf(service);
        assertNotNull(shadowService.getLastForegroundNotification());
        assertFalse(shadowService.isForegroundStopped());

        VoiceVideo.closeEverything();
        assertTrue(shadowService.isForegroundStopped());
        // stopForeground(true) asks for the notification to be removed, and stopSelf ends the
        // service.
        assertTrue(shadowService.getNotificationShouldRemoved());
        assertTrue(shadowService.isStoppedBySelf());
    }

    @Test
    public void audioTrackTakesScreenAudioFromAGrantOnce() {
        grant(Manifest.permission.RECORD_AUDIO);
        answerScreenCapture(Activity.RESULT_OK);
        // Drops the PERMISSION_CHANGED event from the capture answer, leaving only the events from
        // the track calls.
        ShadowVoiceVideo.events.clear();

        // The first screen-audio track uses up the held grant, so the permission falls from 6 to 2
        // (audio only).
        assertNotEquals(0, VoiceVideo.createAudioTrack("audio", true));
        assertEquals(2, VoiceVideo.getCurrentPermission());
        // A second screen-audio track finds no grant and returns 0 with
        // NEED_SCREEN_CAPTURE_PERMISSION, while a microphone-only track still succeeds.
        assertEquals(0, VoiceVideo.createAudioTrack("audio", true));
        assertNotEquals(0, VoiceVideo.createAudioTrack("audio", false));
        assertEvents("VOICE_VIDEO_ERROR NEED_SCREEN_CAPTURE_PERMISSION");
    }

    @Test
    public void tracksWithoutPermissionAreRefused() {
        // Each refusal returns handle 0 and sends its own error, audio first here because it is
        // called first.
        assertEquals(0, VoiceVideo.createAudioTrack("audio", false));
        assertEquals(0, VoiceVideo.createVideoTrack("video"));
        assertEvents("VOICE_VIDEO_ERROR NEED_RECORD_AUDIO_PERMISSION", "VOICE_VIDEO_ERROR NEED_CAMERA_PERMISSION");
    }

    @Test
    public void videoTrackOpensTheFrontCamera() {
        // The back camera is listed first under id 0, yet the front one is chosen. Its width of
        // 176 is then reported, and "front" travels as the event data.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 320, 240);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 176, 144);
        grant(Manifest.permission.CAMERA);

        assertNotEquals(0, VoiceVideo.createVideoTrack("video"));
        assertEvents("VOICE_VIDEO_ON_CAMERA_SWITCHED SUCCESS front");
        assertEquals(176, VoiceVideo.cameraWidth());
    }

    @Test
    public void noCameraIsReported() {
        grant(Manifest.permission.CAMERA);
        assertEquals(0, VoiceVideo.createVideoTrack("video"));
        assertEvents("VOICE_VIDEO_ERROR NO_CAMERA_DETECTED");
        // With no camera, both sizes read -1.
        assertEquals(-1, VoiceVideo.cameraWidth());
        assertEquals(-1, VoiceVideo.cameraHeight());
    }

    /**
     * Both size tests rely on setUp clearing the learnt size, or a size learnt in an earlier test
     * could be returned. No permission or track is needed to read it.
     */
    @Test
    public void cameraSizeCloseTo128IsKept() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 176, 144);
        // A 176 by 144 preview is reported unchanged.
        assertEquals(176, VoiceVideo.cameraWidth());
        assertEquals(144, VoiceVideo.cameraHeight());
    }

    @Test
    public void cameraSizeFarFrom128IsScaled() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 320, 240);
        // A 320 by 240 preview is reported as 128 by 128.
        assertEquals(128, VoiceVideo.cameraWidth());
        assertEquals(128, VoiceVideo.cameraHeight());
    }

    @Test
    public void switchCameraMovesToTheOtherCamera() {
        // Before any track exists this sends no event. After one exists, each call alternates
        // between back and front, following the front camera that createVideoTrack opened.
        VoiceVideo.switchCamera();
        addFrontAndBackCameras();
        grant(Manifest.permission.CAMERA);
        VoiceVideo.createVideoTrack("video");
        VoiceVideo.switchCamera();
        VoiceVideo.switchCamera();
        assertEvents("VOICE_VIDEO_ON_CAMERA_SWITCHED SUCCESS front",
            "VOICE_VIDEO_ON_CAMERA_SWITCHED SUCCESS back",
            "VOICE_VIDEO_ON_CAMERA_SWITCHED SUCCESS front");
    }

    @Test
    public void outputModeSetsAudio() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Mode 1 sets MODE_NORMAL and turns the speaker on. Mode 0 turns it off, and mode 2 turns
        // it off even when it was on.
        VoiceVideo.setOutputMode(1);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        VoiceVideo.setOutputMode(0);
        assertFalse(audioManager.isSpeakerphoneOn());
        audioManager.setSpeakerphoneOn(true);
        VoiceVideo.setOutputMode(2);
        assertFalse(audioManager.isSpeakerphoneOn());

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Mode 3 leaves MODE_IN_COMMUNICATION as it was, with the speaker off.
        VoiceVideo.setOutputMode(3);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void cameraFpsReachesTheFaceLandmarkStep() {
        VoiceVideo.setCameraFps(30);
        // Only the last log entry is read, because init also logs under this tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MediapipeFaceLandmark");
        assertEquals("setCameraFps 30", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void releaseClosesTracksAndTheListener() {
        addFrontAndBackCameras();
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VoiceVideo.createAudioTrack("audio", false);
        VoiceVideo.createVideoTrack("video");
        VoiceVideo.closeAudio();
        VoiceVideo.closeCamera();
        // After closeCamera, switchCamera sends no event.
        VoiceVideo.switchCamera();
        VoiceVideo.closeEverything();
        VoiceVideo.shutdown();
        // After shutdown, a permission answer no longer reaches the game, so only the camera event
        // from createVideoTrack remains.
        activity.onRequestPermissionsResult(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST,
            new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED});
        assertEvents("VOICE_VIDEO_ON_CAMERA_SWITCHED SUCCESS front");
    }

    @Test
    public void eventsReachTheGameAsOrdinals() {
        // The event and error code travel as ordinals, which the shadow maps back to names.
        VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.EXCEPTION, "data");
        assertEvents("VOICE_VIDEO_ERROR EXCEPTION data");
    }
}
