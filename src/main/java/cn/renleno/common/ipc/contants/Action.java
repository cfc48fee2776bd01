/*
 * Twelve constants shared by both sides of the IPC; since the name itself is sent, renaming one
 * changes the string both sides must agree on.
 */
package cn.renleno.common.ipc.contants;

/**
 * Actions between the face plug-in and its client apps. toString() gives the constant's name, and
 * that name is the action string that travels over IAidlCommon and IAidlCallback.
 */
public enum Action {
    FACE_TASK_START,
    FACE_ENGINE_TYPE,
    FACE_GET_FEATURES,
    DETECTION_NOBODY_MSG,
    DETECTION_SOMEBODY_MSG,
    RECOGNITION_RESULT,
    PUBLIC_FACE_INFO,
    FACE_ADD_FEATURE,
    FACE_DEL_FEATURE,
    FACE_LIST_FEATURE,
    FACE_EXTRACT_FEATURE,
    SEND_FACE_FEATURE
}
