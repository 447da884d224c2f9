/*
 * Shows a dialog that lists the preset layouts as cards in a single-column list. Tapping a card
 * opens a confirmation; if the user accepts, the layout's JSON asset is read and passed to the
 * host activity to import. onCreateDialog builds the content through createContentView, which
 * stores the activity, the theme flag and the views in fields that the adapter, menu handler and
 * click callbacks read later. The dialog dismisses itself on pause. The lifecycle helper is reset
 * on create, view destruction, dismissal and pause, and released on resume.
 */
package com.dorvero.urbanbiker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.collect.JsonHelper;
import app.layout.GpsAwareActivity;
import app.layout.LayoutManager;
import app.layout.NamedColorProvider;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

import com.google.android.material.card.MaterialCardView;

import com.dorvero.urbanbiker.ui.ConfirmDialog;

import java.util.List;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

import app.color.ColorInterpolator;

public class LayoutSelectDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Stays null until createContentView runs. The menu icons, the adapter's bind code, scroll
     * callbacks and the confirmation all read it, so none of them may run before content creation.
     */
    private volatile Activity activity = null;
    private volatile RecyclerView recyclerView = null;
    private volatile Runnable onSelectedCallback = null;
    private volatile Toolbar toolbar = null;
    /**
     * Computed once, when the content is created. The adapter reads it to pick the card background
     * and title colour blends.
     */
    private volatile boolean isDarkTheme = false;

    private final DisplayController lifecycleHelper = DisplayController.forFragment(this);

    /**
     * Tints the info action's icon with the primary text colour, passing Color.WHITE as the lookup
     * default. A null menu leaves the icons untouched.
     */
    private void updateMenuIcons(@Nullable Menu menu) {
        if (menu != null) {
            int iconColor = AppUtils.getInteger(activity, R.color.primaryTextColor, Color.WHITE);

            MenuItem menuInfo = menu.findItem(R.id.actionInfo);
            menuInfo.setIcon(TrackingManager.createIconDrawable2(activity, R.drawable.ic_info, iconColor));
        }
    }

    private void dismissDialog() {
        dismiss();
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    /**
     * A confirmation is only opened when the host is a GpsAwareActivity and a layout was given. In
     * every case the picker itself is dismissed at the end.
     */
    private void confirmLayoutChoice(@Nullable NamedColorProvider layout) {
        if (activity instanceof GpsAwareActivity && layout != null) {
            new ConfirmDialog(activity)
                    .setPositiveListener((dialog, which) -> {
                        // 1. Try to load the layout from file
                        final String filename = FileUtils.joinPath("layout", layout.getKey());
                        // If the asset cannot be parsed, json is null and nothing is imported.
                        JSONObject json = JsonHelper.parseJson(MyUtils.readAssetText(App.getAppContext(), filename));

                        // 2. Apply layout, if any
                        if (json != null) {
                            ((GpsAwareActivity) activity).importLayout(json);
                        }
                    })
                    .show()
                    .setMessageText(AppUtils.getCachedString(R.string.dialogLayoutChoosePrompt))
                    .setTitleText(AppUtils.getCachedString(R.string.dialogLayoutsInfoTitle))
                    .setIcon(TrackingManager.createIconDrawable2(activity, R.drawable.ic_dialog_alert, null))
                    .build();

            // Runs as soon as the confirmation is shown, before the user answers it, so it also
            // fires when the user declines.
            if (onSelectedCallback != null) {
                onSelectedCallback.run();
            }
        }

        dismiss();
    }

    /**
     * Installs a fresh adapter on every call and replays the list's layout animation.
     */
    private void showLayouts(@NonNull List<NamedColorProvider> layouts) {
        recyclerView.setAdapter(
                new LayoutAdapter(layouts)
        );
        recyclerView.startLayoutAnimation();
    }

    private void showLayoutsInfo() {
        // Show info
        ActivitySummary.showIconDialog(
                activity,
                R.string.dialogLayoutsInfoTitle,
                R.string.dialogLayoutsInfoMessage,
                TrackingManager.getTintedDrawable(activity, R.drawable.ic_info)
        );
    }

    @SuppressLint("ResourceType")
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured here because every later callback uses this field rather than calling
        // getActivity() again.
        activity = getActivity();
        isDarkTheme = TrackingManager.isNightMode(activity);

        View ret = inflater.inflate(R.layout.dialog_card_select, container, false);

        // Toolbar
        toolbar = ret.findViewById(R.id.toolbar);

        // The toolbar's navigation button closes the dialog, as does the home item handled in
        // onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(v -> dismissDialog());

        toolbar.setTitle(R.string.dialogLayoutChooseTitle);
        toolbar.setSubtitle(R.string.dialogLayoutChooseSubtitle);

        // Inflate and initialize popup menu item handling
        toolbar.inflateMenu(R.menu.menu_layouts);
        // Toolbar menu clicks are routed through onOptionsItemSelected, so the info and home
        // actions are handled in one place.
        toolbar.setOnMenuItemClickListener(item -> onOptionsItemSelected(item));

        // Update the icons
        updateMenuIcons(toolbar.getMenu());

        // Other views
        recyclerView = ret.findViewById(R.id.recycler_view);

        // Tells RecyclerView that item changes do not resize the list itself, which lets it skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);

        // Grid view
        final int colCount = 1;
        final int orientation = RecyclerView.VERTICAL;
        // A one-column GridLayoutManager with vertical orientation behaves as a plain vertical
        // list.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, colCount, orientation, false));

        // Add the fancy spacing decoration
        final int spacing = (int) MyUtils.dpToPx(activity, 5);
        final int spacingH = (int) MyUtils.dpToPx(activity, 5);
        // Both values are 5dp. Every card gets 5dp on all four sides, so neighbouring cards end up
        // 10dp apart.
        recyclerView.addItemDecoration(new SpacingDecoration(spacing, spacingH));

        // On scroll action
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Any change in scroll state counts as user activity for the host activity.
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                notifyUserInteraction();
            }

            // Each scroll step also reports user activity, so scrolling keeps notifying the host
            // while it lasts.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                notifyUserInteraction();
            }
        });

        // Actual data
        showLayouts(
                LayoutManager.getPresets()
        );

        return ret;
    }

    /**
     * Fluent setter. The stored callback is run from confirmLayoutChoice after a confirmation is
     * shown.
     */
    public LayoutSelectDialog setOnSelectedCallback(@Nullable Runnable onSelectedCallback) {
        this.onSelectedCallback = onSelectedCallback;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleHelper.reset();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lifecycleHelper.reset();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        lifecycleHelper.reset();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionInfo) {
            showLayoutsInfo();

            return true;
        } else if (item.getItemId() == android.R.id.home) {
            dismissDialog();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the picker whenever the host pauses, so it never survives going to the
        // background.
        lifecycleHelper.reset();

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Release is only called on resume. Every other lifecycle callback here resets the helper.
        lifecycleHelper.release();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(
                requireContext(),
                getTheme()
        );

        // Content is inflated with a null container, because the AlertDialog becomes its parent
        // through setView.
        return builder
                .setView(
                        createContentView(getLayoutInflater(), null, savedInstanceState)
                )
                .create();
    }

    /**
     * Views are not looked up in the constructor. card stays null until bindCard runs, and the
     * other fields stay null until bindViews runs.
     */
    public static class LayoutViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView card;

        public ImageView icon;
        public ImageView shopIcon;
        public TextView title;
        public TextView subtitle;

        public LayoutViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bindCard() {
            this.card = itemView.findViewById(R.id.providerLayout);
        }

        public void bindViews() {
            this.icon = itemView.findViewById(R.id.icon);
            this.shopIcon = itemView.findViewById(R.id.shopIcon);
            this.title = itemView.findViewById(R.id.text1);
            this.subtitle = itemView.findViewById(R.id.text2);
        }
    }

    /**
     * Adds the same fixed padding around every item, whatever its position or the list state.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpacing;
        private final int horizontalSpacing;

        public SpacingDecoration(final int verticalSpacing, final int horizontalSpacing) {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
            outRect.bottom = verticalSpacing;
            outRect.top = verticalSpacing;
        }
    }

    /**
     * Inner, not static, so binding can read the dialog's activity and isDarkTheme fields and call
     * confirmLayoutChoice.
     */
    public class LayoutAdapter extends RecyclerView.Adapter<LayoutViewHolder> {
        @NonNull
        private final List<NamedColorProvider> layouts;

        public LayoutAdapter(@NonNull List<NamedColorProvider> layouts) {
            this.layouts = layouts;
        }

        @Override
        public void onBindViewHolder(@NonNull LayoutViewHolder holder, int position) {
            if (layouts == null || holder == null) {
                return;
            }

            // Clamps the index into the list's range. For example, with three layouts, position 5
            // becomes 2 and position -1 becomes 0. An empty list gives a count of zero, so binding
            // is not requested.
            int realPosition = Math.max(0, Math.min(position, layouts.size() - 1));

            final NamedColorProvider layout = layouts.get(realPosition);

            holder.bindCard();
            if (holder.card != null) {
                // Grey blended toward the theme's base colour gives every card the same neutral
                // tint.
                holder.card.setCardBackgroundColor(getBlendedCardColor(Color.GRAY, isDarkTheme));
            }

            // Posts the rest of the binding to the card's message queue, so it runs on the UI
            // thread after this call returns. The layout captured here is the one used by the
            // deferred code.
            holder.card.post(() -> {
                holder.bindViews();

                // Card properties
                if (holder.card != null) {
                    holder.card.setCardElevation(MyUtils.dpToPx(activity, 4));
                }

                // TV
                TextView tv = holder.title;
                if (tv != null) {
                    ViewUtils.setText(tv, layout.getName());
                    // The layout's own default colour, blended toward white in dark theme and
                    // black in light theme, marks each title.
                    ViewUtils.setTextColor(tv, getBlendedTextColor(layout.getDefaultColor(), isDarkTheme));
                }

                // TV
                tv = holder.subtitle;
                if (tv != null) {
                    // Only the title is shown, so the subtitle view is removed from the layout.
                    ViewUtils.setVisibility(tv, View.GONE);
                }

                // Icon image view
                ViewUtils.setImageBitmap(holder.icon, TrackingManager.getBitmap(requireContext(), layout.getId(), TrackingManager.getAccentColor()));

                // Click
                final View itemView = holder.itemView;

                if (itemView != null) {
                    // A tap opens the confirmation for this card's layout and then dismisses the
                    // picker.
                    itemView.setOnClickListener(xView -> confirmLayoutChoice(layout));
                }
            });
        }

        @NonNull
        @Override
        public LayoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing false with the parent lets RecyclerView attach the view itself while keeping
            // the parent's layout params.
            @SuppressLint("ResourceType") View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_dashboard_map_provider_spinner_card, parent, false);

            return new LayoutViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return layouts.size();
        }
    }

    /**
     * Blends the given colour with dark grey in dark theme or white in light theme. The factor is
     * 0.75 for dark theme and 0.82 for light theme.
     */
    public static int getBlendedCardColor(int next, boolean isDarkTheme) {
        return ColorInterpolator.blend(next, isDarkTheme ? 0xff222222 : 0xffffffff, isDarkTheme ? 0.75f : 0.82f);
    }

    /**
     * Uses the same blend with a fixed factor of 0.30, toward white in dark theme and toward black
     * in light theme.
     */
    public static int getBlendedTextColor(int next, boolean isDarkTheme) {
        if (isDarkTheme) {
            return ColorInterpolator.blend(next, Color.WHITE, 0.30f);
        } else {
            return ColorInterpolator.blend(next, Color.BLACK, 0.30f);
        }
    }
}
