package com.solteno.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

/**
 * Builds view animations; the caller adds its listeners and starts them.
 */
public class AnimatorHelper {

    /**
     * Slides the view up out of the activity's window, from where it stands now to above its top
     * edge, in the system's medium animation time.
     */
    public static ObjectAnimator createUpSlideAnimation(View view, Activity activity) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float distance = location[1] + view.getHeight();

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), view.getTranslationY() - distance);
        animator.setDuration(activity.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        return animator;
    }
}
