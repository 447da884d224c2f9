/*
 * Builds the subscription page: each plan row opens a purchase dialog for its license type, the
 * rewarded-ad row runs LicenseManager's dialog with success and error callbacks, and a link opens
 * the subscription management page. Prices, discounts, summaries and icons are filled in only
 * after LicenseManager reports its restore done, retrying every second until then. setupViews runs
 * from onViewCreated, so every lookup searches the freshly inflated root.
 */
package com.dorvero.urbanbiker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import com.dorvero.urbanbiker.ui.ActivityLicenses;

import lib.sublimis.utils.MyUtils;

public class UltimateSubsFragment extends Fragment
{
	public void setupViews(final View root)
	{
		TextView ultimateTitle = root.findViewById(R.id.ultimateTitle);
		if (ultimateTitle != null)
		{
			CharSequence title = ultimateTitle.getText();
			// Wraps the layout's own title text with ActivityLicenses.decorateTitle rather than
			// setting a fixed string.
			if (title != null) ViewUtils.setText(ultimateTitle, ActivityLicenses.decorateTitle(title));
		}

		// Each of the five plan rows maps to one license type: ultimateYrLayout to TotalY,
		// ultimate6mLayout to Total6m, ultimate3mLayout to Total3m, ultimateMoLayout to TotalM and
		// ultimate1wLayout to Total1w. getActivity() is read at click time, not captured here.
		ViewUtils.setClickListener(root.findViewById(R.id.ultimateYrLayout), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityLicenses.showPurchaseDialog(UltimateSubsFragment.this.getActivity(), LicenseManager.LicenseType.TotalY);
			}
		});

		ViewUtils.setClickListener(root.findViewById(R.id.ultimate6mLayout), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityLicenses.showPurchaseDialog(UltimateSubsFragment.this.getActivity(), LicenseManager.LicenseType.Total6m);
			}
		});

		ViewUtils.setClickListener(root.findViewById(R.id.ultimate3mLayout), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityLicenses.showPurchaseDialog(UltimateSubsFragment.this.getActivity(), LicenseManager.LicenseType.Total3m);
			}
		});

		ViewUtils.setClickListener(root.findViewById(R.id.ultimateMoLayout), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityLicenses.showPurchaseDialog(UltimateSubsFragment.this.getActivity(), LicenseManager.LicenseType.TotalM);
			}
		});

		ViewUtils.setClickListener(root.findViewById(R.id.ultimate1wLayout), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityLicenses.showPurchaseDialog(UltimateSubsFragment.this.getActivity(), LicenseManager.LicenseType.Total1w);
			}
		});

		ViewUtils.setClickListener(root.findViewById(R.id.rewardedAdLayout), new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Update UI
				ViewUtils.setText((TextView)root.findViewById(R.id.rewardedAdDesc), R.string.rewardedAdLoading);
				// Switches the row into its loading state: loading text, spinner shown, icon
				// hidden but still bound so it is ready when shown again.
				ViewUtils.setVisibility(root.findViewById(R.id.adLoading), View.VISIBLE);
				ViewUtils.setVisibility(root.findViewById(R.id.rewardedIcon), View.INVISIBLE);
				ActivityLicenses.bindProIcon((ImageView)root.findViewById(R.id.rewardedIcon));

				// Show dialog
				ViewUtils.post(view, new Runnable()
				{
					@Override
					public void run()
					{
						// Runs from a runnable posted through the clicked view rather than inline,
						// so the loading state set above is applied before the dialog starts.
						LicenseManager.showPurchaseDialog(UltimateSubsFragment.this.getActivity(), new Runnable()
								{
									// Success
									@Override
									public void run()
									{
										// Callbacks can arrive after the user has left, so views
										// are touched only while ActivityLicenses hosts this
										// fragment and is visible.
										if (UltimateSubsFragment.this.isHostedByLicenses())
										{
											ViewUtils.setText((TextView)root.findViewById(R.id.rewardedAdDesc), R.string.rewardedAdDescription);
											ViewUtils.setVisibility(root.findViewById(R.id.adLoading), View.INVISIBLE);
											ViewUtils.setVisibility(root.findViewById(R.id.rewardedIcon), View.VISIBLE);
											ActivityLicenses.bindProIcon((ImageView)root.findViewById(R.id.rewardedIcon));

											// On success the row is reset and the host activity is
											// closed.
											ViewUtils.finish(UltimateSubsFragment.this.getActivity());
										}
									}
								}, null, new Runnable()
								{
									// Error
									@Override
									public void run()
									{
										if (UltimateSubsFragment.this.isHostedByLicenses())
										{
											ViewUtils.setText((TextView)root.findViewById(R.id.rewardedAdDesc), R.string.rewardedAdDescription);
											ViewUtils.setVisibility(root.findViewById(R.id.adLoading), View.INVISIBLE);
											// Unlike success, an error leaves the icon hidden and
											// keeps the activity open, showing a toast instead.
											ViewUtils.setVisibility(root.findViewById(R.id.rewardedIcon), View.INVISIBLE);
											ActivityLicenses.bindProIcon((ImageView)root.findViewById(R.id.rewardedIcon));

											TrackingManager.showToastText(R.string.generalError);
										}
									}
								});

					}
				});
			}
		});

		ViewUtils.setClickListener(root.findViewById(R.id.manageSubsLink), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The link target comes from the cached string resource manageSubsLink.
				MyUtils.openLink(getActivity(), AppUtils.getCachedString(R.string.manageSubsLink));
			}
		});

		// Self-rescheduling binder. It runs once right away, and while the restore is not done it
		// reposts itself through TrackingManager with a 1000 ms delay. If the restore finishes at
		// 2.5 s, checks run at 0, 1 and 2 s and the bindings happen on the third retry, at about 3
		// s.
		new Runnable()
		{
			@Override
			public void run()
			{
				if (LicenseManager.isRestoreDone())
				{
					// Ultimate
					ActivityLicenses.bindLicenseTitle((TextView)root.findViewById(R.id.priceUltimateMo), LicenseManager.findEntryBySku(LicenseManager.LicenseType.TotalM.getSku()));
					// The TotalM entry above gets only bindLicenseTitle, while these four plans
					// bind their price and discount views together.
					ActivityLicenses.bindLicenseTexts((TextView)root.findViewById(R.id.priceUltimateYr), (TextView)root.findViewById(R.id.ultimateYrDiscount), LicenseManager.findEntryBySku(LicenseManager.LicenseType.TotalY.getSku()));
					ActivityLicenses.bindLicenseTexts((TextView)root.findViewById(R.id.priceUltimate6m), (TextView)root.findViewById(R.id.ultimate6mDiscount), LicenseManager.findEntryBySku(LicenseManager.LicenseType.Total6m.getSku()));
					ActivityLicenses.bindLicenseTexts((TextView)root.findViewById(R.id.priceUltimate3m), (TextView)root.findViewById(R.id.ultimate3mDiscount), LicenseManager.findEntryBySku(LicenseManager.LicenseType.Total3m.getSku()));
					ActivityLicenses.bindLicenseTexts((TextView)root.findViewById(R.id.priceUltimate1w), (TextView)root.findViewById(R.id.ultimate1wDiscount), LicenseManager.findEntryBySku(LicenseManager.LicenseType.Total1w.getSku()));

					ActivityLicenses.bindLicenseSummary((TextView)root.findViewById(R.id.priceDescUltimateYr), LicenseManager.findEntryBySku(LicenseManager.LicenseType.TotalY.getSku()));
					ActivityLicenses.bindLicenseSummary((TextView)root.findViewById(R.id.priceDescUltimate6m), LicenseManager.findEntryBySku(LicenseManager.LicenseType.Total6m.getSku()));
					ActivityLicenses.bindLicenseSummary((TextView)root.findViewById(R.id.priceDescUltimate3m), LicenseManager.findEntryBySku(LicenseManager.LicenseType.Total3m.getSku()));
					ActivityLicenses.bindLicenseSummary((TextView)root.findViewById(R.id.priceDescUltimateMo), LicenseManager.findEntryBySku(LicenseManager.LicenseType.TotalM.getSku()));
					ActivityLicenses.bindLicenseSummary((TextView)root.findViewById(R.id.priceDescUltimate1w), LicenseManager.findEntryBySku(LicenseManager.LicenseType.Total1w.getSku()));

					ActivityLicenses.bindLicenseIcon((ImageView)root.findViewById(R.id.ultimateYrIcon), LicenseManager.LicenseType.TotalY);
					ActivityLicenses.bindLicenseIcon((ImageView)root.findViewById(R.id.ultimate6mIcon), LicenseManager.LicenseType.Total6m);
					ActivityLicenses.bindLicenseIcon((ImageView)root.findViewById(R.id.ultimate3mIcon), LicenseManager.LicenseType.Total3m);
					ActivityLicenses.bindLicenseIcon((ImageView)root.findViewById(R.id.ultimateMoIcon), LicenseManager.LicenseType.TotalM);
					ActivityLicenses.bindLicenseIcon((ImageView)root.findViewById(R.id.ultimate1wIcon), LicenseManager.LicenseType.Total1w);
					
					// Rebinds the rewarded-row icon once license data is available.
					ActivityLicenses.bindProIcon((ImageView)root.findViewById(R.id.rewardedIcon));
				}
				else
				{
					// Here this is the anonymous Runnable itself, so the same restore check runs
					// again after the delay.
					TrackingManager.postDelayedToUi(this, 1000L);
				}
			}
		}.run();
	}
	
	//
	// Functions
	//
	public boolean isHostedByLicenses()
	{
		FragmentActivity activity = getActivity();
		// Returns false when the fragment is detached (getActivity() is null and fails instanceof)
		// or hosted by any other activity.
		return (activity instanceof ActivityLicenses) ? ((ActivityLicenses)activity).isActivityVisible() : false;
	}

	//
	// Overridden functions
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		final View viewRoot = inflater.inflate(R.layout.activity_licenses_subs, container, false);
		return viewRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Wiring happens after inflation so every findViewById in setupViews searches the new
		// layout.
		setupViews(view);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
