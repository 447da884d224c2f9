/*
 * Shows a picker for online map layers as a single-column list of cards at two levels: groups of
 * layers sharing a producer (ProducerAdapter) and the layers of one group (ProviderAdapter),
 * swapped on the same RecyclerView. onCreateDialog calls buildView, which fills the activity,
 * theme, toolbar and list fields that every later method relies on, so nothing else may run before
 * it. Tapping a group with several layers opens its list, while the toolbar arrow, the home item
 * and the back key return to the groups or dismiss. Choosing a layer stores its id and the layer
 * order in AppPrefs, runs the onSelected callback, vibrates and dismisses.
 */
package com.dorvero.urbanbiker;

import android.view.KeyEvent;
import androidx.appcompat.app.AlertDialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.dorvero.urbanbiker.storage.AppPrefs;

import app.collect.JsonHelper;
import app.collect.SimpleList;
import app.color.ColorInterpolator;
import app.map2.MapLayers;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

import java.util.Comparator;
import java.util.List;

import lib.sublimis.utils.MyUtils;

public class ProviderPickerDialog extends DialogFragment
{
    /**
     * Set in buildView and null before it. Used for dp conversion, the back icon, runIfAllowed and
     * forwarding scroll events as user interaction.
     */
    private volatile Activity activity = null;
    
    /**
     * The current adapter type is the only record of which level is shown, and navigateBack reads
     * it.
     */
    private volatile RecyclerView recyclerView = null;
    /**
     * Run after a selection is stored, from both onProvidersChosen and applyProvider. It may stay
     * null.
     */
    private volatile Runnable onSelected = null;
    
    private volatile Toolbar toolbar = null;
    /**
     * Read once in buildView from TrackingManager.isNightMode and passed to tintForTheme and
     * dimForTheme on every bind.
     */
    private volatile boolean darkTheme = false;
    /**
     * Read only in buildView, so setDashboardMode must be called before the dialog builds its
     * view.
     */
    private volatile boolean dashboardMode = false;
    
    /**
     * Reset in onCreate, onDestroyView, onDismiss and onPause, and released only in onResume.
     */
    private final DisplayController lifecycleHelper = DisplayController.forFragment(this);
    
    /**
     * Gives every card the same margin on each side, regardless of position.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        private final int verticalSpacing;
        private final int horizontalSpacing;
        
        public SpacingDecoration(int verticalSpacing, int horizontalSpacing)
        {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }
    
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Both neighbours contribute, so with 5 px per side two adjacent cards end up 10 px
            // apart and the outer edges get 5 px.
            outRect.left = outRect.right = horizontalSpacing;
            outRect.top = outRect.bottom = verticalSpacing;
        }
    }
    
    /**
     * Inner class so binding can read darkTheme and activity and call applyProvider of the
     * enclosing dialog.
     */
    public class ProviderAdapter extends RecyclerView.Adapter<CardHolder>
    {
        private final List<MapLayers.MapLayer> providers;
        
        public ProviderAdapter(List<MapLayers.MapLayer> providers)
        {
            super();
            
            this.providers = new SimpleList<>(providers);
            
            // Orders layers by last use, most recent first.
            MyUtils.sort(this.providers, new Comparator<MapLayers.MapLayer>()
            {
                @Override
                public int compare(MapLayers.MapLayer lhs, MapLayers.MapLayer rhs)
                {
                    // Arguments are swapped for descending order: lastUse 30 against 10 gives
                    // compare(10, 30) < 0 when 30 is lhs, so 30 comes first.
                    return Long.compare(rhs.getLastUse(), lhs.getLastUse());
                }
            });
        }
        
