package com.arcsoft.face;

/**
 * Stand-in for the vendor face SDK: a face's feature, as FaceEngine.extractFaceFeature computes it.
 */
public class FaceFeature {
    private byte[] featureData;

    public FaceFeature() {
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
