// Stand-in for MNN's forward types: MNN is a native library with no JVM build.
package org.cocos2dx.lib.mnn;

public enum MNNForwardType {
    FORWARD_CPU(0);

    public final int type;

    MNNForwardType(int type) {
        this.type = type;
    }
}
