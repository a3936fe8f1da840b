/*
 * Emits expanding ripple waves into a container view on an RxJava timer. start subscribes to a
 * 3700 ms interval observed on the main thread; each tick adds one wave and schedules a second one
 * 400 ms later, so waves come in pairs. Each wave is an inflated view whose width and height grow
 * from 0 to 1000 while its alpha drops from 1 to 0 over 7000 ms, and it is removed from the
 * container when its height animator ends. Every subscription goes into one CompositeDisposable,
 * which stop clears.
 */
package ru.zenrenix.taxophone.animation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class RippleWaveAnimator
{
    private ViewGroup container;
    private Flowable<Long> tickSubscription;
    /**
     * Holds both the interval subscription and each pending 400 ms timer, so stop also cancels a
     * second wave that has not been added yet.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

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

        // Example: a tick at 3700 ms adds a wave then and another at 4100 ms; the next tick adds
        // waves at 7400 and 7800 ms.
        Disposable sub = Flowable.timer(400, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWaveDelayEnd, RippleWaveAnimator::logWaveError);
        disposables.add(sub);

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
        // Inflating with attachToRoot false gives the view layout params from the container
        // without attaching it; addView then attaches it.
        final View rippleWaveView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_animation_ripple_wave, container, false);

        container.addView(rippleWaveView);

        PropertyAnimator heightAnimator = AnimationHelper.createPropertyAnimator(rippleWaveView,
                AnimationHelper.AnimatedProperty.HEIGHT, 0, 1000, 7000);
        PropertyAnimator widthAnimator = AnimationHelper.createPropertyAnimator(rippleWaveView,
                AnimationHelper.AnimatedProperty.WIDTH, 0, 1000, 7000);
        PropertyAnimator alphaAnimator = AnimationHelper.createPropertyAnimator(rippleWaveView,
                AnimationHelper.AnimatedProperty.ALPHA, 1, 0, 7000);

        // Only the height animator removes the view; all three animators share the 7000 ms
        // duration. With pairs every 3700 ms, up to four waves overlap: at 10700 ms the waves from
        // 3700, 4100, 7400 and 7800 ms are still present.
        heightAnimator.setEndListener(() -> removeRippleView(rippleWaveView));
        heightAnimator.animateForward();
        widthAnimator.animateForward();
        alphaAnimator.animateForward();
    }

    /**
     * Call stop before calling start again, since each call adds another interval subscription to
     * the same composite.
     */
    public void start()
    {
        // The interval first emits after 3700 ms, not at once. onBackpressureDrop discards ticks
        // that the main thread has not yet taken.
        tickSubscription = Flowable.interval(3700L, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread());

        Disposable sub1 = tickSubscription
                .subscribe(this::onWaveStarted, RippleWaveAnimator::logError);
        disposables.add(sub1);
    }

    public void stop()
    {
        // clear disposes every subscription but keeps the composite usable, so start works again
        // after stop.
        disposables.clear();

        if (tickSubscription != null)
            tickSubscription = null;
    }
}
