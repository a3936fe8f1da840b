/*
 * Animates a bundle info panel between a collapsed footer height and its full height, fading
 * companion views in or out at the same time. The first collapse records the panel's current
 * height, and expand animates back up to that recorded value, so a collapse must come before the
 * first expand. The footer height is computed once from resources when the class loads, which
 * requires the application instance to exist by then.
 */
package ru.zenrenix.taxophone.animation;

import android.content.res.Resources;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.animation.AnimationHelper.AnimatedProperty;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;

class SpecialTransportAnimator {

    private static int cachedHeight;
    private static final int footerHeight;

    static {
        final Resources res = TaxophoneApplication.getInstance().getResources();
        final int closeButtonSize = (int) res.getDimension(R.dimen.medium_icon_size);
        final int closeButtonTopMargin = (int) res.getDimension(R.dimen.small_margin);
        final int closeButtonBottomMargin = (int) res.getDimension(R.dimen.small_margin);
        // Close button size plus its top and bottom margins, each truncated to whole pixels; for
        // example, 48 plus 8 plus 8 gives a 64 px footer.
        footerHeight = closeButtonSize + closeButtonTopMargin + closeButtonBottomMargin;
    }

    static int getFooterHeight() {
        return footerHeight;
    }

    static void expandBundleInfo(View bundleInfoBottomContainer, View[] viewsToAnimate, SpecialTransportBundleInfoView.AnimationEndListener endListener) {
        if (viewsToAnimate != null && viewsToAnimate.length > 0) {
            for (View viewToAnimate : viewsToAnimate) {
                // Each view fades from transparent to opaque over 250 ms, started separately from
                // the height animation.
                PropertyAnimator viewAlphaAnimator = AnimationHelper.createPropertyAnimator(viewToAnimate, AnimatedProperty.ALPHA, 0, 1, 250);
                viewAlphaAnimator.animateForward();
            }
        }

        PropertyAnimator animator = AnimationHelper.createPropertyAnimator(bundleInfoBottomContainer, AnimatedProperty.HEIGHT,
                footerHeight, cachedHeight, 250);
        animator.setEndListener(() -> notifyExpandEnd(endListener));
        animator.animateForward();
    }

    private static void notifyExpandEnd(SpecialTransportBundleInfoView.AnimationEndListener endListener) {
        if (endListener != null)
            endListener.onAnimationEnd();
    }

    static void collapseBundleInfo(View bundleInfoBottomContainer, View[] viewsToAnimate, SpecialTransportBundleInfoView.AnimationEndListener endListener, boolean hasAnimation) {
        // Zero marks an unrecorded height. Only the first call stores it, and the value is shared
        // by every panel because the field is static.
        if (cachedHeight == 0)
            cachedHeight = bundleInfoBottomContainer.getHeight();
        if (viewsToAnimate != null && viewsToAnimate.length > 0) {
            for (View viewToAnimate : viewsToAnimate) {
                PropertyAnimator viewAlphaAnimator = AnimationHelper.createPropertyAnimator(viewToAnimate, AnimatedProperty.ALPHA, 1, 0, 250);
                viewAlphaAnimator.animateForward();
            }
        }

        // A zero duration lets callers collapse with no visible motion while still going through
        // the same animator and end listener.
        int animationDuration = 0;
        if (hasAnimation)
            animationDuration = 250;
        PropertyAnimator animator = AnimationHelper.createPropertyAnimator(bundleInfoBottomContainer, AnimatedProperty.HEIGHT,
                bundleInfoBottomContainer.getHeight(), footerHeight, animationDuration);
        animator.setEndListener(() -> notifyCollapseEnd(endListener));
        animator.animateForward();
    }

    private static void notifyCollapseEnd(SpecialTransportBundleInfoView.AnimationEndListener endListener) {
        if (endListener != null)
            endListener.onAnimationEnd();
    }
}
