package transition;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Animates layout changes of the ride screen's top layout while enabled: attach gives the layout a
 * LayoutTransition that also animates size changes, detach and a disable take it away again.
 */
public class TransitionHelper
{
	private final Context context;
	private volatile boolean enabled = true;
	private volatile WeakReference<ViewGroup> attached = new WeakReference<>(null);

	public TransitionHelper(Context context)
	{
		this.context = context;
	}

	public void attach(View view)
	{
		if (view instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) view;
			attached = new WeakReference<>(group);

			if (enabled)
			{
				final LayoutTransition transition = new LayoutTransition();
				transition.enableTransitionType(LayoutTransition.CHANGING);
				group.setLayoutTransition(transition);
			}
			else
			{
				group.setLayoutTransition(null);
			}
		}
	}

	public void detach(View view)
	{
		if (view instanceof ViewGroup)
		{
			((ViewGroup) view).setLayoutTransition(null);
		}

		if (attached.get() == view)
		{
			attached = new WeakReference<>(null);
		}
	}

	/**
	 * Applies at once to the attached layout.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;

		final ViewGroup group = attached.get();
		if (group != null)
		{
			attach(group);
		}
	}

	/**
	 * Forgets the attached layout, leaving its transition as it is.
	 */
	public void reset()
	{
		attached = new WeakReference<>(null);
	}

	public void release()
	{
		detach(attached.get());
	}
}
