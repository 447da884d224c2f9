/*
 * Shows the rider's profiles in a RecyclerView, ordered with the current profile first, then by
 * most recent use, then by name. From each row the user can show or hide totals, switch to the
 * profile, edit or reset its totals, or delete it. An intent action can start the screen in select
 * mode, where a tap switches to the tapped profile and closes the screen. onCreate posts a delayed
 * task that loads the profile ids off the UI thread and only then builds the adapter. Each bound
 * row starts its own AsyncTask that formats texts into the holder before they are bound on the UI
 * thread. The shared field selectedProfile carries the chosen profile from the popup menu to
 * dialogs 2 (edit) and 3 (delete), and inputs records what the edit dialog showed so that only
 * edited fields are saved.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.collect.UnitConverter;
import androidx.core.view.WindowInsetsCompat;
import app.log.DebugLog;
import app.meter.MeterFormatter;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.LicenseManager;
import app.tracking.ProfileManager;
import app.tracking.Refreshable;
import app.tracking.RefreshNowable;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.AsyncTasks;

import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.DualViewHost;
import com.dorvero.urbanbiker.ui.NavigationDrawer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

/**
 * Builds its dialogs through the framework's numbered showDialog/onCreateDialog/onPrepareDialog
 * cycle. refresh() reloads the list, and as a DualViewHost it reports topLayout as its secondary
 * view and no primary view.
 */
public class ActivityProfiles extends BaseActivity implements Refreshable, RefreshNowable, DualViewHost
{
    /**
     * Window of 300 ms inside which two activity times count as equal in sortProfiles. For
     * example, two profiles last used 200 ms apart tie on time and are ordered by name instead.
     */
    private final long timeTolerance = 300L;
    
    /**
     * Set to this at construction and again in onCreate. Inner listeners and tasks use it as their
     * Context.
     */
    private volatile Activity activity = this;
    /**
     * Obtained from ServiceMain.getNoConnection in onCreate and handed back to
     * ServiceMain.unbindNoop in onDestroy, after which it is nulled.
     */
    private volatile ServiceConnection serviceConnection5 = null;
    
    // Startup data
    private volatile boolean selectMode = false;
    
    // Data objects
    private volatile UUID selectedProfile = null;
    /**
     * Ordered ids behind the adapter. Every read and write synchronizes on the list itself,
     * because reloadProfiles fills it from InitTask's background thread while the adapter reads it
     * on the UI thread. sortProfiles runs inside the same lock.
     */
    private final ArrayList<UUID> profileIds = new ArrayList<UUID>();
    
    // GUI objects
    private volatile RecyclerView profilesList = null;
    /**
     * Stays null until InitTask's onPostExecute runs.
     */
    private volatile RecyclerView.LayoutManager layoutManager = null;
    /**
     * Null until InitTask's onPostExecute builds it, so notifyDataChanged and notifyItemChanged do
     * nothing before the list exists.
     */
    private volatile RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = null;
    /**
     * Captured in onCreate. updateTitle only sets a title when this is non-null.
     */
    private volatile ActionBar actionBar = null;
    
    // Values shown when the edit dialog was prepared
    private final ProfileInputs inputs = new ProfileInputs();
    
    /**
     * The three unit fields start from the global unit settings. onPrepareDialog resets them for
     * dialog 2, and saveProfileEdits converts typed values back with them, so both sides of an
     * edit use the same units.
     */
    private volatile boolean distanceInKm = !TrackingManager.settings.units.distanceImperial;
    private volatile boolean altitudeInMeters = !TrackingManager.settings.units.altitudeImperial;
    /**
     * Energy unit mode. onPrepareDialog overwrites it with the selected profile's energy units,
     * and the value it holds then becomes the fallback that RowLoadTask passes to
     * Prefs.getUnitsEnergy for every later row.
     */
    private volatile int unitSystem = TrackingManager.settings.units.energyUnits;
    
    /**
     * Loaded in onCreate and again in refresh. bindRow writes it into the three small value cells
     * when a profile's totals are empty.
     */
    private volatile String placeholderText = null;
    
    // Colors
    private volatile int nameColor = 0;
    /**
     * Both name colors are read from resources in onCreate with a transparent fallback. bindRow
     * gives the selected color to the current profile only.
     */
    private volatile int nameColorSelected = 0;
    
