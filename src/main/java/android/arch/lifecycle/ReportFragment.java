/*
 * Keeps an activity's lifecycle in step with a headless fragment: injectIfNeededIn attaches one
 * instance under a fixed tag, and the framework then calls its lifecycle callbacks as the activity
 * moves through its states. Each callback becomes a Lifecycle.Event handed to the activity's
 * LifecycleRegistry through dispatch. Create, start and resume also reach mProcessListener, when
 * one is set, before the registry hears of them. onDestroy sends its event first and then drops
 * the listener.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

/**
 * 报告 Activity 中期望的生命周期事件，以便通过所有者的生命周期容器接口进行消费。
 * 这个事件由 Activity Fragment 发出
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ReportFragment extends Fragment {

    public static void injectIfNeededIn(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup makes the call repeatable: if a fragment with this tag is already
        // attached, nothing is added, so the activity does not get a second reporter.
        if (fragmentManager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction().add(new ReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag")
                    .commit();
            // 立即执行事务，使 Fragment 马上添加
            fragmentManager.executePendingTransactions();
        }
    }

    private ActivityInitializationListener mProcessListener;

    /**
     * The LifecycleRegistryOwner path is tried first. Otherwise only a LifecycleOwner whose
     * lifecycle is a LifecycleRegistry gets the event, and any other activity gets nothing.
     */
    private void dispatch(Lifecycle.Event event) {
        Activity activity = getActivity();
        if (activity instanceof LifecycleRegistryOwner) {
            LifecycleRegistryOwner owner = (LifecycleRegistryOwner) activity;
            owner.getLifecycle().handleLifecycleEvent(event);
            return;
        }

        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    private void dispatchCreate(ActivityInitializationListener callback) {
        if (callback != null) {
            callback.onCreate();
        }
    }

    private void dispatchResume(ActivityInitializationListener callback) {
        if (callback != null) {
            callback.onResume();
        }
    }

    private void dispatchStart(ActivityInitializationListener callback) {
        if (callback != null) {
            callback.onStart();
        }
    }


    /**
     * ON_CREATE goes out once the activity's onCreate has returned, with the listener told first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatchCreate(mProcessListener);
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(Lifecycle.Event.ON_DESTROY);
        // 释放回调引用
        mProcessListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and stop reach only the registry, because the listener has no callbacks for them.
        dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchResume(mProcessListener);
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatchStart(mProcessListener);
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(Lifecycle.Event.ON_STOP);
    }

    interface ActivityInitializationListener {
        void onCreate();

        void onStart();

        void onResume();
    }
}
