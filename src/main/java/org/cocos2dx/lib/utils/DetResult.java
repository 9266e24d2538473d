/*
 * Holds a list of DetObj detections, starting empty, for a caller to fill.
 */
package org.cocos2dx.lib.utils;

import java.util.ArrayList;
import java.util.List;

public class DetResult {
    public List<DetObj> detObjs = new ArrayList<DetObj>();
}
