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
public class m extends Fragment {

    public static void a(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction().add(new m(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag")
                    .commit();
            // 立即执行事务，使 Fragment 马上添加
            fragmentManager.executePendingTransactions();
        }
    }

    private a_2 a;

    private void a(c.a_2 event) {
        Activity activity = getActivity();
        if (activity instanceof g) {
            g owner = (g) activity;
            owner.getLifecycle().a(event);
            return;
        }

        if (activity instanceof e) {
            c lifecycle = ((e) activity).getLifecycle();
            if (lifecycle instanceof f) {
                ((f) lifecycle).a(event);
            }
        }
    }

    private void a(a_2 callback) {
        if (callback != null) {
            callback.onCreate();
        }
    }

    private void b(a_2 callback) {
        if (callback != null) {
            callback.a();
        }
    }

    private void c(a_2 callback) {
        if (callback != null) {
            callback.onStart();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        a(a);
        a(c.a_2.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        a(c.a_2.ON_DESTROY);
        // 释放回调引用
        a = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        a(c.a_2.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        b(a);
        a(c.a_2.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        c(a);
        a(c.a_2.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        a(c.a_2.ON_STOP);
    }

    interface a_2 {
        void onCreate();

        void onStart();

        void a();
    }
}
