/*
 * Shows the More page's buttons and sends each tap to a tool screen. onCreateView inflates the
 * layout. onActivityCreated then looks up the six buttons and gives them all one shared click
 * listener. That listener switches on the view id and starts the matching activity through its
 * intent action string. Every tool except lens simulation also plays a slide-in-from-the-right
 * transition, and the lens tool first needs the camera permission on Android 6.0 and later.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mirotix.app.siegetreasure.R;

/**
 * Function: 实现More页面
 */

public class MoreFragment extends Fragment {
    /**
     * Filled in onActivityCreated and kept only so the shared listener can be attached to each
     * button.
     */
    private Button storageButton, networkButton, lensButton, aboutButton, pingButton, apButton;

    /**
     * One listener serves all six buttons; a view whose id matches no case does nothing when
     * tapped.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_storage_calculation:
                    // This is an implicit intent matched by action string, so some activity must
                    // declare this action in an intent filter or startActivity throws
                    // ActivityNotFoundException.
                    startActivity(new Intent("com.mirotix.app.siegetreasure.fragmentmore.StorageActivity"));
                    // Called right after startActivity so that this slide replaces the default
                    // transition for the screen being opened.
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;

                case R.id.bt_network_calculation:
                    startActivity(new Intent("com.mirotix.app.siegetreasure.fragmentmore.NetworkActivity"));
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;

                case R.id.bt_lens_simulation:
                    // Runtime permissions exist only from API 23; older devices skip the check and
                    // go straight to starting the activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
                            // Explains why the camera is needed before asking for it; the cancel
                            // button only closes the dialog.
                            new AlertDialog.Builder(getActivity()).setTitle("请允许攻城宝使用相机权限")
                                    .setMessage("为了便于您使用镜头模拟功能。我们需要获取相机权限进行拍摄和录制。您也可以通过\"设置-隐私设置\"等查看更多的权限说明和进行相应的设置。")
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Fragment.requestPermissions uses request code 7; the
                                            // grant alone does not open the lens screen, so a
                                            // later tap is what passes the check.
                                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
                                        }
                                    }).show();
                            // Returning here keeps the lens activity from starting while the
                            // permission is denied.
                            return;
                        }
                    }
                    // Unlike the other tools, no slide transition is applied here.
                    startActivity(new Intent("com.mirotix.app.siegetreasure.fragmentmore.LensSimulationActivity"));
                    break;

                case R.id.bt_ping:
                    startActivity(new Intent("com.mirotix.app.siegetreasure.fragmentmore.ping.PingActivity"));
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;

                case R.id.bt_ap:
                    startActivity(new Intent("com.mirotix.app.siegetreasure.fragmentmore.APActivity"));
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;

                case R.id.bt_about:
                    startActivity(new Intent("com.mirotix.app.siegetreasure.fragmentmore.AboutActivity"));
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The buttons are looked up through the activity, which works because by now the view from
        // onCreateView is in the activity's hierarchy. A missing id would give null and make the
        // setOnClickListener calls below throw.
        storageButton = getActivity().findViewById(R.id.bt_storage_calculation);
        networkButton = getActivity().findViewById(R.id.bt_network_calculation);
        lensButton = getActivity().findViewById(R.id.bt_lens_simulation);
        aboutButton = getActivity().findViewById(R.id.bt_about);
        pingButton = getActivity().findViewById(R.id.bt_ping);
        apButton = getActivity().findViewById(R.id.bt_ap);

        storageButton.setOnClickListener(clickListener);
        networkButton.setOnClickListener(clickListener);
        lensButton.setOnClickListener(clickListener);
        aboutButton.setOnClickListener(clickListener);
        pingButton.setOnClickListener(clickListener);
        apButton.setOnClickListener(clickListener);
    }
}
