/*
 * Builds the licence purchase screen. onCreateView inflates the layout, and once the views exist
 * onViewCreated wires the Pro group and then the map group. Each group gives every licence row a
 * click listener that starts LicenseManager.launchPurchaseFlow for that licence's SKU, passing a
 * callback that restarts the app through ActivityLicenses.restartApp. Each group also starts a
 * self-reposting runnable that waits for LicenseManager.isRestoreDone and then binds each row's
 * title, summary and icon. The map group additionally appends a fixed symbol to each title. Every
 * view is looked up from the root passed in, so both setup methods need an inflated layout.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;

import com.dorvero.urbanbiker.ui.ActivityLicenses;

/**
 * Holds no fields. Every view it touches is found again from the root view inside each setup
 * method or callback.
 */
public class LicensesFragment extends Fragment
{
    /**
     * Wires the two Pro rows. Each row's listener finds the purchase record with
     * findPurchaseBySku, using its LicenseType's SKU, so the tapped row and the product it buys
     * are tied through LicenseType.
     */
    public void setupProLicenses(final View root)
    {
        final View viewProPlus = root.findViewById(R.id.proPlusLayout);
        ViewUtils.setClickListener(viewProPlus, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity is read at click time rather than at setup, so the listener uses
                // whichever activity hosts the fragment when the row is tapped.
                final Activity act = LicensesFragment.this.getActivity();

                // The callback given to the purchase flow calls ActivityLicenses.restartApp. It
                // reads getActivity() again when it runs instead of reusing act.
                LicenseManager.launchPurchaseFlow(act, LicenseManager.findPurchaseBySku(LicenseManager.LicenseType.ProPlus.getSku()), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ActivityLicenses.restartApp(LicensesFragment.this.getActivity());
                    }
                });
            }
        });

        // Same as the ProPlus row, except the purchase looked up is the one for LicenseType.Pro.
        final View viewPro = root.findViewById(R.id.proLayout);
        ViewUtils.setClickListener(viewPro, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Activity act = LicensesFragment.this.getActivity();

                LicenseManager.launchPurchaseFlow(act, LicenseManager.findPurchaseBySku(LicenseManager.LicenseType.Pro.getSku()), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ActivityLicenses.restartApp(LicensesFragment.this.getActivity());
                    }
                });
            }
        });

        // Retries every second until the license data is ready
        final Runnable updatePrices = new Runnable()
        {
            @Override
            public void run()
            {
                // While the restore is not done, the runnable posts itself (this) back to the UI
                // thread after 1000 ms. Each run makes at most one post, so the polling continues
                // until isRestoreDone returns true.
                if (!LicenseManager.isRestoreDone())
                {
                    TrackingManager.postDelayedToUi(this, 1000L);
                }
                else
                {
                    // Once the licence data is ready, each row's price title and summary come from
                    // the entry found by its SKU, and that lookup is repeated for each binding.
                    // The icon is bound from the LicenseType itself.
                    final TextView viewPriceProPlus = root.findViewById(R.id.priceProPlus);
                    final LicenseManager.LicenseType licProPlusType = LicenseManager.LicenseType.ProPlus;
                    ActivityLicenses.bindLicenseTitle(viewPriceProPlus, LicenseManager.findEntryBySku(licProPlusType.getSku()));

                    final TextView viewPricePro = root.findViewById(R.id.pricePro);
                    final LicenseManager.LicenseType licProType = LicenseManager.LicenseType.Pro;
                    ActivityLicenses.bindLicenseTitle(viewPricePro, LicenseManager.findEntryBySku(licProType.getSku()));

                    final TextView viewDescProPlus = root.findViewById(R.id.priceDescProPlus);
                    ActivityLicenses.bindLicenseSummary(viewDescProPlus, LicenseManager.findEntryBySku(licProPlusType.getSku()));

                    final TextView viewDescPro = root.findViewById(R.id.priceDescPro);
                    ActivityLicenses.bindLicenseSummary(viewDescPro, LicenseManager.findEntryBySku(licProType.getSku()));

                    final ImageView viewLogoPro = root.findViewById(R.id.proIcon);
                    ActivityLicenses.bindLicenseIcon(viewLogoPro, licProType);

                    final ImageView viewLogoProPlus = root.findViewById(R.id.proPlusIcon);
                    ActivityLicenses.bindLicenseIcon(viewLogoProPlus, licProPlusType);
                }
            }
        };
        // The first check runs at once on the calling thread. If the restore is already done, the
        // rows are bound before onViewCreated returns and nothing is posted.
        updatePrices.run();
    }

    /**
     * Wires the four map licence rows the same way as setupProLicenses: it decorates their titles,
     * sets their purchase listeners, then starts the polling binder for prices, summaries and
     * icons.
     */
    public void setupMapLicenses(final View root)
    {
        // Apply some symbols
        {
            // A single variable is reused for each title view, and every block looks up its own
            // view before using it.
            TextView viewMapNamePostfix;

            {
                viewMapNamePostfix = root.findViewById(R.id.thunderforestTitle);
                // A title view absent from the layout, or one with null text, is skipped.
                // Otherwise a space and a fixed symbol are appended to its current text. Because
                // the text is read and rewritten, this relies on running once per inflated view,
                // which onViewCreated provides.
                if (viewMapNamePostfix != null)
                {
                    final CharSequence curTitle = viewMapNamePostfix
                            .getText();
                    if (curTitle != null)
                    {
                        ViewUtils.setText(viewMapNamePostfix, curTitle + " \ud83d\uddfa");
                    }
                }
            }
            {
                viewMapNamePostfix = root.findViewById(R.id.mapboxTitle);
                if (viewMapNamePostfix != null)
                {
                    final CharSequence curTitle = viewMapNamePostfix
                            .getText();
                    if (curTitle != null)
                    {
                        ViewUtils.setText(viewMapNamePostfix, curTitle + " \ud83d\uddfa");
                    }
                }
            }
            {
                viewMapNamePostfix = root.findViewById(R.id.hereTitle);
                if (viewMapNamePostfix != null)
                {
                    final CharSequence curTitle = viewMapNamePostfix
                            .getText();
                    if (curTitle != null)
                    {
                        ViewUtils.setText(viewMapNamePostfix, curTitle + " \ud83d\uddfa");
                    }
                }
            }
            {
                viewMapNamePostfix = root.findViewById(R.id.maptilerTitle);
                if (viewMapNamePostfix != null)
                {
                    final CharSequence curTitle = viewMapNamePostfix
                            .getText();
                    if (curTitle != null)
                    {
                        ViewUtils.setText(viewMapNamePostfix, curTitle + " \ud83d\uddfa");
                    }
                }
            }
        }

        {
            // The map rows' listeners differ only in the LicenseType whose SKU selects the
            // purchase.
            final View viewThunderforest = root.findViewById(R.id.thunderforestLayout);
            ViewUtils.setClickListener(viewThunderforest, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Activity act = LicensesFragment.this.getActivity();

                    LicenseManager.launchPurchaseFlow(act, LicenseManager.findPurchaseBySku(LicenseManager.LicenseType.Thunderforest.getSku()), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ActivityLicenses.restartApp(LicensesFragment.this.getActivity());
                        }
                    });
                }
            });
        }

        {
            final View viewMapbox = root.findViewById(R.id.mapboxLayout);
            ViewUtils.setClickListener(viewMapbox, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Activity act = LicensesFragment.this.getActivity();

                    LicenseManager.launchPurchaseFlow(act, LicenseManager.findPurchaseBySku(LicenseManager.LicenseType.Mapbox.getSku()), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ActivityLicenses.restartApp(LicensesFragment.this.getActivity());
                        }
                    });
                }
            });
        }

        {
            final View viewHere = root.findViewById(R.id.hereLayout);
            ViewUtils.setClickListener(viewHere, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Activity act = LicensesFragment.this.getActivity();

                    LicenseManager.launchPurchaseFlow(act, LicenseManager.findPurchaseBySku(LicenseManager.LicenseType.HERE.getSku()), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ActivityLicenses.restartApp(LicensesFragment.this.getActivity());
                        }
                    });
                }
            });
        }

        {
            final View viewMaptiler = root.findViewById(R.id.maptilerLayout);
            ViewUtils.setClickListener(viewMaptiler, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Activity act = LicensesFragment.this.getActivity();

                    LicenseManager.launchPurchaseFlow(act, LicenseManager.findPurchaseBySku(LicenseManager.LicenseType.Maptiler.getSku()), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ActivityLicenses.restartApp(LicensesFragment.this.getActivity());
                        }
                    });
                }
            });
        }

        // Retries every second until the license data is ready
        final Runnable updatePrices = new Runnable()
        {
            @Override
            public void run()
            {
                // This polls the same way as in setupProLicenses: it reposts after 1000 ms until
                // the restore is done, then makes one pass that binds all four rows.
                if (!LicenseManager.isRestoreDone())
                {
                    TrackingManager.postDelayedToUi(this, 1000L);
                }
                else
                {
                    // Titles are bound for all four rows first, then summaries, then icons. Each
                    // summary reuses the LicenseType chosen for its title.
                    final TextView viewPriceThunderforest = root.findViewById(R.id.priceThunderforest);
                    final LicenseManager.LicenseType licThunderforestType = LicenseManager.LicenseType.Thunderforest;
                    ActivityLicenses.bindLicenseTitle(viewPriceThunderforest, LicenseManager.findEntryBySku(licThunderforestType.getSku()));

                    final TextView viewPriceMapbox = root.findViewById(R.id.priceMapbox);
                    final LicenseManager.LicenseType licMapboxType = LicenseManager.LicenseType.Mapbox;
                    ActivityLicenses.bindLicenseTitle(viewPriceMapbox, LicenseManager.findEntryBySku(licMapboxType.getSku()));

                    final TextView viewPriceHere = root.findViewById(R.id.priceHere);
                    final LicenseManager.LicenseType licHereType = LicenseManager.LicenseType.HERE;
                    ActivityLicenses.bindLicenseTitle(viewPriceHere, LicenseManager.findEntryBySku(licHereType.getSku()));

                    final TextView viewPriceMaptiler = root.findViewById(R.id.priceMaptiler);
                    final LicenseManager.LicenseType licMaptilerType = LicenseManager.LicenseType.Maptiler;
                    ActivityLicenses.bindLicenseTitle(viewPriceMaptiler, LicenseManager.findEntryBySku(licMaptilerType.getSku()));

                    final TextView viewDescThunderforest = root.findViewById(R.id.priceDescThunderforest);
                    ActivityLicenses.bindLicenseSummary(viewDescThunderforest, LicenseManager.findEntryBySku(licThunderforestType.getSku()));

                    final TextView viewDescMapbox = root.findViewById(R.id.priceDescMapbox);
                    ActivityLicenses.bindLicenseSummary(viewDescMapbox, LicenseManager.findEntryBySku(licMapboxType.getSku()));

                    final TextView viewDescHere = root.findViewById(R.id.priceDescHere);
                    ActivityLicenses.bindLicenseSummary(viewDescHere, LicenseManager.findEntryBySku(licHereType.getSku()));

                    final TextView viewDescMaptiler = root.findViewById(R.id.priceDescMaptiler);
                    ActivityLicenses.bindLicenseSummary(viewDescMaptiler, LicenseManager.findEntryBySku(licMaptilerType.getSku()));

                    final ImageView viewLogoThunderforest = root.findViewById(R.id.thunderforestIcon);
                    ActivityLicenses.bindLicenseIcon(viewLogoThunderforest, licThunderforestType);

                    final ImageView viewLogoMapbox = root.findViewById(R.id.mapboxIcon);
                    ActivityLicenses.bindLicenseIcon(viewLogoMapbox, licMapboxType);

                    final ImageView viewLogoHere = root.findViewById(R.id.hereIcon);
                    ActivityLicenses.bindLicenseIcon(viewLogoHere, licHereType);

                    final ImageView viewLogoMaptiler = root.findViewById(R.id.maptilerIcon);
                    ActivityLicenses.bindLicenseIcon(viewLogoMaptiler, licMaptilerType);
                }
            }
        };
        // Starts the first check immediately, as in setupProLicenses.
        updatePrices.run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = inflater.inflate(R.layout.activity_licenses_other, container, false);

        return root;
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

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Both setups need the inflated view, so they run here rather than in onCreateView. The
        // Pro rows are wired before the map rows, and each group starts its own polling runnable.
        this.setupProLicenses(view);
        this.setupMapLicenses(view);
    }
}
