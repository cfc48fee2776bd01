/*
 * Carries one face result from the plug-in to a client across a Binder call as a Parcelable.
 * Either constructor fills the fields, writeToParcel flattens them, and CREATOR rebuilds a copy on
 * the other side through the Parcel constructor. Every field is private and has no setter, so the
 * getters give back exactly what was built or read from the parcel.
 */
package cn.renleno.common.ipc.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A face box sent to client apps: a detection carries only the box, a recognition also its code,
 * faceId and similarity. The Parcel constructor reads the fields in the order writeToParcel writes
 * them.
 */
public class DeleFaceBean implements Parcelable {
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int code;
    private String faceId;
    private float similarity;
    private float liveness;
    private long time;

    /**
     * Box only: code, similarity, liveness and time stay 0 and faceId stays null, and those zeros
     * are what a client reads back.
     */
    public DeleFaceBean(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public DeleFaceBean(int left, int top, int right, int bottom, int code, String faceId, float similarity, float liveness, long time) {
        // Chains to the box constructor so the four coordinates are set in one place.
        this(left, top, right, bottom);
        this.code = code;
        this.faceId = faceId;
        this.similarity = similarity;
        this.liveness = liveness;
        this.time = time;
    }

    protected DeleFaceBean(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        right = in.readInt();
        bottom = in.readInt();
        code = in.readInt();
        // A null faceId written by writeString comes back as null, so a box-only bean survives the
        // round trip.
        faceId = in.readString();
        similarity = in.readFloat();
        liveness = in.readFloat();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(right);
        dest.writeInt(bottom);
        dest.writeInt(code);
        dest.writeString(faceId);
        dest.writeFloat(similarity);
        dest.writeFloat(liveness);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written is a file descriptor.
        return 0;
    }

    /**
     * Parcel.readParcelable looks this static field up by name, so it must stay public, static and
     * called CREATOR.
     */
    public static final Creator<DeleFaceBean> CREATOR = new Creator<DeleFaceBean>() {
        @Override
        public DeleFaceBean createFromParcel(Parcel in) {
            return new DeleFaceBean(in);
        }

        @Override
        public DeleFaceBean[] newArray(int size) {
            return new DeleFaceBean[size];
        }
    };

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getCode() {
        return code;
    }

    public String getFaceId() {
        return faceId;
    }

    public float getSimilarity() {
        return similarity;
    }

    public float getLiveness() {
        return liveness;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Lists every field, so comparing toString before and after a parcel round trip catches a
        // field read out of order.
        return "DeleFaceBean{" +
                "left=" + left +
                ", top=" + top +
                ", right=" + right +
                ", bottom=" + bottom +
                ", code=" + code +
                ", faceId='" + faceId + '\'' +
                ", similarity=" + similarity +
                ", liveness=" + liveness +
                ", time=" + time +
                '}';
    }
}
