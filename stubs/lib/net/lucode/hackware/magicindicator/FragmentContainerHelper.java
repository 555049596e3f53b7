// Stand-in for net.lucode.hackware.magicindicator.FragmentContainerHelper (MagicIndicator 1.x).
package net.lucode.hackware.magicindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v4.view.ViewPager;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Drives only the one MagicIndicator passed in, and it always animates; the library's helper can
 * drive several attached indicators, has a handlePageSelected overload that switches without
 * animation, and has a settable interpolator.
 */
public class FragmentContainerHelper {
    private final MagicIndicator magicIndicator;
    private ValueAnimator scrollAnimator;
    private int lastSelectedIndex;
    private int duration = 150;

    public FragmentContainerHelper(MagicIndicator magicIndicator) {
        this.magicIndicator = magicIndicator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void handlePageSelected(int selectedIndex) {
        if (lastSelectedIndex == selectedIndex) {
            return;
        }
        if (scrollAnimator == null || !scrollAnimator.isRunning()) {
            magicIndicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
        }
        magicIndicator.onPageSelected(selectedIndex);
        float from = lastSelectedIndex;
        if (scrollAnimator != null) {
            from = (Float) scrollAnimator.getAnimatedValue();
            scrollAnimator.removeAllListeners();
            scrollAnimator.cancel();
        }
        scrollAnimator = ValueAnimator.ofFloat(from, selectedIndex);
        scrollAnimator.setDuration(duration);
        scrollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float sum = (Float) animation.getAnimatedValue();
                int position = (int) sum;
                magicIndicator.onPageScrolled(position, sum - position, 0);
            }
        });
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                magicIndicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
                scrollAnimator = null;
            }
        });
        scrollAnimator.start();
        lastSelectedIndex = selectedIndex;
    }
}
