/*
 * Holds one detection box as pixel corners, with its score and class index.
 */
package org.cocos2dx.lib.utils;

public class Box {
    // x1, y1, x2, y2 in pixels
    public int[] box = new int[4];
    public float score;
    public int clsidx;

    public int left() { return box[0]; }
    public int top() { return box[1]; }
    public int right() { return box[2]; }
    public int bottom() { return box[3]; }
    /**
     * For box {0, 0, 10, 5}, width is 10 and height 5.
     */
    public int width() { return box[2] - box[0]; }
    public int height() { return box[3] - box[1]; }
}
