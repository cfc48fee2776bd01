/*
 * Carries one alarm message between processes as a Parcelable: writeToParcel writes its eleven
 * string fields, and the Parcel constructor reads them back through CREATOR. Both sides handle the
 * fields in the same fixed order, so adding or moving a field means changing both methods
 * together. Apart from that it is a plain holder with getters and setters.
 */
package cn.renleno.common.ipc.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmMessageBean implements Parcelable {


    private String id;
    private String bedId;
    private String areaCode;
    /**
     * The empty-string defaults apply only to the no-argument constructor; the Parcel constructor
     * overwrites both fields, and a null set through setInfusionAlarmType or setInNurseAlarmType
     * comes back as null.
     */
    private String infusionAlarmType = "";//输液警告
    private String inNurseAlarmType = "";
    private String alarmInfo;

    private String patientName;
    private String pushTime;
    private String sex;
    private String ageDesc;
    private String alarmTime;


    public AlarmMessageBean() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them, id first and alarmTime
     * last. Because every field is a string, a mismatch would silently put values in the wrong
     * fields.
     */
    protected AlarmMessageBean(Parcel in) {
        id = in.readString();
        bedId = in.readString();
        areaCode = in.readString();
        infusionAlarmType = in.readString();
        inNurseAlarmType = in.readString();
        alarmInfo = in.readString();
        patientName = in.readString();
        pushTime = in.readString();
        sex = in.readString();
        ageDesc = in.readString();
        alarmTime = in.readString();
    }

    /**
     * Parcel uses this to rebuild instances, and arrays of them, on the receiving side; the field
     * must be named CREATOR and be public static.
     */
    public static final Creator<AlarmMessageBean> CREATOR = new Creator<AlarmMessageBean>() {
        @Override
        public AlarmMessageBean createFromParcel(Parcel in) {
            return new AlarmMessageBean(in);
        }

        @Override
        public AlarmMessageBean[] newArray(int size) {
            return new AlarmMessageBean[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed: writeString records them and readString returns null.
        dest.writeString(id);
        dest.writeString(bedId);
        dest.writeString(areaCode);
        dest.writeString(infusionAlarmType);
        dest.writeString(inNurseAlarmType);
        dest.writeString(alarmInfo);
        dest.writeString(patientName);
        dest.writeString(pushTime);
        dest.writeString(sex);
        dest.writeString(ageDesc);
        dest.writeString(alarmTime);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBedId() {
        return bedId;
    }

    public void setBedId(String bedId) {
        this.bedId = bedId;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getInfusionAlarmType() {
        return infusionAlarmType;
    }

    public void setInfusionAlarmType(String infusionAlarmType) {
        this.infusionAlarmType = infusionAlarmType;
    }

    public String getInNurseAlarmType() {
        return inNurseAlarmType;
    }

    public void setInNurseAlarmType(String inNurseAlarmType) {
        this.inNurseAlarmType = inNurseAlarmType;
    }

    public String getAlarmInfo() {
        return alarmInfo;
    }

    public void setAlarmInfo(String alarmInfo) {
        this.alarmInfo = alarmInfo;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAgeDesc() {
        return ageDesc;
    }

    public void setAgeDesc(String ageDesc) {
        this.ageDesc = ageDesc;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }



    @Override
    public String toString() {
        // Prints only the first six fields; patientName, pushTime, sex, ageDesc and alarmTime are
        // left out of the text.
        return "AlarmMessageBean{" +
                "id='" + id + '\'' +
                ", bedId='" + bedId + '\'' +
                ", areaCode='" + areaCode + '\'' +
                ", infusionAlarmType='" + infusionAlarmType + '\'' +
                ", inNurseAlarmType='" + inNurseAlarmType + '\'' +
                ", alarmInfo='" + alarmInfo + '\'' +
                '}';
    }
}
