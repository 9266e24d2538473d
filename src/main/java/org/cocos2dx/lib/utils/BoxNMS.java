package org.cocos2dx.lib.utils;

import java.util.Vector;

public class BoxNMS {
    // Keeps boxes by falling score, dropping each one whose overlap with a kept box is above
    // threshold. method "Union" measures intersection over union, "Min" over the smaller area.
    public static Vector<Box> nms(Vector<Box> boxes, float threshold, String method) {
        Vector<Box> sorted = new Vector<Box>(boxes);
        sorted.sort((a, b) -> Float.compare(b.score, a.score));
        Vector<Box> kept = new Vector<Box>();
        for (Box cur : sorted) {
            boolean keep = true;
            for (Box k : kept) {
                if (overlap(cur, k, method) > threshold) {
                    keep = false;
                    break;
                }
            }
            if (keep) kept.add(cur);
        }
        return kept;
    }

    private static float overlap(Box a, Box b, String method) {
        float w = Math.max(0, Math.min(a.right(), b.right()) - Math.max(a.left(), b.left()));
        float h = Math.max(0, Math.min(a.bottom(), b.bottom()) - Math.max(a.top(), b.top()));
        float inter = w * h;
        float areaA = (float)a.width() * a.height();
        float areaB = (float)b.width() * b.height();
        float base = "Min".equals(method) ? Math.min(areaA, areaB) : areaA + areaB - inter;
        return inter / base;
    }
}
