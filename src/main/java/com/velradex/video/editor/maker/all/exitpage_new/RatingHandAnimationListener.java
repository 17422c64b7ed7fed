/*
 * Drives the rate dialog's demo loop. Each time the hand animation ends with no rating set, it
 * fills the bar to 5 stars and hides the hand; 800 ms later it clears the bar and replays the
 * hand, which ends again and repeats.
 */
package com.velradex.video.editor.maker.all.exitpage_new;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

class RatingHandAnimationListener implements Animation.AnimationListener {

final ExitActivity activity;
RatingHandAnimationListener(ExitActivity activity) {
	this.activity=activity;
}

@Override
public void onAnimationStart(Animation animation) {
}

@Override
public void onAnimationEnd(Animation animation) {
	try {
		// A nonzero rating means the user has rated, so the loop stops here.
		if (activity.rating == 0.0f) {
			activity.ratingBar.getAnimationBuilder()
				.setRepeatCount(0)
				.setInterpolator(new LinearInterpolator())
				.setRatingTarget(5f)
				.start();
			activity.handImage.setVisibility(View.INVISIBLE);
			// Posted on the activity's handler so that resetRateView and onDestroy can cancel it.
			activity.handler.postDelayed(this::resetAndAnimateHand, 800);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

private void resetAndAnimateHand() {
	activity.ratingBar.setRating(0f);
	activity.handImage.startAnimation(activity.handAnimation);
	activity.handImage.setVisibility(View.VISIBLE);
}

@Override
public void onAnimationRepeat(Animation animation) {
}

}
