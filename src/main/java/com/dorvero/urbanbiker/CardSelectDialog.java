/*
 * Shows a list of selectable items as cards in a single-column dialog, with the most recently used
 * items at the top. Callers set the items, title, current selection and listener through chained
 * setters before the dialog is created, because onCreateDialog reads them once to build the
 * content. Tapping a card raises that item's recency and notifies the listener only if the item
 * differs from the current selection, then dismisses the dialog. The static helpers save the card
 * order as nested JSON id arrays (buildOrderJson) and restore it into recency values
 * (markUsedItems), using two counters shared by all items.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.collect.CollectionUtils;
import app.collect.SimpleList;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.color.ColorInterpolator;

import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;

public class CardSelectDialog extends DialogFragment {

    /**
     * Item shown as a card. The default recency methods do nothing, so such items always report
     * recency 0.
     */
    public interface SelectableItem {
        int getId();
        String getText();
        int getIcon();
        int getColor();

        default long getRecency() {
            return 0L;
        }
        default void bumpRecency() {
            // NO-OP
        }
        default void lowerRecency() {
            // NO-OP
        }
    }

    /**
     * Recency is taken from two counters shared by all instances. bumpRecency gives 1, 2, 3 and so
     * on, while lowerRecency gives -1, -2, -3 and so on. Sorting newest first therefore puts
     * bumped items (latest first), then untouched items (0), then restored items in the order they
     * were lowered.
     */
    public static abstract class BaseSelectableItem implements SelectableItem {
        private static final AtomicLong idCounter
                = new AtomicLong(0L);
        /**
         * Starts from idCounter's value at class initialisation, which is 0.
         */
        private static final AtomicLong reverseCounter
                = new AtomicLong(idCounter.get());

        protected volatile long recency = 0L;

        @Override
        public void bumpRecency() {
            long val = idCounter.incrementAndGet();
            recency = val;
        }

        @Override
        public void lowerRecency() {
            long val = reverseCounter.decrementAndGet();
            recency = val;
        }

        @Override
        public long getRecency() {
            return recency;
        }
    }


    public interface OnItemSelectedListener {
        void onItemSelected(SelectableItem item);
    }

    private volatile Activity activity = null;
    private volatile RecyclerView recyclerView = null;
    private volatile OnItemSelectedListener itemSelectedListener = null;
    private volatile Toolbar toolbar = null;

    private volatile boolean nightMode = false;
    private volatile String title = null;
    private volatile List<SelectableItem> items = null;
    private volatile SelectableItem selectedItem = null;

    /**
     * Reset in onCreate, onDestroyView, onDismiss and onPause, and released in onResume.
     */
    private final DisplayController sessionHelper = DisplayController.forFragment(this);


    private void dismissDialog() {
        dismiss();
    }

    private void reportUserInteraction() {
        // Uses the activity stored by createContentView, so it only works after the content view
        // is built.
        activity.onUserInteraction();
    }


    private void handleSelection(SelectableItem item) {
        // If item has changed
        if ((selectedItem == null) || ((item != null && item.getId() != selectedItem.getId()))) {
            item.bumpRecency();
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(item);
            }
        }

        TrackingManager.vibrateDefault();

        dismissDialog();
    }

    /**
     * Child views are looked up on bind, not in the constructor.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView text1View;
        public TextView text2View;
        public MaterialCardView cardView;
        /**
         * Captured on the first bind only, so a later bind can restore it after the card was
         * raised for the selection.
         */
        private Float defaultElevation = null;
        public CardViewHolder(View itemView) {
            super(itemView);
        }

        public void bindCard() {
            cardView = itemView.findViewById(R.id.providerLayout);
            if (cardView != null && defaultElevation == null) {
                defaultElevation = cardView.getCardElevation();
            }
        }

        public void bindTexts() {
            iconView = itemView.findViewById(R.id.icon);
            text1View = itemView.findViewById(R.id.text1);
            text2View = itemView.findViewById(R.id.text2);
        }

    }

    public class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private final List<SelectableItem> items; // Data set to display

        public CardAdapter(List<SelectableItem> itemList) {
            this.items = new SimpleList<>(itemList);
            // Most recent first. For example, items with recency 5, 0 and -2 show in that order.
            MyUtils.sort(this.items,
                    new Comparator<SelectableItem>() {
                        @Override
                        public int compare(SelectableItem o1, SelectableItem o2) {
                            return Long.compare(o2.getRecency(), o1.getRecency());
                        }
                    });
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Create a new view for each item
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_dashboard_map_provider_spinner_card, parent, false);
            return new CardViewHolder(itemView);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            // Bind data to the views
            if (items == null || holder == null) {
                return;
            }

            // Clamps the adapter position into the list's index range before the lookup.
            int safePosition = Math.max(0, Math.min(position, items.size() - 1));
            final SelectableItem item = items.get(safePosition);

            // Bind simple views
            holder.bindCard();

            // Set card background color
            if (holder.cardView != null)
            {
                // The background is set at once, while the other views are bound in the posted
                // Runnable below.
                holder.cardView.setCardBackgroundColor(getCardColor(item.getColor(), nightMode));
            }

            // Bind the rest of the views
            holder.cardView.post(new Runnable() {
                @Override
                public void run() {
                    // Bind remaining views
                    holder.bindTexts();

                    // Make the selected card appear with a bit of elevation
                    if (holder.cardView != null && selectedItem != null && selectedItem.getId() == item.getId()) {
                        // The selected card is raised to 4 dp. Other cards go back to their stored
                        // elevation, so a recycled holder does not stay raised.
                        holder.cardView.setCardElevation(MyUtils.dpToPx(activity, 4.0f));
                    } else if (holder.cardView != null && holder.defaultElevation != null) {
                        holder.cardView.setCardElevation(holder.defaultElevation);
                    }


                    if (holder.text1View != null) {
                        ViewUtils.setText(holder.text1View, item.getText());
                        ViewUtils.setTextColor(holder.text1View, getCardTextColor(item.getColor(), nightMode));
                    }
                    // The second text line is always hidden.
                    ViewUtils.setVisible(holder.text2View, false);


                    // Set icon
                    ViewUtils.setImageResource(holder.iconView, item.getIcon());


                    // Set click listener on the card to handle selection
                    ViewUtils.setClickListener(holder.itemView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleSelection(item);
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Mixes the item color with dark grey 0xFF222222 in night mode and with white by day, using
     * factors 0.75 and 0.82.
     */
    public static int getCardColor(int color, boolean nightMode) {
        return nightMode ?
                ColorInterpolator.blend(color, 0xFF222222, 0.75f) :
                ColorInterpolator.blend(color, 0xFFFFFFFF, 0.82f);
    }

    /**
     * By day the text uses the item color unchanged; at night it is blended toward white by 0.3.
     */
    public static int getCardTextColor(int color, boolean nightMode) {
        return nightMode ?
                ColorInterpolator.blend(color, Color.WHITE, 0.3f) :
                color;
    }

    /**
     * Returns null when the outer list or its first inner list is empty.
     */
    public static SelectableItem getFirstItem(List<List<SelectableItem>> itemListWrapper) {
        return CollectionUtils.isNotEmpty(itemListWrapper)
                && CollectionUtils.isNotEmpty(itemListWrapper.get(0)) ?
                itemListWrapper.get(0).get(0) : null;
    }

    /**
     * Reorders the given lists in place: groups by their highest recency, then the items in each
     * group, newest first. It then writes the ids as nested arrays. For example, groups {7: 3, 3:
     * -1} and {5: 4} (id: recency) give [[5],[7,3]]. An empty group keeps Long.MIN_VALUE as its
     * highest recency and sorts last.
     */
    public static JSONArray buildOrderJson(@NonNull List<List<SelectableItem>> itemListWrapper)
    {
        JSONArray orderJson = new JSONArray();

        MyUtils.sort(itemListWrapper, new Comparator<List<SelectableItem>>() {
            @Override
            public int compare(List<SelectableItem> s1, List<SelectableItem> s2) {
                long age1 = Long.MIN_VALUE;
                for (SelectableItem s : s1) {
                    long val = s.getRecency();
                    if (val > age1) {
                        age1 = val;
                    }
                }

                long age2 = Long.MIN_VALUE;
                for (SelectableItem s : s2) {
                    long val = s.getRecency();
                    if (val > age2) {
                        age2 = val;
                    }
                }

                return Long.compare(age2, age1);
            }
        });

        for (List<SelectableItem> itemList : itemListWrapper) {
            MyUtils.sort(itemList,
                    new Comparator<SelectableItem>() {
                        @Override
                        public int compare(SelectableItem o1, SelectableItem o2) {
                            return Long.compare(o2.getRecency(), o1.getRecency());
                        }
                    });
        }

        for (List<SelectableItem> itemList : itemListWrapper)
        {
            JSONArray subOrder = new JSONArray();
            for (SelectableItem item : itemList) {
                subOrder.put(item.getId());
            }
            orderJson.put(subOrder);
        }

        return orderJson;
    }

    /**
     * Falls back to the first item of the first list when no id matches. The break leaves only the
     * inner loop, so a match in a later list replaces one found earlier.
     */
    public static SelectableItem findItemById(final int id,
                                        final List<List<SelectableItem>> itemListWrapper) {

        SelectableItem selectedItem = getFirstItem(itemListWrapper);

        if (itemListWrapper != null) {
            for (final List<SelectableItem> itemList : itemListWrapper) {
                for (final SelectableItem item : itemList) {
                    if (item.getId() == id) {
                        selectedItem = item;
                        break;
                    }
                }
            }
        }

        return selectedItem;
    }

    /**
     * Adds the same spacing on both sides of every item, so adjacent cards end up twice that
     * distance apart.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpacing;
        private final int horizontalSpacing;
        public SpacingDecoration(int vertical, int horizontal) {
            this.verticalSpacing = vertical;
            this.horizontalSpacing = horizontal;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = outRect.right = horizontalSpacing;
            outRect.top = outRect.bottom = verticalSpacing;
        }
    }

    /**
     * Needs the toolbar and recyclerView set by createContentView. A new adapter re-sorts the
     * items each time.
     */
    private void showItems(List<SelectableItem> itemList) {
        updateNavigationIcon();

        CardAdapter cardAdapter = new CardAdapter(itemList);
        recyclerView.setAdapter(cardAdapter);

        recyclerView.startLayoutAnimation();
    }



    /**
     * Restores a saved order by lowering recency in stored sequence. For example, [[7,3],[5]]
     * gives 7 → -1, 3 → -2 and 5 → -3, so a descending sort reproduces it. Ids missing from the
     * lists are skipped. A -1 entry, the optInt
     * default, is skipped.
     */
    public static void markUsedItems(JSONArray itemUsageJson, final List<List<SelectableItem>> itemListWrapper) {
        if (itemUsageJson != null) {
            for (int i1 = 0; i1 < itemUsageJson.length(); ++i1)
            {
                JSONArray subOrder = itemUsageJson.optJSONArray(i1);

                if (subOrder != null) {
                    for (int i2 = 0; i2 < subOrder.length(); ++i2)
                    {
                        // Reads the saved id as it stands; the -1 skip rule is in the doc comment
                        // above.
                        int id = subOrder.optInt(i2, -1);

                        if (id != -1) {
                            SelectableItem item = findItemById(id, itemListWrapper);

                            // findItemById returns the first item when no id matches, so this id
                            // comparison is what skips ids that are missing.
                            if (item != null && item.getId() == id) {
                                item.lowerRecency();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from onCreateDialog with a null container. It stores the activity and night-mode flag
     * before any card is bound, since the adapter reads both.
     */
    public View createContentView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();

        nightMode = TrackingManager.isNightMode(activity);


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dialog_card_select, container, false);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });


        // Set the title text
        toolbar.setTitle(title);

        // Set up the RecyclerView
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // Set a GridLayoutManager for the RecyclerView with 1 column
        GridLayoutManager layoutManager =
                new GridLayoutManager(activity, 1, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        final int neighbourSpacing = (int) MyUtils.dpToPx(activity, 5.0f);
        final int departedItemSpacing = (int) MyUtils.dpToPx(activity, 5.0f);
        // Passes 5 dp for both vertical and horizontal spacing.
        recyclerView.addItemDecoration(new SpacingDecoration(neighbourSpacing, departedItemSpacing));


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll is reported to the activity as user interaction.
                reportUserInteraction();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                reportUserInteraction();
            }
        });


        // Items must have been passed to setItems before the dialog is created.
        showItems(items);


        setHasOptionsMenu(true);


        return rootView;
    }

    /**
     * Setters return this for chaining and are read when the content view is built, so they must
     * be called before the dialog is shown.
     */
    public CardSelectDialog setItems(List<SelectableItem> itemList) {
        this.items = itemList;
        return this;
    }

    public CardSelectDialog setItemSelectedListener(
            OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
        return this;
    }

    public CardSelectDialog setSelectedItem(SelectableItem item) {
        this.selectedItem = item;
        return this;
    }

    public CardSelectDialog setTitle(String newTitle) {
        this.title = newTitle;

        return this;
    }

    protected void updateNavigationIcon() {
        toolbar.setNavigationIcon(
                TrackingManager.createIconDrawable(activity, R.drawable.ic_arrow_left,
                        AppUtils.getInteger(activity, R.color.primaryTextColor, Color.WHITE)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset session helper
        sessionHelper.reset();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Clears any menu items this fragment would contribute.
            menu.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sessionHelper.reset();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        sessionHelper.reset();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                dismissDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        sessionHelper.reset();
        // Pausing dismisses the dialog, so it does not reappear after the app returns to the
        // foreground.
        dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        sessionHelper.release();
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

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Override back behavior in the dialog
        AlertDialog dialog = ViewUtils.createDialogBuilder(requireContext(), getTheme())
                .setView(createContentView(this.getLayoutInflater(), null, savedInstanceState))
                .create();
        // Back is handled here, and simply dismisses the dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Dismisses on key release only, so one back press closes the dialog once.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                dismissDialog();
            }
            // Back key events are consumed on both press and release; all other keys pass through.
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        return dialog;
    }
}
