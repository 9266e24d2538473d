/*
 * Plain holder for one detection: position, size, probability and integer label.
 */
package org.cocos2dx.lib.utils;

public class DetObj {
    public float x, y, width, height, prob;
    public int label;
}
