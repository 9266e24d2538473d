// Stand-in for MNN's MNNImageProcess: MNN is a native library with no JVM build. convertBuffer
// fills an NCHW tensor from an NV21 frame as RGB.
package org.cocos2dx.lib.mnn;

import android.graphics.Matrix;

public class MNNImageProcess {
    public enum Format {
        YUV_NV21, RGB
    }

    public static class Config {
        public float[] mean;
        public float[] normal;
        public Format source;
        public Format dest;
    }

    // matrix maps tensor pixels to frame pixels. Each channel c gets (value - mean[c]) * normal[c];
    // a pixel that maps outside the frame gets 0.
    public static void convertBuffer(byte[] data, int width, int height, MNNNetInstance.Session.Tensor tensor, Config config, Matrix matrix) {
        int[] dims = tensor.getDimensions();
        int th = dims[2], tw = dims[3], plane = th * tw;
        float[] pts = new float[plane * 2];
        for (int i = 0; i < plane; i++) {
            pts[2 * i] = i % tw + 0.5f;
            pts[2 * i + 1] = i / tw + 0.5f;
        }
        matrix.mapPoints(pts);
        float[] out = tensor.getFloatData();
        for (int i = 0; i < plane; i++) {
            int x = (int)Math.floor(pts[2 * i]), y = (int)Math.floor(pts[2 * i + 1]);
            if (x < 0 || y < 0 || x >= width || y >= height) {
                for (int c = 0; c < 3; c++) out[c * plane + i] = 0f;
                continue;
            }
            // BT.601: Y, then V and U interleaved at half resolution.
            float yy = data[y * width + x] & 0xff;
            int vu = width * height + (y / 2) * width + (x / 2) * 2;
            float v = (data[vu] & 0xff) - 128f, u = (data[vu + 1] & 0xff) - 128f;
            float[] rgb = {yy + 1.402f * v, yy - 0.344136f * u - 0.714136f * v, yy + 1.772f * u};
            for (int c = 0; c < 3; c++) {
                float value = Math.min(255f, Math.max(0f, rgb[c]));
                out[c * plane + i] = (value - config.mean[c]) * config.normal[c];
            }
        }
    }
}
