/*
 * Plays animator resources on preview images and header text while setting the matching checked or
 * unchecked icon, keeping the animation and the icon state in step. Each call inflates a new
 * Animator from the context given at construction, binds it to the target view and starts it at
 * once. The icon changes take effect immediately, without waiting for the animation to finish.
 */
package app.gallery;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.SquareImageViewByWidth;

public class PictureAnimator {

    /**
     * AnimatorInflater needs it to resolve the animator resources.
     */
    private Context context;

    public PictureAnimator(Context context) {
        this.context = context;
    }

    public void slideOutHeader(TextView tv, ImageView iv) {
        Animator animator = AnimatorInflater.loadAnimator(context, R.animator.header_translate_to_left);
        animator.setTarget(tv);
        animator.start();

        // The icon stays GONE until a slide-in or zoom-out-and-check call shows it again.
        iv.setVisibility(View.GONE);
    }

    /**
     * Only animates; the icon state is left unchanged.
     */
    public void zoomIn(SquareImageViewByWidth imageView) {
        Animator animator = AnimatorInflater.loadAnimator(context, R.animator.picture_preview_zoom_in);
        animator.setTarget(imageView);
        animator.start();
    }

    public void zoomInAndUncheck(SquareImageViewByWidth imageView, ImageView iv) {
        Animator animator = AnimatorInflater.loadAnimator(context, R.animator.picture_preview_zoom_in);
        animator.setTarget(imageView);
        animator.start();

        iv.setImageResource(R.mipmap.ic_picture_unchecked);
    }


    public void slideInHeader(TextView tv, ImageView iv) {
        Animator animator = AnimatorInflater.loadAnimator(context, R.animator.header_translate_to_right);
        animator.setTarget(tv);
        animator.start();

        iv.setImageResource(R.mipmap.ic_picture_checked);
        // This check only restores an icon hidden as GONE, such as by slideOutHeader; an INVISIBLE
        // icon stays hidden.
        if (iv.getVisibility() == View.GONE) {
            iv.setVisibility(View.VISIBLE);
        }
    }


    public void zoomOutAndCheck(SquareImageViewByWidth imageView, ImageView iv) {
        Animator animator = AnimatorInflater.loadAnimator(context, R.animator.picture_preview_zoom_out);
        animator.setTarget(imageView);
        animator.start();

        iv.setImageResource(R.mipmap.ic_picture_checked);
        if (iv.getVisibility() == View.GONE) {
            iv.setVisibility(View.VISIBLE);
        }
    }

    public void slideInHeaderAndUncheck(TextView tv, ImageView iv) {
        Animator animator = AnimatorInflater.loadAnimator(context, R.animator.header_translate_to_right);
        animator.setTarget(tv);
        animator.start();

        iv.setImageResource(R.mipmap.ic_picture_unchecked);
        // Unlike slideInHeader, visibility is set here whatever the icon's current state.
        iv.setVisibility(View.VISIBLE);
    }

}
