package com.arcsoft.face;

/**
 * Stand-in for the vendor face SDK: the score of FaceEngine.compareFaceFeature, from 0 to 1.
 */
public class FaceSimilar {
    float score;

    public float getScore() {
        return score;
    }
}
