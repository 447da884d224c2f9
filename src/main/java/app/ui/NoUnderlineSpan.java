/*
 * Span styled like a link, without underline, whose click does nothing.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoUnderlineSpan extends ClickableSpan
{
	@Override
	public void onClick(View widget)
	{
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);

		ds.setUnderlineText(false);
	}
}
