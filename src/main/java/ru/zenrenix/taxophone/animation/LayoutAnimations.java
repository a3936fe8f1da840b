/*
 * Runs paired expand and collapse animations on two views. One view fades and grows to a height
 * the caller gives, while the other fades and grows to the extra-large-margin dimension as a
 * spacer. expandPair zeroes both heights and makes the views visible before starting four 250 ms
 * animators, so growth starts from nothing. collapsePair runs the same four animations in reverse,
 * and the end listeners of the two height animators set each view to GONE once it has shrunk.
 */
package ru.zenrenix.taxophone.animation;

import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

class LayoutAnimations
{
    private static void hideViewNow(View target)
    {
        target.setVisibility(View.GONE);
    }

    /**
     * targetHeight is the final height of alphaAnimated only; heightAnimated always grows to the
     * margin dimension, whatever the caller passes.
     */
    static void expandPair(View alphaAnimated, View heightAnimated, int targetHeight)
    {
        // Heights are set to 0 before the views become visible, so they do not appear at their
        // layout size before the height animators take over.
        ViewGroup.LayoutParams lp = alphaAnimated.getLayoutParams();
        lp.height = 0;
        alphaAnimated.setLayoutParams(lp);

        ViewGroup.LayoutParams lp2 = heightAnimated.getLayoutParams();
        lp2.height = 0;
        heightAnimated.setLayoutParams(lp2);

        alphaAnimated.setVisibility(View.VISIBLE);
        heightAnimated.setVisibility(View.VISIBLE);

        // getDimension returns pixels, and the cast truncates any fraction, so the spacer height
        // is a whole number of pixels.
        int topOffset = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.extra_large_margin);

        PropertyAnimator anim1 = new PropertyAnimator(alphaAnimated,
                AnimationHelper.AnimatedProperty.ALPHA, 0, 1, 250);
        PropertyAnimator anim2 = new PropertyAnimator(alphaAnimated,
                AnimationHelper.AnimatedProperty.HEIGHT, 0, targetHeight, 250);
        PropertyAnimator anim3 = new PropertyAnimator(heightAnimated,
                AnimationHelper.AnimatedProperty.ALPHA, 0, 1, 250);
        PropertyAnimator anim4 = new PropertyAnimator(heightAnimated,
                AnimationHelper.AnimatedProperty.HEIGHT, 0, topOffset, 250);

        anim1.animateForward();
        anim2.animateForward();
        anim3.animateForward();
        anim4.animateForward();
    }

    static void collapsePair(View alphaAnimated, View heightAnimated, int fromHeight, boolean animateHide)
    {
        // With animateHide false, both views are hidden at once and every animator below gets a
        // duration of 0 instead of 250.
        if (!animateHide)
        {
            alphaAnimated.setVisibility(View.GONE);
            heightAnimated.setVisibility(View.GONE);
        }

        int topOffset = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.extra_large_margin);

        PropertyAnimator anim1 = new PropertyAnimator(alphaAnimated,
                AnimationHelper.AnimatedProperty.ALPHA, 1, 0, animateHide ? 250 : 0);
        PropertyAnimator anim2 = new PropertyAnimator(alphaAnimated,
                AnimationHelper.AnimatedProperty.HEIGHT, fromHeight, 0, animateHide ? 250 : 0);
        PropertyAnimator anim3 = new PropertyAnimator(heightAnimated,
                AnimationHelper.AnimatedProperty.ALPHA, 1, 0, animateHide ? 250 : 0);
        PropertyAnimator anim4 = new PropertyAnimator(heightAnimated,
                AnimationHelper.AnimatedProperty.HEIGHT, topOffset, 0, animateHide ? 250 : 0);

        // Hiding is left to the height animators' end listeners, so in the animated case the views
        // stay in the layout until they have shrunk to 0.
        anim2.setEndListener(() -> hideViewLater(alphaAnimated));
        anim4.setEndListener(() -> hideViewNow(heightAnimated));

        anim2.animateForward();
        anim1.animateForward();
        anim3.animateForward();
        anim4.animateForward();
    }

    private static void hideViewLater(View target)
    {
        target.setVisibility(View.GONE);
    }
}
