/*
 * Bundles five integer face settings into a Parcelable so they can cross process boundaries. The
 * public constructor takes all five values at once and there is no no-argument constructor. The
 * Parcel constructor rebuilds an instance through CREATOR from the values writeToParcel wrote.
 */
package cn.renleno.common.ipc.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceParamData implements Parcelable {
    /**
     * Fields have package access, so other classes in cn.renleno.common.ipc.bean can read and
     * change them without the setters.
     */
    int faceRotation;

    int faceThoThreshold;

    int faceTopBottomFrame;

    int faceLivenessScore;

    int faceLivenessEnable;

    public FaceParamData(int faceRotation, int faceThoThreshold, int faceTopBottomFrame, int faceLivenessScore, int faceLivenessEnable) {
        this.faceRotation = faceRotation;
        this.faceThoThreshold = faceThoThreshold;
        this.faceTopBottomFrame = faceTopBottomFrame;
        this.faceLivenessScore = faceLivenessScore;
        this.faceLivenessEnable = faceLivenessEnable;

    }

    /**
     * Reads the fields in the order writeToParcel writes them: rotation, faceThoThreshold,
     * top-bottom frame, liveness score, then the liveness flag.
     */
    protected FaceParamData(Parcel in) {
        faceRotation = in.readInt();
        faceThoThreshold = in.readInt();
        faceTopBottomFrame = in.readInt();
        faceLivenessScore = in.readInt();
        faceLivenessEnable = in.readByte();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here fixes the wire layout; any change must be mirrored in the Parcel
        // constructor.
        dest.writeInt(faceRotation);
        dest.writeInt(faceThoThreshold);
        dest.writeInt(faceTopBottomFrame);
        dest.writeInt(faceLivenessScore);
        dest.writeInt(faceLivenessEnable);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel create single instances and arrays of this type on the receiving side.
     */
    public static final Creator<FaceParamData> CREATOR = new Creator<FaceParamData>() {
        @Override
        public FaceParamData createFromParcel(Parcel in) {
            return new FaceParamData(in);
        }

        @Override
        public FaceParamData[] newArray(int size) {
            return new FaceParamData[size];
        }
    };

    public int getFaceRotation() {
        return faceRotation;
    }

    public void setFaceRotation(int faceRotation) {
        this.faceRotation = faceRotation;
    }

    public int getFaceThoThreshold() {
        return faceThoThreshold;
    }

    public void setFaceThoThreshold(int faceThoThreshold) {
        this.faceThoThreshold = faceThoThreshold;
    }

    public int getFaceTopBottomFrame() {
        return faceTopBottomFrame;
    }

    public void setFaceTopBottomFrame(int faceTopBottomFrame) {
        this.faceTopBottomFrame = faceTopBottomFrame;
    }

    public int getFaceLivenessScore() {
        return faceLivenessScore;
    }

    public void setFaceLivenessScore(int faceLivenessScore) {
        this.faceLivenessScore = faceLivenessScore;
    }

    public int isFaceLivenessEnable() {
        return faceLivenessEnable;
    }

    public void setFaceLivenessEnable(int faceLivenessEnable) {
        this.faceLivenessEnable = faceLivenessEnable;
    }


}
