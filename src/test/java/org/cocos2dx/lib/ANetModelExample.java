/*
 * Builds the net, paints red, green and blue blocks into a 640x480 NV21 frame, runs imageDetect on
 * it, and prints each detection's box and probability beside the word from words.txt at its label
 * index.
 */
package org.cocos2dx.lib;

import java.util.List;

import org.cocos2dx.lib.utils.DetObj;
import org.cocos2dx.lib.utils.DetResult;
import org.cocos2dx.lib.utils.TxtFileReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs one camera frame through ANetModel and prints what it finds.
@RunWith(RobolectricTestRunner.class)
public class ANetModelExample {
    @Test
    public void run() throws Exception {
        // Waits for the net, built on the "MNNNet" thread, before the first frame.
        ANetModel model = ANetModelTest.model();

        byte[] frame = ANetModelTest.frame();
        ANetModelTest.block(frame, 64, 48, ANetModelTest.RED);
        ANetModelTest.block(frame, 320, 240, ANetModelTest.GREEN);
        ANetModelTest.block(frame, 512, 384, ANetModelTest.BLUE);
        DetResult result = new DetResult();
        model.imageDetect(frame, 640, 480, 0, result);

        // Integer.MAX_VALUE lifts the line cap so every distinct word is read; each label indexes
        // this list, so the order of words.txt must match the label numbers.
        List<String> words = TxtFileReader.getUniqueUrls(RuntimeEnvironment.getApplication(), "words.txt", Integer.MAX_VALUE);
        for (DetObj o : result.detObjs) {
            System.out.printf("%s x=%.0f y=%.0f width=%.0f height=%.0f prob=%.2f%n",
                    words.get(o.label), o.x, o.y, o.width, o.height, o.prob);
        }
    }
}
