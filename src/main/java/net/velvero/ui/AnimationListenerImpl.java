package net.velvero.ui;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing, so subclasses override only the callbacks they need.
 */
public class AnimationListenerImpl implements Animation.AnimationListener {

	public AnimationListenerImpl() {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Each callback is empty, so an override does not need to call super.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
