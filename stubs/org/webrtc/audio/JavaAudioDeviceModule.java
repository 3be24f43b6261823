// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): keeps its settings,
// output attributes and media projection, with a distinct non-zero handle.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.projection.MediaProjection;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static long lastHandle;

    /**
     * The handle comes from a static counter that starts at 1, not from native memory.
     */
    private final long nativeAudioDeviceModule = ++lastHandle;
    private final Builder builder;
    private AudioAttributes outputAudioAttributes;
    private MediaProjection mediaProjection;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * This is left at 0 in this stub. The real SDK's builder defaults it to the
         * voice-communication source.
         */
        private int audioSource;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private JavaAudioDeviceModule(Builder builder) {
        this.builder = builder;
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        return nativeAudioDeviceModule;
    }

    @Override
    public void setOutputAudioAttributes(AudioAttributes audioAttributes) {
        outputAudioAttributes = audioAttributes;
    }

    @Override
    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }
}
