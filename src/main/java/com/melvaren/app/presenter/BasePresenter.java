/*
 * Base class for presenters. The constructor works out the page's Context, Activity and
 * LoaderManager from the view object it is given. If a subclass lists actions in
 * registerLocalReceivers, it also registers one local broadcast receiver that passes each matching
 * intent to onLocalReceive. onDestroyView unregisters that receiver, so a subclass that overrides
 * it must call super. registerLocalReceivers runs inside this constructor, before a subclass's own
 * fields are assigned, so it must not depend on them.
 */
package com.melvaren.app.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 描述：presenter基类, 接收registerLocalReceivers声明的本地广播
 */
public abstract class BasePresenter implements IPresenter {

    protected Context mContext;

    /**
     * 页面是Activity时为它本身, 否则为null
     */
    protected Activity mActivity;

    /**
     * 页面是FragmentActivity时为它的LoaderManager, 否则为null
     */
    protected LoaderManager mLoaderManager;

    private BroadcastReceiver receiver;

    /**
     * 页面是Context时用页面本身, 否则(如fragment尚未attach)用应用的Context
     */
    public BasePresenter(Object view) {
        // When the view is not a Context, PresenterBinder's factory must already be set; otherwise
        // getFactory returns null and this line throws a NullPointerException.
        mContext = view instanceof Context ? (Context) view : PresenterBinder.getFactory().getContext();
        mActivity = view instanceof Activity ? (Activity) view : null;
        // For any other view mLoaderManager stays null, so subclasses must check it before use.
        if (view instanceof FragmentActivity) {
            mLoaderManager = ((FragmentActivity) view).getSupportLoaderManager();
        }
        // This is read only once, here; a null or empty array registers no receiver, and
        // onDestroyView then does nothing.
        String[] actions = registerLocalReceivers();
        if (actions != null && actions.length > 0) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onLocalReceive(intent);
                }
            };
            // onDestroyView unregisters this same receiver object through the same Context.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        }
    }

    /**
     * 需要接收的本地广播
     */
    public String[] registerLocalReceivers() {
        return null;
    }

    public void onLocalReceive(Intent intent) {
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
            // Cleared so that a second onDestroyView call does not try to unregister again.
            receiver = null;
        }
    }
}
