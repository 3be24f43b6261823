// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): keeps what it is
// handed and answers distinct non-zero handles.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static long lastHandle;
    private static InitializationOptions initializationOptions;

    /**
     * Handles are numbered in order from a shared static counter starting at 1, not taken from
     * native pointers. The counter is not synchronized.
     */
    private final long nativeFactory = ++lastHandle;
    private final Builder builder;
    private final long nativeAudioProcessing;

    public interface NativeLibraryLoader {
        boolean load(String name);
    }

    public static class InitializationOptions {
        private final Context context;
        private String nativeLibraryName;
        private NativeLibraryLoader nativeLibraryLoader;
        private String fieldTrials;

        private InitializationOptions(Context context) {
            this.context = context;
        }

        public static Builder builder(Context context) {
            return new Builder(new InitializationOptions(context));
        }

        public static class Builder {
            private final InitializationOptions options;

            private Builder(InitializationOptions options) {
                this.options = options;
            }

            public Builder setNativeLibraryName(String nativeLibraryName) {
                options.nativeLibraryName = nativeLibraryName;
                return this;
            }

            public Builder setNativeLibraryLoader(NativeLibraryLoader nativeLibraryLoader) {
                options.nativeLibraryLoader = nativeLibraryLoader;
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                options.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return options;
            }
        }
    }

    /**
     * An options object built without setNativeLibraryLoader throws a NullPointerException here,
     * because this stub's builder sets no default loader or library name. The real SDK's builder
     * sets both. The loader's result is also ignored.
     */
    public static void initialize(InitializationOptions options) {
        options.nativeLibraryLoader.load(options.nativeLibraryName);
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private AudioProcessingFactory audioProcessingFactory;
        private DefaultVideoEncoderFactory videoEncoderFactory;
        private DefaultVideoDecoderFactory videoDecoderFactory;

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setAudioProcessingFactory(AudioProcessingFactory audioProcessingFactory) {
            this.audioProcessingFactory = audioProcessingFactory;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        /**
         * This stub does not check that initialize was called first. The real SDK throws an
         * IllegalStateException in that case.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    private PeerConnectionFactory(Builder builder) {
        this.builder = builder;
        // The engine takes the audio processing module from its factory.
        nativeAudioProcessing = builder.audioProcessingFactory == null ? 0 : builder.audioProcessingFactory.createNative();
    }

    public long getNativePeerConnectionFactory() {
        return nativeFactory;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The id and source are ignored, and a fresh empty track is returned.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    /**
     * This does nothing, while the real factory frees its native resources here.
     */
    public void dispose() {
    }
}
