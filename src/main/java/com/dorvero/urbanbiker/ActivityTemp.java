/*
 * Forwards to ActivityLauncher, copying this intent's action when it has one but not its extras or
 * data. It then finishes itself, so it does not stay on the back stack.
 */
package com.dorvero.urbanbiker;

import android.content.Intent;
import android.os.Bundle;

public class ActivityTemp extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Per standard, replaced by another activity
		if (isFinishing())
		{
			return;
		}

		Intent intent = new Intent(this, ActivityLauncher.class);

		Intent myIntent = getIntent();

		if (myIntent != null)
		{
			String action = myIntent.getAction();

			if (action != null)
			{
				intent.setAction(action);
			}
		}

		startActivity(intent);
		finish();
	}
}