    /**
     * Runs only from the delete menu item, with execute(false), when ProfileManager.isReady
     * reports the profile is not ready. The wrapped runnable just shows a toast.
     */
    private final MyUtils.RunnableGuard deleteGuard = new MyUtils.RunnableGuard(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showToastText(R.string.toastProfilesListNonemptyDelete);
        }
    });
    
    /**
     * A row's layout follows two facts about its profile: whether totals are enabled for it and
     * whether its totals are empty. Binding is asynchronous, as loadRowData describes.
     */
    class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * getItemViewType maps the two facts to these values: enabled with totals is typeDefault,
         * enabled and empty is typeSelected, disabled with totals is typeNoTotals, disabled and
         * empty is typeEmpty. Each value picks its own layout in onCreateViewHolder.
         */
        public final int typeDefault = 0;
        public final int typeSelected = 1;
        public final int typeNoTotals = 2;
        public final int typeEmpty = 3;
        
        private LayoutInflater inflater = null;
        
        public ProfileAdapter()
        {
            super();
            
            // The inflater is fetched once per adapter and reused for every onCreateViewHolder
            // call.
            inflater = ViewUtils.getLayoutInflater(ActivityProfiles.this);
        }
        
        public int getRowCount()
        {
            // Locked because reloadProfiles may be swapping the list's contents on another thread.
            synchronized (profileIds)
            {
                return profileIds.size();
            }
        }

        @Override
        public int getItemCount()
        {
            // With an empty list this returns 0, so RecyclerView never asks for a position and
            // getProfileId is never reached.
            return getRowCount();
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Every holder this adapter creates is a ProfileViewHolder. The check only guards the
            // cast.
            if (holder instanceof ProfileViewHolder)
            {
                UUID profileId = getProfileId(position);
                loadRowData(profileId, (ProfileViewHolder)holder, position);
            }
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = null;
            
            switch (viewType)
            {
            case typeDefault:
            // A view type without its own case falls through to the default row layout.
            default:
            	v = inflater.inflate(R.layout.activity_profiles_item, parent, false);
                break;
                
            case typeSelected:
            	v = inflater.inflate(R.layout.activity_profiles_item2, parent, false);
            	break;
            	
            case typeNoTotals:
                v = inflater.inflate(R.layout.activity_profiles_item3, parent, false);
                break;
                
            case typeEmpty:
                v = inflater.inflate(R.layout.activity_profiles_item4, parent, false);
                break;
            }
            
            // The holder keeps its view type so that RowLoadTask.onPreExecute looks up only the
            // views that layout contains.
            ProfileViewHolder holder = new ProfileViewHolder(v, viewType);
            return holder;
        }
        
        private UUID getProfileId(int position)
        {
            synchronized (profileIds)
            {
                // The position is clamped into the list's bounds, so a position left over from
                // before a reload that shrank the list still yields a profile. For example, with 3
                // ids a request for position 5 reads index 2.
                return profileIds.get(MyUtils.clamp(0, position, profileIds.size() - 1));
            }
        }
        
        @Override
        public long getItemId(int position)
        {
            UUID profile = getProfileId(position);
            // Stable ids (enabled in InitTask) come from the UUID's hashCode, so a row keeps its
            // id when sorting moves it.
            return profile.hashCode();
        }
        
        @Override
        public int getItemViewType(int position)
        {
            UUID profileId = getProfileId(position);
            RideTotals settings = ProfileManager.getSettings(profileId);
            // RideTotals.touch is applied here, in RowLoadTask and in bindRow before the totals
            // are inspected.
            RideTotals.touch(settings);
            
            // The enabled flag flips through toggleTotals. Because the view type is read fresh on
            // every rebind, toggling re-inflates the row with the other pair of layouts.
            if (!ProfileManager.isEnabledFor(profileId))
            {
                if (isEmptyTotals(settings))
                {
                    return typeEmpty;
                }
                else
                {
                    return typeNoTotals;
                }
            }
            else
            {
                if (isEmptyTotals(settings))
                {
                    return typeSelected;
                }
                else
                {
                    return typeDefault;
                }
            }
        }
        
        private CharSequence formatSummary(ActivitySummary.FormattedText t)
        {
            // Delegates to ActivityTracks.getSummaryText, so summary cells use the same text form
            // as the track screens.
            return ActivityTracks.getSummaryText(t);
        }
        
        private CharSequence formatPair(CharSequence value, CharSequence units)
        {
            // Wraps a value that has no FormattedText, such as the decimal-hours string, so it
            // gets the same summary form.
            return formatSummary(new ActivitySummary.FormattedText(value, units));
        }
        
        /**
         * Binding runs in three phases: onPreExecute on the UI thread caches the views once per
         * holder, doInBackground reads and formats the profile into holder.data, and onPostExecute
         * binds the result. Each call cancels the holder's previous task, so a quickly recycled
         * row ends up showing the last profile bound to it.
         */
        public void loadRowData(UUID profileId, ProfileViewHolder holder, int position)
        {
            if (holder != null)
            {
                final View rowView = holder.itemView;
                
                // Reset the name color on a re-used row
                if (holder.loaded)
                {
                    ViewUtils.setTextColor(holder.nameText, nameColor);
                }
                
                class RowLoadTask extends AsyncTask<Void, Void, Void>
                {
                    @Override
                    protected void onPreExecute()
                    {
                        try
                        {
                            // Lookups run once per holder, because a holder's view type, and so
                            // its layout, never changes.
                            if (!holder.loaded)
                            {
                                View base = rowView;

                                holder.extraContent = base.findViewById(R.id.extraContent);
                                holder.menuIcon = (AutoSizeImageView)base.findViewById(R.id.profileIconMenu);
                                holder.nameText = (TextView)base.findViewById(R.id.profileName);
                                holder.lastActivityText = (TextView)base.findViewById(R.id.profileLastActivity);
                                holder.noLocationIcon = (AutoSizeImageView)base.findViewById(R.id.noLocationIcon);
                                holder.gpsAutoSleepIcon = (AutoSizeImageView)base.findViewById(R.id.gpsAutoSleepIcon);
                                holder.reduceGpsNoiseIcon = (AutoSizeImageView)base.findViewById(R.id.reduceGpsNoiseIcon);

                                // Only the typeDefault and typeSelected layouts have the
                                // eight-cell totals summary. In the other layouts these fields
                                // stay null, and the null-tolerant setters skip them.
                                if (holder.viewType == typeDefault || holder.viewType == typeSelected)
                                {
                                    holder.totalsTitle = (TextView)base.findViewById(R.id.profileTotalsTitle);
                                    
                                    holder.totalsIcon1 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon1);
                                    holder.totalsIcon2 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon2);
                                    holder.totalsIcon3 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon3);
                                    holder.totalsIcon4 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon4);
                                    holder.totalsIcon5 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon5);
                                    holder.totalsIcon6 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon6);
                                    holder.totalsIcon7 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon7);
                                    holder.totalsIcon8 = (AutoSizeImageView)base.findViewById(R.id.profileTotalsMeterDataIcon8);

                                    holder.totalsText1 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText1);
                                    holder.totalsText2 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText2);
                                    holder.totalsText3 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText3);
                                    holder.totalsText4 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText4);
                                    holder.totalsText5 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText5);
                                    holder.totalsText6 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText6);
                                    holder.totalsText7 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText7);
                                    holder.totalsText8 = (TextView)base.findViewById(R.id.profileTotalsMeterDataText8);
                                }

                                // The three small value cells and their unit labels are looked up
                                // only for typeDefault and typeNoTotals.
                                if (holder.viewType == typeDefault || holder.viewType == typeNoTotals)
                                {
                                    holder.dataText1 = (TextView)base.findViewById(R.id.dataText1);
                                    holder.dataText2 = (TextView)base.findViewById(R.id.dataText2);
                                    holder.dataText3 = (TextView)base.findViewById(R.id.dataText3);

                                    holder.dataUnits1 = (TextView)base.findViewById(R.id.dataUnits1);
                                    holder.dataUnits2 = (TextView)base.findViewById(R.id.dataUnits2);
                                    holder.dataUnits3 = (TextView)base.findViewById(R.id.dataUnits3);
                                }

                                // Set only after every lookup succeeds. If one throws, loaded
                                // stays false and the next bind of this holder tries the lookups
                                // again.
                                holder.loaded = true;
                            }
                        }
                        catch (Exception e)
                        {
                            DebugLog.logThrowable(e);
                        }
                    }
                     
                    @Override
                    protected Void doInBackground(Void... v)
                    {
                        try
                        {
                            // Locking holder.data keeps two tasks for the same holder from
                            // interleaving their writes. The isCancelled check sits inside the
                            // lock, so a task that was cancelled while it waited exits without
                            // touching the data.
                            synchronized (holder.data)
                            {
                            if (isCancelled())
                            {
                                return null;
                            }
                            
                            // Click and menu listeners read holder.position when they fire, so
                            // they act on the row this task last loaded.
                            holder.position = position;
                            holder.data.profileId = profileId;
                            holder.data.profile = ProfileManager.getSettings(profileId);
                            // Energy units are per profile, with the activity's unitSystem as the
                            // fallback.
                            holder.data.unitsMode = Prefs.getUnitsEnergy(profileId, unitSystem);

                            RideTotals profile = holder.data.profile;

                            if (profile != null)
                            {
                                RideTotals.touch(profile);

                                // Last used
                                
                                long lastUsed = profile.lastActivityDate;
                                String lastUsedInfo = null;

                                // A positive date is formatted into the last-activity template.
                                // Zero or a negative value puts the not-used string into the same
                                // template.
                                if (lastUsed > 0)
                                {
                                    lastUsedInfo = String.format(AppUtils.getCachedString(R.string.profilesListRowLastActivity), MyUtils.formatDateTime(ActivityProfiles.this, lastUsed));
                                }
                                else
                                {
                                    lastUsedInfo = String.format(AppUtils.getCachedString(R.string.profilesListRowLastActivity), AppUtils.getCachedString(R.string.profilesListProfileNotUsed));
                                }

                                holder.data.lastActivityText = lastUsedInfo;

                                // Totals

                                String totalsSinceInfo = null;

                                long startTime = 0;
                                
                                // In offline mode the start time is taken as 300 ms before now, so
                                // the line always shows the current date. Otherwise it uses
                                // profile.totalsDate.
                                if (Constants.isOfflineMode())
                                {
                                    startTime = MyUtils.currentTimeMillis() - 300L;
                                }
                                else
                                {
                                    startTime = profile.totalsDate;
                                }
                                
                                // As with last use, a start time of zero or below shows the
                                // not-used string in place of a date.
                                if (startTime > 0)
                                {
                                    totalsSinceInfo = String.format(AppUtils.getCachedString(R.string.profilesListRowTotalsSince), MyUtils.formatDate(activity, startTime));
                                }
                                else
                                {
                                    totalsSinceInfo = String.format(AppUtils.getCachedString(R.string.profilesListRowTotalsSince), AppUtils.getCachedString(R.string.profilesListProfileNotUsed));
                                }

                                holder.data.totalsSinceText = totalsSinceInfo;

                                // Totals for small meter
                                ActivitySummary.FormattedText dis = MeterFormatter.formatDistance(ActivityProfiles.this, profile.getTotalDistance(), true);
                                // The small meter cells split each formatted value into a plain
                                // value text and a separate display text for the units cell.
                                holder.data.totalsDistance = ActivityTracks.getPlainText(dis);
                                holder.data.totalsDistanceUnits = ActivityTracks.getDisplayText(dis);

                                ActivitySummary.FormattedText dur = MeterFormatter.formatTime(ActivityProfiles.this, profile.getTotalDuration(), true, false, false);
                                // The duration's unit field is cleared before both of its texts
                                // are derived from it.
                                dur.unit = null;
                                holder.data.totalsDuration = ActivityTracks.getPlainText(dur);
                                holder.data.totalsDurationUnits = ActivityTracks.getDisplayText(dur);

                                ActivitySummary.FormattedText ene = MeterFormatter.formatEnergy(ActivityProfiles.this, profile.getTotalEnergy(), holder.data.unitsMode);
                                holder.data.totalsEnergy = ActivityTracks.getPlainText(ene);
                                holder.data.totalsEnergyUnits = ActivityTracks.getDisplayText(ene);

                                // Totals for ride summary
                                ActivitySummary.FormattedText dis2 = MeterFormatter.formatDistance(ActivityProfiles.this, profile.getTotalDistance(), true);
                                // The distance is formatted a second time so the summary text
                                // comes from its own FormattedText.
                                holder.data.distanceSummary = formatSummary(dis2);
                                
                                // Duration is shown as decimal hours with three decimals, the same
                                // form the edit dialog shows and accepts.
                                String durationText = MyUtils.formatDecimal(UnitConverter.secondsToHours(profile.getTotalDuration()), 3);
                                holder.data.durationSummary = formatPair(durationText, AppUtils.getCachedString(R.string.unitTimeHour));
                                
                                ActivitySummary.FormattedText ascent = MeterFormatter.formatAltitude(ActivityProfiles.this, profile.totalAscent);
                                holder.data.ascentSummary = formatSummary(ascent);

                                ActivitySummary.FormattedText descent = MeterFormatter.formatAltitude(ActivityProfiles.this, profile.totalDescent);
                                holder.data.descentSummary = formatSummary(descent);

                                ActivitySummary.FormattedText eneSumm = MeterFormatter.formatEnergy(ActivityProfiles.this, profile.getTotalEnergy(), holder.data.unitsMode);
                                holder.data.energySummary = formatSummary(eneSumm);
                                
                                // Braking and mechanical energy use the same per-profile energy
                                // units as total energy.
                                ActivitySummary.FormattedText bwork = MeterFormatter.formatEnergy(ActivityProfiles.this, profile.getTotalBrakingEnergy(), holder.data.unitsMode);
                                holder.data.brakeSummary = formatSummary(bwork);
                                
                                ActivitySummary.FormattedText mwork = MeterFormatter.formatEnergy(ActivityProfiles.this, profile.getTotalMechanicalEnergy(), holder.data.unitsMode);
                                holder.data.mechWorkSummary = formatSummary(mwork);

                                // Maximum speed is a single peak value, not a sum.
                                ActivitySummary.FormattedText speed = MeterFormatter.formatSpeed(ActivityProfiles.this, profile.speedMax);
                                holder.data.speedSummary = formatSummary(speed);
                            }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure is only logged. Fields set before it keep their values,
                            // and onPostExecute still binds them.
                            DebugLog.logThrowable(e);
                        }
                        
                        return null;
                    }
    
                    @Override
                    protected void onPostExecute(Void v)
                    {
                        // A task replaced by a later bind never binds, so a slow older result
                        // cannot overwrite a newer profile's row.
                        if (!isCancelled())
                        {
                            bindRow(holder, rowView);
                        }
                    }
                }
    
                RowLoadTask task = new RowLoadTask();
                
                AsyncTask<?, ?, ?> oldTask = holder.loadTask;
                
                if (oldTask != null)
                {
                    // cancel(false) does not interrupt a running doInBackground. A task already
                    // past its isCancelled check finishes its formatting, but its result is
                    // dropped.
                    oldTask.cancel(false);

                    holder.loadTask = null;
                }
                
                holder.loadTask = task;
                // Parallel execution lets the visible rows load at the same time instead of one
                // after another.
                AsyncTasks.executeParallel(task);
            }
        }
        
        private void bindRow(ProfileViewHolder holder, View rowView)
        {
            if (MyUtils.allNotNull(holder, rowView))
            {
                // The listeners below read the profile id from holder.data, the value the
                // background task stored, not from the adapter position.
                final ProfileRowData data = holder.data;
                final UUID profileId = data.profileId;
                
                // Menu
                if (holder.menuIcon != null)
                {
                    // The menu icon opens the same popup as a long press on the row.
                    holder.menuIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showProfileMenu(v, profileId, holder.position, data.profile);
                        }
                    });
                    
                    setViewVisibility(holder.menuIcon, View.VISIBLE);
                }

                // Profile name
                if (ProfileManager.isCurrent(profileId))
                {
                    ViewUtils.setTextColor(holder.nameText, nameColorSelected);
                }
                else
                {
                    ViewUtils.setTextColor(holder.nameText, nameColor);
                }
                
                setViewText(holder.nameText, ProfileManager.getProfileName(profileId));
                
                {
                    // No-location icon
                    if (ProfileManager.getBooleanFor(profileId, AppUtils.getCachedString(R.string.prefProhibitLocationKey), Boolean.FALSE))
                    {
                        int color = AppUtils.getInteger(activity, R.color.sensorsListItemPurposeIconTintColor, Color.TRANSPARENT);
                        // The bitmap is drawn with a scale argument of 0.25f and the tint read
                        // just above.
                        Bitmap noLocationIcon = createIconBitmap(R.drawable.ic_location_disabled, color);
                        
                        ViewUtils.setImageBitmap(holder.noLocationIcon, noLocationIcon);

                        ViewUtils.setVisibility(holder.noLocationIcon, View.VISIBLE);
                    }
                    else
                    {
                        ViewUtils.setVisibility(holder.noLocationIcon, View.GONE);
                    }
                }
                
                // Totals
                RideTotals settings = data.profile;
                
                // Every totals text is bound only when the task obtained settings for the profile.
                if (settings != null)
                {
                    RideTotals.touch(settings);
                    
                    setViewText(holder.lastActivityText, data.lastActivityText);

                    // Empty totals show the placeholder in the three value cells and blank the
                    // units. The empty string is non-null, so setViewText still writes it.
                    if (isEmptyTotals(settings))
                    {
                        String placeholder = placeholderText;
                        
                        setViewText(holder.dataText1, placeholder);
                        setViewText(holder.dataText2, placeholder);
                        setViewText(holder.dataText3, placeholder);
                        
                        setViewText(holder.dataUnits1, "");
                        setViewText(holder.dataUnits2, "");
                        setViewText(holder.dataUnits3, "");
                    }
                    else
                    {
                        setViewText(holder.dataText1, data.totalsDistance);
                        setViewText(holder.dataText2, data.totalsDuration);
                        setViewText(holder.dataText3, data.totalsEnergy);
                        
                        setViewText(holder.dataUnits1, data.totalsDistanceUnits);
                        setViewText(holder.dataUnits2, data.totalsDurationUnits);
                        setViewText(holder.dataUnits3, data.totalsEnergyUnits);
                    }
                    
                    // Writes the "totals since" line into the totalsTitle view of the layouts that
                    // have one.
                    setViewText(holder.totalsTitle, data.totalsSinceText);
                    
                    // Summary meters
                    if (!holder.bound)
                    {
                        setMeterIcon(holder.totalsIcon1, R.drawable.ic_meter_distance_odo);
                        setMeterIcon(holder.totalsIcon2, R.drawable.ic_meter_duration);
                        setMeterIcon(holder.totalsIcon3, R.drawable.ic_meter_energy);
                        setMeterIcon(holder.totalsIcon4, R.drawable.ic_meter_speed);
                        setMeterIcon(holder.totalsIcon5, R.drawable.ic_meter_altitude_ascent);
                        setMeterIcon(holder.totalsIcon6, R.drawable.ic_meter_altitude_descent);
                        setMeterIcon(holder.totalsIcon7, R.drawable.ic_meter_mech_work);
                        setMeterIcon(holder.totalsIcon8, R.drawable.ic_meter_brake);

                        // Tapping a meter icon or its text opens the same info dialog. The
                        // distance dialog uses ic_meter_distance, while the cell's own icon is
                        // ic_meter_distance_odo.
                        setSummaryOnClick(holder.totalsIcon1, R.string.infoMeterModeDistanceTitle, R.string.infoMeterModeDistanceMsg, R.drawable.ic_meter_distance);
                        setSummaryOnClick(holder.totalsIcon2, R.string.infoMeterModeDurationTitle, R.string.infoMeterModeDurationMsg, R.drawable.ic_meter_duration);
                        setSummaryOnClick(holder.totalsIcon3, R.string.infoMeterModeEnergyTitle, R.string.infoMeterModeEnergyMsg, R.drawable.ic_meter_energy);
                        setSummaryOnClick(holder.totalsIcon4, R.string.infoMeterModeSpeedTitle, R.string.infoMeterModeSpeedMsg, R.drawable.ic_meter_speed);
                        setSummaryOnClick(holder.totalsIcon5, R.string.infoMeterModeAscentTitle, R.string.infoMeterModeAscentMsg, R.drawable.ic_meter_altitude_ascent);
                        
                        setSummaryOnClick(holder.totalsIcon6, R.string.infoMeterModeDescentTitle, R.string.infoMeterModeDescentMsg, R.drawable.ic_meter_altitude_descent);

                        setSummaryOnClick(holder.totalsIcon7, R.string.summaryMechWork, R.string.summaryMechWorkInfo, R.drawable.ic_meter_mech_work);
                        setSummaryOnClick(holder.totalsIcon8, R.string.summaryBraking, R.string.summaryBrakingInfo, R.drawable.ic_meter_brake);

                        setSummaryOnClick(holder.totalsText1, R.string.infoMeterModeDistanceTitle, R.string.infoMeterModeDistanceMsg, R.drawable.ic_meter_distance);
                        setSummaryOnClick(holder.totalsText2, R.string.infoMeterModeDurationTitle, R.string.infoMeterModeDurationMsg, R.drawable.ic_meter_duration);
                        setSummaryOnClick(holder.totalsText3, R.string.infoMeterModeEnergyTitle, R.string.infoMeterModeEnergyMsg, R.drawable.ic_meter_energy);
                        setSummaryOnClick(holder.totalsText4, R.string.infoMeterModeSpeedTitle, R.string.infoMeterModeSpeedMsg, R.drawable.ic_meter_speed);
                        setSummaryOnClick(holder.totalsText5, R.string.infoMeterModeAscentTitle, R.string.infoMeterModeAscentMsg, R.drawable.ic_meter_altitude_ascent);
                        
                        setSummaryOnClick(holder.totalsText6, R.string.infoMeterModeDescentTitle, R.string.infoMeterModeDescentMsg, R.drawable.ic_meter_altitude_descent);
                        
                        setSummaryOnClick(holder.totalsText7, R.string.summaryMechWork, R.string.summaryMechWorkInfo, R.drawable.ic_meter_mech_work);
                        setSummaryOnClick(holder.totalsText8, R.string.summaryBraking, R.string.summaryBrakingInfo, R.drawable.ic_meter_brake);
                    }
                    
                    setViewText(holder.totalsText1, data.distanceSummary);
                    setViewText(holder.totalsText2, data.durationSummary);
                    setViewText(holder.totalsText3, data.energySummary);
                    setViewText(holder.totalsText4, data.speedSummary);

                    setViewText(holder.totalsText5, data.ascentSummary);
                    setViewText(holder.totalsText6, data.descentSummary);
                    
                    setViewText(holder.totalsText7, data.mechWorkSummary);
                    setViewText(holder.totalsText8, data.brakeSummary);
                }
                
                // A row tap either switches to the profile (select mode) or toggles its totals.
                rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // In select mode a tap switches to the profile and closes the screen. The
                        // wait dialog is hidden at once when activation reports failure, otherwise
                        // when the profile change has finished.
                        if (selectMode)
                        {
                            DialogWait.showWait(activity);
                            
                            TrackingManager.removeActivity(ActivityProfiles.this);
                            
                            if (!switchToProfile(profileId))
                            {
                                DialogWait.hideWait();
                            }
                            else
                            {
                                TrackingManager.onProfileChanged();
                            }
                            
                            // finish runs whether or not the activation succeeded.
                            finish();
                        }
                        else
                        {
                            // Show or hide the totals
                            toggleTotals(profileId, holder.position);
                        }
                    }
                });

                // Returning true consumes the long press, so no click follows it.
                rowView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        showProfileMenu(v, profileId, holder.position, data.profile);
                        return true;
                    }
                });
                
                // Marks the one-time icon and listener setup as done.
                holder.bound = true;
            }
        }
        
        /**
         * Per-holder buffer that the background task writes under the holder.data lock and bindRow
         * reads on the UI thread. A null field leaves the matching view's previous text, because
         * setViewText skips null.
         */
        private static class ProfileRowData
        {
            UUID profileId = null;
            RideTotals profile = null;
            
            String lastActivityText = null;
            String totalsSinceText = null;

            CharSequence totalsDistance = null;
            CharSequence totalsDuration = null;
            CharSequence totalsEnergy = null;

            CharSequence totalsDistanceUnits = null;
            CharSequence totalsDurationUnits = null;
            CharSequence totalsEnergyUnits = null;
            
            CharSequence distanceSummary = null;
            CharSequence durationSummary = null;
            CharSequence energySummary = null;
            CharSequence speedSummary = null;

            CharSequence ascentSummary = null;
            CharSequence descentSummary = null;

            CharSequence mechWorkSummary = null;
            CharSequence brakeSummary = null;
            
            int unitsMode = 0;
            
            ProfileRowData()
            {
                
            }
        }
        
        /**
         * Caches the row's views. A field stays null when the holder's layout does not contain
         * that view.
         */
        private static class ProfileViewHolder extends RecyclerView.ViewHolder
        {
            final View itemView;
            /**
             * Holds -1 only until the constructor stores the real view type.
             */
            int viewType = -1;
            int position = 0;
            View extraContent = null;
            
            TextView nameText = null;
            TextView lastActivityText = null;
            
            AutoSizeImageView menuIcon = null;
            AutoSizeImageView noLocationIcon = null;
            AutoSizeImageView gpsAutoSleepIcon = null;
            AutoSizeImageView reduceGpsNoiseIcon = null;
            
            TextView dataText1 = null;
			TextView dataText2 = null;
			TextView dataText3 = null;

			TextView dataUnits1 = null;
			TextView dataUnits2 = null;
			TextView dataUnits3 = null;
			
			AutoSizeImageView totalsIcon1 = null;
			AutoSizeImageView totalsIcon2 = null;
			AutoSizeImageView totalsIcon3 = null;
			AutoSizeImageView totalsIcon4 = null;
			
			AutoSizeImageView totalsIcon5 = null;
			AutoSizeImageView totalsIcon6 = null;

			AutoSizeImageView totalsIcon7 = null;
			AutoSizeImageView totalsIcon8 = null;

			TextView totalsText1 = null;
			TextView totalsText2 = null;
			TextView totalsText3 = null;
			TextView totalsText4 = null;

			TextView totalsText5 = null;
			TextView totalsText6 = null;
			
			TextView totalsText7 = null;
			TextView totalsText8 = null;
			
			TextView totalsTitle = null;
			
			/**
			 * The holder's latest RowLoadTask. loadRowData cancels it when the holder is bound
			 * again.
			 */
			AsyncTask<?, ?, ?> loadTask = null;
            /**
             * loaded means the view lookups are done. bound means the one-time icon and listener
             * setup is done.
             */
            boolean loaded = false;
            boolean bound = false;
            
            final ProfileRowData data = new ProfileRowData();

            public ProfileViewHolder(View itemView, int viewType)
            {
                super(itemView);
                this.itemView = itemView;
                this.viewType = viewType;
            }
        }
    }
    
    /**
     * Snapshot of the texts onPrepareDialog put into the edit dialog. Values 1 to 7 are distance,
     * duration in hours, ascent, descent, energy, mechanical work and braking. saveProfileEdits
     * applies only the fields whose text differs from these.
     */
    private static class ProfileInputs
    {
        String profileName = null;
        
        String savedValue1 = null;
        String savedValue2 = null;
        String savedValue3 = null;

        String savedValue4 = null;
        String savedValue5 = null;
        String savedValue6 = null;
        String savedValue7 = null;
        
        ProfileInputs()
        {
            
        }
    }
    
    public void showAddDialog()
    {
        // Dialog ids: 1 is add, 2 is edit, 3 is delete. Removing the dialog before showing it
        // makes onCreateDialog build a fresh one each time.
        removeDialog(1);
        showDialog(1);
    }
    
    public void showDeleteDialog()
    {
        // Reads selectedProfile, which the menu sets just before calling this.
        removeDialog(3);
        showDialog(3);
    }
    
    public void showEditDialog()
    {
        // The edit dialog fills itself from selectedProfile in onPrepareDialog.
        removeDialog(2);
        showDialog(2);
    }
    
    private void setAddMenuIcon(Menu menu)
    {
        if (menu != null)
        {
            int color = AppUtils.getInteger(this, R.color.profilesListMenuIconTintColor, Color.WHITE);
            // The menu inflated from menu_profiles must contain actionAdd, because findItem's
            // result is used without a null check.
            menu.findItem(R.id.actionAdd).setIcon(getTintedDrawable(this, R.drawable.ic_add, color));
        }
    }
    
    /**
     * A null RideTotals counts as empty, so a profile without settings gets an empty-type layout
     * and no reset menu item.
     */
    private static boolean isEmptyTotals(RideTotals settings)
    {
        if (settings != null)
        {
            return settings.isEmpty();
        }
        else
        {
            return true;
        }
    }
    
    private void toggleTotals(UUID profileId, int rowId)
    {
        // Flips the profile's enabled flag. Rebinding the row lets getItemViewType pick the layout
        // for the new state.
        ProfileManager.toggleProfileEnabled(profileId);
        
        notifyItemChanged(rowId);
    }
    
    public void notifyDataChanged()
    {
        if (adapter != null)
        {
            // Before InitTask creates the adapter, these notifications are dropped. The adapter
            // reads the already loaded list when it is attached.
            adapter.notifyDataSetChanged();
        }
    }
    
    public void notifyItemChanged(int rowId)
    {
        if (adapter != null)
        {
            // The row index comes from holder.position as captured by the listener or menu.
            adapter.notifyItemChanged(rowId);
        }
    }
    
    /**
     * The popup item ids are 1 toggle totals, 2 switch, 3 edit, 4 delete and 5 reset. The click
     * switch below handles them by id, so the order they are added only affects how they are
     * shown.
     */
    private void showProfileMenu(View anchor, final UUID profileId, final int rowId, RideTotals settings)
    {
        try
        {
            final Context context = anchor.getContext();
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            ViewUtils.enableForceShowIcon(popupMenu);

            Menu menu = popupMenu.getMenu();
            
            // In select mode "switch" is added first, so it appears at the top. Otherwise it comes
            // after the totals toggle.
            if (selectMode)
            {
                menu.add(Menu.NONE, 2, Menu.NONE, R.string.menuSwitchProfile)
                   .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_checkmark));
            }
            
            // The toggle's label shows the action a tap will take: hide when totals are enabled,
            // show when they are not.
            if (ProfileManager.isEnabledFor(profileId))
            {
                menu.add(Menu.NONE, 1, Menu.NONE, R.string.menuHideTotals)
                   .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_meter_totals));
            }
            else
            {
                menu.add(Menu.NONE, 1, Menu.NONE, R.string.menuShowTotals)
                   .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_meter_totals));
                
            }
            
            if (!selectMode)
            {
                menu.add(Menu.NONE, 2, Menu.NONE, R.string.menuSwitchProfile)
                   .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_checkmark));
            }
            
            // Reset is offered only when the profile has non-empty totals.
            if (!isEmptyTotals(settings))
            {
                menu.add(Menu.NONE, 5, Menu.NONE, R.string.menuMeterReset)
                   .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_finish));
            }
            
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.menuEdit)
               .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_edit));

            menu.add(Menu.NONE, 4, Menu.NONE, R.string.menuDelete)
               .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_delete));
            
            // For the current profile this hides switch (2) and delete (4).
            setSummaryMenuItems(menu, ProfileManager.isCurrent(profileId));
            
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    boolean res = true;
                    
                    switch (menuItem.getItemId())
                    {
                    case 1:  // Toggle visible totals
                        toggleTotals(profileId, rowId);
                        break;
                        
                    case 2:  // Switch to profile
                        // When GPS is allowed the switch is confirmed first. Otherwise it happens
                        // at once, and the activation result is ignored here.
                        if (TrackingManager.isGpsAllowed())
                        {
                            showSwitchProfileDialog(profileId);
                        }
                        else
                        {
                            switchToProfile(profileId);
                        }
                        break;
                        
                    case 5:  // Meter reset
                        confirmMeterReset(profileId, rowId);
                        break;
                        
                    case 3:  // Edit
                        selectedProfile = profileId;
                        showEditDialog();
                        break;
                        
                    case 4:  // Delete this profile
                        // Only a profile that ProfileManager reports ready gets the delete
                        // confirmation. Any other profile only gets the guard's toast.
                        if (ProfileManager.isReady(profileId))
                        {
                            selectedProfile = profileId;
                            showDeleteDialog();
                        }
                        else
                        {
                            deleteGuard.execute(false);
                        }
                        break;
                        
                    default:
                        // Unknown ids return false so the menu system can handle them.
                        res = false;
                        break;
                    }
                    
                    return res;
                }
            });
            
            popupMenu.show();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * These static setters accept null views. The text setters also ignore null text, so a null
     * value leaves whatever the view showed before.
     */
    public static void setEditHint(EditText edit, CharSequence text)
    {
        if (edit != null && text != null)
        {
            edit.setHint(text);
        }
    }
    
    public static void setEditText(EditText edit, CharSequence text)
    {
        if (edit != null && text != null)
        {
            edit.setText(text);
        }
    }
    
    public static void setTextResource(TextView view, int resId)
    {
        if (view != null)
        {
            view.setText(resId);
        }
    }
    
    public static void setViewText(TextView view, CharSequence text)
    {
        if (view != null && text != null)
        {
            view.setText(text);
        }
    }
    
    public static void setViewVisibility(View view, int visibility)
    {
        if (view != null)
        {
            view.setVisibility(visibility);
        }
    }
    
    /**
     * When the flag is true this hides items 2 and 4. When it is false the menu is left unchanged.
     */
    public void setSummaryMenuItems(Menu menu, boolean isCurrentProfileOrComputation)
    {
        if (menu != null)
        {
            if (isCurrentProfileOrComputation)
            {
                ActivityTracks.setMenuItemVisible(menu, 2, false);
                ActivityTracks.setMenuItemVisible(menu, 4, false);
            }
        }
    }
    
    public static String getTextValue(EditText edit)
    {
        return ViewUtils.getText(edit);
    }
    
    private void setMeterIcon(AutoSizeImageView view, int iconId)
    {
        if (view != null)
        {
            ViewUtils.setImageDrawable(view, TrackingManager.getTintedDrawable(this, iconId));
        }
    }
    
    /**
     * An iconId of 0 opens the info dialog without an icon.
     */
    private void setSummaryOnClick(View view, int titleId, int messageId, int iconId)
    {
        ViewUtils.setClickListener(view, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivitySummary.showIconDialog(activity, titleId, messageId,
                        iconId != 0 ? TrackingManager.getTintedDrawable(activity, iconId) : null);
            }
        });
    }
    
    /**
     * The name comes from the dialog field as typed, without trimming. An empty field falls back
     * to the default profile name.
     */
    private void createProfileFromDialog(Dialog dialog)
    {
        if (dialog != null)
        {
            String newName = AppUtils.getCachedString(R.string.profileNameDefault);
            String text = getTextValue((EditText)dialog.findViewById(R.id.profileName));
            
            if (MyUtils.isNonEmpty(text))
            {
                newName = text;
            }
            
            // Create profile
            UUID profileId = ProfileManager.createProfile(newName);
            
            if (profileId != null)
            {
                // reloadProfiles already notifies the adapter, and notifyDataChanged repeats it.
                reloadProfiles();
                notifyDataChanged();
                
                TrackingManager.showToastText(R.string.toastProfilesListProfileCreated);
            }
        }
    }
    
    private boolean switchToProfile(UUID profileId)
    {
        return ProfileManager.activateProfile(profileId);
    }
    
    /**
     * Saves only what the user changed, judged against the texts in inputs that onPrepareDialog
     * stored when the dialog was shown.
     */
    private void saveProfileEdits(Dialog dialog)
    {
        if (dialog != null)
        {
            if (selectedProfile != null)
            {
                // Save profile name
                String profileName = getTextValue((EditText)dialog.findViewById(R.id.profileName));

                if (MyUtils.isNonEmpty(profileName))
                {
                    // The name is trimmed before comparing and saving. For example, "  Commute "
                    // is saved as "Commute", and a name that is only spaces is ignored.
                    String trimmed = profileName.trim();

                    if (MyUtils.isNonEmpty(trimmed))
                    {
                        // A name equal to the one shown when the dialog opened is not written
                        // again.
                        if (!MyUtils.textEquals(inputs.profileName, trimmed))
                        {
                            ProfileManager.setProfileName(selectedProfile, trimmed);
                        }
                    }
                }

                // Save profile settings
                RideTotals settings = new RideTotals();
                
                // Every total starts at the same preset value, and original is copied after all of
                // them are set. A field is overwritten below only when its text was edited, so
                // equalsTotals against original is true exactly when no field was applied.
                settings.setTotalDistance(-8.900295434028806e-308);
                settings.setTotalDuration(-8.900295434028806e-308);

                settings.totalAscent = -8.900295434028806e-308;
                settings.totalDescent = -8.900295434028806e-308;

                settings.setTotalEnergy(-8.900295434028806e-308);
                settings.setTotalMechanicalEnergy(-8.900295434028806e-308);
                settings.setTotalBrakingEnergy(-8.900295434028806e-308);

                RideTotals original = settings.copy();
                
                String value1 = getTextValue((EditText)dialog.findViewById(R.id.value1));
                String value2 = getTextValue((EditText)dialog.findViewById(R.id.value2));
                String value3 = getTextValue((EditText)dialog.findViewById(R.id.value3));
                String value4 = getTextValue((EditText)dialog.findViewById(R.id.value4));
                String value5 = getTextValue((EditText)dialog.findViewById(R.id.value5));
                String value6 = getTextValue((EditText)dialog.findViewById(R.id.value6));
                String value7 = getTextValue((EditText)dialog.findViewById(R.id.value7));
                
                // Each of the seven fields is applied only if it is non-empty, differs from the
                // text shown at preparation, and parses as a number. For example, leaving the
                // distance as shown skips it even though it would parse.
                if (MyUtils.isNonEmpty(value1))
                {
                    if (!MyUtils.textEquals(inputs.savedValue1, value1))
                    {
                        Double dis = MyUtils.parseDouble(value1);
                        
                        if (dis != null)
                        {
                            // Typed distance is converted with the km-or-miles flag captured when
                            // the dialog was prepared.
                            settings.setTotalDistance(UnitConverter.toMetersByFlag(dis, distanceInKm));
                        }
                    }
                }
                
                if (MyUtils.isNonEmpty(value2))
                {
                    if (!MyUtils.textEquals(inputs.savedValue2, value2))
                    {
                        Double dur = MyUtils.parseDouble(value2);

                        if (dur != null)
                        {
                            // The dialog shows duration in decimal hours, so the typed value is
                            // converted back to seconds.
                            settings.setTotalDuration(UnitConverter.hoursToSeconds(dur));
                        }
                    }
                }
                
                if (MyUtils.isNonEmpty(value3))
                {
                    if (!MyUtils.textEquals(inputs.savedValue3, value3))
                    {
                        Double dis = MyUtils.parseDouble(value3);
                        
                        if (dis != null)
                        {
                            // Ascent and descent are converted with the meters-or-feet flag from
                            // preparation.
                            settings.totalAscent = UnitConverter.toMetersFromFeetOrMeters(dis, altitudeInMeters);
                        }
                    }
                }

                if (MyUtils.isNonEmpty(value4))
                {
                    if (!MyUtils.textEquals(inputs.savedValue4, value4))
                    {
                        Double dis = MyUtils.parseDouble(value4);
                        
                        if (dis != null)
                        {
                            settings.totalDescent = UnitConverter.toMetersFromFeetOrMeters(dis, altitudeInMeters);
                        }
                    }
                }
                
                if (MyUtils.isNonEmpty(value5))
                {
                    if (!MyUtils.textEquals(inputs.savedValue5, value5))
                    {
                        Double ene = MyUtils.parseDouble(value5);

                        if (ene != null)
                        {
                            // All three energy fields are converted with the energy units prepared
                            // for this profile.
                            settings.setTotalEnergy(UnitConverter.toEnergyByType(ene, unitSystem));
                        }
                    }
                }

                if (MyUtils.isNonEmpty(value6))
                {
                    if (!MyUtils.textEquals(inputs.savedValue6, value6))
                    {
                        Double ene = MyUtils.parseDouble(value6);

                        if (ene != null)
                        {
                            settings.setTotalMechanicalEnergy(UnitConverter.toEnergyByType(ene, unitSystem));
                        }
                    }
                }

                if (MyUtils.isNonEmpty(value7))
                {
                    if (!MyUtils.textEquals(inputs.savedValue7, value7))
                    {
                        Double ene = MyUtils.parseDouble(value7);

                        if (ene != null)
                        {
                            settings.setTotalBrakingEnergy(UnitConverter.toEnergyByType(ene, unitSystem));
                        }
                    }
                }
                
                // Settings are merged only when at least one field was applied.
                if (!settings.equalsTotals(original))
                {
                    ProfileManager.mergeSettings(selectedProfile, settings);
                }
                
                // The profile is saved even when only the name changed, or nothing did. The toast
                // appears only when the save reports success.
                if (ProfileManager.saveProfile(selectedProfile, false))
                {
                    TrackingManager.showToastText(R.string.toastProfilesListProfileUpdated);
                }
            }
        }
        
        // The list is refreshed even when there was no dialog or no selected profile.
        notifyDataChanged();
    }
    
    /**
     * Confirming writes zero, formatted with three decimals, into all seven value fields of the
     * open edit dialog but saves nothing. The zeros are applied only if the user then presses OK,
     * and each field that differs from its shown text is parsed.
     */
    private void resetTotalsDialog(Dialog dialog)
    {
        ConfirmDialog confirm = new ConfirmDialog(this);
        confirm.setMessage(R.string.dialogProfileTotalsResetMessage);
        confirm.setNeutralListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    String str = MyUtils.formatDecimal(0.0, 3);
                    
                    setEditText((EditText)dialog.findViewById(R.id.value1), str);
                    setEditText((EditText)dialog.findViewById(R.id.value2), str);
                    setEditText((EditText)dialog.findViewById(R.id.value3), str);

                    setEditText((EditText)dialog.findViewById(R.id.value4), str);
                    setEditText((EditText)dialog.findViewById(R.id.value5), str);

                    setEditText((EditText)dialog.findViewById(R.id.value6), str);
                    setEditText((EditText)dialog.findViewById(R.id.value7), str);

                    ViewUtils.dismiss(dialogInterface);
                }
            });
        confirm.setOnNegative(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Cancelling the confirmation leaves the edit dialog's fields unchanged.
                    dialogInterface.cancel();
                    ViewUtils.dismiss(dialogInterface);
                }
            });
        confirm.build();
    }
    
    public void confirmMeterReset(final UUID profileId, final int rowId)
    {
        // Both branches below end by rebinding the profile's row through this runnable.
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                notifyItemChanged(rowId);
            }
        };
        
        // For the current profile the row refresh goes through NavigationDrawer.runAfterAd. For
        // any other profile it goes through TrackingManager.startTrackingForUser with that
        // profile's id.
        if (ProfileManager.isCurrent(profileId))
        {
            NavigationDrawer.runAfterAd(this, run, false);
        }
        else
        {
            TrackingManager.startTrackingForUser(profileId, this, run);
        }
    }
    
    
    /**
     * Runs on InitTask's background thread and on the UI thread from refresh, create and delete.
     * On the first load the adapter is still null, so the notify inside is skipped, and the
     * adapter created afterwards reads the filled list.
     */
    private void reloadProfiles()
    {
        try
        {
            ArrayList<UUID> newList = ProfileManager.getProfileUuids();
            
            // A null result from ProfileManager leaves the current list untouched.
            if (newList != null)
            {
                synchronized (profileIds)
                {
                    profileIds.clear();
                    profileIds.addAll(newList);
                    // Sorting happens inside the lock, so no reader ever sees the list cleared or
                    // unsorted.
                    sortProfiles();
                    
                    notifyDataChanged();
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
        
    }
    
    private void showSwitchProfileDialog(final UUID profileId)
    {
        ConfirmDialog dialog = new ConfirmDialog(this);
        String message = String.format(AppUtils.getCachedString(R.string.dialogProfileSwitchMessage), MyUtils.toDisplayName(ProfileManager.getProfileName(profileId)));
        
        // A null tint is passed here, unlike the other calls to getTintedDrawable.
        dialog.setIcon(getTintedDrawable(this, R.drawable.ic_dialog_alert, null))
            .setTitle(R.string.dialogProfileSwitchTitle)
            .setMessageText(message);
        
        dialog.setNeutralListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // The neutral button switches without checking the result. The negative button
                    // only cancels.
                    switchToProfile(profileId);
                }
            })
            .setOnNegative(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                }
            });
        
        dialog.build();
    }
    
    @Override
    public View getPrimaryView()
    {
    	// No primary view is reported. The secondary view is the padded topLayout.
    	return null;
    }
    
    @Override
    public View getSecondaryView()
    {
    	return findViewById(R.id.topLayout);
    }
    
    private Drawable getTintedDrawable(Context context, int drawableResId, Integer tintColor)
    {
        // tintColor may be null, as showSwitchProfileDialog passes it.
        return TrackingManager.createIconDrawable2(context, drawableResId, tintColor);
    }
    
    private Bitmap createIconBitmap(int iconId, int tintColor)
    {
        // Builds the bitmap from activity with a fixed scale of 0.25f.
        return TrackingManager.getBitmap(activity, iconId, 0.25f, tintColor);
    }
    
    /**
     * Callers hold the profileIds lock. The comparator puts the current profile first, then newer
     * activity before older, then orders by name. Any exception from sorting is logged and the
     * list is left as it stands.
     */
    private void sortProfiles()
    {
        try
        {
            final UUID currentProfileId = ProfileManager.getCurrentUuid();
            
            Comparator<UUID> cmp = new Comparator<UUID>()
            {
                @Override
                public int compare(UUID o1, UUID o2)
                {
                    int res = 0;
                    
                    // Null or equal ids compare as 0.
                    if (o1 != null && o2 != null && !o1.equals(o2))
                    {
                        {
                            if (o1.equals(currentProfileId))
                            {
                                res = -1;
                            }
                            else if(o2.equals(currentProfileId))
                            {
                                res = 1;
                            }
                            else
                            {
                                // Use totals
                                RideTotals settings1 = ProfileManager.getSettings(o1);
                                RideTotals settings2 = ProfileManager.getSettings(o2);
                                
                                long updateTime1 = 0;
                                long updateTime2 = 0;
                                
                                if (settings1 != null)
                                {
                                    updateTime1 = settings1.lastActivityDate;
                                }
                                
                                if (settings2 != null)
                                {
                                    updateTime2 = settings2.lastActivityDate;
                                }
                                
                                // Take the profile timestamps into account
                                updateTime1 = Math.max(updateTime1, ProfileManager.getTimestamp(o1));
                                updateTime2 = Math.max(updateTime2, ProfileManager.getTimestamp(o2));
                                
                                // Times within timeTolerance tie. For example, 10,000 against
                                // 10,200 gives 0 and falls to names, while 10,000 against 10,500
                                // gives 1, which puts the second profile first.
                                if (updateTime1 > 0 && updateTime2 > 0)
                                {
                                    if (updateTime1 < (updateTime2 - timeTolerance))
                                    {
                                        res = 1;
                                    }
                                    else if (updateTime1 > (updateTime2 + timeTolerance))
                                    {
                                        res = -1;
                                    }
                                }
                                else if (updateTime1 <= 0)
                                {
                                    if (updateTime2 > 0)
                                    {
                                        res = 1;
                                    }
                                }
                                else
                                {
                                    res = -1;
                                }
                                
                                if (res == 0)
                                {
                                    String name1 = ProfileManager.getProfileName(o1);
                                    String name2 = ProfileManager.getProfileName(o2);
                                    
                                    // MyUtils.compareStrings breaks every remaining tie by name.
                                    res = MyUtils.compareStrings(name1, name2);
                                }
                            }
                        }
                    }
                    
                    return res;
                }
            };
            
            // Sorts profileIds in place with MyUtils.sortList.
            MyUtils.sortList(profileIds, cmp);
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        activity = this;
        
        // The action is read only on a fresh start. When the activity is recreated from saved
        // state, selectMode keeps its default of false.
        if (savedInstanceState == null)
		{
			Intent intent = getIntent();

			if (intent != null)
			{
                String action = intent.getAction();

				if (MyUtils.stringEquals("com.dorvero.intent.action.selectProfile", action))
				{
				    selectMode = true;
				}
			}
		}
        
        // Select mode disables totals for every profile, so each row gets one of the two disabled
        // layouts. Normal mode enables them all.
        if (selectMode)
        {
            // Disable all profiles
            ProfileManager.setAllEnabled(false);
        }
        else
        {
            // Enable all profiles
            ProfileManager.setAllEnabled(true);
        }
        
        // Prefs is initialized and the activity registered with TrackingManager before any row can
        // read profile preferences.
        Prefs.initialize(this);
        
        TrackingManager.registerActivity(this);
        
        placeholderText = AppUtils.getCachedString(R.string.value_placeholder);
        
        // Colors are read before the content view is set, and before any row can be bound.
        nameColor = AppUtils.getInteger(activity, R.color.profilesListProfileNameTextColor, Color.TRANSPARENT);
        nameColorSelected = AppUtils.getInteger(activity, R.color.profilesListProfileNameTextColorSelected, Color.TRANSPARENT);
        
        // App state and theme are applied before setContentView, so the inflated layout picks up
        // the theme.
        ActivitySettings.initAppState(this);
        ActivitySettings.applyTheme(activity);
        
        setContentView(R.layout.activity_profiles);
        
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // The title depends on selectMode, which the intent check above has already set.
        updateTitle(selectMode);
        
        // Released in onDestroy with ServiceMain.unbindNoop.
        serviceConnection5 = ServiceMain.getNoConnection(this);
        
        // Pad the top layout by the system bar insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            View topLayout = findViewById(R.id.topLayout);

            topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
               @Override
               public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets)
               {
                   view.onApplyWindowInsets(windowInsets);

                   Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                   // Apply the insets paddings to the view.
                   view.setPadding(insets.left, insets.top, insets.right, insets.bottom);

                   return windowInsets;
               }
           });
           // Asks the framework to deliver insets now, so the listener runs without waiting for
           // the next layout change.
           topLayout.requestApplyInsets();
        }
        
        // Deferred by 10 ms through TrackingManager.postDelayedUrban. InitTask then loads the ids
        // in the background and builds the list on the UI thread in onPostExecute.
        TrackingManager.postDelayedUrban(new Runnable()
        {
            @Override
            public void run()
            {
                class InitTask extends AsyncTask<Void, Void, Void>
                {
                    @Override
                    protected void onPreExecute()
                    {
                        
                    }
                    
                    @Override
                    protected Void doInBackground(Void... v)
                    {
                    	try
                    	{
                            // Setting the music stream makes the hardware volume keys control
                            // media volume while this screen is shown.
                            setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
                            reloadProfiles();
                    	}
                    	catch (Exception e)
                    	{
                    	    DebugLog.logThrowable(e);
                    	}
                        
                    	return null;
                    }
    
                    @Override
                    protected void onPostExecute(Void v)
                    {
                        // setHasStableIds must be called before the adapter is attached, because
                        // RecyclerView rejects the change once observers are registered.
                        adapter = new ProfileAdapter();
                        adapter.setHasStableIds(true);
                        
                        layoutManager = new LinearLayoutManager(activity);

                        profilesList = findViewById(R.id.profilesList);
                        profilesList.setAdapter(adapter);
                        profilesList.setLayoutManager(layoutManager);

                        DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                        profilesList.addItemDecoration(divider);

                        // Item changes do not change the list's size, so RecyclerView can skip
                        // relayout of the list itself.
                        profilesList.setHasFixedSize(true);
                    }
                }
                
                AsyncTasks.executeParallel(new InitTask());
            }
        }, 10L);
    }
	
	/**
	 * Dialogs are created anew each time they are shown (the show methods remove the last one),
	 * and onPrepareDialog fills in the per-profile content. Add and edit share one layout.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog res = null;

	    AlertDialog.Builder builder = null;

	    switch (id)
	    {
	    // The add dialog shares dialog_profile_edit with the edit dialog. onPrepareDialog hides
	    // the totals section for it.
	    case 1:          // Create a profile dialog
	        builder = ViewUtils.createDialogBuilder(this);
	        ActivityMain.applyDialogStyle(builder);
	        
	        {
                int color = AppUtils.getInteger(this, R.color.profilesListDialogIconTintColor, Color.DKGRAY);
	            
                builder.setIcon(getTintedDrawable(this, R.drawable.ic_add, color))
    	    	       .setTitle(R.string.dialogProfileAddTitle)
    	    	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	    	       {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton)
                           {
                               createProfileFromDialog((Dialog)dialog);
                           }
    	    	       })
                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton)
                           {
                               dialog.cancel();
                           }
                       });
	        }
	        
	        builder.setView(ViewUtils.getLayoutInflater(activity).inflate(R.layout.dialog_profile_edit, null));
	        res = builder.create();
	        break;

	    // The message set here is replaced in onPrepareDialog with the profile's name formatted
	    // into it.
	    case 3:       // Delete a profile dialog
	        builder = ViewUtils.createDialogBuilder(this);
	        ActivityMain.applyDialogStyle(builder);
	        
	        {
                int color = AppUtils.getInteger(this, R.color.profilesListIconTintWarningColor, Color.RED);
	            
	            builder.setIcon(TrackingManager.getTintedDrawable(this, R.drawable.ic_warning))
    	    	       .setTitle(R.string.dialogProfileDeleteTitle)
    	    	       .setMessage(R.string.dialogProfileDeleteMessage)
    	    	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	    	       {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton)
                           {
                               // Deletes the profile the menu stored. On success the selection is
                               // cleared and the list reloaded.
                               if (ProfileManager.deleteProfile(selectedProfile))
                               {
                                   selectedProfile = null;
                                   
                                   reloadProfiles();
                                   
                                   TrackingManager.showToastText(R.string.toastProfilesListProfileDeleted);
                               }
                               else
                               {
                                   TrackingManager.showToastText(R.string.toastProfilesListProfileDeleteError);
                               }
                           }
    	    	       })
                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton)
                           {
                               dialog.cancel();
                           }
                       });
	        }
	        
    	    res = builder.create();
	        break;

	    case 2:         // Edit a profile dialog
	        builder = ViewUtils.createDialogBuilder(this);
            ActivityMain.applyDialogStyle(builder);

            {
                int color = AppUtils.getInteger(this, R.color.profilesListDialogIconTintColor, Color.DKGRAY);

                // OK hands the dialog to saveProfileEdits, which reads the fields onPrepareDialog
                // filled.
                builder.setIcon(getTintedDrawable(this, R.drawable.ic_edit, color))
                    .setTitle(R.string.dialogProfileEditTitle)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            saveProfileEdits((Dialog)dialog);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    });
            }
	        
	        builder.setView(ViewUtils.getLayoutInflater(activity).inflate(R.layout.dialog_profile_edit, null));
	        res = builder.create();
	        
	        break;        
	    }

	    // Built now, so that onPrepareDialog finds the views of the dialog's layout.
	    if (res != null)
	    {
	        res.create();
	    }

	    return res;
	}
	
    @Override
    protected void onPause()
    {
		super.onPause();
		
        if (isFinishing())
        {
        	
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        if (!isFinishing())
        {
            // Pending licenses are applied on each start unless the activity is already finishing.
            LicenseManager.applyPendingLicenses(this);
        }
    }
    
    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
            
            // Once stopped, the screen finishes itself, so it does not stay in the back stack.
            if (!isFinishing())
            {
                finish();
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
    {
	    // Runs before every show, after onCreateDialog has built the dialog, and fills in the
	    // current profile's data.
	    super.onPrepareDialog(id, dialog);
	    
	    switch (id)
	    {
	    case 1:
        {
            if (dialog != null)
            {
                View extraContent = dialog.findViewById(R.id.extraContent);
                View profileInfo = dialog.findViewById(R.id.profileInfo);

                // For adding, the totals section is hidden and the profile info section shown.
                setViewVisibility(extraContent, View.GONE);
                setViewVisibility(profileInfo, View.VISIBLE);
                
                String defaultProfileName = ProfileManager.getCurrentName();
                // The suggested name is the current profile's name made unique. If that yields
                // null, the default name is used for both the hint and the text.
                defaultProfileName = ProfileManager.makeUniqueName(defaultProfileName);
                
                TextView profileNameText = (EditText)dialog.findViewById(R.id.profileName);

                profileNameText.setHint(defaultProfileName != null ? defaultProfileName : AppUtils.getCachedString(R.string.profileNameDefault));
                profileNameText.setText(defaultProfileName == null ? AppUtils.getCachedString(R.string.profileNameDefault) : defaultProfileName);
            }
        }
        break;

        case 3:
        {
            if (dialog != null)
            {
                String profileName = ProfileManager.getProfileName(selectedProfile);
                
                if (profileName == null)
                {
                    // A missing name becomes an empty string, so the format call still gets an
                    // argument.
                    profileName = "";
                }
                
                String message = String.format(AppUtils.getCachedString(R.string.dialogProfileDeleteMessage), profileName);
                
                AlertDialog dia = (AlertDialog)dialog;
                
                dia.setMessage(message);
            }
        }
        break;
        
        case 2:
        {
            if (dialog != null)
            {
                setViewVisibility(dialog.findViewById(R.id.profileInfo), View.GONE);
                
                // Units are refreshed here so the labels shown and saveProfileEdits' conversions
                // both follow the settings at the time the dialog opens.
                distanceInKm = !TrackingManager.settings.units.distanceImperial;
                altitudeInMeters = !TrackingManager.settings.units.altitudeImperial;
                // The selected profile's energy units replace unitSystem, with the previous value
                // as the fallback.
                unitSystem = Prefs.getUnitsEnergy(selectedProfile, unitSystem);
                
                setMeterIcon((AutoSizeImageView)dialog.findViewById(R.id.icon1), R.drawable.ic_meter_distance_odo);
                setMeterIcon((AutoSizeImageView)dialog.findViewById(R.id.icon2), R.drawable.ic_meter_duration);
                setMeterIcon((AutoSizeImageView)dialog.findViewById(R.id.icon3), R.drawable.ic_meter_altitude_ascent);
                setMeterIcon((AutoSizeImageView)dialog.findViewById(R.id.icon4), R.drawable.ic_meter_altitude_descent);
                setMeterIcon((AutoSizeImageView)dialog.findViewById(R.id.icon5), R.drawable.ic_meter_energy);
                setMeterIcon((AutoSizeImageView)dialog.findViewById(R.id.icon6), R.drawable.ic_meter_mech_work);
                setMeterIcon((AutoSizeImageView)dialog.findViewById(R.id.icon7), R.drawable.ic_meter_brake);

                setTextResource((TextView)dialog.findViewById(R.id.units2), R.string.unitTimeHour);
                
                if (distanceInKm)
                {
                    setTextResource((TextView)dialog.findViewById(R.id.units1), R.string.unitKm);
                }
                else
                {
                    setTextResource((TextView)dialog.findViewById(R.id.units1), R.string.unitMiles);
                }

                if (altitudeInMeters)
                {
                    setTextResource((TextView)dialog.findViewById(R.id.units3), R.string.unitM);
                    setTextResource((TextView)dialog.findViewById(R.id.units4), R.string.unitM);
                }
                else
                {
                    setTextResource((TextView)dialog.findViewById(R.id.units3), R.string.unitFt);
                    setTextResource((TextView)dialog.findViewById(R.id.units4), R.string.unitFt);
                }
                
                String energyUnitLabel = Prefs.getUnitLabel(unitSystem);
                
                setViewText((TextView)dialog.findViewById(R.id.units5), energyUnitLabel);
                setViewText((TextView)dialog.findViewById(R.id.units6), energyUnitLabel);
                setViewText((TextView)dialog.findViewById(R.id.units7), energyUnitLabel);
                
                // Without a selected profile or its settings, the value fields and inputs are left
                // as they were.
                if (selectedProfile != null)
                {
                    RideTotals settings = ProfileManager.getSettings(selectedProfile);
                    
                    if (settings != null)
                    {
                        // Totals
                        CharSequence distanceText = MeterFormatter.formatDistance(ActivityProfiles.this, settings.getTotalDistance(), true).text;
                        
                        // Duration is written as decimal hours with three decimals, matching the
                        // hours-to-seconds conversion on save.
                        CharSequence durationText = MyUtils.formatDecimal(UnitConverter.secondsToHours(settings.getTotalDuration()), 3);

                        CharSequence ascentText = MeterFormatter.formatAltitude(ActivityProfiles.this, settings.totalAscent).text;
                        
                        CharSequence descentText = MeterFormatter.formatAltitude(ActivityProfiles.this, settings.totalDescent).text;

                        CharSequence energyText = MeterFormatter.formatEnergy(ActivityProfiles.this, settings.getTotalEnergy(), unitSystem).text;

                        CharSequence mechWorkText = MeterFormatter.formatEnergy(ActivityProfiles.this, settings.getTotalMechanicalEnergy(), unitSystem).text;
                        
                        CharSequence brakingText = MeterFormatter.formatEnergy(ActivityProfiles.this, settings.getTotalBrakingEnergy(), unitSystem).text;
                        
                        setEditText((EditText)dialog.findViewById(R.id.value1), distanceText);
                        setEditText((EditText)dialog.findViewById(R.id.value2), durationText);
                        setEditText((EditText)dialog.findViewById(R.id.value3), ascentText);

                        setEditText((EditText)dialog.findViewById(R.id.value4), descentText);
                        setEditText((EditText)dialog.findViewById(R.id.value5), energyText);
                        setEditText((EditText)dialog.findViewById(R.id.value6), mechWorkText);
                        setEditText((EditText)dialog.findViewById(R.id.value7), brakingText);
                        
                        setEditHint((EditText)dialog.findViewById(R.id.value1), distanceText);
                        setEditHint((EditText)dialog.findViewById(R.id.value2), durationText);

                        setEditHint((EditText)dialog.findViewById(R.id.value3), ascentText);
                        setEditHint((EditText)dialog.findViewById(R.id.value4), descentText);

                        setEditHint((EditText)dialog.findViewById(R.id.value5), energyText);
                        setEditHint((EditText)dialog.findViewById(R.id.value6), mechWorkText);
                        setEditHint((EditText)dialog.findViewById(R.id.value7), brakingText);
                        
                        inputs.savedValue1 = distanceText.toString();
                        inputs.savedValue2 = durationText.toString();
                        inputs.savedValue3 = ascentText.toString();
                        inputs.savedValue4 = descentText.toString();
                        inputs.savedValue5 = energyText.toString();
                        inputs.savedValue6 = mechWorkText.toString();
                        inputs.savedValue7 = brakingText.toString();
                    }
                }
                
                View extra = dialog.findViewById(R.id.extraContent);
                View reset = dialog.findViewById(R.id.buttonReset);
                
                // The totals section is shown for editing, the opposite of the add dialog.
                setViewVisibility(extra, View.VISIBLE);
                
                if (reset != null)
                {
                    reset.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Opens the zeroing confirmation for this edit dialog.
                            resetTotalsDialog(dialog);
                        }
                    });
                }
                
                TextView profileNameText = (EditText)dialog.findViewById(R.id.profileName);
                String profileName = ProfileManager.getProfileName(selectedProfile);
                
                profileNameText.setHint(profileName != null ? profileName : AppUtils.getCachedString(R.string.profileNameDefault));
                profileNameText.setText(profileName != null ? profileName : AppUtils.getCachedString(R.string.profileNameDefault));
                
                // Stored for the unchanged-name check in saveProfileEdits. It may be null.
                inputs.profileName = profileName;
            }
        }
        break;
        
        default:
        {
            
        }
        }
        
        // Every dialog id is passed to DisplayController.trackDialog, including ids this switch
        // ignores.
        DisplayController.trackDialog(this, dialog);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_profiles, menu);
        
        // The add icon is tinted after the menu is inflated, because setAddMenuIcon looks the item
        // up by id.
        setAddMenuIcon(menu);
        
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Undoes the registration made in onCreate and releases the no-op service connection.
        TrackingManager.removeActivity(this);

        ServiceMain.unbindNoop(this, serviceConnection5);
        serviceConnection5 = null;
    }
    
    private void updateTitle(boolean mode)
    {
        if (actionBar != null)
        {
            // The mode passed in is selectMode, so select mode gets its own title.
            if (mode)
            {
                actionBar.setTitle(R.string.profilesListTitleSelectProfile);
            }
            else
            {
                actionBar.setTitle(R.string.profilesListTitle);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean ret = true;
        int itemId = menuItem.getItemId();

        if (itemId == R.id.actionAdd)
        {
            showAddDialog();
        }
        else if (itemId == android.R.id.home)
        {
        	// Up behaves the same as back.
        	onBackPressed();
        }
        else
        {
            ret = super.onOptionsItemSelected(menuItem);
        }
        
        return ret;
    }
    
    /**
     * Refresh 
     */
    @Override
    public void refresh()
    {
        // The placeholder is re-read before the list reloads, so rows bound afterwards show it.
        placeholderText = AppUtils.getCachedString(R.string.value_placeholder);
        
        reloadProfiles();
    }
}
