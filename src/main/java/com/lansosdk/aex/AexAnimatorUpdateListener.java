/*
 * Forwards each ValueAnimator tick to the drawable by copying the drawable's own animator progress
 * onto its root layer, and skips the tick while that root layer is null.
 */
package com.lansosdk.aex;

import android.animation.ValueAnimator;

final class AexAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	private AeDrawable drawable;
	
	AexAnimatorUpdateListener(AeDrawable drawable){
		this.drawable=drawable;
	}
	
	@Override
	public final void onAnimationUpdate(ValueAnimator anim) {
		if (this.drawable.rootLayer != null) {
			this.drawable.rootLayer.setProgress(this.drawable.animator.getProgress());
		}
	}
	
}