        @Override
        public void onBindViewHolder(CardHolder holder, int position)
        {
            if (null != providers && null != holder)
            {
                // Clamps the index into the list: position 7 with 5 layers reads index 4, and
                // position -1 reads index 0.
                final int safePosition = Math.max(0, Math.min(position, providers.size() - 1));
                final MapLayers.MapLayer provider = providers.get(safePosition);
                
                // The card background is set at once so a recycled card shows the new colour
                // immediately. The remaining views are looked up and filled in the posted
                // runnable.
                holder.findLayout();
                MaterialCardView providerLayout = holder.providerLayout;
                
                if (null != providerLayout)
                {
                    // Stub layers get a white base instead of their own colour before tinting.
                    if (provider instanceof MapLayers.GoogleStubLayer)
                        providerLayout.setCardBackgroundColor(tintForTheme(Color.WHITE, darkTheme));
                    else
                        providerLayout.setCardBackgroundColor(tintForTheme(provider.getColor(), darkTheme));
                }
                
                // Defers elevation, texts, icons and the click listener to a later pass of the
                // card's message queue. The runnable captures this holder and provider, so they
                // belong to the bind that posted it.
                holder.providerLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Must run first in the runnable because every field read below is
                        // assigned only here.
                        holder.bindViews();
                        
                        MaterialCardView providerLayout = holder.providerLayout;
                        
                        if (null != providerLayout)
                        {
                            // Raises the card of the stored online provider to 4 dp. Others get
                            // back the elevation captured at construction, so a recycled card does
                            // not stay raised.
                            if (provider.getId() == AppPrefs.getMapOnlineProvider())
                                providerLayout.setCardElevation(MyUtils.dpToPx(activity, 4.0f));
                            else
                                providerLayout.setCardElevation(holder.defaultElevation);
                        }
                        
                        if (null != holder.title)
                        {
                            ViewUtils.setText(holder.title, provider.getName());
                            ViewUtils.setTextColor(holder.title, dimForTheme(provider.getColor(), darkTheme));
                        }
                        
                        if (null != holder.subtitle)
                        {
                            ViewUtils.setText(holder.subtitle, provider.getProviderName());
                            ViewUtils.setTextColor(holder.subtitle, dimForTheme(provider.getColor(), darkTheme));
                        }
                        
                        ViewUtils.setImageResource(holder.icon, provider.getIconRes());
                        
                        // The shop icon appears only for layers reporting not available.
                        if (provider.isAvailable())
                            ViewUtils.setVisibility(holder.shopIcon, View.GONE);
                        else
                            ViewUtils.setVisibility(holder.shopIcon, View.VISIBLE);
                        
                        // A tap anywhere on the card applies that layer through applyProvider.
                        ViewUtils.setClickListener(holder.itemView, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                applyProvider(provider);
                            }
                        });
                    }
                });
            }
        }
        
        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext()).
                             inflate(R.layout.dialog_dashboard_map_provider_spinner_card, parent, false);
            
            return new CardHolder(v);
        }
        
        @Override
        public int getItemCount()
        {
            return providers.size();
        }
    }
    
    /**
     * Each item is a list of layers. The card shows the first layer's producer name, colour and
     * icon, plus a count when the group has several real layers.
     */
    public class ProducerAdapter extends RecyclerView.Adapter<CardHolder>
    {
        private final List<List<MapLayers.MapLayer>> groups;
        
        public ProducerAdapter(List<List<MapLayers.MapLayer>> groups)
        {
            super();
            
            this.groups = groups;
            
            // Orders groups by the largest lastUse inside each group, most recent first. Group A
            // {5, 40} against B {30} compares 40 with 30, so A leads. An empty group keeps
            // Long.MIN_VALUE and sorts last.
            MyUtils.sort(groups, new Comparator<List<MapLayers.MapLayer>>()
            {
                @Override
                public int compare(List<MapLayers.MapLayer> group1, List<MapLayers.MapLayer> group2)
                {
                    long maxId1 = Long.MIN_VALUE;
                    for (MapLayers.MapLayer item : group1)
                    {
                        long id = item.getLastUse();
                        if (id > maxId1)
                            maxId1 = id;
                    }
    
                    long maxId2 = Long.MIN_VALUE;
                    for (MapLayers.MapLayer item : group2)
                    {
                        long id = item.getLastUse();
                        if (id > maxId2)
                            maxId2 = id;
                    }
                    
                    return Long.compare(maxId2, maxId1);
                }
            });
        }
        
        @Override
        public void onBindViewHolder(CardHolder holder, int position)
        {
            if (null != groups && null != holder)
            {
                final int safePosition = Math.max(0, Math.min(position, groups.size() - 1));
                final List<MapLayers.MapLayer> group = groups.get(safePosition);
                // The first layer stands for the whole group, so every group must hold at least
                // one layer.
                final MapLayers.MapLayer first = group.get(0);
                // Counts only layers that are not CombinedLayer. This count decides the subtitle
                // and its wording.
                final int providersCount = countProviders(group);
                
                holder.findLayout();
                MaterialCardView providerLayout = holder.providerLayout;
    
                if (null != providerLayout)
                {
                    if (first instanceof MapLayers.GoogleStubLayer)
                        providerLayout.setCardBackgroundColor(tintForTheme(Color.WHITE, darkTheme));
                    else
                        providerLayout.setCardBackgroundColor(tintForTheme(first.getColor(), darkTheme));
                }
    
                holder.providerLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        holder.bindViews();
    
                        MaterialCardView providerLayout = holder.providerLayout;
    
                        if (null != providerLayout)
                        {
                            // The group card is raised when the stored provider id matches any of
                            // its layers, not only the first.
                            if (containsProviderId(group, AppPrefs.getMapOnlineProvider()))
                                providerLayout.setCardElevation(MyUtils.dpToPx(activity, 4.0f));
                            else
                                providerLayout.setCardElevation(holder.defaultElevation);
                        }
                        
                        if (null != holder.title)
                        {
                            ViewUtils.setText(holder.title, first.getProviderName());
                            ViewUtils.setTextColor(holder.title, dimForTheme(first.getColor(), darkTheme));
                        }
    
                        // With a count of 0 or 1 the subtitle is hidden. Otherwise
                        // AppUtils.chooseLevel picks one of four plural patterns from the count,
                        // and the count is formatted into it.
                        if (providersCount > 1)
                        {
                            ViewUtils.setVisible(holder.subtitle, true);
                            
                            if (null != holder.subtitle)
                            {
                                final String countPattern = AppUtils.getCachedString(AppUtils.chooseLevel(providersCount,
                                        R.string.dialogMapsMapCountTwoMaps, R.string.dialogMapsMapCountThreeMaps,
                                        R.string.dialogMapsMapCountFourMaps, R.string.dialogMapsMapCountManyMaps));
                                
                                String subtitle = String.format(countPattern, providersCount);
                                ViewUtils.setText(holder.subtitle, subtitle);
                                ViewUtils.setTextColor(holder.subtitle, dimForTheme(first.getColor(), darkTheme));
                            }
                        }
                        else
                            ViewUtils.setVisible(holder.subtitle, false);
                        
                        ViewUtils.setImageResource(holder.icon, first.getIconRes());
                        
                        if (first.isAvailable())
                            ViewUtils.setVisibility(holder.shopIcon, View.GONE);
                        else
                            ViewUtils.setVisibility(holder.shopIcon, View.VISIBLE);
                        
                        // Tapping the icon applies the group's first layer directly. A tap
                        // elsewhere on the card goes through onProvidersChosen and may open the
                        // layer list instead.
                        ViewUtils.setClickListener(holder.icon, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                applyFirstOfList(group);
                            }
                        });
                        
                        ViewUtils.setClickListener(holder.itemView, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                onProvidersChosen(group);
                            }
                        });
                    }
                });
            }
        }
        
        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext()).
                             inflate(R.layout.dialog_dashboard_map_producer_spinner_card, parent, false);
            
            return new CardHolder(v);
        }
        
        @Override
        public int getItemCount()
        {
            return groups.size();
        }
    }
    
    /**
     * The card is looked up by findLayout before posting, and the other views by bindViews inside
     * the posted runnable. Until bindViews runs, icon, shopIcon, title and subtitle are null.
     */
    public static class CardHolder extends RecyclerView.ViewHolder
    {
        public MaterialCardView providerLayout;
        public ImageView icon;
        public ImageView shopIcon;
        public TextView title;
        public TextView subtitle;
        public float defaultElevation;
        
        public CardHolder(View v)
        {
            super(v);
            
            MaterialCardView card = v.findViewById(R.id.providerLayout);
            // Records the card's own elevation from the layout so binds can restore it. It is 0
            // when the layout has no such card.
            defaultElevation = null != card ? card.getCardElevation() : 0f;
        }
        
        public void findLayout()
        {
            providerLayout = itemView.findViewById(R.id.providerLayout);
        }
        
        public void bindViews()
        {
            icon = itemView.findViewById(R.id.icon);
            shopIcon = itemView.findViewById(R.id.shopIcon);
            title = itemView.findViewById(R.id.text1);
            subtitle = (TextView) itemView.findViewById(R.id.text2);
        }
    }
    
    /**
     * Layers of type CombinedLayer are not counted: [A, B, combined] gives 2, and a null group
     * gives 0.
     */
    public static int countProviders(List<MapLayers.MapLayer> group)
    {
        int count = 0;
        
        if (null != group)
        {
            for (MapLayers.MapLayer mapLayer : group)
                if (!(mapLayer instanceof MapLayers.CombinedLayer))
                    ++count;
        }
        
        return count;
    }
    
    /**
     * Linear scan by id. A null group or no match returns false.
     */
    private boolean containsProviderId(List<MapLayers.MapLayer> group, int id)
    {
        if (null != group)
        {
            for (MapLayers.MapLayer mapLayer : group)
                if (mapLayer.getId() == id)
                    return true;
        }
        
        return false;
    }
    
    /**
     * A one-layer group is stored at once, without runIfAllowed and without comparing to the
     * current provider. Several layers switch the list to those layers. An empty group does
     * nothing.
     */
    private void onProvidersChosen(List<MapLayers.MapLayer> group)
    {
        if (null != group)
        {
            if (1 == group.size())
            {
                group.get(0).incrementUse();
                AppPrefs.setMapOnlineProvider(group.get(0).getId());
                // Runs after incrementUse, so the layers serialized for the saved order are taken
                // after the use count changed.
                AppPrefs.setStringPref(R.string.prefMapOnlineProvidersOrderKey, JsonHelper.arrayToString(MapLayers.layersToJson()));
                if (null != onSelected)
                    onSelected.run();
                
                TrackingManager.vibrateDefault();
                dismiss();
            }
            else if (group.size() > 1)
            {
                TrackingManager.vibrateDefault();
                showProviderList(group);
            }
        }
    }
    
    /**
     * Null or empty groups are ignored, so only a group with a first layer reaches applyProvider.
     */
    private void applyFirstOfList(List<MapLayers.MapLayer> group)
    {
        if (null != group && group.size() > 0)
            applyProvider(group.get(0));
    }
    
    /**
     * Only a provider different from the current one is applied; when the current id resolves to
     * no layer, any provider is applied. The preference update runs only inside the callback given
     * to requestAccess. The vibration and q() run in every case.
     */
    private void applyProvider(MapLayers.MapLayer provider)
    {
        // Ignore the case when user selects the currently active map source.
        MapLayers.MapLayer currentLayer = MapLayers.getLayerById(AppPrefs.getMapOnlineProvider());
        // With stored id 3, picking layer 3 skips storing but still vibrates and dismisses, while
        // picking layer 5 goes on to runIfAllowed. If id 3 maps to no layer, any picked layer
        // proceeds.
        if (null != provider && (null == currentLayer || provider.getId() != currentLayer.getId()))
        {
            // The use count, the stored id, the saved order and onSelected all change only if this
            // runnable runs.
            provider.runIfAllowed(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    provider.incrementUse();
                    AppPrefs.setMapOnlineProvider(provider.getId());
                    AppPrefs.setStringPref(R.string.prefMapOnlineProvidersOrderKey, JsonHelper.arrayToString(MapLayers.layersToJson()));
                    if (null != onSelected)
                        onSelected.run();
                }
            });
        }
        // Runs whether or not a selection was stored, so the dialog closes even when the current
        // layer is tapped again.
        TrackingManager.vibrateDefault();
        dismiss();
    }
    
    /**
     * Shared by the toolbar arrow, the home menu item and the back key. From the layer list it
     * returns to the groups, and from the groups it closes the dialog.
     */
    private void navigateBack()
    {
        RecyclerView.Adapter<?> recyclerAdapter = recyclerView.getAdapter();
        final boolean scrolled = recyclerAdapter instanceof ProviderAdapter;
        
        if (scrolled)
            showGroupedProviders();
        else
            dismiss();
    }
    
    /**
     * Forwards scrolling to the activity as user interaction. The activity must already be set by
     * buildView.
     */
    private void notifyInteraction()
    {
        activity.onUserInteraction();
    }
    
    /**
     * Top level, so the back arrow is removed. Layers are reordered before the groups are copied,
     * and a null result leaves the current adapter in place.
     */
    private void showGroupedProviders()
    {
        hideNavigationIcon();
    
        MapLayers.reorderLayers();
        List<List<MapLayers.MapLayer>> groups = MapLayers.copyLayerGroups();
        if (null != groups)
        {
            recyclerView.setAdapter(new ProducerAdapter(groups));
            recyclerView.startLayoutAnimation();
        }
    }
    
    /**
     * The back arrow is what lets navigateBack return to the groups from this level.
     */
    private void showProviderList(List<MapLayers.MapLayer> group)
    {
        showBackIcon();
        ProviderAdapter recyclerViewAdapter = new ProviderAdapter(group);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.startLayoutAnimation();
    }
    
    protected void hideNavigationIcon()
    {
        toolbar.setNavigationIcon(null);
    }
    
    public boolean isDashboardMode()
    {
        return dashboardMode;
    }
    
    /**
     * Order matters here: activity and darkTheme are needed by the adapters, and toolbar and
     * recyclerView must be assigned before showGroupedProviders or showProviderList touch them.
     */
    public View buildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        darkTheme = TrackingManager.isNightMode(activity);
        
        final int dialogLayout = R.layout.dialog_card_select;
        View v = inflater.inflate(dialogLayout, container, false);
        
        this.toolbar = v.findViewById(R.id.toolbar);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                navigateBack();
            }
        });
        this.toolbar.setTitle(R.string.dialogMapsChooseTitle);
        
        recyclerView = v.findViewById(R.id.recycler_view);
        
        recyclerView.setHasFixedSize(true);
        
        // A grid with a span of 1 lays the cards out as one vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false));
        
        // The cast drops the fraction, so 5 dp at density 2.75 gives 13 px.
        final int spacingVertical = (int) MyUtils.dpToPx(activity, 5);
        final int spacingHorizontal = (int) MyUtils.dpToPx(activity, 5);
        recyclerView.addItemDecoration(new SpacingDecoration(spacingVertical, spacingHorizontal));
    
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
    
                notifyInteraction();
            }
    
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                
                notifyInteraction();
            }
        });
        
        // Outside dashboard mode the picker always starts at the groups. In dashboard mode it
        // opens straight at the stored provider's group when that group counts more than one
        // non-combined layer, and otherwise at the groups.
        List<MapLayers.MapLayer> singleGroup = null;
        final boolean singleProvider;
        
        if (!isDashboardMode())
            singleProvider = false;
        else
        {
            singleGroup = MapLayers.getGroupContaining(AppPrefs.getMapOnlineProvider());
            singleProvider = countProviders(singleGroup) > 1;
        }
        
        if (!singleProvider)
        {
            showGroupedProviders();
        }
        else
        {
            showProviderList(singleGroup);
        }
        
        // Pairs with onCreateOptionsMenu, which removes every item from the menu it receives.
        setHasOptionsMenu(true);
        
        return v;
    }
    
    /**
     * Read when a selection is stored, not when the view is built.
     */
    public ProviderPickerDialog setOnSelected(Runnable newValue)
    {
        onSelected = newValue;
        return this;
    }
    
    public ProviderPickerDialog setDashboardMode(boolean newValue)
    {
        dashboardMode = newValue;
        return this;
    }
    
    protected void showBackIcon()
    {
        // The arrow is tinted with primaryTextColor, falling back to white when that colour cannot
        // be read.
        toolbar.setNavigationIcon(TrackingManager.createIconDrawable(activity, R.drawable.ic_arrow_left,
                AppUtils.getInteger(activity, R.color.primaryTextColor, Color.WHITE)));
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        lifecycleHelper.reset();
    }
    
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        if (null != menu)
        {
            menu.clear();
        }
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        lifecycleHelper.reset();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        
        lifecycleHelper.reset();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                navigateBack();
                return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        lifecycleHelper.reset();
        
        // The picker closes on every pause, so after returning to the screen it has to be shown
        // again.
        dismiss();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    
        // The only release call, balancing the resets done in the other callbacks.
        lifecycleHelper.release();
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
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The view is built with a null container, so its layout root params come from the dialog
        // layout rather than a parent.
        AlertDialog dialog = ViewUtils.createDialogBuilder(requireContext(), getTheme()).
                                        setView(buildView(getLayoutInflater(), null, savedInstanceState)).
                                        create();
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event)
            {
                // Navigation fires only on key release, so one press moves back one level.
                // Returning true for both down and up keeps the dialog's default back handling
                // from cancelling it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    navigateBack();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        
        return dialog;
    }
    
    public static int tintForTheme(int color, boolean darkTheme)
    {
        // Blends the colour with the dark base 0xff222222 at 0.75 in dark theme, or with white at
        // 0.82 in light theme, giving card backgrounds.
        return ColorInterpolator.blend(color, darkTheme ? 0xff222222 : Color.WHITE, darkTheme ? 0.75f : 0.82f);
    }
    
    public static int dimForTheme(int color, boolean darkTheme)
    {
        // Text colours pass through unchanged in light theme. In dark theme they are blended with
        // white at 0.3.
        return darkTheme ? ColorInterpolator.blend(color, Color.WHITE, 0.3f) : color;
    }
}
