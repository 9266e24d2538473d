package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.mnn.MNNNetInstance;
import org.cocos2dx.lib.utils.DetObj;
import org.cocos2dx.lib.utils.DetResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ANetModelTest {
    static final int W = 640, H = 480;
    // Y, U, V of pure colours
    static final int[] RED = {76, 85, 255}, GREEN = {150, 44, 21}, BLUE = {29, 255, 107};

    // A black NV21 frame.
    static byte[] frame() {
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, W * H, f.length, (byte)128);
        return f;
    }

    // Paints a 64x48 block, one model cell of 32x32, with its top-left corner at x, y.
    static void block(byte[] f, int x0, int y0, int[] yuv) {
        for (int y = y0; y < y0 + 48; y++) {
            for (int x = x0; x < x0 + 64; x++) {
                f[y * W + x] = (byte)yuv[0];
                int vu = W * H + (y / 2) * W + (x / 2) * 2;
                f[vu] = (byte)yuv[2];
                f[vu + 1] = (byte)yuv[1];
            }
        }
    }

    static ANetModel model() {
        Context app = RuntimeEnvironment.getApplication();
        ANetModel model = new ANetModel(app, app);
        shadowOf(model.mThread.getLooper()).idle();
        return model;
    }

    // "label x y width height" of each DetObj
    private static String detect(ANetModel model, byte[] f) {
        DetResult result = new DetResult();
        model.imageDetect(f, W, H, 0, result);
        return result.detObjs.stream()
                .map(o -> String.format("%d %.0f %.0f %.0f %.0f", o.label, o.x, o.y, o.width, o.height))
                .collect(Collectors.joining("; "));
    }

    @Test
    public void detectsBlocksByColourWhereTheyAre() {
        ANetModel model = model();
        byte[] f = frame();
        block(f, 64, 48, RED);
        block(f, 384, 192, BLUE);
        // Model cell (cx, cy) comes back at x = 432 - 48 * cx, y = 64 * cy, 48 wide and 64 high.
        assertEquals("0 384 64 48 64; 2 144 256 48 64", detect(model, f));
        assertEquals("", detect(model, frame()));
    }

    @Test
    public void framesBeforeTheNetIsBuiltAreSkipped() {
        Context app = RuntimeEnvironment.getApplication();
        byte[] f = frame();
        block(f, 64, 48, RED);
        String found;
        // The MNNNet thread waits in createFromFile while this holds its lock.
        synchronized (MNNNetInstance.class) {
            found = detect(new ANetModel(app, app), f);
        }
        assertEquals("", found);
    }

    @Test
    public void turningTheDeviceMovesDetections() {
        SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ANetModel model = model();
        byte[] f = frame();
        block(f, 64, 48, RED);
        assertEquals("0 384 64 48 64", detect(model, f));

        // Gravity along -x reads as orientation 90, which rotates the frame into the model.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0f, 0f}).setTimestamp(1).build());
        assertEquals("0 48 64 48 64", detect(model, f));
    }
}
