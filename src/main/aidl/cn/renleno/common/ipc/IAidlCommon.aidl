package cn.renleno.common.ipc;

import android.os.Bundle;
import cn.renleno.common.ipc.IAidlCallback;

/**
 * The binder a service hands to client apps. aar.sh turns it into IAidlCommon.java with Debian's
 * aidl; IAidlCallback is the hand-written interface beside it.
 */
interface IAidlCommon {
    void addListener(IAidlCallback callback);

    void removeListener(IAidlCallback callback);

    // 单向请求
    oneway void request(String action, in Bundle data);

    // 双向查询
    Bundle doAction(String action, in Bundle data);

    void reqTransactDescriptor(String type, int cmd, in ParcelFileDescriptor data, int len);

    // The fourth int is the byte length of the frame in the shared memory.
    void cameraTransactDescriptor(in ParcelFileDescriptor data, int width, int height, int len);
}
