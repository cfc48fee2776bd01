/*
 * Groups the service names of the face, card-swiping, door-opening, printer and speech modules as
 * string constants, so callers share one spelling of each.
 */
package cn.renleno.common.ipc.annotates;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention only drops the annotation from class files; the fields are compile-time
 * constants that callers inline, so they still work at run time.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ActionInfo {
    /**
     * 人脸模块Service
     */
    String CN_RENLENO_FACE_AIDL_SERVICE = "cn.renleno.www.faceplug.service.FaceAidlService";

    /**
     * 刷卡模块Service
     */
    String CN_RENLENO_CHECKCARD_CHECKCARDSERVICE = "cn.renleno.checkcard.checkcardservice";

    /**
     * 开门Service
     */
    String CN_RENLENO_OPENDOOR_OPENDOORSERVICE = "cn.renleno.opendoor.opendoorservice";

    /**
     * 打印机Service
     */
    String CN_RENLENO_PRINTER_PRINTERSERVICE = "cn.renleno.printer.printerservice";

    /**
     * SpeechService
     */
    String CN_RENLENO_WWW_PLAYER_SPEECH_SERVICE = "cn.renleno.www.playercomponents.service.SpeechService";
}
