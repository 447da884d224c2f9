/*
 * Animates a background color and a text color in parallel from start to end values, reporting
 * progress to a listener on each background frame and the final colors when the pair ends.
 * Duration is 250 ms divided by the animation speed factor when the listener is a Context. Without
 * a listener start() does nothing.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;

import lib.sublimis.utils.MyUtils;

public class ColorFader
{
	private final FadeListener listener;
	private final int startBackground;
	private final int endBackground;
	private final int startText;
	private final int endText;

	/**
	 * Default duration; replaced in the constructor when a positive speed factor is found.
	 */
	private long durationMillis = 250;

	private volatile int currentBackground = 0;
	private volatile int currentText = 0;
	private final int direction;

	public ColorFader(FadeListener listener, int startBackground, int endBackground, int startText, int endText,
			int direction)
	{
		this.listener = listener;
		this.startBackground = startBackground;
		this.endBackground = endBackground;
		this.startText = startText;
		this.endText = endText;
		this.direction = direction;

		double scale = 0;

		if (listener instanceof Context)
		{
			scale = MyUtils.getAnimationSpeedFactor((Context) listener);
		}

		// A factor of 2 gives 125 ms; a factor of 0, or a listener that is not a Context, keeps
		// 250 ms.
		if (scale > 0)
			durationMillis = Math.round(250.0 / scale);
	}

	public void start()
	{
		if (listener != null)
		{
			ValueAnimator backgroundColorFade =
					ValueAnimator.ofObject(new ArgbEvaluator(), Integer.valueOf(startBackground),
							Integer.valueOf(endBackground));
			ValueAnimator textColorFade = ValueAnimator.ofObject(new ArgbEvaluator(), Integer.valueOf(startText),
					Integer.valueOf(endText));

			backgroundColorFade.setDuration(durationMillis);
			textColorFade.setDuration(durationMillis);

			backgroundColorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					currentBackground = (Integer) animation.getAnimatedValue();

					float totalProgress = animation.getAnimatedFraction();
					// A positive direction reports progress reversed: fraction 0.25 is passed as
					// 0.75.
					float adjustedProgress = (direction > 0 ? (1f - totalProgress) : totalProgress);

					listener.onFadeProgress(adjustedProgress);
				}
			});

			textColorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					// Stored for onFadeEnd; the text animation sends no progress.
					currentText = (Integer) animation.getAnimatedValue();
				}
			});

			AnimatorSet anim = new AnimatorSet();
			anim.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Reports the colors from the last update frames.
					listener.onFadeEnd(currentBackground, currentText);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			// Played together with the same duration, so both colors reach their end at once.
			anim.play(backgroundColorFade).with(textColorFade);
			anim.start();
		}
	}
}
