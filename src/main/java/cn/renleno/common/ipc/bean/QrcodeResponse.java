/*
 * Reports the outcome for a uuid as a Parcelable: either success with a cardID or failure with an
 * error code and message. The two constructors pick the case, and isOk tells readers which fields
 * hold data. The setters can change any field afterwards.
 */
package cn.renleno.common.ipc.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class QrcodeResponse implements Parcelable {
    private String uuid;
    private boolean isOk;
    private String cardID;
    private int errorCode;
    private String errorMsg;

    /**
     * Success case: isOk is true, errorCode stays 0 and errorMsg stays null.
     */
    public QrcodeResponse(String uuid, String cardID) {
        this.uuid = uuid;
        this.isOk = true;
        this.cardID = cardID;
    }

    /**
     * Failure case: isOk is false and cardID stays null; for example ("u1", 3, "bad") gives isOk
     * false, errorCode 3 and errorMsg "bad".
     */
    public QrcodeResponse(String uuid, int errorCode, String errorMsg) {
        this.uuid = uuid;
        this.isOk = false;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Reads uuid, isOk, cardID, errorCode and errorMsg in the order writeToParcel writes them;
     * isOk travels as one byte, 1 for true.
     */
    protected QrcodeResponse(Parcel in) {
        uuid = in.readString();
        isOk = in.readByte() != 0;
        cardID = in.readString();
        errorCode = in.readInt();
        errorMsg = in.readString();
    }

    public static final Creator<QrcodeResponse> CREATOR = new Creator<QrcodeResponse>() {
        @Override
        public QrcodeResponse createFromParcel(Parcel in) {
            return new QrcodeResponse(in);
        }

        @Override
        public QrcodeResponse[] newArray(int size) {
            return new QrcodeResponse[size];
        }
    };

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "QrcodeResponse{" +
                "uuid='" + uuid + '\'' +
                ", isOk=" + isOk +
                ", cardID='" + cardID + '\'' +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uuid);
        // The boolean is written as a byte because the reader tests it against zero.
        parcel.writeByte((byte) (isOk ? 1 : 0));
        parcel.writeString(cardID);
        parcel.writeInt(errorCode);
        parcel.writeString(errorMsg);
    }
}
