/*
 * Top-level SDK credentials, message and result codes, preference key names and database settings,
 * importable anywhere from this package.
 */
package cn.renleno.www.faceplug.util

/**
 * 系统配置信息
 */

//人脸识别配置
//arcsoft
const val SDK_KEY = "YOUR_SDK_KEY"
const val APP_ID = "YOUR_APP_ID"

const val FaceThoThreshold = "faceThoThreshold"
/**
 * Unlike the const values above, these codes are var, so any code can reassign them at runtime.
 */
var GET_FACES = 0x007
var FACE_TYPE=3
var FACE_ADD=4
var FACE_DEL=5
var FACE_LIST=6
var FACE_SEND_FEATURE=8
var SOMEBODY_DETECTION = 0x01  //有人
var NOBODY_DETECTION = 0x00    //无人

/**
 * Result codes reuse the detection codes' values, 0x00 and 0x01.
 */
var IDENTIFY_RES_NO = 0x01      //未识别
var IDENTIFY_RES_SUCCESS = 0x00 //识别成功
var IDENTIFY_RES_Fail = 0x02    //识别失败
var RECOGNITION_RES= 2         //  识别失败/成功结果类型

var bundleContent="content"


var FACETYPE="hongruan"
var isSuccess = false
/**
 * FaceRotation 人脸角度设置
 */
const val FaceRotation = "faceRotation"


/**
 * 数据库配置信息
 */
const val TABLE_PERSONNEL_NAME = "faceinfo"
const val DB_VERSION = 1
const val PERSONNEL_INFO_SYN_DATA = "faceInfoDB.db"
