/*
 * Base for the service-side binder of the shared AIDL interface: subclasses implement doAction and
 * request, while this class keeps the registered callbacks and pushes messages to them. Each
 * listener added through addListener is called by publishMsg until it is removed or its process
 * dies.
 */
package cn.renleno.common.ipc.base;

import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import cn.renleno.common.ipc.IAidlCallback;
import cn.renleno.common.ipc.IAidlCommon;

public abstract class BaseAidlCommonImpl extends IAidlCommon.Stub {

    /**
     * Static, so all instances in the process share one list and publishMsg can run without an
     * instance.
     */
    protected static RemoteCallbackList<IAidlCallback> mRemoteCallbackList = new RemoteCallbackList<>();

    @Override
    public void addListener(IAidlCallback listener) throws RemoteException {
        mRemoteCallbackList.register(listener);
    }

    @Override
    public void removeListener(IAidlCallback listener) throws RemoteException {
        mRemoteCallbackList.unregister(listener);
    }

    public static void publishMsg(String action, Bundle json) {
        // RemoteCallbackList allows only one open broadcast at a time, so publishMsg must not run
        // concurrently or be re-entered from a callback.
        final int N = mRemoteCallbackList.beginBroadcast();
        try {
            for (int i = 0; i < N; i++) {
                try {
                    mRemoteCallbackList.getBroadcastItem(i).response(action, json);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // a failed callback, such as a dead listener's, does not stop the others
                    continue;
                }
            }
        } finally {
            mRemoteCallbackList.finishBroadcast();
        }
    }

    @Override
    public abstract Bundle doAction(String action, Bundle json) throws RemoteException;

    @Override
    public abstract void request(String action, Bundle json) throws RemoteException;
}
