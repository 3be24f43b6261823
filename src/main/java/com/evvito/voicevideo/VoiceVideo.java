/*
 * Sets up one process-wide WebRTC stack on top of the Cocos2d-x activity and hands native pointers
 * for the factory, the audio device module and the tracks to native code. Native code gets results
 * and errors back through dispatchCustomEvent. All state is static: initialize builds the EGL
 * context, the audio device module, the audio attribute sets and the PeerConnectionFactory that
 * every later call uses, so it must run first, and shutdown disposes the factory last. Camera
 * tracks go through createCameraCapture, which picks a device and a size near 128x128, then
 * createCameraCaptureVideoTrack, which starts capture into a fresh video source. Audio tracks may
 * pair the microphone with a screen-capture MediaProjection whose consent intent is taken from
 * VoiceVideoPermission.
 */
package com.evvito.voicevideo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class VoiceVideo extends Activity {
    private static final String TAG = "VoiceVideo";

    /**
     * Target capture size: when the camera's nearest supported size is more than 128 away from it
     * in summed width and height difference, the output is adapted to exactly this size.
     */
    private final static Size forcedVideoCameraResolution = new Size(128, 128);

    private static PeerConnectionFactory peerConnectionFactory;
    private static EglBase eglBase;
    private static AudioDeviceModule audioDeviceModule;

    private static AudioAttributes livestreamViewerAudioAttributes;
    private static AudioAttributes defaultAudioAttributes;
    private static AudioAttributes conferenceAudioAttributes;


    //mode for conference
    private static final int MODE_CONFERENCE = 0;
    private static final int MODE_LIVE_STREAMER = 1;
    private static final int MODE_LIVE_STREAM_VIEWER = 2;

    private static boolean isLivestreaming = false;

    /**
     * Live capturer, created by createCameraCapture and released by closeCamera; null whenever no
     * camera is open.
     */
    private static CameraVideoCapturer camera = null;
    /**
     * Supported size nearest to forcedVideoCameraResolution for the chosen camera; closeCamera
     * does not clear it, so it keeps the last lookup's value.
     */
    private static Size preferredVideoCameraResolution;
    /**
     * Frame texture thread shared by every camera track; created once on demand and released only
     * in closeEverything.
     */
    private static SurfaceTextureHelper videoSurfaceTextureHelper;
    private static VideoSource videoSource;

    /**
     * Set true when createCameraCapture picks a front-facing device and updated by switchCamera's
     * callback; read when the first frame reports which side is active.
     */
    private static boolean isFrontCamera; 
    private static AudioSource audioSource;

    /**
     * Must run before any other method here, since they dereference the factory, the module and
     * the attributes built below; any exception is only logged, which leaves those fields null.
     */
    public static void initialize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MediapipeFaceLandmark.init();
        }

        try {
            Context context = Cocos2dxActivity.getContext();
            VoiceVideoPermission.initialize();

            // The loader reports success for every name without loading anything, so the WebRTC
            // native code has to be in the process already; this global initialize must come
            // before the factory builder below.
            final PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory
                    .InitializationOptions.builder(context)
                    .setNativeLibraryName("ignore_me_im_already_loaded")
                    .setNativeLibraryLoader((name) -> true)
                    .setFieldTrials("WebRTC-SupportVP9SVC/EnabledByFlag_3SL3TL/" + "WebRTC-MediaTekH264/Enabled/")
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(options);

            eglBase = EglBase.create();
            // The encoder gets the same EGL context later given to the camera's
            // SurfaceTextureHelper; the two flags enable the Intel VP8 encoder and H.264 High
            // Profile.
            final DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
            final DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(null);
            
            // WebRTC's software noise suppressor, echo canceller and gain control are switched on
            // before the device module is built, while the builder below turns the hardware echo
            // canceller and noise suppressor off.
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
            audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .createAudioDeviceModule();

            // Three output profiles picked by setOutputMode: viewers get media audio, the streamer
            // gets voice communication, and a conference gets game audio.
            livestreamViewerAudioAttributes = new AudioAttributes.Builder()
                          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                          .setUsage(AudioAttributes.USAGE_MEDIA)
                          .build();

            Log.w(TAG, "defaultAudioAttributes initialized");

            defaultAudioAttributes = new AudioAttributes.Builder()
                          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH) 
                          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                          .build();

            conferenceAudioAttributes = new AudioAttributes.Builder()
                          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC) 
                          .setUsage(AudioAttributes.USAGE_GAME)  
                          .build();

            // Built last because it needs the device module and both codec factories.
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(audioDeviceModule)
                    .setAudioProcessingFactory(new AudioProcessing.Factory())
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();

            Log.i(TAG, "initialize() success, everything loaded!");
        } catch (Exception e) {
            Log.e(TAG, "initialize", e);
        }
    }

    /**
     * Releases capture resources but keeps the factory, so tracks can be created again; the
     * texture helper is disposed after closeCamera because the capturer was using it.
     */
    public static void closeEverything() {
        ScreenCastForegroundService.closeNotification();
        closeCamera();
        closeAudio();
        if (videoSurfaceTextureHelper != null) {
            videoSurfaceTextureHelper.dispose();
            videoSurfaceTextureHelper = null;
        }
    }

    /**
     * Also disposes the factory and unregisters the permission listener; nothing that touches
     * peerConnectionFactory should run after this unless initialize runs again.
     */
    public static void shutdown() {
        Log.i(TAG, "shutdown()");
        closeEverything();
        peerConnectionFactory.dispose();
        VoiceVideoPermission.shutdown();
    }

    /**
     * Packs the state into the bit layout requestPermission reads: 1 for camera granted, 2 for
     * microphone granted, 4 for a screen-capture consent held and not yet used. Example: camera
     * and microphone granted without consent gives 1|2 = 3; after createAudioTrack with screen
     * capture takes the consent, bit 4 clears again.
     */
    public static int getCurrentPermission()
    {
        return  1 * (VoiceVideoPermission.hasPermission(Manifest.permission.CAMERA) ? 1 : 0)
            | 2 * (VoiceVideoPermission.hasPermission(Manifest.permission.RECORD_AUDIO) ? 1 : 0)
            | 4 * (VoiceVideoPermission.screenCaptureIntent() != null ? 1 : 0);
    }

    /**
     * Passing 7 asks for everything; the result is true only when a camera or microphone dialog
     * was started, and false on any exception.
     */
    public static boolean requestPermission(int permissions)
    {
        boolean screen = (permissions & 4) > 0;
        boolean cam = (permissions & 1) > 0;
        boolean mic = (permissions & 2) > 0;
        try
        {
            return VoiceVideoPermission.requestPermission(screen, cam, mic);
        }
        catch (Exception e)
        {
            Log.e(TAG, "requestPermission", e);
            return false;
        }
    }

    /**
     * Returns the track's native pointer, or 0 when a permission or consent is missing or creation
     * fails.
     */
    public static long createAudioTrack(String id, boolean useScreenCapture)
    {
        return createMixedAudioTrack(id, useScreenCapture);
    }

    public static long createVideoTrack(String id)
    {
        return createCameraCaptureVideoTrack(id);
    }

    /**
     * Raw native pointers; both assume initialize succeeded.
     */
    public static long nativePeerConnectionFactory()
    {
        return peerConnectionFactory.getNativePeerConnectionFactory();
    }

    public static long nativeAudioDeviceModule()
    {
        return audioDeviceModule.getNativeAudioDeviceModulePointer();
    }

    /**
     * Besides the output attributes, this sets the normal audio mode and turns the speakerphone on
     * only for the streamer; a value outside 0 to 2 changes no audio settings.
     */
    public static void setOutputMode(int mode){

        Log.w(TAG, "setOutputMode exception " + mode);

        isLivestreaming = mode == MODE_LIVE_STREAMER;

        AudioManager audioManager = (AudioManager) Cocos2dxActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
        
        switch(mode){
            case MODE_CONFERENCE:{
                Log.w(TAG, "setOutputMode exception MODE_CONFERENCE");
                audioDeviceModule.setOutputAudioAttributes(conferenceAudioAttributes);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
                break;
            }
            case MODE_LIVE_STREAMER:{
                Log.w(TAG, "setOutputMode exception MODE_LIVE_STREAMER");
                audioDeviceModule.setOutputAudioAttributes(defaultAudioAttributes);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                break;
            }
            case MODE_LIVE_STREAM_VIEWER:{
                Log.w(TAG, "setOutputMode exception MODE_LIVE_STREAM_VIEWER");
                audioDeviceModule.setOutputAudioAttributes(livestreamViewerAudioAttributes);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
                break;
            }
        }
    }

    public static void setCameraFps(int val) {
        MediapipeFaceLandmark.setCameraFps(val);
    }

    /**
     * Asynchronous: isFrontCamera changes only when the capturer reports success, and nothing
     * happens when no camera is open.
     */
    public static void switchCamera()
    {
        CameraVideoCapturer cam = camera;
        if (cam == null)
        {
            return;
        }

        cam.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFront) {
                isFrontCamera = isFront;
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                Log.e(TAG, "switchCamera Error: " + errorDescription);
            }
        });
    }

    /**
     * On first use this calls createCameraCapture, which opens a capturer as a side effect; it
     * returns -1 when no camera exists. Example: a preferred 176x144 gives |176-128|+|144-128| =
     * 64, within 128, so 176 is returned; 320x240 gives 304, so the forced 128 is returned.
     */
    public static int cameraWidth()
    {
        if (preferredVideoCameraResolution == null)
        {
            if (!createCameraCapture(Cocos2dxActivity.getContext())) return -1;
        }
        return (Math.abs(preferredVideoCameraResolution.width - forcedVideoCameraResolution.width)
            + Math.abs(preferredVideoCameraResolution.height - forcedVideoCameraResolution.height)
            > 128) ? forcedVideoCameraResolution.width
            : preferredVideoCameraResolution.width;
    }

    /**
     * Same rule as cameraWidth, giving the height createCameraCaptureVideoTrack will deliver.
     */
    public static int cameraHeight()
    {
        if (preferredVideoCameraResolution == null)
        {
            if (!createCameraCapture(Cocos2dxActivity.getContext())) return -1;
        }
        return (Math.abs(preferredVideoCameraResolution.width - forcedVideoCameraResolution.width)
            + Math.abs(preferredVideoCameraResolution.height - forcedVideoCameraResolution.height)
            > 128) ? forcedVideoCameraResolution.height
            : preferredVideoCameraResolution.height;
    }

    public static void closeAudio()
    {
        if (audioSource != null)
        {
            audioSource.dispose();
            audioSource = null;
        }
    }

    /**
     * Stops capture before disposing the capturer, then disposes the video source it fed; an
     * interrupted stop is ignored so that disposal still happens.
     */
    public static void closeCamera()
    {
        if (camera != null)
        {
            try
            {
                camera.stopCapture();
            }
            catch (InterruptedException ignored) { }
            camera.dispose();
            camera = null;
        }
        if (videoSource != null)
        {
            videoSource.dispose();
            videoSource = null;
        }
    }

    /**
     * Only one audio source lives at a time, so any earlier one is closed first. The method
     * returns 0 after sending an error event for a missing permission or consent, or after only
     * logging an exception.
     */
    private static long createMixedAudioTrack(String id, boolean useScreenCapture) 
    {
        Activity context = (Activity)Cocos2dxActivity.getContext();
        if (!VoiceVideoPermission.hasPermission(Manifest.permission.RECORD_AUDIO))
        {
            dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NEED_RECORD_AUDIO_PERMISSION);
            return 0;
        }

        try {
            if (audioSource != null) 
            {
                closeAudio();
            }
            // Cleared on every call so that a track without screen capture does not keep an
            // earlier projection.
            audioDeviceModule.setMediaProjection(null);
            if (useScreenCapture)
            {
                if (VoiceVideoPermission.screenCaptureIntent() == null)
                {
                    dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NEED_SCREEN_CAPTURE_PERMISSION);
                    return 0;
                }
                MediaProjectionManager projectionManager =
                    (MediaProjectionManager) context.getApplication().getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
                // takeScreenCaptureIntent clears the stored intent, so each projection needs a new
                // consent, and bit 4 of getCurrentPermission drops after this.
                MediaProjection mp = projectionManager.getMediaProjection(
                    Activity.RESULT_OK, 
                    VoiceVideoPermission.takeScreenCaptureIntent());
                audioDeviceModule.setMediaProjection(mp);
            }

            MediaConstraints audioConstraints = new MediaConstraints();
            // The source is kept in audioSource so closeAudio can dispose it; the track itself is
            // not kept here.
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            AudioTrack audioTrack = peerConnectionFactory.createAudioTrack(id, audioSource);
            return audioTrack.getNativeMediaStreamTrack();

        } catch (Exception e) {
            Log.w(TAG, "createMicrophoneAudioTrack exception", e);
        }
        return 0;
    }

    /**
     * Chooses the first front-facing device or, failing that, the first listed one, and returns
     * false only when none are listed. It stores the supported size nearest 128x128 and creates
     * the capturer without starting it; the capturer's events report errors and, on the first
     * frame, which side is active.
     */
    private static boolean createCameraCapture(Context appContext)
    {
        final CameraEnumerator cameraEnumerator = Camera2Enumerator.isSupported(appContext)
                ? new Camera2Enumerator(appContext) : new Camera1Enumerator();

        String frontCameraName = null;
        final String[] deviceNames = cameraEnumerator.getDeviceNames();
        for (final String cameraName : deviceNames)
        {
            if (frontCameraName == null)
            {
                frontCameraName = cameraName;
            }
            if (cameraEnumerator.isFrontFacing(cameraName))
            {
                frontCameraName = cameraName;
                isFrontCamera = true;
                break;
            }
        }

        if (frontCameraName == null)
        {
            return false;
        }

        List<CameraEnumerationAndroid.CaptureFormat> formats = cameraEnumerator.getSupportedFormats(frontCameraName);

        List<Size> supportedSizes = new ArrayList<>(formats.size());
        for (CameraEnumerationAndroid.CaptureFormat captureFormat : formats)
        {
            supportedSizes.add(new Size(captureFormat.width, captureFormat.height));
        }
        preferredVideoCameraResolution = CameraEnumerationAndroid.getClosestSupportedSize(supportedSizes, forcedVideoCameraResolution.width, forcedVideoCameraResolution.height);

        camera = cameraEnumerator.createCapturer(frontCameraName, new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String description) {
                Log.e(TAG, "onCameraError, " + description);
                dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.CREATE_CAMERA_ERROR, description);
            }

            @Override
            public void onCameraDisconnected() {
                Log.w(TAG, "onCameraDisconnected");
            }

            @Override
            public void onCameraFreezed(String description) {
                Log.w(TAG, "onCameraFreezed, " + description);
            }

            @Override
            public void onCameraOpening(String description) {
                Log.d(TAG, "onCameraOpening, " + description);
            }

            @Override
            public void onFirstFrameAvailable() {
                Log.d(TAG, "onFirstFrameAvailable");
                dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ON_CAMERA_SWITCHED, ErrorCode.SUCCESS, isFrontCamera ? "front" : "back");
            }

            @Override
            public void onCameraClosed() {
                Log.d(TAG, "onCameraClosed");
            }
        });
        return true;
    }
    /**
     * Closes any open camera and builds a new capturer every time, so the device and the size are
     * chosen afresh; it returns the track's native pointer, or 0 after sending an error event.
     */
    private static long createCameraCaptureVideoTrack(String id)
    {
        if (!VoiceVideoPermission.hasPermission(Manifest.permission.CAMERA))
        {
            dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NEED_CAMERA_PERMISSION);
            return 0;
        }
        Context context = Cocos2dxActivity.getContext();
        closeCamera();
        if (camera == null)
        {
            if (!createCameraCapture(context))
            {
                dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NO_CAMERA_DETECTED);
                return 0;   
            }
        }

        try
        {
            videoSource = peerConnectionFactory.createVideoSource(false);
            // When the nearest size is more than 128 off in summed difference, capture still runs
            // at that size but the source adapts frames to 128x128 at up to 15 fps; for example,
            // 640x480 gives 512+352 = 864, so frames are adapted.
            if ((Math.abs(preferredVideoCameraResolution.width - forcedVideoCameraResolution.width)
                + Math.abs(preferredVideoCameraResolution.height - forcedVideoCameraResolution.height))
                > 128)
            {
                videoSource.adaptOutputFormat(forcedVideoCameraResolution.width, forcedVideoCameraResolution.height, 15);
            }

            if (videoSurfaceTextureHelper == null) {
                videoSurfaceTextureHelper = SurfaceTextureHelper.create("CameraCaptureThread", eglBase.getEglBaseContext());
            }

            // initialize must come before startCapture; frames pass through the shared texture
            // helper to the source's observer.
            camera.initialize(videoSurfaceTextureHelper, context, videoSource.getCapturerObserver());
            camera.startCapture(preferredVideoCameraResolution.width, preferredVideoCameraResolution.height, 15);

            VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(id, videoSource);
            videoTrack.setEnabled(true);

            return videoTrack.getNativeMediaStreamTrack();
        }
        catch (Exception e)
        {
            Log.w(TAG, "createVideoTrack exception", e);
            dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.EXCEPTION, "createCameraCaptureVideoTrack: " + e.getMessage());
        }
        return 0;
    }

    public static void dispatchCustomEvent(VoiceVideoEvent event, ErrorCode code)
    {
        // Sends an empty data string.
        dispatchCustomEvent(event, code, "");
    }

    /**
     * Native code receives the enums' ordinals, so reordering constants in VoiceVideoEvent or
     * ErrorCode changes the numbers it sees; a positive return is only logged.
     */
    public static void dispatchCustomEvent(VoiceVideoEvent event, ErrorCode code, String data)
    {
        int ret = nativeDispatchCustomEvent(event.ordinal(), code.ordinal(), data);
        if (ret > 0)
        {
            Log.w(TAG, "dispatchCustomEvent failed, ret=" + ret + " event=" + event.name() + " data=" + data + " error=" + code);
        }
    }

    private static native int nativeDispatchCustomEvent(int event, int errorCode, String data);
}
