/*
 * Disables the owning OverlayView and its content view when an animation starts, and enables both
 * again when it ends or is cancelled, so the views refuse input only while the animation runs.
 */
package ads.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Objects;

final class ViewEnabledAnimatorListener
    extends AnimatorListenerAdapter {

  final OverlayView owner;

  ViewEnabledAnimatorListener(OverlayView owner) {
    super();
    this.owner = Objects.requireNonNull(owner);
  }

  private final void setViewsEnabled(boolean enabled) {
    owner.setEnabled(enabled);
    owner.getContentView().setEnabled(enabled);
  }

  @Override
  public final void onAnimationCancel(Animator animator) {
    setViewsEnabled(true);
  }

  @Override
  public final void onAnimationEnd(Animator animator) {
    setViewsEnabled(true);
  }

  @Override
  public final void onAnimationStart(Animator animator) {
    setViewsEnabled(false);
  }
}
