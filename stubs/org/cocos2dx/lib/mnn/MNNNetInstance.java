// Stand-in for MNN's MNNNetInstance: MNN is a native library with no JVM build. It runs no trained
// network. The model file is one text line "channels height width"; run() scores each 32x32 cell
// of the NCHW input and writes one row per cell: x1, y1, x2, y2, conf (the largest channel mean),
// then each channel's mean over the cell as its class score.
package org.cocos2dx.lib.mnn;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MNNNetInstance {
    private static final int CELL = 32;

    private final int[] mShape;

    private MNNNetInstance(int[] shape) {
        mShape = shape;
    }

    // null when the model file can't be read, as MNN does. Loads one net at a time.
    public static synchronized MNNNetInstance createFromFile(String path) {
        try {
            String[] f = new String(Files.readAllBytes(Paths.get(path))).trim().split("\\s+");
            return new MNNNetInstance(new int[]{1, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])});
        } catch (Exception e) {
            return null;
        }
    }

    public static class Config {
        public int numThread;
        public int forwardType;
    }

    public Session createSession(Config config) {
        return new Session(mShape.clone());
    }

    public void release() {
    }

    public static class Session {
        private final Tensor mInput;
        private final Tensor mOutput = new Tensor(new int[0]);

        private Session(int[] shape) {
            mInput = new Tensor(shape);
        }

        public Tensor getInput(String name) {
            return mInput;
        }

        public Tensor getOutput(String name) {
            return mOutput;
        }

        public void reshape() {
            int size = 1;
            for (int d : mInput.mDims) size *= d;
            mInput.mData = new float[size];
        }

        public void run() {
            int channels = mInput.mDims[1], height = mInput.mDims[2], width = mInput.mDims[3];
            int cols = width / CELL, rows = height / CELL, rowSize = 5 + channels;
            float[] out = new float[rows * cols * rowSize];
            for (int cy = 0; cy < rows; cy++) {
                for (int cx = 0; cx < cols; cx++) {
                    int o = (cy * cols + cx) * rowSize;
                    out[o] = cx * CELL;
                    out[o + 1] = cy * CELL;
                    out[o + 2] = out[o] + CELL;
                    out[o + 3] = out[o + 1] + CELL;
                    for (int c = 0; c < channels; c++) {
                        float sum = 0f;
                        for (int y = cy * CELL; y < (cy + 1) * CELL; y++) {
                            for (int x = cx * CELL; x < (cx + 1) * CELL; x++) {
                                sum += mInput.mData[(c * height + y) * width + x];
                            }
                        }
                        float mean = sum / (CELL * CELL);
                        out[o + 5 + c] = mean;
                        out[o + 4] = c == 0 ? mean : Math.max(out[o + 4], mean);
                    }
                }
            }
            mOutput.mDims = new int[]{1, rows * cols, rowSize};
            mOutput.mData = out;
        }

        public void release() {
        }

        public static class Tensor {
            private int[] mDims;
            float[] mData;

            private Tensor(int[] dims) {
                mDims = dims;
            }

            public int[] getDimensions() {
                return mDims.clone();
            }

            public void reshape(int[] dims) {
                mDims = dims.clone();
            }

            public float[] getFloatData() {
                return mData;
            }
        }
    }
}
