/*
 * Only init's outcome is kept between calls, in initialized, and it gates the three working calls.
 * init ignores every other argument, so the caller's detect mode, orientation, scale, face count
 * and mask change nothing here, unlike in the vendor engine.
 */
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for the vendor face SDK, which no registry serves (native code under a licence). It is
 * no face engine: it computes plain answers from its input so that the project's code runs.
 * Detection finds the region of an NV21 frame that stands out from the frame's border; a feature
 * is a grid of that region's luminance, normalised so that size and brightness drop out; two
 * features score by their cosine. Licence activation is always refused.
 * <p>
 * The licence stays in force: the vendor's engine works only on a device that its licence
 * activated, and here no device is. init answers MERR_NOT_ACTIVATED unless the device is marked
 * activated, which only a test's own call does (src/test's com.arcsoft.face.ActivatedDevice, as a
 * device that its owner activated with the vendor's keys). An engine whose last init failed answers
 * detectFaces, extractFaceFeature and compareFaceFeature with that code and fills nothing.
 */
public class FaceEngine {
    public static final int CP_PAF_NV21 = 2050;

    static volatile boolean deviceActivated;

    private volatile boolean initialized;

    private static final int BLOCK = 8;
    private static final int BACKGROUND_DIFFERENCE = 24;
    private static final int GRID = 16;

    public int active(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ACTIVATION_REFUSED;
    }

    public int init(Context context, long detectMode, int orientPriority, int scale, int maxFaceNum, int combinedMask) {
        initialized = deviceActivated;
        return initialized ? ErrorInfo.MOK : ErrorInfo.MERR_NOT_ACTIVATED;
    }

    /**
     * Leaves versionInfo unfilled, whereas the vendor engine writes its version into it.
     */
    public int getVersion(VersionInfo versionInfo) {
        return ErrorInfo.MOK;
    }

    /**
     * Frees nothing and leaves initialized set, so this engine keeps answering after unInit,
     * whereas the vendor engine must be initialised again.
     */
    public int unInit() {
        return ErrorInfo.MOK;
    }

    /**
     * Adds one face: the bounding rect of the 8x8 blocks whose mean luminance is far from the
     * border's, when it spans at least a tenth of the frame each way. A plain frame adds none.
     */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_ACTIVATED;
        }
        if (!isFrame(data, width, height, format) || faceInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        long border = 0;
        for (int x = 0; x < width; x++) {
            border += luma(data, width, x, 0) + luma(data, width, x, height - 1);
        }
        for (int y = 0; y < height; y++) {
            border += luma(data, width, 0, y) + luma(data, width, width - 1, y);
        }
        int background = (int) (border / (2L * (width + height)));
        Rect found = null;
        for (int y = 0; y + BLOCK <= height; y += BLOCK) {
            for (int x = 0; x + BLOCK <= width; x += BLOCK) {
                if (Math.abs(mean(data, width, x, y, x + BLOCK, y + BLOCK) - background) > BACKGROUND_DIFFERENCE) {
                    if (found == null) {
                        found = new Rect(x, y, x + BLOCK, y + BLOCK);
                    } else {
                        found.union(x, y, x + BLOCK, y + BLOCK);
                    }
                }
            }
        }
        // At most one face is added per frame, whatever maxFaceNum was, whereas the vendor engine
        // can report several.
        if (found != null && found.width() >= width / 10 && found.height() >= height / 10) {
            faceInfoList.add(new FaceInfo(found));
        }
        return ErrorInfo.MOK;
    }

    /**
     * The mean luminance of a 16x16 grid over the face's rect, less its mean and scaled to bytes.
     */
    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_ACTIVATED;
        }
        if (!isFrame(data, width, height, format) || faceInfo == null || feature == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        Rect rect = new Rect(faceInfo.getRect());
        if (!rect.intersect(0, 0, width, height) || rect.width() < GRID || rect.height() < GRID) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        double[] cells = new double[GRID * GRID];
        double sum = 0;
        for (int i = 0; i < cells.length; i++) {
            int left = rect.left + rect.width() * (i % GRID) / GRID;
            int top = rect.top + rect.height() * (i / GRID) / GRID;
            int right = rect.left + rect.width() * (i % GRID + 1) / GRID;
            int bottom = rect.top + rect.height() * (i / GRID + 1) / GRID;
            cells[i] = mean(data, width, left, top, right, bottom);
            sum += cells[i];
        }
        double largest = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] -= sum / cells.length;
            largest = Math.max(largest, Math.abs(cells[i]));
        }
        byte[] featureData = new byte[cells.length];
        for (int i = 0; largest > 0 && i < cells.length; i++) {
            featureData[i] = (byte) Math.round(cells[i] / largest * 127);
        }
        feature.setFeatureData(featureData);
        return ErrorInfo.MOK;
    }

    /**
     * The cosine of the two features, 0 where it is negative or a feature is flat.
     */
    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_ACTIVATED;
        }
        if (feature1 == null || feature2 == null || faceSimilar == null || feature1.getFeatureData() == null
                || feature2.getFeatureData() == null || feature1.getFeatureData().length != feature2.getFeatureData().length) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        byte[] a = feature1.getFeatureData();
        byte[] b = feature2.getFeatureData();
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        faceSimilar.score = normA == 0 || normB == 0 ? 0f : (float) Math.max(0, dot / Math.sqrt(normA * normB));
        return ErrorInfo.MOK;
    }

    private static boolean isFrame(byte[] data, int width, int height, int format) {
        return format == CP_PAF_NV21 && data != null && width > 0 && height > 0 && data.length >= width * height * 3 / 2;
    }

    private static int luma(byte[] data, int width, int x, int y) {
        return data[y * width + x] & 0xff;
    }

    private static int mean(byte[] data, int width, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                sum += luma(data, width, x, y);
            }
        }
        return (int) (sum / Math.max(1, (right - left) * (bottom - top)));
    }
}
