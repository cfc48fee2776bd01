/*
 * Lists the package names of the face, card-swiping, door-opening, QR code, printer and player
 * modules as compile-time string constants, kept alongside the service names in ActionInfo.
 */
package cn.renleno.common.ipc.annotates;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PackageInfo {
    /**
     * 人脸模块
     */
    String CN_RENLENO_Face_IDENTIFY = "cn.renleno.www.faceplug";

    /**
     * 刷卡模块
     */
    String CN_RENLENO_CHECKCARD = "cn.renleno.checkcard";

    /**
     * 开门模块
     */
    String CN_RENLENO_OPENDOOR = "cn.renleno.opendoor";

    /**
     * 二维码模块
     */
    String CN_RENLENO_CHECK_QRCODE = "cn.renleno.check.qrcode";

    /**
     * 打印机模块
     */
    String CN_RENLENO_PRINTER = "cn.renleno.printer";

    String CN_RENLENO_WWW_PLAYER = "cn.renleno.www.player";
}
