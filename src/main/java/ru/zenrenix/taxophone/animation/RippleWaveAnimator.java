package ru.zenrenix.taxophone.animation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class RippleWaveAnimator
{
    private ViewGroup container;
    private io.reactivex.e_2<Long> tickSubscription;
    private io.reactivex.a.a_2 disposables = new io.reactivex.a.a_2();

    RippleWaveAnimator(ViewGroup container)
    {
        this.container = container;
    }

    private void removeRippleView(View rippleWaveView)
    {
        container.removeView(rippleWaveView);
    }

    private void onWaveStarted(Long aLong) throws Exception
    {
        addRippleWave();

        io.reactivex.a.b_2 sub = io.reactivex.e_2.b(400, TimeUnit.MILLISECONDS).e()
                .a(io.reactivex.android.b.a_2.a())
                .a(this::onWaveDelayEnd, RippleWaveAnimator::logWaveError);
        disposables.a(sub);

    }

    private static void logError(Throwable throwable) throws Exception
    {
        AppLogger.getInstance().logException(throwable);
    }

    private void onWaveDelayEnd(Long aLong) throws Exception
    {
        addRippleWave();
    }

    private static void logWaveError(Throwable throwable) throws Exception
    {
        AppLogger.getInstance().logException(throwable);
    }

    private void addRippleWave()
    {
        final View rippleWaveView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_animation_ripple_wave, container, false);

        container.addView(rippleWaveView);

        PropertyAnimator heightAnimator = AnimationHelper.createPropertyAnimator(rippleWaveView,
                AnimationHelper.AnimatedProperty.HEIGHT, 0, 1000, 7000);
        PropertyAnimator widthAnimator = AnimationHelper.createPropertyAnimator(rippleWaveView,
                AnimationHelper.AnimatedProperty.WIDTH, 0, 1000, 7000);
        PropertyAnimator alphaAnimator = AnimationHelper.createPropertyAnimator(rippleWaveView,
                AnimationHelper.AnimatedProperty.ALPHA, 1, 0, 7000);

        heightAnimator.setEndListener(() -> removeRippleView(rippleWaveView));
        heightAnimator.animateForward();
        widthAnimator.animateForward();
        alphaAnimator.animateForward();
    }

    public void start()
    {
        tickSubscription = io.reactivex.e_2.a(3700L, TimeUnit.MILLISECONDS).e()
                .a(io.reactivex.android.b.a_2.a());

        io.reactivex.a.b_2 sub1 = tickSubscription
                .a(this::onWaveStarted, RippleWaveAnimator::logError);
        disposables.a(sub1);
    }

    public void stop()
    {
        disposables.c();

        if (tickSubscription != null)
            tickSubscription = null;
    }
}
