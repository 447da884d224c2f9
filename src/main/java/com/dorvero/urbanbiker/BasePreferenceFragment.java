/*
 * Keeps a stack of nested preference screens so that back presses step out of sub-screens before
 * leaving the fragment. onCreate seeds the stack with the root screen, onPreferenceStartScreen
 * pushes each opened sub-screen and shows it, and onBackPressed2 pops back toward the root.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.log.DebugLog;
import app.prefs.Prefs;

import java.util.ArrayDeque;
import java.util.Deque;

//
// Classes
//
public abstract class BasePreferenceFragment
	extends PreferenceFragmentCompat
	implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, ActivitySettings.BackPressListener
{
	//
	// Fields
	//
	protected volatile Activity activity = null;
	protected volatile Context context = null;

	/**
	 * Each method locks on this deque before using it. The bottom entry is the root screen, so a
	 * size of one means no sub-screen is open.
	 */
	private final Deque<PreferenceScreen> screenStack = new ArrayDeque<PreferenceScreen>();
	
	public abstract Fragment asFragment();

	//
	// Overridden functions
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.activity = getActivity();
		this.context = this.activity;

		Prefs.initialize(this.context);
		
		synchronized (screenStack)
		{
			screenStack.clear();
			screenStack.add(this.getPreferenceScreen());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		try
		{
			super.onActivityCreated(savedInstanceState);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	public boolean onBackPressed2()
	{
		boolean result = false;

		synchronized (screenStack)
		{
			// Returns false at the root so the host handles back itself. For example, the root
			// plus one sub-screen pops down to size one and shows the root again.
			if (screenStack.size() > 1)
			{
				PreferenceScreen oldScreen = screenStack.pollLast();
				PreferenceScreen currentScreen = screenStack.peekLast();
				if (currentScreen != null)
				{
					this.setPreferenceScreen(currentScreen);
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat newFragment, PreferenceScreen navScreen)
	{
		boolean result = false;

		synchronized (screenStack)
		{
			screenStack.add(navScreen);
			newFragment.setPreferenceScreen(navScreen);
			// The navigation is always reported as handled.
			result = true;
		}

		return result;
	}
}
