package com.dorvero.urbanbiker;

import android.content.Context;
import android.content.ServiceConnection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import app.collect.UnitConverter;
import app.meter.MeterFormatter;
import app.meter.MeterHelper;
import app.meter.RideTotals;
import app.numeric.Numbers;
import app.prefs.Prefs;
import app.strava.TrackUploader;
import app.tracking.ProfileManager;
import app.tracking.Refreshable;
import app.tracking.RefreshNowable;
import app.tracking.ScreenshotCapable;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

import lib.sublimis.utils.ActiveInstance;
import lib.sublimis.utils.MyUtils;

public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable, ScreenshotCapable
{
	private static final Object dialogLock = new Object();
	
	private static final Object LOCK = new Object();
	
	/**
	 * This is a weak reference, so holding it does not keep an instance from being collected.
	 */
	private static final AtomicReference<WeakReference<ActiveInstance>> activeInstanceRef = new AtomicReference<>();
	
	/**
	 * This is static, so all instances of this screen share it.
	 */
	private static volatile String lastRideTitle = null;
	
	private volatile boolean firstRun = true;
	
	private volatile boolean active = false;
	
	private final Context context = this;
	
	private volatile ServiceConnection serviceConnection = null;
	
	private volatile boolean isBound = false;
	
	private volatile boolean selection = false;
	
	private volatile boolean deselection = false;
	
	private volatile TrackAdapter adapter = null;
	
	private volatile ListView listView = null;
	
	private volatile View emptyView = null;
	
	private volatile View progressView = null;
	
	private volatile int selectedIndex = 0;
	
	private volatile int scrollOffset = 0;
	
	private volatile AlertDialog dialog = null;
	
	private final TrackUploader trackUploader = new TrackUploader(this);
	
	private final ActivityCloudAccounts.RefreshRunnable refreshCallback = new ActivityCloudAccounts.RefreshRunnable()
	{
		@Override
		public void run()
		{
			// The refresh is routed through getRefreshTarget rather than called on this instance
			// directly.
			ActivityTracks.getRefreshTarget(ActivityTracks.this).refresh();
		}
	};
	
	private volatile float chartZoomX = 6.0F;
	
	private volatile float chartZoomY = 10.0F;
	
	private volatile int chartIndex = 0;
	
	private final int accentColor = TrackingManager.getAccentColor();
	
	private volatile boolean compactLayout = false;
	
	private volatile TrackEntry currentTrack = null;
	
	private volatile View contentView = null;
	
	private volatile SwipeRefreshLayout swipeRefresh = null;
	
	private final ChartController chartController = new ChartController(this);
	
	/**
	 * This holds a dialog reference that can be passed around and copied.
	 */
	public static class DialogHolder
	{
		public ProgressDialogBuilder dialog;

		/**
		 * A null original leaves dialog null.
		 */
		public DialogHolder(DialogHolder original)
		{
			copyFrom(original);
		}
		
		/**
		 * This copies the reference only, so both holders point at the same dialog. A null
		 * original changes nothing.
		 */
		public final void copyFrom(DialogHolder original)
		{
			if (original != null)
			{
				dialog = original.dialog;
			}
		}
	}
	
	/**
	 * This fills every summary row from the track's totals and energy parameters. Each row is
	 * rebuilt in full and its click handlers are replaced on every call.
	 */
	private void showSummary(TrackInfo track)
	{
		// A null track or null totals leaves every view as it was, so the screen keeps whatever
		// the previous call set.
		if (track != null)
		{
			UUID profileId = MyUtils.toUuid(track.profileId);
			RideTotals totals = track.totals;
			
			if (totals != null)
			{
				// This runs before any totals getter below is read.
				RideTotals.prepare(totals);
				UnitConverter.EnergyParams params = track.energyParams;
				// This is called before params is read or changed anywhere below. The weights,
				// efficiency, rates and powerMode all come from this same object.
				loadEnergyParams(profileId, params);
				
				View headerView = findViewById(R.id.headerRow);
				TextView titleView = (TextView) headerView.findViewById(R.id.title);
				
				// Demo mode replaces the title, date, device name and profile name with fixed
				// values. The figures still come from the track.
				if (DemoMode.isEnabled())
				{
					setTitleText(titleView, "My Ride \ud83d\udeb4");
				}
				else
				{
					setTitleText(titleView, getTrackTitle(track));
				}
				
				// Tapping the title toggles between a single line and the full text
				ViewUtils.setClickListener(titleView, new View.OnClickListener()
				{
					@Override
					public void onClick(View view1)
					{
						// While the title is ellipsized, a tap removes the ellipsis and the line
						// limit. The next tap restores a single ellipsized line.
						if (titleView.getEllipsize() != null)
						{
							titleView.setEllipsize(null);
							titleView.setMaxLines(Integer.MAX_VALUE);
							return;
						}
						
						titleView.setEllipsize(TextUtils.TruncateAt.END);
						titleView.setMaxLines(1);
					}
				});
				
				long lastTime;
				
				if (DemoMode.isEnabled())
				{
					// In demo mode the date is five minutes before now, whatever the track's start
					// time.
					lastTime = MyUtils.now() - UnitConverter.minutesToMillis(5.0);
				}
				else
				{
					lastTime = totals.startTime;
				}
				
				// A start time of 0 or less is treated as unknown and shows the placeholder. The
				// start and end rows below use the same rule.
				String lastDateText = lastTime > 0L ? MyUtils.formatDate(context, lastTime) : getPlaceholderText();
				setColumnText(headerView, R.id.lastDate, lastDateText);
				
				String deviceName;
				
				if (DemoMode.isEnabled())
				{
					deviceName = "Google Android";
				}
				else
				{
					TrackInfo.DeviceInfo device = track.device;
					deviceName = device != null ? MyUtils.sanitizeText(device.name) : getPlaceholderText();
				}
				
				View deviceNameRow = findViewById(R.id.deviceNameRow);
				setColumnText(deviceNameRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDeviceName));
				setColumnText(deviceNameRow, R.id.valueColumn, toValueText(deviceName));
				bindSummaryClick(deviceNameRow, R.string.summaryDeviceName, R.string.summaryDeviceNameInfo, 0);
				
				String profileName = DemoMode.isEnabled() ? ProfileManager.getProfileName()
						: track.profileName != null ? MyUtils.sanitizeText(track.profileName) : getPlaceholderText();
				View profileNameRow = findViewById(R.id.profileNameRow);
				setColumnText(profileNameRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryProfileName));
				setColumnText(profileNameRow, R.id.valueColumn, toValueText(profileName));
				bindSummaryClick(profileNameRow, R.string.summaryProfileName, R.string.summaryProfileNameInfo, 0);
				
				TextView notesView = (TextView) headerView.findViewById(R.id.notes);
				
				// Empty notes are hidden and cleared, so text from an earlier track never remains
				// in the hidden view.
				if (MyUtils.isNotEmpty(track.notes))
				{
					ViewUtils.setText(notesView, track.notes);
					ViewUtils.setVisible(notesView, true);
				}
				else
				{
					ViewUtils.setVisible(notesView, false);
					ViewUtils.setText(notesView, "");
				}
				
				// Tapping the notes toggles between two lines and the full text
				ViewUtils.setClickListener(notesView, new View.OnClickListener()
				{
					@Override
					public void onClick(View view1)
					{
						// This works like the title toggle, but the collapsed state keeps two
						// lines.
						if (notesView.getEllipsize() != null)
						{
							notesView.setEllipsize(null);
							notesView.setMaxLines(Integer.MAX_VALUE);
							return;
						}
						
						notesView.setEllipsize(TextUtils.TruncateAt.END);
						notesView.setMaxLines(2);
					}
				});
				
				View startTimeRow = findViewById(R.id.startTimeRow);
				long startTime = totals.startTime;
				String startTimeText = startTime > 0L ? MyUtils.formatDateTime(context, startTime) : getPlaceholderText();
				setColumnText(startTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryStartedDatetime));
				setColumnText(startTimeRow, R.id.valueColumn, toValueText(startTimeText));
				
				View endTimeRow = findViewById(R.id.endTimeRow);
				long endTime = totals.endTime;
				String endTimeText = endTime > 0L ? MyUtils.formatDateTime(context, endTime) : getPlaceholderText();
				setColumnText(endTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryEndedDatetime));
				setColumnText(endTimeRow, R.id.valueColumn, toValueText(endTimeText));
				
				double totalTime = totals.getTotalTime();
				ActivitySummary.SummaryValue totalTimeValue = MeterFormatter.formatDuration(this, totalTime);
				// Duration values are shown without a unit, and this is repeated for every
				// duration row below.
				totalTimeValue.unit = null;
				View totalTimeRow = findViewById(R.id.totalTimeRow);
				
				// A total time shorter than the moving time cannot be right, so the placeholder is
				// shown instead of a misleading duration.
				if (totalTime < totals.getMovingTime())
				{
					totalTimeValue.value = getPlaceholderText();
				}
				
				setColumnText(totalTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryTotalTime));
				setColumnText(totalTimeRow, R.id.valueColumn, getSummaryText(totalTimeValue));
				bindSummaryClick(totalTimeRow, R.string.summaryTotalTime, R.string.summaryTotalTimeInfo, 0);
				
				ActivitySummary.SummaryValue distanceValue = MeterFormatter.formatDistance(this, totals.getDistance(), false);
				View distanceRow = findViewById(R.id.distanceRow);
				setColumnText(distanceRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 5));
				setColumnText(distanceRow, R.id.valueColumn, getSummaryText(distanceValue));
				bindIconView(distanceRow, R.id.typeIcon, R.drawable.ic_meter_distance, 5);
				bindMeterColumn(distanceRow, new int[]{6});
				bindSummaryClick(distanceRow, R.string.infoMeterModeDistanceTitle, R.string.infoMeterModeDistanceMsg,
						R.drawable.ic_meter_distance);
				
				ActivitySummary.SummaryValue durationValue = MeterFormatter.formatDuration(this, totals.getMovingTime());
				durationValue.unit = null;
				View durationRow = findViewById(R.id.durationRow);
				setColumnText(durationRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 4));
				setColumnText(durationRow, R.id.valueColumn, getSummaryText(durationValue));
				bindIconView(durationRow, R.id.typeIcon, R.drawable.ic_meter_duration, 4);
				bindMeterColumn(durationRow, new int[]{6});
				bindSummaryClick(durationRow, R.string.infoMeterModeDurationTitle, R.string.infoMeterModeDurationMsg,
						R.drawable.ic_meter_duration);
				
				// The elapsed time counts only when it is plausible against the moving time
				double elapsedTime;
				
				// The elapsed time is trusted only when it is at least 90% of the moving time. It
				// is then raised to the moving time if it falls short. Below that threshold it is
				// zeroed. With a moving time of 1000 s, an elapsed time of 950 becomes 1000, 1200
				// stays 1200, and 800 becomes 0. So elapsedTime is always either 0 or at least the
				// moving time.
				if (totals.getElapsedTime() >= totals.getMovingTime() * 0.9)
				{
					if (totals.getElapsedTime() >= totals.getMovingTime())
					{
						elapsedTime = totals.getElapsedTime();
					}
					else
					{
						elapsedTime = totals.getMovingTime();
					}
				}
				else
				{
					elapsedTime = 0.0;
				}
				
				// When elapsedTime was zeroed above, this goes negative (0 − 1000 = −1000) and the
				// paused row shows the placeholder. Otherwise it is non-negative: 1200 − 1000 =
				// 200.
				double pausedTime = elapsedTime - totals.getMovingTime();
				ActivitySummary.SummaryValue pausedTimeValue = MeterFormatter.formatDuration(this, pausedTime);
				pausedTimeValue.unit = null;
				
				if (pausedTime < 0.0)
				{
					pausedTimeValue.value = getPlaceholderText();
				}
				
				ActivitySummary.SummaryValue pausedPercentValue = new ActivitySummary.SummaryValue();
				
				// The percentage needs a non-negative paused time and a positive elapsed time, so
				// it never divides by zero. From the example above, 200 / 1200 gives about 16.7%.
				if (pausedTime >= 0.0 && elapsedTime > 0.0)
				{
					pausedPercentValue.value = MyUtils.formatDecimal(UnitConverter.toPercent(pausedTime / elapsedTime), 3);
					pausedPercentValue.unit = AppUtils.getCachedString(R.string.unitPercent);
				}
				else
				{
					pausedPercentValue.value = getPlaceholderText();
					pausedPercentValue.markFormatted();
				}
				
				SpannableStringBuilder pausedBuilder = new SpannableStringBuilder();
				pausedBuilder.append(getSummaryText(pausedTimeValue));
				pausedBuilder.append("\n");
				pausedBuilder.append(getSummaryText(pausedPercentValue));
				View pausedTimeRow = findViewById(R.id.pausedTimeRow);
				setColumnText(pausedTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryPausedTime));
				setColumnText(pausedTimeRow, R.id.valueColumn, pausedBuilder);
				bindIconView(pausedTimeRow, R.id.typeIcon, R.drawable.ic_meter_pause, -1);
				bindMeterColumn(pausedTimeRow, new int[]{6});
				bindSummaryClick(pausedTimeRow, R.string.summaryPausedTime, R.string.summaryPausedTimeInfo, R.drawable.ic_meter_pause);
				
				double fullTime = totals.getTotalTime();
				// Stopped time is the part of the total time not covered by the elapsed time. When
				// elapsedTime was zeroed, this equals the whole total time. Remainders between 0
				// and 5 are snapped to 0, so 3603 − 3600 = 3 shows as no stopped time.
				double stoppedTime = fullTime - elapsedTime;
				
				if (MyUtils.isWithin(stoppedTime, 0.0, 5.0))
				{
					stoppedTime = 0.0;
				}
				
				ActivitySummary.SummaryValue stoppedTimeValue = MeterFormatter.formatDuration(this, stoppedTime);
				stoppedTimeValue.unit = null;
				
				if (stoppedTime < 0.0)
				{
					stoppedTimeValue.value = getPlaceholderText();
				}
				
				ActivitySummary.SummaryValue stoppedPercentValue = new ActivitySummary.SummaryValue();
				
				// The percentage is relative to the total time and is skipped when that is not
				// positive, which avoids a division by zero. For example, 600 stopped out of 3600
				// total gives about 16.7%.
				if (stoppedTime >= 0.0 && fullTime > 0.0)
				{
					stoppedPercentValue.value = MyUtils.formatDecimal(UnitConverter.toPercent(stoppedTime / fullTime), 3);
					stoppedPercentValue.unit = AppUtils.getCachedString(R.string.unitPercent);
				}
				else
				{
					stoppedPercentValue.value = getPlaceholderText();
					stoppedPercentValue.markFormatted();
				}
				
				SpannableStringBuilder stoppedBuilder = new SpannableStringBuilder();
				stoppedBuilder.append(getSummaryText(stoppedTimeValue));
				stoppedBuilder.append("\n");
				stoppedBuilder.append(getSummaryText(stoppedPercentValue));
				View stoppedTimeRow = findViewById(R.id.stoppedTimeRow);
				setColumnText(stoppedTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryStoppedTime));
				setColumnText(stoppedTimeRow, R.id.valueColumn, stoppedBuilder);
				bindIconView(stoppedTimeRow, R.id.typeIcon, R.drawable.ic_meter_stopped, -1);
				bindMeterColumn(stoppedTimeRow, new int[]{6});
				bindSummaryClick(stoppedTimeRow, R.string.summaryStoppedTime, R.string.summaryStoppedTimeInfo, R.drawable.ic_meter_stopped);
				
				ActivitySummary.SummaryValue elapsedTimeValue = MeterFormatter.formatDuration(this, elapsedTime);
				elapsedTimeValue.unit = null;
				
				// Since elapsedTime is either 0 or at least the moving time, this placeholder
				// appears only when the elapsed time was judged implausible and the moving time is
				// positive.
				if (elapsedTime < totals.getMovingTime())
				{
					elapsedTimeValue.value = getPlaceholderText();
				}
				
				View elapsedTimeRow = findViewById(R.id.elapsedTimeRow);
				setColumnText(elapsedTimeRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 3));
				setColumnText(elapsedTimeRow, R.id.valueColumn, getSummaryText(elapsedTimeValue));
				bindIconView(elapsedTimeRow, R.id.typeIcon, R.drawable.ic_meter_elapsed_time, 3);
				bindMeterColumn(elapsedTimeRow, new int[]{6});
				bindSummaryClick(elapsedTimeRow, R.string.infoMeterModeElapsedTitle, R.string.infoMeterModeElapsedMsg,
						R.drawable.ic_meter_elapsed_time);
				
				ActivitySummary.SummaryValue maxSpeedValue = MeterFormatter.formatSpeed(this, totals.maxSpeed);
				ActivitySummary.SummaryValue avgSpeedValue = MeterFormatter.formatSpeed(this, totals.getAvgSpeed());
				
				// A maximum that is not above the average carries no extra information, so only
				// the maximum is replaced by the placeholder and the average is kept. The same
				// rule is repeated for pace, power, balance, kinetic energy, heart rate, cadence,
				// gear ratio and step cadence.
				if (Numbers.notAbove(totals.maxSpeed, totals.getAvgSpeed()))
				{
					maxSpeedValue.value = getPlaceholderText();
					maxSpeedValue.markFormatted();
				}
				
				SpannableStringBuilder speedBuilder = new SpannableStringBuilder();
				speedBuilder.append(getSummaryText(maxSpeedValue));
				speedBuilder.append("\n");
				speedBuilder.append(getSummaryText(avgSpeedValue));
				View speedRow = findViewById(R.id.speedRow);
				setColumnText(speedRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 1));
				setColumnText(speedRow, R.id.valueColumn, speedBuilder);
				bindIconView(speedRow, R.id.typeIcon, R.drawable.ic_meter_speed, 1);
				bindMeterColumn(speedRow, new int[]{1, 2});
				bindSummaryClick(speedRow, R.string.infoMeterModeSpeedTitle, R.string.infoMeterModeSpeedMsg, R.drawable.ic_meter_speed);
				
				TrackingManager.Settings settings = TrackingManager.settings;
				// The energy unit is stored per profile, with the global units setting as the
				// fallback. The same lookup is repeated for the mechanical and braking rows.
				int energyUnit = Prefs.loadEnergyUnit(profileId, settings.units.energy);
				ActivitySummary.SummaryValue totalEnergyValue = MeterFormatter.formatEnergy(this, totals.getTotalEnergy(), energyUnit);
				ActivitySummary.SummaryValue energyPerTimeValue = MeterFormatter.formatEnergyPerTime(this, totals, energyUnit);
				ActivitySummary.SummaryValue energyPerDistanceValue = MeterFormatter.formatEnergyPerDistance(this, totals, energyUnit);
				SpannableStringBuilder energyBuilder = new SpannableStringBuilder();
				energyBuilder.append(getSummaryText(totalEnergyValue));
				energyBuilder.append("\n");
				energyBuilder.append(getSummaryText(energyPerTimeValue));
				energyBuilder.append("\n");
				energyBuilder.append(getSummaryText(energyPerDistanceValue));
				View energyRow = findViewById(R.id.energyRow);
				setColumnText(energyRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 13));
				setColumnText(energyRow, R.id.valueColumn, energyBuilder);
				bindIconView(energyRow, R.id.typeIcon, R.drawable.ic_meter_energy, 13);
				bindMeterColumn(energyRow, new int[]{4, 2, 2});
				bindSummaryClick(energyRow, R.string.infoMeterModeEnergyTitle, R.string.infoMeterModeEnergyMsg,
						R.drawable.ic_meter_energy);
				
				HorizontalBarChart energyChart = (HorizontalBarChart) findViewById(R.id.energyChart);
				
				// The chart is built only when the breakdown sums to more than zero. Otherwise it
				// is hidden, so an all-zero bar is never drawn.
				if (totals.getEnergyBreakdownTotal() > 0.0)
				{
					double[] breakdown = totals.getEnergyBreakdown();
					// The breakdown indices are reordered here so that stack positions 0 to 4
					// match the label order below: climbing, rolling, dragging, accelerating,
					// basal. Reordering one list without the other mislabels the bars and opens
					// the wrong info dialog.
					float[] stack = {(float) breakdown[0], (float) breakdown[3], (float) breakdown[1], (float) breakdown[2], (float) breakdown[4]};
					// The chart holds a single bar at x 0, with every energy part stacked in it.
					List<BarEntry> entries = Collections.singletonList(new BarEntry(0.0F, stack));
					BarDataSet dataSet = new BarDataSet(entries, null);
					dataSet.setStackLabels(new String[]{AppUtils.getCachedString(R.string.summaryClimbing), AppUtils.getCachedString(R.string.summaryRolling),
							AppUtils.getCachedString(R.string.summaryDragging), AppUtils.getCachedString(R.string.summaryAccelerating),
							AppUtils.getCachedString(R.string.summaryBasal)});
					dataSet.setColors(-581975576, -570438060, -575892757, -571648668, -576662168);
					dataSet.s0(10.0F);
					dataSet.r0(AppUtils.getInteger(context, R.color.primaryTextColorDark, -16777216));
					IBarDataSet[] dataSets = {dataSet};
					BarData barData = new BarData(dataSets);
					
					// Values below 5 are left unlabelled
					barData.setValueFormatter(new ValueFormatter()
					{
						@Override
						public String getFormattedValue(float value)
						{
							String text = MyUtils.formatFloat(value);
							Double parsed = MyUtils.parseDouble(text);
							return parsed != null && parsed.compareTo(Double.valueOf(5.0)) < 0 ? "" : text;
						}
					});
					
					energyChart.setDrawMarkers(false);
					energyChart.g();
					energyChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
					{
						@Override
						public void onValueSelected(Entry entry, Highlight highlight)
						{
							// The index branches follow the stack label order: 0 climbing, 1
							// rolling, 2 dragging, 3 accelerating, 4 basal. Any other index opens
							// nothing but still schedules the call below.
							if (highlight != null)
							{
								int index = highlight.f();
								
								if (index != 0)
								{
									if (index != 1)
									{
										if (index != 2)
										{
											if (index != 3)
											{
												if (index == 4)
												{
													ActivitySummary.showIconDialog(ActivityTracks.contextOf(ActivityTracks.this),
															R.string.summaryBasal, R.string.summaryBasalEnergyInfo,
															TrackingManager.getTintedDrawable(ActivityTracks.contextOf(ActivityTracks.this),
															R.drawable.ic_meter_energy));
												}
											}
											else
											{
												ActivitySummary.showIconDialog(ActivityTracks.contextOf(ActivityTracks.this),
														R.string.summaryAccelerating,
														R.string.summaryAcceleratingEnergyInfo,
														TrackingManager.getTintedDrawable(ActivityTracks.contextOf(ActivityTracks.this),
														R.drawable.ic_meter_energy));
											}
										}
										else
										{
											ActivitySummary.showIconDialog(ActivityTracks.contextOf(ActivityTracks.this),
													R.string.summaryDragging, R.string.summaryDraggingEnergyInfo,
													TrackingManager.getTintedDrawable(ActivityTracks.contextOf(ActivityTracks.this),
													R.drawable.ic_meter_energy));
										}
									}
									else
									{
										ActivitySummary.showIconDialog(ActivityTracks.contextOf(ActivityTracks.this),
												R.string.summaryRolling, R.string.summaryRollingEnergyInfo,
												TrackingManager.getTintedDrawable(ActivityTracks.contextOf(ActivityTracks.this),
												R.drawable.ic_meter_energy));
									}
								}
								else
								{
									ActivitySummary.showIconDialog(ActivityTracks.contextOf(ActivityTracks.this), R.string.summaryClimbing,
											R.string.summaryClimbingEnergyInfo,
											TrackingManager.getTintedDrawable(ActivityTracks.contextOf(ActivityTracks.this),
											R.drawable.ic_meter_energy));
								}
								
								// This runs 25 ms later on the chart's thread, after the selection
								// handler has returned.
								energyChart.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										energyChart.n(null);
									}
								}, 25L);
							}
						}

						@Override
						public void onNothingSelected()
						{
						}
					});
					
					AxisBase xAxis = energyChart.getXAxis();
					xAxis.E(false);
					xAxis.D(false);
					xAxis.F(false);
					AxisBase axisLeft = energyChart.getAxisLeft();
					axisLeft.E(false);
					axisLeft.D(false);
					axisLeft.F(false);
					AxisBase axisRight = energyChart.getAxisRight();
					axisRight.E(false);
					axisRight.D(false);
					axisRight.F(false);
					energyChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
					energyChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
					energyChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
					energyChart.getLegend().M(true);
					energyChart.getLegend().J(1.0F);
					energyChart.getLegend().h(10.0F);
					energyChart.getLegend().setTextColor(AppUtils.getInteger(context, R.color.primaryTextColor, -16777216));
					energyChart.setDescription(null);
					energyChart.setDrawValueAboveBar(false);
					energyChart.setData(barData);
					energyChart.setMinOffset(0.0F);
					energyChart.w(0.0F, 0.0F, -30.0F, 0.0F);
					ViewUtils.setVisible(energyChart, true);
				}
				else
				{
					ViewUtils.setVisible(energyChart, false);
				}
				
				ActivitySummary.SummaryValue maxAltitudeValue = MeterFormatter.formatAltitude(this, totals.maxAltitude);
				ActivitySummary.SummaryValue minAltitudeValue = MeterFormatter.formatAltitude(this, totals.minAltitude);
				SpannableStringBuilder altitudeBuilder = new SpannableStringBuilder();
				altitudeBuilder.append(getSummaryText(maxAltitudeValue));
				altitudeBuilder.append("\n");
				altitudeBuilder.append(getSummaryText(minAltitudeValue));
				View altitudeRow = findViewById(R.id.altitudeRow);
				setColumnText(altitudeRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 10));
				setColumnText(altitudeRow, R.id.valueColumn, altitudeBuilder);
				bindIconView(altitudeRow, R.id.typeIcon, R.drawable.ic_meter_altitude, 10);
				bindMeterColumn(altitudeRow, new int[]{1, 3});
				bindSummaryClick(altitudeRow, R.string.infoMeterModeAltitudeTitle, R.string.infoMeterModeAltitudeMsg,
						R.drawable.ic_meter_altitude);
				
				ActivitySummary.SummaryValue ascentValue = MeterFormatter.formatElevationChange(this, totals.ascent);
				View ascentRow = findViewById(R.id.ascentRow);
				setColumnText(ascentRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 11));
				setColumnText(ascentRow, R.id.valueColumn, getSummaryText(ascentValue));
				bindIconView(ascentRow, R.id.typeIcon, R.drawable.ic_meter_altitude_ascent, 11);
				bindMeterColumn(ascentRow, new int[]{6});
				bindSummaryClick(ascentRow, R.string.infoMeterModeAscentTitle, R.string.infoMeterModeAscentMsg,
						R.drawable.ic_meter_altitude_ascent);
				
				ActivitySummary.SummaryValue descentValue = MeterFormatter.formatElevationChange(this, totals.descent);
				View descentRow = findViewById(R.id.descentRow);
				setColumnText(descentRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 12));
				setColumnText(descentRow, R.id.valueColumn, getSummaryText(descentValue));
				bindIconView(descentRow, R.id.typeIcon, R.drawable.ic_meter_altitude_descent, 12);
				bindMeterColumn(descentRow, new int[]{6});
				bindSummaryClick(descentRow, R.string.infoMeterModeDescentTitle, R.string.infoMeterModeDescentMsg,
						R.drawable.ic_meter_altitude_descent);
				
				ActivitySummary.SummaryValue maxSlopeValue = MeterFormatter.formatSlope(this, totals.getMaxSlope());
				ActivitySummary.SummaryValue avgUpSlopeValue = MeterFormatter.formatSlope(this, totals.getAvgUpSlope());
				ActivitySummary.SummaryValue avgDownSlopeValue = MeterFormatter.formatSlope(this, totals.getAvgDownSlope());
				ActivitySummary.SummaryValue minSlopeValue = MeterFormatter.formatSlope(this, totals.getMinSlope());
				
				// Unlike the other rows, the slope checks blank the averages. The average uphill
				// slope is hidden when the maximum is not above it.
				if (Numbers.notAbove(totals.getMaxSlope(), totals.getAvgUpSlope()))
				{
					avgUpSlopeValue.value = getPlaceholderText();
					avgUpSlopeValue.markFormatted();
				}
				
				// The average downhill slope is hidden when the minimum slope is not below it, so
				// both ends of the range are treated alike.
				if (Numbers.notBelow(totals.getMinSlope(), totals.getAvgDownSlope()))
				{
					avgDownSlopeValue.value = getPlaceholderText();
					avgDownSlopeValue.markFormatted();
				}
				
				SpannableStringBuilder slopeBuilder = new SpannableStringBuilder();
				slopeBuilder.append(getSummaryText(maxSlopeValue));
				slopeBuilder.append("\n");
				slopeBuilder.append(getSummaryText(avgUpSlopeValue));
				slopeBuilder.append("\n");
				slopeBuilder.append(getSummaryText(avgDownSlopeValue));
				slopeBuilder.append("\n");
				slopeBuilder.append(getSummaryText(minSlopeValue));
				View slopeRow = findViewById(R.id.slopeRow);
				setColumnText(slopeRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 18));
				setColumnText(slopeRow, R.id.valueColumn, slopeBuilder);
				bindIconView(slopeRow, R.id.typeIcon, R.drawable.ic_meter_slope, 18);
				bindMeterColumn(slopeRow, new int[]{1, 2, 2, 3});
				bindSummaryClick(slopeRow, R.string.infoMeterModeSlopeTitle, R.string.infoMeterModeSlopeMsg, R.drawable.ic_meter_slope);
				
				ActivitySummary.SummaryValue maxVertSpeedValue = MeterFormatter.formatVerticalSpeed(this, totals.maxVerticalSpeed);
				ActivitySummary.SummaryValue minVertSpeedValue = MeterFormatter.formatVerticalSpeed(this, totals.minVerticalSpeed);
				SpannableStringBuilder vertSpeedBuilder = new SpannableStringBuilder();
				vertSpeedBuilder.append(getSummaryText(maxVertSpeedValue));
				vertSpeedBuilder.append("\n");
				vertSpeedBuilder.append(getSummaryText(minVertSpeedValue));
				View vertSpeedRow = findViewById(R.id.vertSpeedRow);
				setColumnText(vertSpeedRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 16));
				setColumnText(vertSpeedRow, R.id.valueColumn, vertSpeedBuilder);
				bindIconView(vertSpeedRow, R.id.typeIcon, R.drawable.ic_meter_speed_vertical, 16);
				bindMeterColumn(vertSpeedRow, new int[]{1, 3});
				bindSummaryClick(vertSpeedRow, R.string.infoMeterModeVerticalSpeedTitle, R.string.infoMeterModeVerticalSpeedMsg,
						R.drawable.ic_meter_speed_vertical);
				
				// The power unit is loaded per profile with 1 as the fallback, and it is repeated
				// for each power row below.
				int powerUnit = Prefs.loadPowerUnit(profileId, 1);
				// params is the track's own energy parameters object, and the power source weight
				// listener below captures it too. Every formatPower call reads powerMode when it
				// runs, so each group of calls must set the mode it needs first. Moving a call
				// across one of these assignments changes how it is formatted. The last assignment
				// leaves the mode at 2.
				params.powerMode = 1;
				ActivitySummary.SummaryValue maxPowerValue = MeterFormatter.formatPower(this, totals.getMaxPower(), params, powerUnit, false);
				ActivitySummary.SummaryValue avgPowerValue = MeterFormatter.formatPower(this, totals.avgPower, params, powerUnit, false);
				ActivitySummary.SummaryValue minPowerValue = MeterFormatter.formatPower(this, totals.getMinPower(), params, powerUnit, false);
				
				if (Numbers.notAbove(totals.getMaxPower(), totals.avgPower))
				{
					maxPowerValue.value = getPlaceholderText();
					maxPowerValue.markFormatted();
				}
				
				SpannableStringBuilder powerBuilder = new SpannableStringBuilder();
				powerBuilder.append(getSummaryText(maxPowerValue));
				powerBuilder.append("\n");
				powerBuilder.append(getSummaryText(avgPowerValue));
				powerBuilder.append("\n");
				powerBuilder.append(getSummaryText(minPowerValue));
				View powerRow = findViewById(R.id.powerRow);
				setColumnText(powerRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 14));
				setColumnText(powerRow, R.id.valueColumn, powerBuilder);
				bindIconView(powerRow, R.id.typeIcon, R.drawable.ic_meter_power, 14);
				bindMeterColumn(powerRow, new int[]{1, 2, 3});
				bindSummaryClick(powerRow, R.string.infoMeterModePowerTitle, R.string.infoMeterModePowerMsg, R.drawable.ic_meter_power);
				
				// Mode 2 with unit 0 formats the same absolute power values as the row above. The
				// same max-versus-average check therefore applies unchanged.
				params.powerMode = 2;
				ActivitySummary.SummaryValue maxSpecPowerValue = MeterFormatter.formatPower(this, totals.getMaxPower(), params, 0, false);
				ActivitySummary.SummaryValue avgSpecPowerValue = MeterFormatter.formatPower(this, totals.avgPower, params, 0, false);
				ActivitySummary.SummaryValue minSpecPowerValue = MeterFormatter.formatPower(this, totals.getMinPower(), params, 0, false);
				
				// This repeats the check on the absolute power values. The specific row then
				// blanks its maximum exactly when the power row does.
				if (Numbers.notAbove(totals.getMaxPower(), totals.avgPower))
				{
					maxSpecPowerValue.value = getPlaceholderText();
					maxSpecPowerValue.markFormatted();
				}
				
				SpannableStringBuilder specPowerBuilder = new SpannableStringBuilder();
				specPowerBuilder.append(getSummaryText(maxSpecPowerValue));
				specPowerBuilder.append("\n");
				specPowerBuilder.append(getSummaryText(avgSpecPowerValue));
				specPowerBuilder.append("\n");
				specPowerBuilder.append(getSummaryText(minSpecPowerValue));
				View specPowerRow = findViewById(R.id.specPowerRow);
				setColumnText(specPowerRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summarySpecific));
				setColumnText(specPowerRow, R.id.valueColumn, specPowerBuilder);
				bindMeterColumn(specPowerRow, new int[]{1, 2, 3});
				bindSummaryClick(specPowerRow, R.string.infoMeterModePowerTitle, R.string.infoMeterModePowerMsg, R.drawable.ic_meter_power);
				
				ActivitySummary.SummaryValue maxBalanceValue = MeterFormatter.formatPowerBalance(this, totals.getMaxPowerBalance());
				ActivitySummary.SummaryValue avgBalanceValue = MeterFormatter.formatPowerBalance(this, totals.getAvgPowerBalance());
				ActivitySummary.SummaryValue minBalanceValue = MeterFormatter.formatPowerBalance(this, totals.getMinPowerBalance());
				
				if (Numbers.notAbove(totals.getMaxPowerBalance(), totals.getAvgPowerBalance()))
				{
					maxBalanceValue.value = getPlaceholderText();
					maxBalanceValue.markFormatted();
				}
				
				SpannableStringBuilder balanceBuilder = new SpannableStringBuilder();
				balanceBuilder.append(getSummaryText(maxBalanceValue));
				balanceBuilder.append("\n");
				balanceBuilder.append(getSummaryText(avgBalanceValue));
				balanceBuilder.append("\n");
				balanceBuilder.append(getSummaryText(minBalanceValue));
				View powerBalanceRow = findViewById(R.id.powerBalanceRow);
				setColumnText(powerBalanceRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 32));
				setColumnText(powerBalanceRow, R.id.valueColumn, balanceBuilder);
				bindIconView(powerBalanceRow, R.id.typeIcon, R.drawable.ic_meter_power_balance, 32);
				bindMeterColumn(powerBalanceRow, new int[]{1, 2, 3});
				bindSummaryClick(powerBalanceRow, R.string.infoMeterModePowerBalanceTitle, R.string.infoMeterModePowerBalanceMsg,
						R.drawable.ic_meter_power_balance);
				
				int ftPowerUnit = Prefs.loadPowerUnit(profileId, 1);
				params.powerMode = 1;
				ActivitySummary.SummaryValue ftPowerValue = MeterFormatter.formatPower(this, totals.getFtPower(), params, ftPowerUnit, false);
				params.powerMode = 2;
				ActivitySummary.SummaryValue specFtPowerValue = MeterFormatter.formatPower(this, totals.getFtPower(), params, 0, false);
				SpannableStringBuilder ftPowerBuilder = new SpannableStringBuilder();
				ftPowerBuilder.append(getSummaryText(ftPowerValue));
				ftPowerBuilder.append("\n");
				ftPowerBuilder.append(getSummaryText(specFtPowerValue));
				View ftPowerRow = findViewById(R.id.ftPowerRow);
				setColumnText(ftPowerRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 22));
				setColumnText(ftPowerRow, R.id.valueColumn, ftPowerBuilder);
				bindIconView(ftPowerRow, R.id.typeIcon, R.drawable.ic_meter_power_ft, 22);
				bindMeterColumn(ftPowerRow, new int[]{6});
				bindSummaryClick(ftPowerRow, R.string.infoMeterModeFuncThresholdPowerTitle, R.string.infoMeterModeFuncThresholdPowerMsg,
						R.drawable.ic_meter_power_ft);
				
				int activePowerUnit = Prefs.loadPowerUnit(profileId, 1);
				params.powerMode = 1;
				ActivitySummary.SummaryValue activePowerValue = MeterFormatter.formatPower(this, totals.getActivePower(), params, activePowerUnit, false);
				params.powerMode = 2;
				ActivitySummary.SummaryValue specActivePowerValue = MeterFormatter.formatPower(this, totals.getActivePower(), params, 0, false);
				SpannableStringBuilder activePowerBuilder = new SpannableStringBuilder();
				activePowerBuilder.append(getSummaryText(activePowerValue));
				activePowerBuilder.append("\n");
				activePowerBuilder.append(getSummaryText(specActivePowerValue));
				View activePowerRow = findViewById(R.id.activePowerRow);
				setColumnText(activePowerRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryActivePower));
				setColumnText(activePowerRow, R.id.valueColumn, activePowerBuilder);
				bindMeterColumn(activePowerRow, new int[]{2, 2});
				bindSummaryClick(activePowerRow, R.string.infoMeterModeAvgActivePowerTitle, R.string.infoMeterModeAvgActivePowerMsg, 0);
				
				ActivitySummary.SummaryValue maxKineticValue = MeterFormatter.formatKineticEnergy(this, totals.getMaxKineticEnergy());
				ActivitySummary.SummaryValue avgKineticValue = MeterFormatter.formatKineticEnergy(this, totals.getAvgKineticEnergy());
				
				if (Numbers.notAbove(totals.getMaxKineticEnergy(), totals.getAvgKineticEnergy()))
				{
					maxKineticValue.value = getPlaceholderText();
					maxKineticValue.markFormatted();
				}
				
				SpannableStringBuilder kineticBuilder = new SpannableStringBuilder();
				kineticBuilder.append(getSummaryText(maxKineticValue));
				kineticBuilder.append("\n");
				kineticBuilder.append(getSummaryText(avgKineticValue));
				View kinEnergyRow = findViewById(R.id.kinEnergyRow);
				setColumnText(kinEnergyRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 23));
				setColumnText(kinEnergyRow, R.id.valueColumn, kineticBuilder);
				bindIconView(kinEnergyRow, R.id.typeIcon, R.drawable.ic_meter_energy_kinetic, 23);
				bindMeterColumn(kinEnergyRow, new int[]{1, 2});
				bindSummaryClick(kinEnergyRow, R.string.infoMeterModeKineticEnergyTitle, R.string.infoMeterModeKineticEnergyMsg,
						R.drawable.ic_meter_energy_kinetic);
				
				int mechEnergyUnit = Prefs.loadEnergyUnit(profileId, settings.units.energy);
				// The mechanical work is scaled to a wear figure with a divisor that depends on
				// the energy unit: 1E09 for unit 4, 1E08 otherwise. For example, 5E07 with a unit
				// other than 4 gives 0.5. Invalid work stays invalid rather than being divided.
				double chainWear = Numbers.isValid(totals.getMechanicalWork())
						? totals.getMechanicalWork() / (mechEnergyUnit == 4 ? 1E09 : 1E08) : Numbers.invalid();
				ActivitySummary.SummaryValue mechWorkValue = MeterFormatter.formatEnergy(this, totals.getMechanicalWork(), mechEnergyUnit);
				ActivitySummary.SummaryValue chainWearValue = toWearValue(chainWear, 3);
				SpannableStringBuilder mechWorkBuilder = new SpannableStringBuilder();
				mechWorkBuilder.append(getSummaryText(mechWorkValue));
				View mechEnergyRow = findViewById(R.id.mechEnergyRow);
				setColumnText(mechEnergyRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryMechWork));
				setColumnText(mechEnergyRow, R.id.valueColumn, mechWorkBuilder);
				bindIconView(mechEnergyRow, R.id.typeIcon, R.drawable.ic_meter_mech_work, -1);
				bindMeterColumn(mechEnergyRow, new int[]{4});
				bindSummaryClick(mechEnergyRow, R.string.summaryMechWork, R.string.summaryMechWorkInfo, R.drawable.ic_meter_mech_work);
				
				View chainWearRow = findViewById(R.id.chainWearRow);
				setColumnText(chainWearRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryChainWear));
				setColumnText(chainWearRow, R.id.valueColumn, getSummaryText(chainWearValue));
				bindMeterColumn(chainWearRow, new int[]{6});
				bindSummaryClick(chainWearRow, R.string.summaryMechWork, R.string.summaryMechWorkInfo, R.drawable.ic_meter_mech_work);
				
				int brakingEnergyUnit = Prefs.loadEnergyUnit(profileId, settings.units.energy);
				int brakingPowerUnit = Prefs.loadPowerUnit(profileId, 1);
				params.powerMode = 1;
				// Average braking power is energy divided by braking time. It is computed only
				// when both are valid and the time is positive, so a zero time gives an invalid
				// value rather than infinity. For example, 6000 over 20 gives 300.
				double brakingPower = Numbers.areValid(totals.getBrakingEnergy(), totals.getBrakingTime()) && totals.getBrakingTime() > 0.0
						? totals.getBrakingEnergy() / totals.getBrakingTime() : Numbers.invalid();
				double brakePadWear;
				double maxBrakingPower;
				
				// Pad wear and peak braking power are both derived only when the braking energy is
				// valid. Otherwise both stay invalid and format as such.
				if (Numbers.isValid(totals.getBrakingEnergy()))
				{
					// The divisor depends on the energy unit: 5E09 for unit 4, 5E07 otherwise. For
					// example, 1E07 with a unit other than 4 gives 0.2.
					brakePadWear = totals.getBrakingEnergy() / (brakingEnergyUnit == 4 ? 5E09 : 5E07);
					// The peak braking power is taken from the minimum power and shown as its
					// magnitude. A minimum of −850 is shown as 850.
					maxBrakingPower = totals.getMinPower();
					
					if (Numbers.isValid(maxBrakingPower))
					{
						maxBrakingPower = Math.abs(maxBrakingPower);
					}
				}
				else
				{
					brakePadWear = Numbers.invalid();
					maxBrakingPower = Numbers.invalid();
				}
				
				ActivitySummary.SummaryValue brakingEnergyValue = MeterFormatter.formatEnergy(this, totals.getBrakingEnergy(), brakingEnergyUnit);
				ActivitySummary.SummaryValue brakePadWearValue = toWearValue(brakePadWear, 3);
				ActivitySummary.SummaryValue maxBrakingPowerValue = MeterFormatter.formatPower(this, maxBrakingPower, params, brakingPowerUnit, false);
				ActivitySummary.SummaryValue brakingPowerValue = MeterFormatter.formatPower(this, brakingPower, params, brakingPowerUnit, false);
				SpannableStringBuilder brakingBuilder = new SpannableStringBuilder();
				brakingBuilder.append(getSummaryText(brakingEnergyValue));
				brakingBuilder.append("\n");
				brakingBuilder.append(getSummaryText(maxBrakingPowerValue));
				brakingBuilder.append("\n");
				brakingBuilder.append(getSummaryText(brakingPowerValue));
				View brakingEnergyRow = findViewById(R.id.brakingEnergyRow);
				setColumnText(brakingEnergyRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 27));
				setColumnText(brakingEnergyRow, R.id.valueColumn, brakingBuilder);
				bindIconView(brakingEnergyRow, R.id.typeIcon, R.drawable.ic_meter_brake, 27);
				bindMeterColumn(brakingEnergyRow, new int[]{4, 1, 2});
				bindSummaryClick(brakingEnergyRow, R.string.summaryBraking, R.string.summaryBrakingInfo, R.drawable.ic_meter_brake);
				
				View brakePadWearRow = findViewById(R.id.brakePadWearRow);
				setColumnText(brakePadWearRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryBrakePadWear));
				setColumnText(brakePadWearRow, R.id.valueColumn, getSummaryText(brakePadWearValue));
				bindMeterColumn(brakePadWearRow, new int[]{6});
				bindSummaryClick(brakePadWearRow, R.string.summaryBraking, R.string.summaryBrakingInfo, R.drawable.ic_meter_brake);
				
				int climbPowerUnit = Prefs.loadPowerUnit(profileId, 1);
				params.powerMode = 1;
				ActivitySummary.SummaryValue maxClimbPowerValue = MeterFormatter.formatPower(this, totals.maxClimbPower, params, climbPowerUnit, true);
				ActivitySummary.SummaryValue minClimbPowerValue = MeterFormatter.formatPower(this, totals.minClimbPower, params, climbPowerUnit, true);
				SpannableStringBuilder climbPowerBuilder = new SpannableStringBuilder();
				climbPowerBuilder.append(getSummaryText(maxClimbPowerValue));
				climbPowerBuilder.append("\n");
				climbPowerBuilder.append(getSummaryText(minClimbPowerValue));
				View climbPowerRow = findViewById(R.id.climbPowerRow);
				setColumnText(climbPowerRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 15));
				setColumnText(climbPowerRow, R.id.valueColumn, climbPowerBuilder);
				bindIconView(climbPowerRow, R.id.typeIcon, R.drawable.ic_meter_power_climb, 15);
				bindMeterColumn(climbPowerRow, new int[]{1, 3});
				bindSummaryClick(climbPowerRow, R.string.infoMeterModeVerticalPowerTitle, R.string.infoMeterModeVerticalPowerMsg,
						R.drawable.ic_meter_power_climb);
				
				params.powerMode = 2;
				ActivitySummary.SummaryValue maxSpecClimbPowerValue = MeterFormatter.formatPower(this, totals.maxClimbPower, params, 0, true);
				ActivitySummary.SummaryValue minSpecClimbPowerValue = MeterFormatter.formatPower(this, totals.minClimbPower, params, 0, true);
				SpannableStringBuilder specClimbPowerBuilder = new SpannableStringBuilder();
				specClimbPowerBuilder.append(getSummaryText(maxSpecClimbPowerValue));
				specClimbPowerBuilder.append("\n");
				specClimbPowerBuilder.append(getSummaryText(minSpecClimbPowerValue));
				View specClimbPowerRow = findViewById(R.id.specClimbPowerRow);
				setColumnText(specClimbPowerRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summarySpecific));
				setColumnText(specClimbPowerRow, R.id.valueColumn, specClimbPowerBuilder);
				bindMeterColumn(specClimbPowerRow, new int[]{1, 3});
				bindSummaryClick(specClimbPowerRow, R.string.infoMeterModeVerticalPowerTitle, R.string.infoMeterModeVerticalPowerMsg,
						R.drawable.ic_meter_power_climb);
				
				bindSummaryClick(findViewById(R.id.powerSourceWeightTitle), R.string.powerSourceWeightTitle,
						R.string.powerSourceWeightInfo, 0);
				ViewUtils.setClickListener(findViewById(R.id.powerSourceWeightButton), new View.OnClickListener()
				{
					@Override
					public void onClick(View view1)
					{
						// The dialog receives the same params object that was mutated above, with
						// powerMode as last set in this method.
						ActivityTracks.showPowerSourceWeightDialog(ActivityTracks.this, profileId, track, params);
					}
				});
				
				int powerSourceWeight = params.powerSourceWeight;
				// Weight settings 1, 2 and 3 map to their own texts. Any other value, including 0
				// and out-of-range values, falls back to the text for 0.
				int powerSourceWeightTextId = powerSourceWeight != 1
						? powerSourceWeight != 2 ? powerSourceWeight != 3 ? R.string.powerSourceWeight_0 : R.string.powerSourceWeight_3
						: R.string.powerSourceWeight_2 : R.string.powerSourceWeight_1;
				ViewUtils.setTextResource((TextView) findViewById(R.id.powerSourceWeightText), powerSourceWeightTextId);
				
				ActivitySummary.SummaryValue maxHeartRateValue = MeterFormatter.formatHeartRate(this, totals.getMaxHeartRate());
				ActivitySummary.SummaryValue avgHeartRateValue = MeterFormatter.formatHeartRate(this, totals.getAvgHeartRate());
				
				if (Numbers.notAbove(totals.getMaxHeartRate(), totals.getAvgHeartRate()))
				{
					maxHeartRateValue.value = getPlaceholderText();
					maxHeartRateValue.markFormatted();
				}
				
				SpannableStringBuilder heartRateBuilder = new SpannableStringBuilder();
				heartRateBuilder.append(getSummaryText(maxHeartRateValue));
				heartRateBuilder.append("\n");
				heartRateBuilder.append(getSummaryText(avgHeartRateValue));
				View heartRateRow = findViewById(R.id.heartRateRow);
				setColumnText(heartRateRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 101));
				setColumnText(heartRateRow, R.id.valueColumn, heartRateBuilder);
				bindIconView(heartRateRow, R.id.typeIcon, R.drawable.ic_meter_heartrate, 101);
				bindMeterColumn(heartRateRow, new int[]{1, 2});
				bindSummaryClick(heartRateRow, R.string.infoMeterModeHeartRateTitle, R.string.infoMeterModeHeartRateMsg,
						R.drawable.ic_meter_heartrate);
				
				ActivitySummary.SummaryValue heartBeatsValue = MeterFormatter.formatHeartRate(this, totals.getHeartBeats());
				View heartBeatsRow = findViewById(R.id.heartBeatsRow);
				// The heart-beat total is formatted like a heart rate, but only its value text is
				// used, so no rate unit is shown.
				setColumnText(heartBeatsRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryHeartBeats));
				setColumnText(heartBeatsRow, R.id.valueColumn, toValueText(heartBeatsValue.value));
				bindMeterColumn(heartBeatsRow, new int[]{6});
				bindSummaryClick(heartBeatsRow, R.string.summaryHeartBeats, R.string.summaryHeartBeatsInfo, R.drawable.ic_meter_heartrate);
				
				ActivitySummary.SummaryValue maxCadenceValue = MeterFormatter.formatCadence(this, totals.getMaxCadence());
				ActivitySummary.SummaryValue avgCadenceValue = MeterFormatter.formatCadence(this, totals.getAvgCadence());
				
				if (Numbers.notAbove(totals.getMaxCadence(), totals.getAvgCadence()))
				{
					maxCadenceValue.value = getPlaceholderText();
					maxCadenceValue.markFormatted();
				}
				
				SpannableStringBuilder cadenceBuilder = new SpannableStringBuilder();
				cadenceBuilder.append(getSummaryText(maxCadenceValue));
				cadenceBuilder.append("\n");
				cadenceBuilder.append(getSummaryText(avgCadenceValue));
				View cadenceRow = findViewById(R.id.cadenceRow);
				setColumnText(cadenceRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 100));
				setColumnText(cadenceRow, R.id.valueColumn, cadenceBuilder);
				bindIconView(cadenceRow, R.id.typeIcon, R.drawable.ic_meter_cadence, 100);
				bindMeterColumn(cadenceRow, new int[]{1, 2});
				bindSummaryClick(cadenceRow, R.string.infoMeterModeCadenceTitle, R.string.infoMeterModeCadenceMsg,
						R.drawable.ic_meter_cadence);
				
				CharSequence cadenceStrokesText = MeterFormatter.formatCount(this, totals.getCadenceStrokes());
				View cadenceStrokesRow = findViewById(R.id.cadenceStrokesRow);
				setColumnText(cadenceStrokesRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryCadenceStrokes));
				setColumnText(cadenceStrokesRow, R.id.valueColumn, toValueText(cadenceStrokesText));
				bindMeterColumn(cadenceStrokesRow, new int[]{6});
				bindSummaryClick(cadenceStrokesRow, R.string.summaryCadenceStrokes, R.string.summaryCadenceStrokesInfo,
						R.drawable.ic_meter_cadence);
				
				ActivitySummary.SummaryValue maxGearRatioValue = MeterFormatter.formatGearRatio(this, totals.getMaxGearRatio());
				ActivitySummary.SummaryValue avgGearRatioValue = MeterFormatter.formatGearRatio(this, totals.getAvgGearRatio());
				ActivitySummary.SummaryValue minGearRatioValue = MeterFormatter.formatGearRatio(this, totals.getMinGearRatio());
				
				if (Numbers.notAbove(totals.getMaxGearRatio(), totals.getAvgGearRatio()))
				{
					maxGearRatioValue.value = getPlaceholderText();
					maxGearRatioValue.markFormatted();
				}
				
				SpannableStringBuilder gearRatioBuilder = new SpannableStringBuilder();
				gearRatioBuilder.append(getSummaryText(maxGearRatioValue));
				gearRatioBuilder.append("\n");
				gearRatioBuilder.append(getSummaryText(avgGearRatioValue));
				gearRatioBuilder.append("\n");
				gearRatioBuilder.append(getSummaryText(minGearRatioValue));
				View cadenceRatioRow = findViewById(R.id.cadenceRatioRow);
				setColumnText(cadenceRatioRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 102));
				setColumnText(cadenceRatioRow, R.id.valueColumn, gearRatioBuilder);
				bindIconView(cadenceRatioRow, R.id.typeIcon, R.drawable.ic_meter_gear_ratio, 102);
				bindMeterColumn(cadenceRatioRow, new int[]{1, 2, 3});
				bindSummaryClick(cadenceRatioRow, R.string.infoMeterModeGearRatioTitle, R.string.infoMeterModeGearRatioMsg,
						R.drawable.ic_meter_gear_ratio);
				
				ActivitySummary.SummaryValue maxStepCadenceValue = MeterFormatter.formatCadence(this, totals.getMaxStepCadence());
				ActivitySummary.SummaryValue avgStepCadenceValue = MeterFormatter.formatCadence(this, totals.getAvgStepCadence());
				
				if (Numbers.notAbove(totals.getMaxStepCadence(), totals.getAvgStepCadence()))
				{
					maxStepCadenceValue.value = getPlaceholderText();
					maxStepCadenceValue.markFormatted();
				}
				
				SpannableStringBuilder stepCadenceBuilder = new SpannableStringBuilder();
				stepCadenceBuilder.append(getSummaryText(maxStepCadenceValue));
				stepCadenceBuilder.append("\n");
				stepCadenceBuilder.append(getSummaryText(avgStepCadenceValue));
				View stepCadenceRow = findViewById(R.id.stepCadenceRow);
				setColumnText(stepCadenceRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 104));
				setColumnText(stepCadenceRow, R.id.valueColumn, stepCadenceBuilder);
				bindMeterColumn(stepCadenceRow, new int[]{1, 2});
				bindSummaryClick(stepCadenceRow, R.string.infoMeterModeStepCadenceTitle, R.string.infoMeterModeStepCadenceMsg,
						R.drawable.ic_meter_steps_cadence);
				
				CharSequence stepCountText = MeterFormatter.formatCount(this, totals.getStepCount());
				View stepCountRow = findViewById(R.id.stepCountRow);
				setColumnText(stepCountRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 103));
				setColumnText(stepCountRow, R.id.valueColumn, toValueText(stepCountText));
				bindIconView(stepCountRow, R.id.typeIcon, R.drawable.ic_meter_steps, 103);
				bindMeterColumn(stepCountRow, new int[]{6});
				bindSummaryClick(stepCountRow, R.string.infoMeterModeStepCountTitle, R.string.infoMeterModeStepCountMsg,
						R.drawable.ic_meter_steps);
				
				ActivitySummary.SummaryValue maxAccelValue = MeterFormatter.formatAcceleration(this, totals.maxAcceleration);
				ActivitySummary.SummaryValue minAccelValue = MeterFormatter.formatAcceleration(this, totals.minAcceleration);
				SpannableStringBuilder accelBuilder = new SpannableStringBuilder();
				accelBuilder.append(getSummaryText(maxAccelValue));
				accelBuilder.append("\n");
				accelBuilder.append(getSummaryText(minAccelValue));
				View accelRow = findViewById(R.id.accelRow);
				setColumnText(accelRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 8));
				setColumnText(accelRow, R.id.valueColumn, accelBuilder);
				bindIconView(accelRow, R.id.typeIcon, R.drawable.ic_meter_acceleration, 8);
				bindMeterColumn(accelRow, new int[]{1, 3});
				bindSummaryClick(accelRow, R.string.infoMeterModeAccelerationTitle, R.string.infoMeterModeAccelerationMsg,
						R.drawable.ic_meter_acceleration);
				
				ActivitySummary.SummaryValue maxPaceValue = MeterFormatter.formatPace(this, totals.maxSpeed, true, false);
				ActivitySummary.SummaryValue avgPaceValue = MeterFormatter.formatPace(this, totals.getAvgSpeed(), true, false);
				
				if (Numbers.notAbove(totals.maxSpeed, totals.getAvgSpeed()))
				{
					maxPaceValue.value = getPlaceholderText();
					maxPaceValue.markFormatted();
				}
				
				SpannableStringBuilder paceBuilder = new SpannableStringBuilder();
				paceBuilder.append(getSummaryText(maxPaceValue));
				paceBuilder.append("\n");
				paceBuilder.append(getSummaryText(avgPaceValue));
				View paceRow = findViewById(R.id.paceRow);
				setColumnText(paceRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 7));
				setColumnText(paceRow, R.id.valueColumn, paceBuilder);
				bindIconView(paceRow, R.id.typeIcon, R.drawable.ic_meter_pace, 7);
				bindMeterColumn(paceRow, new int[]{1, 2});
				bindSummaryClick(paceRow, R.string.infoMeterModePaceTitle, R.string.infoMeterModePaceMsg, R.drawable.ic_meter_pace);
				
				// The efficacy value comes from the totals as a whole and is shown as a
				// percentage.
				ActivitySummary.SummaryValue efficacyValue = MeterFormatter.formatPercent(AppUtils.computeEfficacy(totals));
				View efficacyRow = findViewById(R.id.efficacyRow);
				setColumnText(efficacyRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 17));
				setColumnText(efficacyRow, R.id.valueColumn, getSummaryText(efficacyValue));
				bindIconView(efficacyRow, R.id.typeIcon, R.drawable.ic_meter_efficacy, 17);
				bindMeterColumn(efficacyRow, new int[]{6});
				bindSummaryClick(efficacyRow, R.string.infoMeterModeEfficacyTitle, R.string.infoMeterModeEfficacyMsg,
						R.drawable.ic_meter_efficacy);
				
				ActivitySummary.SummaryValue maxTemperatureValue = MeterFormatter.formatTemperature(this, totals.getMaxTemperature());
				ActivitySummary.SummaryValue minTemperatureValue = MeterFormatter.formatTemperature(this, totals.getMinTemperature());
				SpannableStringBuilder temperatureBuilder = new SpannableStringBuilder();
				temperatureBuilder.append(getSummaryText(maxTemperatureValue));
				temperatureBuilder.append("\n");
				temperatureBuilder.append(getSummaryText(minTemperatureValue));
				View temperatureRow = findViewById(R.id.temperatureRow);
				setColumnText(temperatureRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 20));
				setColumnText(temperatureRow, R.id.valueColumn, temperatureBuilder);
				bindIconView(temperatureRow, R.id.typeIcon, R.drawable.ic_meter_temperature, 20);
				bindMeterColumn(temperatureRow, new int[]{1, 3});
				bindSummaryClick(temperatureRow, R.string.infoMeterModeTemperatureTitle, R.string.infoMeterModeTemperatureMsg,
						R.drawable.ic_meter_temperature);
				
				ActivitySummary.SummaryValue maxPressureValue = MeterFormatter.formatPressure(this, totals.getMaxPressure());
				ActivitySummary.SummaryValue minPressureValue = MeterFormatter.formatPressure(this, totals.getMinPressure());
				SpannableStringBuilder pressureBuilder = new SpannableStringBuilder();
				pressureBuilder.append(getSummaryText(maxPressureValue));
				pressureBuilder.append("\n");
				pressureBuilder.append(getSummaryText(minPressureValue));
				View pressureRow = findViewById(R.id.pressureRow);
				setColumnText(pressureRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 21));
				setColumnText(pressureRow, R.id.valueColumn, pressureBuilder);
				bindIconView(pressureRow, R.id.typeIcon, R.drawable.ic_meter_pressure, 21);
				bindMeterColumn(pressureRow, new int[]{1, 3});
				bindSummaryClick(pressureRow, R.string.infoMeterModePressureTitle, R.string.infoMeterModePressureMsg,
						R.drawable.ic_meter_pressure);
				
				ActivitySummary.SummaryValue maxHumidityValue = MeterFormatter.formatHumidity(this, totals.getMaxHumidity());
				ActivitySummary.SummaryValue minHumidityValue = MeterFormatter.formatHumidity(this, totals.getMinHumidity());
				SpannableStringBuilder humidityBuilder = new SpannableStringBuilder();
				humidityBuilder.append(getSummaryText(maxHumidityValue));
				humidityBuilder.append("\n");
				humidityBuilder.append(getSummaryText(minHumidityValue));
				View humidityRow = findViewById(R.id.humidityRow);
				setColumnText(humidityRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 24));
				setColumnText(humidityRow, R.id.valueColumn, humidityBuilder);
				bindIconView(humidityRow, R.id.typeIcon, R.drawable.ic_meter_humidity, 24);
				bindMeterColumn(humidityRow, new int[]{1, 3});
				bindSummaryClick(humidityRow, R.string.infoMeterModeHumidityTitle, R.string.infoMeterModeHumidityMsg,
						R.drawable.ic_meter_humidity);
				
				// The displacement row shows a single value, unlike the min/max rows around it.
				double displacement = totals.getDisplacement();
				SpannableStringBuilder displacementBuilder = new SpannableStringBuilder();
				displacementBuilder.append(getSummaryText(MeterFormatter.formatDisplacement(this, displacement, false)));
				View displacementRow = findViewById(R.id.displacementRow);
				setColumnText(displacementRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 105));
				setColumnText(displacementRow, R.id.valueColumn, displacementBuilder);
				bindIconView(displacementRow, R.id.typeIcon, R.drawable.ic_meter_displacement, 105);
				bindMeterColumn(displacementRow, new int[]{1});
				bindSummaryClick(displacementRow, R.string.infoMeterModeRadiusTitle, R.string.infoMeterModeRadiusMsg,
						R.drawable.ic_meter_displacement);
				
				ActivitySummary.SummaryValue wriggleValue = MeterFormatter.formatWriggle(this, totals.getWriggle());
				View wriggleRow = findViewById(R.id.wriggleRow);
				setColumnText(wriggleRow, R.id.typeColumn, MeterHelper.getMeterModeTitle(context, 41));
				setColumnText(wriggleRow, R.id.valueColumn, getSummaryText(wriggleValue));
				bindIconView(wriggleRow, R.id.typeIcon, R.drawable.ic_meter_wriggle, 41);
				bindMeterColumn(wriggleRow, new int[]{6});
				bindSummaryClick(wriggleRow, R.string.infoMeterModeWriggleTitle, R.string.infoMeterModeWriggleMsg,
						R.drawable.ic_meter_wriggle);
				
				String locIntervalText;
				String locIntervalUnit;
				
				// The average location interval is the moving time divided by the number of
				// locations. 3600 s over 1800 locations gives 2 s. A count of zero shows the
				// placeholder and no unit, so it never divides by zero.
				if (totals.locationCount > 0L)
				{
					locIntervalText = MyUtils.formatDecimal(totals.getMovingTime() / totals.locationCount, 3);
					locIntervalUnit = AppUtils.getCachedString(R.string.unitTimeSecond);
				}
				else
				{
					locIntervalText = getPlaceholderText();
					locIntervalUnit = null;
				}
				
				CharSequence locIntervalSummary = getSummaryText(new ActivitySummary.SummaryValue(locIntervalText, locIntervalUnit));
				View locIntervalRow = findViewById(R.id.locIntervalRow);
				setColumnText(locIntervalRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryLocationInterval));
				setColumnText(locIntervalRow, R.id.valueColumn, locIntervalSummary);
				bindIconView(locIntervalRow, R.id.typeIcon, R.drawable.ic_meter_loc_interval, -1);
				bindMeterColumn(locIntervalRow, new int[]{2});
				bindSummaryClick(locIntervalRow, R.string.summaryLocationInterval, R.string.summaryLocationIntervalInfo,
						R.drawable.ic_meter_loc_interval);
				
				// A count of zero or less is shown as the placeholder rather than "0". The next
				// two counts follow the same rule.
				String restartsText = totals.restartCount > 0L ? MyUtils.formatLong(totals.restartCount) : getPlaceholderText();
				CharSequence restartsSummary = getSummaryText(new ActivitySummary.SummaryValue(restartsText, null));
				View rebootsRow = findViewById(R.id.rebootsRow);
				setColumnText(rebootsRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDeviceRestartsCount));
				setColumnText(rebootsRow, R.id.valueColumn, restartsSummary);
				bindIconView(rebootsRow, R.id.typeIcon, R.drawable.ic_meter_onoff, -1);
				bindMeterColumn(rebootsRow, new int[]{6});
				bindSummaryClick(rebootsRow, R.string.summaryDeviceRestartsCount, R.string.summaryDeviceRestartsCountInfo,
						R.drawable.ic_meter_onoff);
				
				String autoPausesText = totals.autoPauseCount > 0L ? MyUtils.formatLong(totals.autoPauseCount) : getPlaceholderText();
				CharSequence autoPausesSummary = getSummaryText(new ActivitySummary.SummaryValue(autoPausesText, null));
				View autopausesRow = findViewById(R.id.autopausesRow);
				setColumnText(autopausesRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDeviceAutoPauseCount));
				setColumnText(autopausesRow, R.id.valueColumn, autoPausesSummary);
				bindIconView(autopausesRow, R.id.typeIcon, R.drawable.ic_meter_pause, -1);
				bindMeterColumn(autopausesRow, new int[]{6});
				bindSummaryClick(autopausesRow, R.string.summaryDeviceAutoPauseCount, R.string.summaryDeviceAutoPauseCountInfo,
						R.drawable.ic_meter_pause);
				
				String inaccurateZonesText = totals.inaccurateZoneCount > 0L ? MyUtils.formatLong(totals.inaccurateZoneCount) : getPlaceholderText();
				CharSequence inaccurateZonesSummary = getSummaryText(new ActivitySummary.SummaryValue(inaccurateZonesText, null));
				View inaccurateLocZonesRow = findViewById(R.id.inaccurateLocZonesRow);
				setColumnText(inaccurateLocZonesRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryInaccurateLocationZoneCount));
				setColumnText(inaccurateLocZonesRow, R.id.valueColumn, inaccurateZonesSummary);
				bindIconView(inaccurateLocZonesRow, R.id.typeIcon, R.drawable.ic_gnss_off, -1);
				bindMeterColumn(inaccurateLocZonesRow, new int[]{6});
				bindSummaryClick(inaccurateLocZonesRow, R.string.summaryInaccurateLocationZoneCount, R.string.summaryInaccurateLocationZoneCountInfo,
						R.drawable.ic_gnss_off);
				
				setColumnText(findViewById(R.id.chartsHeaderRow), R.id.headerTitle, AppUtils.getCachedString(R.string.chartsTitle));
				setColumnText(findViewById(R.id.paramsHeaderRow), R.id.headerTitle, AppUtils.getCachedString(R.string.summaryEnergyParams));
				
				ActivitySummary.SummaryValue totalWeightValue = MeterFormatter.formatWeight(this, params.totalWeight);
				View totalWeightRow = findViewById(R.id.totalWeightRow);
				setColumnText(totalWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryTotalWeight));
				setColumnText(totalWeightRow, R.id.valueColumn, getSummaryText(totalWeightValue));
				bindSummaryClick(totalWeightRow, R.string.summaryTotalWeight, R.string.summaryTotalWeightInfo, 0);
				
				ActivitySummary.SummaryValue driverWeightValue = MeterFormatter.formatWeight(this, params.driverWeight);
				View driverWeightRow = findViewById(R.id.driverWeightRow);
				setColumnText(driverWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDriverWeight));
				setColumnText(driverWeightRow, R.id.valueColumn, getSummaryText(driverWeightValue));
				bindSummaryClick(driverWeightRow, R.string.summaryDriverWeight, R.string.summaryDriverWeightInfo, 0);
				
				ActivitySummary.SummaryValue vehicleWeightValue = MeterFormatter.formatWeight(this, params.vehicleWeight);
				View vehicleWeightRow = findViewById(R.id.vehicleWeightRow);
				setColumnText(vehicleWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryVehicleWeight));
				setColumnText(vehicleWeightRow, R.id.valueColumn, getSummaryText(vehicleWeightValue));
				bindSummaryClick(vehicleWeightRow, R.string.summaryVehicleWeight, R.string.summaryVehicleWeightInfo, 0);
				
				ActivitySummary.SummaryValue wheelsWeightValue = MeterFormatter.formatWeight(this, params.wheelsWeight);
				View wheelsWeightRow = findViewById(R.id.wheelsWeightRow);
				setColumnText(wheelsWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryWheelsWeight));
				setColumnText(wheelsWeightRow, R.id.valueColumn, getSummaryText(wheelsWeightValue));
				bindSummaryClick(wheelsWeightRow, R.string.summaryWheelsWeight, R.string.summaryWheelsWeightInfo, 0);
				
				ActivitySummary.SummaryValue efficiencyValue = MeterFormatter.formatPercent(params.efficiency);
				View efficiencyRow = findViewById(R.id.efficiencyRow);
				setColumnText(efficiencyRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryEfficiency));
				setColumnText(efficiencyRow, R.id.valueColumn, getSummaryText(efficiencyValue));
				bindSummaryClick(efficiencyRow, R.string.summaryEfficiency, R.string.summaryEfficiencyInfo, 0);
				
				ActivitySummary.SummaryValue basalRateValue = MeterFormatter.formatBasalRate(this, params.basalRate);
				View bmrRow = findViewById(R.id.bmrRow);
				setColumnText(bmrRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryBasalMetabolicRate));
				setColumnText(bmrRow, R.id.valueColumn, getSummaryText(basalRateValue));
				bindSummaryClick(bmrRow, R.string.summaryBasalMetabolicRate, R.string.summaryBasalMetabolicRateInfo, 0);
				
				ActivitySummary.SummaryValue dragAreaValue = MeterFormatter.formatDragArea(this, params.dragArea);
				View dragAreaRow = findViewById(R.id.dragAreaRow);
				setColumnText(dragAreaRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDragArea));
				setColumnText(dragAreaRow, R.id.valueColumn, getSummaryText(dragAreaValue));
				bindSummaryClick(dragAreaRow, R.string.summaryDragArea, R.string.summaryDragAreaInfo, 0);
				
				ActivitySummary.SummaryValue rollResistValue = MeterFormatter.formatRollingResistance(params.rollResistance);
				View rollResistRow = findViewById(R.id.rollResistRow);
				setColumnText(rollResistRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryRollResistCoef));
				setColumnText(rollResistRow, R.id.valueColumn, getSummaryText(rollResistValue));
				bindSummaryClick(rollResistRow, R.string.summaryRollResistCoef, R.string.summaryRollResistCoefInfo, 0);
				
				View rollResistAvgRow = findViewById(R.id.rollResistAvgRow);
				double avgRollResistance = totals.getAvgRollResistance();
				
				// The average is shown only when it differs from the configured coefficient
				if (Numbers.isValid(avgRollResistance) && Double.compare(avgRollResistance, params.rollResistance) != 0)
				{
					// The average is formatted like the configured coefficient, so the two rows
					// can be compared directly.
					ActivitySummary.SummaryValue avgRollResistValue = MeterFormatter.formatRollingResistance(avgRollResistance);
					setColumnText(rollResistAvgRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryRollResistCoefAverage));
					setColumnText(rollResistAvgRow, R.id.valueColumn, getSummaryText(avgRollResistValue));
					bindSummaryClick(rollResistAvgRow, R.string.summaryRollResistCoefAverage, R.string.summaryRollResistCoefAverageInfo, 0);
					ViewUtils.setVisible(rollResistAvgRow, true);
				}
				else
				{
					ViewUtils.setVisible(rollResistAvgRow, false);
				}
				
				// Only the cloud section follows. The early return skips its rows entirely when
				// the track has no uploads, and the whole table is hidden.
				if (!TrackInfo.hasCloudUploads(track))
				{
					ViewUtils.setVisible(findViewById(R.id.servicesTable), false);
					return;
				}
				
				ViewUtils.setVisible(findViewById(R.id.servicesTable), true);
				setColumnText(findViewById(R.id.servicesHeaderRow), R.id.headerTitle, AppUtils.getCachedString(R.string.cloudAccountsTitle));
				
				View googleFitRow = findViewById(R.id.googleFitRow);
				
				// Each service row is shown only when the track holds an id for that service.
				// Otherwise it is hidden, so a row set for an earlier track does not stay visible.
				if (track.googleFitId != null)
				{
					bindIconView(googleFitRow, R.id.typeIcon, R.drawable.google_fit_symbol, -1);
					setColumnText(googleFitRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountGoogleFit));
					ViewUtils.setVisible(googleFitRow, true);
				}
				else
				{
					ViewUtils.setVisible(googleFitRow, false);
				}
				
				View stravaRow = findViewById(R.id.stravaRow);
				
				if (track.stravaId != null)
				{
					bindIconView(stravaRow, R.id.typeIcon, R.drawable.strava_symbol, -1);
					setColumnText(stravaRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountStrava));
					ViewUtils.setVisible(stravaRow, true);
				}
				else
				{
					ViewUtils.setVisible(stravaRow, false);
				}
				
				View veloHeroRow = findViewById(R.id.veloHeroRow);
				
				if (track.veloHeroId != null)
				{
					bindIconView(veloHeroRow, R.id.typeIcon, R.drawable.velohero_symbol, -1);
					setColumnText(veloHeroRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountVeloHero));
					ViewUtils.setVisible(veloHeroRow, true);
				}
				else
				{
					ViewUtils.setVisible(veloHeroRow, false);
				}
				
				View facebookRow = findViewById(R.id.facebookRow);
				
				if (track.facebookId != null)
				{
					bindIconView(facebookRow, R.id.typeIcon, R.drawable.facebook_symbol, -1);
					setColumnText(facebookRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountFacebook));
					ViewUtils.setVisible(facebookRow, true);
					// This is the final step, so the return only skips hiding this row.
					return;
				}
				
				ViewUtils.setVisible(facebookRow, false);
			}
		}
	}
}
