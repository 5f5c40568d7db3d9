package com.elronor.android.util;

import android.view.View;
import android.view.animation.Animation;

/**
 * Simple helper to run animations on a view one after another, each starting
 * when the previous one ends.
 */
public class AnimationChain {

	private AnimationChain first;
	private Animation animation;
	private View view;

	public AnimationChain(Animation animation, View view) {
		this.animation = animation;
		this.view = view;
	}
	
	public AnimationChain(View view){
		this.view = view;
	}

	/**
	 * The head holds no animation, so its first stays null and finish on it throws; call finish on
	 * a link returned by chain.
	 */
	public static AnimationChain start(View view) {
		return new AnimationChain(view);
	}

	public AnimationChain chain(Animation animation) {
		final AnimationChain link = new AnimationChain(animation, view);
		if(this.animation == null){
			link.first = link;
		} else {
			link.first = this.first;
			// This replaces any listener already on the animation, so chaining twice from one link
			// starts only the last follower.
			this.animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.startAnimation(link.animation);
				}
			});
		}
		return link;
	}

	public void finish() {
		// once chaining complete we then start the first at the start of the chain
        view.startAnimation( first.animation );
	}

}
