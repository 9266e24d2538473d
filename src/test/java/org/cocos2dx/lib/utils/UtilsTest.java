/*
 * Checks the utilities under Robolectric: NMS drops a box only when its overlap with a
 * higher-scored one is above the threshold, getUniqueUrls honours its count cap, and both asset
 * readers throw IOException for a missing asset.
 */
package org.cocos2dx.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every box is 10 pixels high and spans x1 to x2, so overlap depends only on the x ranges.
     */
    private static Box box(int x1, int x2, float score) {
        Box b = new Box();
        b.box = new int[]{x1, 0, x2, 10};
        b.score = score;
        return b;
    }

    @Test
    public void nmsDropsLowerScoredBoxOnlyAboveThreshold() {
        Box low = box(0, 10, 0.5f), high = box(1, 11, 0.9f), apart = box(5, 15, 0.5f);
        // low and high: 90 / 110 ≈ 0.82 over union; high and apart: 60 / 140 ≈ 0.43
        assertEquals(List.of(high), BoxNMS.nms(new Vector<Box>(List.of(low, high)), 0.45f, "Union"));
        // apart comes first in the input but high is sorted ahead of it; their overlap of 0.43 is
        // under 0.45, so both stay, in score order.
        assertEquals(List.of(high, apart), BoxNMS.nms(new Vector<Box>(List.of(apart, high)), 0.45f, "Union"));
    }

    @Test
    public void getUniqueUrlsStopsAtMaxCount() throws IOException {
        assertEquals(List.of("red", "green"), TxtFileReader.getUniqueUrls(app, "words.txt", 2));
    }

    @Test
    public void missingAssetThrowsIOException() {
        String path = new File(app.getCacheDir(), "missing").getPath();
        assertThrows(IOException.class, () -> Common.copyAssetResource2File(app, "missing.txt", path));
        assertThrows(IOException.class, () -> TxtFileReader.getUniqueUrls(app, "missing.txt", 1));
    }
}
