package cn.renleno.common.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

/**
 * 通过 bindService 连接服务端，并将调用转发给 IAidlCommon
 */

public class AidlServiceKit {

    private static final String TAG = AidlServiceKit.class.getSimpleName();
    /**
     * Set only in onServiceConnected and cleared by unBindService. Every call below does nothing
     * while it is null or its binder is dead.
     */
    private IAidlCommon mIAidlCommon;

    /**
     * Gates unBindService. It is set once init has asked to bind, before the connection exists.
     */
    private boolean isBinder;

    private Context mContext;
    private String mPackageName;
    private String mAction;
    private OnInitStateListener onInitStateListener;


    /**
     * aidl 服务连接对象
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread once bound. The listener is notified even if linkToDeath
            // fails because the binder already died.
            isBinder = true;
            mIAidlCommon = IAidlCommon.Stub.asInterface(service);
            try {
                service.linkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (onInitStateListener != null)
                onInitStateListener.initComplete();//通知完成
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * 回调死亡监听
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // On remote death, unlink from the dead binder and bind again with the stored package,
            // action and listener, so initComplete fires again on reconnection. Skipped after
            // unBindService, which clears mIAidlCommon.
            Log.e(TAG, "binderDied ");
            if (mIAidlCommon != null) {
                mIAidlCommon.asBinder().unlinkToDeath(mDeathRecipient, 0);
                init(mContext, mPackageName, mAction, onInitStateListener);
            }
        }
    };


    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context, String packageName, String serviceAction) {
        init(context, packageName, serviceAction, null);
    }

    /**
     * 初始化
     *
     * @param context
     * @param onInitStateListener
     */
    public void init(Context context, String packageName, String serviceAction, OnInitStateListener onInitStateListener) {
        // Returns before the connection exists. The listener is called later from
        // onServiceConnected, not from here.
        this.mContext = context;
        this.mPackageName = packageName;
        this.mAction = serviceAction;
        this.onInitStateListener = onInitStateListener;
        Intent intent = new Intent();
        // Recent Android releases reject service intents that carry only an action. The package is
        // required.
        intent.setPackage(packageName);
        intent.setAction(serviceAction);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        isBinder = true;
    }


    /**
     * Does nothing until init has set isBinder. Otherwise it unbinds, even before the service has
     * connected, and clears all state, so a later binder death does not rebind.
     */
    public void unBindService(Context context) throws Exception {
        if (isBinder) {
            context.unbindService(serviceConnection);
            mIAidlCommon = null;
            mContext = null;
            mPackageName = null;
            mAction = null;
            onInitStateListener = null;
            isBinder = false;
        }
    }

    /**
     * 添加信息观察者
     *
     * @param callback
     * @throws RemoteException
     */
    public void addListener(IAidlCallback callback) throws RemoteException {
        if (mIAidlCommon == null || !mIAidlCommon.asBinder().isBinderAlive()) {
            return;
        }
        mIAidlCommon.addListener(callback);
    }

    /**
     * 移除信息观察者
     *
     * @param callback
     * @throws RemoteException
     */
    public void removeListener(IAidlCallback callback) throws RemoteException {
        if (mIAidlCommon == null || !mIAidlCommon.asBinder().isBinderAlive()) {
            return;
        }
        mIAidlCommon.removeListener(callback);
    }

    /**
     * 单向请求
     *
     * @param CMD
     * @throws RemoteException
     */
    public void request(String CMD) throws RemoteException {
        request(CMD, null);
    }

    /**
     * 单向请求，附带参数
     *
     * @param CMD
     * @throws RemoteException
     */
    public void request(String CMD, Bundle bundle) throws RemoteException {
        if (mIAidlCommon == null || !mIAidlCommon.asBinder().isBinderAlive()) {
            return;
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        mIAidlCommon.request(CMD, bundle);
    }

    /**
     * 双向查询
     *
     * @param CMD
     * @return
     * @throws RemoteException
     */
    public Bundle doAction(String CMD) throws RemoteException {
        return doAction(CMD, null);
    }

    /**
     * 双向查询
     *
     * @param CMD
     * @param bundle
     * @return
     * @throws RemoteException
     */
    public Bundle doAction(String CMD, Bundle bundle) throws RemoteException {
        if (mIAidlCommon == null || !mIAidlCommon.asBinder().isBinderAlive()) {
            // Returns an empty Bundle, never null, when not connected. A null argument is sent as
            // an empty Bundle.
            return new Bundle();
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        return mIAidlCommon.doAction(CMD, bundle);
    }

    /**
     * 传递 文件描述符
     *
     * @param type
     * @param cmd
     * @param data
     * @param len
     */
    public void doActionParce(String type, int cmd, ParcelFileDescriptor data, int len) throws RemoteException {
        if (mIAidlCommon == null || !mIAidlCommon.asBinder().isBinderAlive()) {
            return;
        }
        mIAidlCommon.reqTransactDescriptor(type, cmd, data, len);
    }

    /**
     * 传递 文件描述符
     *
     * @param data
     * @param cmd
     * @param w
     * @param h
     */
    public void doActionParce(ParcelFileDescriptor data, int cmd, int w, int h) throws RemoteException {
        if (mIAidlCommon == null || !mIAidlCommon.asBinder().isBinderAlive()) {
            return;
        }
        mIAidlCommon.cameraTransactDescriptor(data, cmd, w, h);
    }

    public interface OnInitStateListener {
        public void initComplete();
    }
}
