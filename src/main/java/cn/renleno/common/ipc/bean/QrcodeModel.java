/*
 * Pairs a uuid with a code string and carries them between processes as a Parcelable:
 * writeToParcel writes them, and CREATOR with the Parcel constructor restores them.
 */
package cn.renleno.common.ipc.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class QrcodeModel implements Parcelable {
    private String uuid;
    private String code;

    /**
     * The only public constructor, so both values must be given, though either may be null.
     */
    public QrcodeModel(String uuid, String code) {
        this.uuid = uuid;
        this.code = code;
    }

    /**
     * Reads uuid then code, the same order writeToParcel writes them.
     */
    protected QrcodeModel(Parcel in) {
        uuid = in.readString();
        code = in.readString();
    }

    public static final Creator<QrcodeModel> CREATOR = new Creator<QrcodeModel>() {
        @Override
        public QrcodeModel createFromParcel(Parcel in) {
            return new QrcodeModel(in);
        }

        @Override
        public QrcodeModel[] newArray(int size) {
            return new QrcodeModel[size];
        }
    };

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "QrcodeModel{" +
                "uuid='" + uuid + '\'' +
                ", code='" + code + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Null values are kept: writeString records null and readString returns it.
        parcel.writeString(uuid);
        parcel.writeString(code);
    }
}
