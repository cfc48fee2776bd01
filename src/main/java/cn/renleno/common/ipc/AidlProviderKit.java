/*
 * Obtains a remote IAidlCommon binder through a content provider and forwards listener, request,
 * action and file-descriptor calls to it. init queries the provider URI and reads the binder from
 * the cursor's extras under BundleKit.DEFAULT_KEY. It then links a death recipient and notifies
 * the listener, and it stores its arguments so binderDied can repeat the same init. Each
 * forwarding method first checks that a binder is held and alive, so calls made before init
 * succeeds or after release are silently dropped, and doAction then returns an empty Bundle.
 */
package cn.renleno.common.ipc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

/**
 * 通过 ContentProvider 获取服务端 Binder，并将调用转发给 IAidlCommon
 */

public class AidlProviderKit {

    private static final String TAG = AidlProviderKit.class.getSimpleName();

    /**
     * Null until init finds a binder in the cursor extras, and null again after release.
     */
    private IAidlCommon mIAidlCommon;

    private Context mContext;
    private String mUriString;
    private OnInitStateListener onInitStateListener;


    /**
     * 回调死亡监听
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e(TAG, "binderDied ");
            // Reconnects only while a binder is held; release clears it and unlinks this
            // recipient, so no re-init follows release.
            if (mIAidlCommon != null) {
                // Unlinks from the dead binder before init links this same recipient to the new
                // one.
                mIAidlCommon.asBinder().unlinkToDeath(mDeathRecipient, 0);
                // Re-queries with the context, URI and listener saved by the last init, so a
                // successful reconnect calls initComplete again.
                init(mContext, mUriString, onInitStateListener);
            }
        }
    };


    /**
     * 初始化
     *
     * @param context
     */

    public void init(Context context, String contentProviderUriString) {
        init(context, contentProviderUriString, null);
    }

    /**
     * 初始化
     *
     * @param context
     * @param onInitStateListener
     */
    public void init(final Context context, final String providerUriString, OnInitStateListener onInitStateListener) {
        // Saved before the query so binderDied can repeat this call even if this attempt finds no
        // binder.
        this.mContext = context;
        this.mUriString = providerUriString;
        this.onInitStateListener = onInitStateListener;
        try {
            // The query serves only as a carrier: no projection or selection is passed, and only
            // the cursor's extras are read. Any Exception, such as a missing provider, is caught
            // below and only logged, so init never throws one.
            Cursor cursor = context.getContentResolver().query(Uri.parse(providerUriString), null, null, null, null);
            if (cursor != null) {
                Bundle extras = cursor.getExtras();
                if (extras != null) {
                    IBinder aidlBinder = extras.getBinder(BundleKit.DEFAULT_KEY);
                    if (aidlBinder != null) {
                        mIAidlCommon = IAidlCommon.Stub.asInterface(aidlBinder);
                        try {
                            // A RemoteException here means the binder is already dead. It is only
                            // printed, so mIAidlCommon stays set and initComplete still runs, but
                            // the alive checks then skip every call and no death callback triggers
                            // a re-init.
                            aidlBinder.linkToDeath(mDeathRecipient, 0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Reached only when a binder was found; a cursor without extras or without
                        // the key returns without notifying.
                        if (this.onInitStateListener != null)
                            this.onInitStateListener.initComplete();//通知完成
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "init Exception " + e);
        }
    }

    public void release() {
        try {
            // Unlinking stops a later server death from re-running init; failures are ignored
            // because the state is cleared either way.
            if (mIAidlCommon != null)
                mIAidlCommon.asBinder().unlinkToDeath(mDeathRecipient, 0);
        } catch (Exception e) {
        }
        this.mUriString = null;
        this.onInitStateListener = null;
        this.mIAidlCommon = null;
        this.mContext = null;
    }

    /**
     * 添加信息观察者
     *
     * @param callback
     * @throws RemoteException
     */
    public void addListener(IAidlCallback callback) throws RemoteException {
        // The same null-or-dead guard precedes each forwarding method, and a failed check drops
        // the call without error.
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
        // A null argument is replaced by an empty Bundle, so the server receives a non-null Bundle
        // on this path.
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
            // Returns an empty Bundle rather than null when disconnected; callers cannot tell this
            // apart from an empty server reply.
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
     * @param data
     * @param cmd
     * @param w
     * @param h
     */
    public void doActionParce(ParcelFileDescriptor data, int cmd, int w, int h) throws RemoteException {
        if (mIAidlCommon == null || !mIAidlCommon.asBinder().isBinderAlive()) {
            return;
        }
        // Passes the descriptor, command, w and h through unchanged; unlike request, nothing is
        // substituted for a null argument.
        mIAidlCommon.cameraTransactDescriptor(data, cmd, w, h);
    }

    /**
     * initComplete runs on whichever thread ran init, which includes the death-notification thread
     * during a reconnect.
     */
    public interface OnInitStateListener {
        public void initComplete();
    }
}
