/*
 * Runs an object detector on camera frames with the MNN runtime. Construction copies the model
 * asset into the cache directory, loads the class word list, starts an orientation listener and
 * posts network creation to a dedicated handler thread. An atomic flag stays set until that setup
 * finishes, so imageDetect ignores frames that arrive earlier. Each imageDetect call converts an
 * NV21 frame into the 320x320 input tensor, runs the session, filters and rescales the output
 * rows, applies per-class NMS and appends the results to the caller's DetResult. mRotateDegree is
 * written by the orientation callback and read by imageDetect.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.OrientationEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.mnn.MNNForwardType;
import org.cocos2dx.lib.mnn.MNNImageProcess;
import org.cocos2dx.lib.mnn.MNNNetInstance;
import org.cocos2dx.lib.utils.Box;
import org.cocos2dx.lib.utils.BoxNMS;
import org.cocos2dx.lib.utils.Common;
import org.cocos2dx.lib.utils.DetObj;
import org.cocos2dx.lib.utils.DetResult;
import org.cocos2dx.lib.utils.TxtFileReader;

public class ANetModel {
    private final String TAG = "ANetModel";

    private final int MAX_CLZ_SIZE = 1000;
    private final MNNNetInstance.Config mConfig = new MNNNetInstance.Config();

    private final Context mContext;
    private final Context mBaseContext;

    private final String WordsFileName = "words.txt";
    private String Yolov3ModelPath;
    private final String Yolov3ModelFileName = "magic.ts";
    private final int Yolov3InputWidth = 320;
    private final int Yolov3InputHeight = 320;
    private final float Min_Conf = 0.3f;
    private final float scale = 1.f;

    private List<String> TaiWords;

    private int mSelectedModelIndex;

    private int mRotateDegree;

    private MNNNetInstance.Session mSession;

    private MNNNetInstance.Session.Tensor mInputTensor;

    private MNNNetInstance mNetInstance;

    /**
     * Set by init before prepareNet is posted and cleared at the end of prepareNet; while it is
     * true, imageDetect returns without touching the session or the input tensor.
     */
    private AtomicBoolean mLockUIRender = new AtomicBoolean(false);
    private AtomicBoolean mDrop = new AtomicBoolean(false);

    public ANetModel(Context context, Context baseContext){
        mContext = context;
        mBaseContext = baseContext;
        init();
    }

    /**
     * Copies the model asset to a file because the network is created from a path, and reads
     * words.txt, whose entry count sets the number of class scores per output row. Any failure is
     * rethrown unchecked, so the constructor fails with it.
     */
    private void prepareModels(){
        //models to local directory
        Yolov3ModelPath =  mContext.getCacheDir() + "/" + Yolov3ModelFileName;
        try {
            Common.copyAssetResource2File(mBaseContext, Yolov3ModelFileName, Yolov3ModelPath);

            // get word list
            TaiWords = TxtFileReader.getUniqueUrls(mBaseContext, WordsFileName, Integer.MAX_VALUE);

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the MNNNet handler thread. It releases any earlier session and instance before
     * building new ones from Yolov3ModelPath, which prepareModels must already have set.
     */
    private void prepareNet(){
        if (null != mSession) {
            mSession.release();
            mSession = null;
        }
        if (null != mNetInstance) {
            mNetInstance.release();
            mNetInstance = null;
        }
        mNetInstance = MNNNetInstance.createFromFile(Yolov3ModelPath);
        mSession = mNetInstance.createSession(mConfig);
        // imageDetect skips frames until mLockUIRender is cleared below.
        mInputTensor = mSession.getInput(null);
        // Forces the batch dimension to 1, then reshapes the session so its buffers match a single
        // frame.
        int [] shape = mInputTensor.getDimensions();
        shape[0] = 1;
        mInputTensor.reshape(shape);
        mSession.reshape();

        mLockUIRender.set(false);
    }
    
    void detectScreenRotate() {
        OrientationEventListener l = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest multiple of 90: 100 gives (145/90)*90 = 90, and 350 gives
                // 360, which the modulo folds to 0.
                int degree = ((orientation + 45) / 90) * 90;
                mRotateDegree = degree % 360;
                Log.d(TAG, "onOrientationChanged mRotateDegree:" + mRotateDegree);
            }
        };
        if (l.canDetectOrientation()) {
            l.enable();
        } else {
            l.disable();
        }
    }

    /**
     * Appends detections to detResult's existing list rather than replacing it, and returns
     * nothing. It runs the session on the caller's thread.
     */
    public void imageDetect(byte[] yuv_frame, int buffer_width, int buffer_height, int orientation, DetResult detResult) {
        // The flag check comes first so frames are dropped while prepareNet is still building the
        // session. The rotation adds the caller's orientation to the sensor-derived mRotateDegree,
        // so 270 + 180 gives 90.
        if (mLockUIRender.get()) return;
        // 注意计算顺序
        int finalDegree = (orientation + mRotateDegree) % 360;

        int width = buffer_width;
        int height = buffer_height;
        long begin = System.nanoTime();
        MNNImageProcess.Config config = new MNNImageProcess.Config();
        if (mSelectedModelIndex == 0) {
            config.mean = new float[]{0f, 0f, 0f};
            // 0.00392 is about 1/255, so byte channels become values in 0..1 with a zero mean.
            config.normal = new float[]{0.00392f, 0.00392f, 0.00392f};
            config.source = MNNImageProcess.Format.YUV_NV21;
            config.dest = MNNImageProcess.Format.RGB;

            Matrix matrix = new Matrix();
            // The matrix is built as frame-to-input (scale to 320x320, then rotate about the input
            // centre) and then inverted in place, so it maps tensor coordinates back to frame
            // pixels.
            matrix.postScale(Yolov3InputWidth / (float)width, Yolov3InputHeight / (float)height);
            matrix.postRotate(finalDegree, Yolov3InputWidth / 2f, Yolov3InputHeight / 2f);
            // 修正为原图
            matrix.invert(matrix);

            // session decode to byte buffer
            MNNImageProcess.convertBuffer(yuv_frame, width, height, mInputTensor, config, matrix);
        }

        long inputEnd = System.nanoTime();
        float inputTime = (inputEnd - begin) / 1e6f;

        long inferBegin = System.nanoTime();   /* measure elapsed time */
        // The ratios pair each axis with the other buffer dimension because the frame is rotated.
        // For a 640x480 buffer, ratio_box_x = 320/480, so a model x of 160 becomes 240.
        float ratio_box_x = (float)Yolov3InputWidth /(float)height;
        float ratio_box_y = (float)Yolov3InputHeight /(float)width;
        mSession.run();
        float[] result = mSession.getOutput(null).getFloatData();
        long inferEnd = System.nanoTime();            /* measure elapsed time */
        float inferTime = (inferEnd - inferBegin) / 1e6f;

        long resultBegin = System.nanoTime();
        // init the boxes
        int cls_size = TaiWords.size();
        // One list per class index, so NMS later runs separately per class; classes without boxes
        // keep an empty list.
        HashMap<Integer, Vector<Box>> m_boxes = new HashMap<Integer, Vector<Box>>(20);
        for (int i_cls = 0; i_cls < cls_size; i_cls++) {
            m_boxes.put(i_cls, new Vector<Box>());
        }
        
        // Gather the boxes 
        int num_box = result.length / (5 + cls_size);
        int bbox_index = 0;
        int bbox_clzidx = 0;
        float bbox_score = 0f;
        float max_cls = 0f;
        // Each output row holds 4 coordinates, a confidence and one score per class. With 80 words
        // a row is 85 floats, and any remainder of result.length is dropped by the integer
        // division.
        for (int i_box = 0; i_box < num_box; i_box++) {
            bbox_index = i_box * (5 + cls_size);
            // 4 corrdinates
            float conf= result[bbox_index+4];
            // No need to gather the low map. 
            max_cls = 0f;
            bbox_clzidx = 0;
            // Class scores start at offset 5. Because max_cls starts at 0, a row with no positive
            // class score keeps index 0 and a zero score, which the Min_Conf check then drops.
            for (int i_cls = 1; i_cls < cls_size+1; i_cls++) {                
                if (result[bbox_index+4+i_cls] > max_cls) {
                    bbox_clzidx = i_cls-1;
                    max_cls = result[bbox_index+4+i_cls];
                }
            }
            bbox_score = conf * max_cls;
            if (bbox_score < Min_Conf) continue;

            // create boxes
            Box cur_box = new Box();
            float bbox_x1 = result[bbox_index+0]/ratio_box_x;
            float bbox_x2 = result[bbox_index+2]/ratio_box_x;
            float bbox_y1 = result[bbox_index+1]/ratio_box_y;
            float bbox_y2 = result[bbox_index+3]/ratio_box_y;

            // Only left and top are clamped at 0; right and bottom keep their rounded values.
            cur_box.box[0] = Math.max(Math.round(bbox_x1), 0);
            cur_box.box[1] = Math.max(Math.round(bbox_y1), 0);
            cur_box.box[2] = Math.round(bbox_x2);
            cur_box.box[3] = Math.round(bbox_y2);
            cur_box.score = bbox_score;
            cur_box.clsidx = bbox_clzidx;
            m_boxes.get(cur_box.clsidx).add(cur_box);
        }

        // NMS processing
        Vector<Box> final_result = new Vector<Box>();
        for (int i_cls = 0; i_cls < cls_size; i_cls++) {
            Vector<Box> cur_box_list = m_boxes.get(i_cls);
            // Uses an overlap threshold of 0.45 in "Union" mode; the survivors of every class are
            // concatenated in class order.
            final_result.addAll(BoxNMS.nms(cur_box_list, 0.45f, "Union"));
        }
        long resultEnd = System.nanoTime();            /* measure elapsed time */
        float resultTime = (resultEnd - resultBegin) / 1e6f;

        int result_size = final_result.size();
        for (int i = 0; i < result_size; i++) {
            float[] items = new float[4];

            // The x origin is mirrored across the rotated frame width, which is the buffer height.
            // A box spanning 100..200 in a 480-high buffer gets x = 280.
            items[0] = height - final_result.get(i).right();
            items[1] = final_result.get(i).top();
            items[2] = height - final_result.get(i).left();
            items[3] = final_result.get(i).bottom();

            DetObj detObj = new DetObj();
            detObj.x = items[0];
            detObj.y = items[1];
            detObj.width = final_result.get(i).width();
            detObj.height = final_result.get(i).height();
            detObj.label = final_result.get(i).clsidx;
            detObj.prob = final_result.get(i).score;

            detResult.detObjs.add(detObj);
        }

        // Only the sum of the conversion, inference and post-processing times is logged.
        float allTime = inputTime + inferTime + resultTime;
        Log.d(TAG, "infer:" + allTime);
    }

    /**
     * Order matters here. The model file and word list must exist before prepareNet is posted, and
     * the flag is raised before posting so imageDetect cannot run against a session that is still
     * being built.
     */
    public void init(){
        mSelectedModelIndex = 0;
        mConfig.numThread = 4;
        mConfig.forwardType = MNNForwardType.FORWARD_CPU.type;
        detectScreenRotate();

        prepareModels();
        mLockUIRender.set(true);
        mThread = new HandlerThread("MNNNet");
        mThread.start();
        mHandle = new Handler(mThread.getLooper());

        mHandle.post(new Runnable() {
            @Override
            public void run() {
                prepareNet();
            }
        });
    }

    /**
     * Posts work to the MNNNet thread, where prepareNet builds the network.
     */
    Handler mHandle;
    HandlerThread mThread;
}
