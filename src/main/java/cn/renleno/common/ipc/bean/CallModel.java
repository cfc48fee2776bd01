/*
 * Holds one call session's id, description and flags, and passes it between processes as a
 * Parcelable. Identity rests on sessionId alone, so collections treat two models for the same
 * session as one entry even when their other fields differ.
 */
package cn.renleno.common.ipc.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class CallModel implements Parcelable {
    private String sessionId;
    private String callDescribe;
    private boolean isActive;
    /**
     * Not written to the parcel, so a copy rebuilt through CREATOR always has this flag false.
     */
    private boolean isNeedShowAnim;

    public CallModel() {
    }

    protected CallModel(Parcel in) {
        sessionId = in.readString();
        callDescribe = in.readString();
        // Reads the byte written by writeToParcel, 1 for true and 0 for false; any non-zero byte
        // counts as true.
        isActive = in.readByte() != 0;
    }

    public static final Creator<CallModel> CREATOR = new Creator<CallModel>() {
        @Override
        public CallModel createFromParcel(Parcel in) {
            return new CallModel(in);
        }

        @Override
        public CallModel[] newArray(int size) {
            return new CallModel[size];
        }
    };

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCallDescribe() {
        return callDescribe;
    }

    public void setCallDescribe(String callDescribe) {
        this.callDescribe = callDescribe;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(callDescribe);
        dest.writeByte((byte) (isActive ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallModel callModel = (CallModel) o;
        // Compares sessionId only, and two null ids are equal; for example, models with id "s1"
        // but different isActive values are equal.
        return Objects.equals(sessionId, callModel.sessionId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals uses, so equal models get equal hash codes.
        return Objects.hash(sessionId);
    }

    public boolean isNeedShowAnim() {
        return isNeedShowAnim;
    }

    public void setNeedShowAnim(boolean needShowAnim) {
        isNeedShowAnim = needShowAnim;
    }

    @Override
    public String toString() {
        return "CallModel{" +
                "sessionId='" + sessionId + '\'' +
                ", callDescribe='" + callDescribe + '\'' +
                ", isActive=" + isActive +
                ", isNeedShowAnim=" + isNeedShowAnim +
                '}';
    }
}
