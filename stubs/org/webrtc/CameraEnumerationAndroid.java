// Stand-in for WebRTC's Android SDK (its native engine can't run on the JVM): capture formats and
// the choice of the closest size.
package org.webrtc;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The size with the least |width - requestedWidth| + |height - requestedHeight|.
     */
    public static Size getClosestSupportedSize(List<Size> supportedSizes, int requestedWidth, int requestedHeight) {
        return Collections.min(supportedSizes, Comparator.comparingInt(
            size -> Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)));
    }
}
