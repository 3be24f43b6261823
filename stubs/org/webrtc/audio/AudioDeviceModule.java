// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): the audio device
// module that the engine plays and records through.
package org.webrtc.audio;

import android.media.AudioAttributes;
import android.media.projection.MediaProjection;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModulePointer();

    void setOutputAudioAttributes(AudioAttributes audioAttributes);

    void setMediaProjection(MediaProjection mediaProjection);
}
