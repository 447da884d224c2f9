/*
 * Draws one dashboard meter: a large value with units, two side values with icons, an optional
 * trend chart of recent samples, or, in mode 110, media text with three buttons. refresh runs the
 * inner MeterUpdater, which builds a ComplicationSnapshot for the current mode and feeds
 * synchronized setters that update TextState and relayout or reload only what changed. refreshAll
 * rebuilds the geometry in LayoutState after a size or toggle change, and a later posted step
 * reloads the icons, whose sizes come from that geometry. onDraw draws nothing until the first
 * full layout; menus, clicks and JSON change or persist the mode and display flags.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import app.color.ColorInterpolator;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.grouping.Clusterer;
import app.grouping.ScoreFunction;
import app.layout.BaseCellView;
import app.layout.GpsAwareActivity;
import app.layout.Identifiable;
import app.layout.ScreenMode;
import app.layout.ThemedCellView;
import app.log.DebugLog;
import app.meter.ComplicationHost;
import app.meter.ComplicationSnapshot;
import app.meter.MeterConfig;
import app.meter.MeterFormatter;
import app.meter.MeterHelper;
import app.prefs.Prefs;
import app.integral.Smoothing;
import app.integral.SampleHistory;
import app.tracking.DisplayController;
import app.tracking.MediaSessionHandler;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.FontLoader;
import app.util.UnitPace;
import app.ui.BitmapUtils;
import app.ui.ViewUtils;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.MeterPropertiesDialog;
import com.dorvero.urbanbiker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lib.sublimis.ui.AutoSizeTextView;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

/**
 * Most fields are volatile, and the setters that change text, icons or chart range are
 * synchronized on the view, so that values written by the updater and the posted layout steps are
 * seen by onDraw and the touch handler.
 */
public class MeterView extends ThemedCellView {
	/**
	 * Chart window bounds in nanoseconds: setChartTimeInterval clamps into 5 to 15 minutes and
	 * each meter starts at 10, so a request for 20 minutes becomes 15 and one for 1 minute becomes
	 * 5.
	 */
	private static final long				minChartInterval				= UnitConverter
			.minutesToNanos(5.0);
	private static final long				defaultChartInterval			= UnitConverter
			.minutesToNanos(10.0);
	private static final long				maxChartInterval				= UnitConverter
			.minutesToNanos(15.0);

	/**
	 * Shared by all meters; init fills it on the first construction, and its synchronized flag
	 * keeps later meters from filling it again.
	 */
	private static final SizeRatios			sizeRatios						= new SizeRatios();
	/**
	 * One delayed task shared by every meter: runMeterAction schedules it with a mode as argument,
	 * and when it runs it reads that argument back and shows the mode's name through
	 * TrackingManager.showErrorText.
	 */
	private static final MyUtils.DelayedTask	updateTask					= new MyUtils.DelayedTask(new Runnable() {
																				@Override
																				public void run() {
																					int meterMode = MeterView.updateTask
																							.getArgument();
																					// -1 is the no-mode value, the same start value
																					// meterMode has, so nothing is shown for it; an
																					// empty name is skipped as well.
																					if (meterMode != -1) {
																						String message = MeterHelper
																								.getModeName(App.getAppContext(),
																										meterMode);
																						if (MyUtils.isNotEmpty(message)) {
																							TrackingManager.showErrorText(message);
																						}
																					}
																				}
																			});

	private final Context					context;
	private final Resources					resources;

	private final int						refreshIntervalMs;

	/**
	 * Last size from onSizeChanged; 100 by 100 until onSizeChanged first runs.
	 */
	private volatile int					viewWidth						= 100;
	private volatile int					viewHeight						= 100;

	/**
	 * Base spacing used throughout the layout, 7% of the shorter side: a 700 by 100 cell gets
	 * min(49, 7) = 7 pixels.
	 */
	private volatile float					unitPadding						= 1.0f;

	private volatile String					typefaceName					= null;

	/**
	 * Read by drawMeter to decide whether the small upper-right icon is drawn; MeterUpdater sets
	 * it from MeterFormatter.isMeterAvailable for the current mode on every pass.
	 */
	private volatile boolean				sensory							= false;

	/**
	 * Colours last passed to setColorsFull: themeId is the background style, primaryColor the
	 * value colour and secondaryColor the outline colour; the icon loaders tint new drawables with
	 * the last two.
	 */
	private volatile int					themeId							= 0;
	private volatile int					primaryColor					= 0;
	private volatile int					secondaryColor					= 0;

	/**
	 * Current meter mode id, -1 until initPaints sets mode 1; 110 selects the media layout in
	 * drawMeter and the touch handler.
	 */
	private volatile int					meterMode						= -1;
	/**
	 * When false, a click in the Main screen cycles to the next allowed mode instead of running
	 * the meter action.
	 */
	private volatile boolean				modeLocked						= true;

	private volatile boolean				drawValue						= true;
	private volatile boolean				drawChart						= true;
	private volatile boolean				drawSubValues					= true;
	private volatile boolean				drawIcon						= true;
	/**
	 * Width of the chart's time window in nanoseconds, kept inside the bounds by
	 * setChartTimeInterval and passed to both the chart range and the sample query.
	 */
	private volatile long					chartTimeInterval				= defaultChartInterval;
	private volatile boolean				clockSeconds					= true;													// Show seconds in clock by default

	/**
	 * Per-meter set of enabled modes, consulted by nextMode and the mode menu and saved under
	 * ModePrefs.
	 */
	private final MeterConfig				meterPrefs						= new MeterConfig();

	private final TextState					textState						= new TextState();
	private final LayoutState				layoutState						= new LayoutState();
	private final IconState					iconState						= new IconState();

	private final BitmapCache				bitmapCache						= BitmapCache.getInstance();
	private final MeterUpdater				meterUpdater;
	/**
	 * Installed on the canvas while a non-media meter is drawn; it turns the anti-alias flag on
	 * for every paint, and drawMeter puts the previous filter back afterwards.
	 */
	private final PaintFlagsDrawFilter		drawFilter						= new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);

	/**
	 * Scratch boxes for the text-fitting calls: tempRect holds the box the text must fit, and
	 * measureRect receives the measured bounds that layoutValue and layoutModeText read back.
	 */
	private final RectF						tempRect						= new RectF();

	private final RectF						measureRect						= new RectF();

	// Paints
	private volatile Paint					valuePaint						= null;
	/**
	 * Chart paints: valuePaint strokes the data line, chartPaint the dashed frame and
	 * subChartPaint the zero line; each outline paint is a copy drawn underneath in the outline
	 * colour. computePositions sets all stroke widths.
	 */
	private volatile Paint					chartPaint						= null;
	private volatile Paint					subChartPaint					= null;
	private volatile Paint					outlinePaint					= null;
	private volatile Paint					outlineChartPaint				= null;
	private volatile Paint					outlineSubChartPaint			= null;

	/**
	 * Time of the last completed draw; updateChartRange leaves the chart range alone while this is
	 * more recent than its delay.
	 */
	private volatile long					lastDrawTime					= Long.MIN_VALUE;

	// State
	private volatile boolean				longPressed						= false;


	/**
	 * The fields are set before initPaints, because initPaints sets the first mode and posts a
	 * refresh that uses resources, context and meterUpdater.
	 */
	public MeterView(Context context) {
		super(context);

		this.refreshIntervalMs = 1000;

		this.context = context;
		resources = BitmapCache.getResources2(context);

		meterUpdater = new MeterUpdater(context);

		initPaints(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawMeter(canvas);
	}

	/**
	 * Stores the new size, derives the padding again and posts a full relayout; without the post,
	 * positions computed for the old size would stay in LayoutState.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		viewWidth = width;
		viewHeight = height;

		// The smaller of the two products decides, so a wide, low cell is padded by its height.
		unitPadding = Math.min(viewWidth * sizeRatios.paddingRatio, viewHeight * sizeRatios.paddingRatio);

		postRefresh();
	}

	/**
	 * Each display toggle flips one flag and posts a full relayout, since the value, chart and
	 * label boxes all depend on which parts are visible.
	 */
	public void toggleValue() {
		setDrawValue(!isDrawValue());

		refreshView();
	}

	public void toggleChart() {
		setDrawChart(!isDrawChart());

		refreshView();
	}

	public void toggleSubValues() {
		setDrawSubValues(!isDrawSubValues());

		refreshView();
	}

	public void toggleIcon() {
		setDrawIcon(!isDrawIcon());

		refreshView();
	}

	/**
	 * Only flips the flag: the lock changes what a click does, not the layout, so no refresh is
	 * posted.
	 */
	public void toggleModeLock() {
		setModeLocked(!isModeLocked());
	}

	/**
	 * Builds a popup whose entries depend on the screen mode and the meter mode, then routes the
	 * chosen item through the listener below and finally handleMenuItem. Mode-specific entries go
	 * into an Advanced submenu with id 55 that is created at most once: in the Main screen it
	 * always exists, elsewhere only when a mode needs it. Any exception while building or showing
	 * is logged and no menu appears.
	 */
	public void showContextMenu(View view) {
		try {
			final int mode = getMeterMode();
			MeterConfig modeConfig = getMeterPrefs();
			boolean modeLocked = isModeLocked();
			boolean drawValue = isDrawValue();
			boolean drawChart = isDrawChart();
			boolean drawSubValues = isDrawSubValues();

			PopupMenu popup = new PopupMenu(context, view);

			ViewUtils.enableForceShowIcon(popup);

			Menu menu = popup.getMenu();

			if (null != menu) {
				MenuItem menuItem = null;
				Menu submenu = null;

				// Falls back to Overview when the host is not a GpsAwareActivity, which hides
				// every Main-only entry.
				ScreenMode domainMode = getDomain();

				if (ScreenMode.Main == domainMode) {
					addModeItems(menu, modeConfig, mode, false);

					BaseCellView.addLayoutMenu(menu, context, this);
				}

				if (ScreenMode.Main == domainMode) {
					submenu = menu.addSubMenu(Menu.NONE, 55, Menu.NONE, R.string.menuAdvanced)
							.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));

					menuItem = submenu.add(Menu.NONE, 2, Menu.NONE, R.string.menuMeterLock);
					menuItem.setCheckable(true).setChecked(modeLocked);
					menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_lock));

					menuItem = submenu.add(Menu.NONE, 16, Menu.NONE, R.string.menuMeterLockAll);
					menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_lock_all));
				}

				// Modes 14, 15, 19 and 32 get the power-mode toggle (id 7).
				switch (mode) {
					case 14:
					case 15:
					case 19:
					case 32: {
						if (null == submenu) {
							submenu = menu.addSubMenu(Menu.NONE, 55, Menu.NONE, R.string.menuAdvanced)
									.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));
						}

						menuItem = submenu.add(Menu.NONE, 7, Menu.NONE, R.string.menuMeterPowerMode);
						menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_toggle));

						break;
					}
					default:
						break;
				}

				// Modes 13, 14, 15, 17, 19 and 32 get a shortcut to the power parameter settings
				// (id 8).
				switch (mode) {
					case 13:
					case 14:
					case 15:
					case 17:
					case 19:
					case 32: {
						if (null == submenu) {
							submenu = menu.addSubMenu(Menu.NONE, 55, Menu.NONE, R.string.menuAdvanced)
									.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));
						}

						menuItem = submenu.add(Menu.NONE, 8, Menu.NONE, R.string.menuMeterParameters);
						menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_parameters));

						break;
					}
					default:
						break;
				}

				// These are exactly the modes that resetMinMax acts on, so the reset entry (id 6)
				// only appears where it clears something.
				switch (mode) {
					case 1:
					case 2:
					case 7:
					case 8:
					case 23:
					case 24:
					case 32:
					case 104:
					case 105:
					case 14:
					case 15:
					case 16:
					case 18:
					case 19:
					case 20:
					case 21:
					case 100:
					case 101:
					case 102: {
						if (null == submenu) {
							submenu = menu.addSubMenu(Menu.NONE, 55, Menu.NONE, R.string.menuAdvanced)
									.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));
						}

						menuItem = submenu.add(Menu.NONE, 6, Menu.NONE, R.string.menuMeterResetMinMax);
						menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_clear));

						break;
					}
					default:
						break;
				}

				// Mode 31 alone gets a checkable show-seconds entry that mirrors clockSeconds.
				if (31 == mode) {
					menuItem = menu.add(Menu.NONE, 5, Menu.NONE, R.string.menuMeterClockShowSeconds);
					menuItem.setCheckable(true).setChecked(isClockSeconds());
					menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_clock));
				}

				// The value and chart toggles are offered only when RideTracker reports a chart
				// for this mode.
				if (ScreenMode.Main == domainMode) {
					if (hasChart()) {
						menuItem = menu.add(Menu.NONE, 40, Menu.NONE, R.string.menuMeterShowValue);
						menuItem.setCheckable(true).setChecked(drawValue);
						menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_numbers));

						menuItem = menu.add(Menu.NONE, 41, Menu.NONE, R.string.menuMeterShowChart);
						menuItem.setCheckable(true).setChecked(drawChart);
						menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_trendline));
					}

					menuItem = menu.add(Menu.NONE, 80, Menu.NONE, R.string.menuProperties);
					menuItem.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));
				}

				// The info entry is added in every screen mode.
				menu.add(Menu.NONE, 18, Menu.NONE, R.string.menuInfo).setIcon(
						TrackingManager.getTintedDrawable(context, R.drawable.ic_info));

			}

			// Also handles ids 42, 57, 71 to 75, 77 and 82 to 85, which are not added in this
			// method. Cases that return true end the handling; cases 82 to 85 break and still
			// reach handleMenuItem.
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final int id = item.getItemId();

					switch (id) {
						case 2: {
							toggleModeLock();

							return true;
						}
						case 16: {
							notifyHostChanged();

							return true;
						}
						case 18: {
							ActivitySummary.showMeterModeInfo(context, mode);

							return true;
						}
						case 57: {
							confirmRemoveEntry(context, getUuid());

							return true;
						}
						case 77: {
							confirmRemoveRecButton(context);

							return true;
						}
						case 80: {
							showInfoDialog((Activity) context, MeterView.this);

							return true;
						}
						case 5: {
							toggleClockSeconds();

							return true;
						}
						case 6: {
							resetMinMax(mode);

							return true;
						}
						case 7: {
							TrackingManager.toggleUnits();
							showPowerHint(mode);

							return true;
						}
						case 8: {
							ActivityMain.openSettingsPowerParams(context);

							return true;
						}
						case 40: {
							toggleValue();

							return true;
						}
						case 41: {
							toggleChart();

							return true;
						}
						case 42: {
							toggleSubValues();

							return true;
						}
						case 71: {
							int groupId = item.getGroupId();
							// Group 81 turns the action into a move of this meter; any other group
							// inserts a new element beside it, whose kind notifyHostGroupAction
							// derives from the group id.
							if (groupId != 81) {
								notifyHostGroupAction(1, groupId);
							} else {
								notifyHostMeterAction(1, groupId);
							}

							return true;
						}
						case 72: {
							int groupId = item.getGroupId();
							if (groupId != 81) {
								notifyHostGroupAction(2, groupId);
							} else {
								notifyHostMeterAction(2, groupId);
							}

							return true;
						}
						case 73: {
							int groupId = item.getGroupId();
							// For actions 3 and 4, both group 81 and group 86 move this meter;
							// other groups insert.
							if (groupId == 81) {
								notifyHostMeterAction(3, groupId);
							} else if (groupId == 86) {
								notifyHostMeterAction(3, groupId);
							} else {
								notifyHostGroupAction(3, groupId);
							}

							return true;
						}
						case 74: {
							int groupId = item.getGroupId();
							if (groupId == 81) {
								notifyHostMeterAction(4, groupId);
							} else if (groupId == 86) {
								notifyHostMeterAction(4, groupId);
							} else {
								notifyHostGroupAction(4, groupId);
							}

							return true;
						}
						case 75: {
							notifyHostUpdate();

							return true;
						}
						case 82: {
							// The horizontal weight changes in steps of 1 and stays between 1 and
							// 5: a weight of 5 plus one stays 5.
							setWeightHoriz(MyUtils.clamp(1.0F, getWeightHoriz() + 1.0F, 5.0F));

							break;
						}
						case 83: {
							setWeightHoriz(MyUtils.clamp(1.0F, getWeightHoriz() - 1.0F, 5.0F));

							break;
						}
						case 84: {
							notifyHostMeterAction(5, item.getGroupId());

							break;
						}
						case 85: {
							notifyHostMeterAction(6, item.getGroupId());

							break;
						}
						default:
							break;
					}

					// Every item, including those handled above, is also offered to
					// handleMenuItem, whose result becomes the listener's result for the cases
					// that break.
					return handleMenuItem(item);
				}
			});
			popup.show();
		} catch (Exception exp) {
			DebugLog.logThrowable(exp);
		}
	}

	/**
	 * Draws either the media layout (mode 110) or the standard meter, back to front: chart line,
	 * chart frame and label, icon outlines, icons, then side texts, units and value, each outline
	 * before its fill. Returns at once until refreshAll has finished a first layout.
	 */
	private void drawMeter(Canvas canvas) {
		if (!layoutState.ready) {
			return;
		}

		final boolean isOutlined = isDrawOutlines();

		if (getMeterMode() == 110) {
			drawMediaMeter(canvas, isOutlined);
		} else {
			final boolean isSensory = isSensory();

			// The previous draw filter is kept and put back at the end, so only this meter's
			// drawing is forced to anti-alias.
			DrawFilter saveFilter = canvas.getDrawFilter();
			if (saveFilter != drawFilter) {
				canvas.setDrawFilter(drawFilter);
			}

			boolean drawChart = isChartVisible();
			// The value is forced on whenever the chart is not visible, so a meter never shows
			// neither: drawValue false on a mode without a chart still draws the value.
			boolean drawMain = isDrawValue() || !drawChart;
			boolean drawSub = isDrawSubValues();
			boolean drawIcon = isDrawIcon();
			int outlineColor = getOutlineColor();

			// buildChartPaths returns the data path first and, when the range crosses zero, a
			// zero-line path second; it also updates the chart label while it runs.
			if (drawChart) {
				List<Path> pointPaths = buildChartPaths(getMeterMode(), layoutState.chartLeft, layoutState.chartTop,
						layoutState.chartWidth, layoutState.chartHeight, layoutState.chartStrokeWidth,
						layoutState.chartLineWidth);

				if (pointPaths != null && pointPaths.size() > 0) {
					Path chartPath = pointPaths.get(0);
					if (isOutlined) {
						canvas.drawPath(chartPath, outlinePaint);
					}
					canvas.drawPath(chartPath, valuePaint);

					// The zero line is always drawn with its outline paint, unlike the data line,
					// which gets an outline only when outlines are on.
					if (pointPaths.size() > 1) {
						Path subChartPath = pointPaths.get(1);
						canvas.drawPath(subChartPath, outlineSubChartPaint);
						canvas.drawPath(subChartPath, subChartPaint);
					}
				}

				if (isOutlined) {
					canvas.drawRect(layoutState.chartLeft, layoutState.chartTop, layoutState.chartLeft
							+ layoutState.chartWidth, layoutState.chartTop + layoutState.chartHeight, outlineChartPaint);
				}

				canvas.drawRect(layoutState.chartLeft, layoutState.chartTop, layoutState.chartLeft
						+ layoutState.chartWidth, layoutState.chartTop + layoutState.chartHeight, chartPaint);

				// The label is laid out again on each frame by drawText, centred under the chart
				// in the box from layoutChartLabel, one line at most.
				drawText(context, canvas, textState.chartLabelText, layoutState.chartLabelLeft,
						layoutState.chartLabelTop, iconState.chartLabelPaint, layoutState.chartLabelWidth,
						layoutState.chartLabelHeight, Layout.Alignment.ALIGN_CENTER, true, false, outlineColor, false, 1);
			}

			// Icon outlines form their own layer, drawn before every icon fill.
			if (isOutlined) {
				if (drawIcon) {
					drawIcon(canvas, iconState.modeIconOutline, layoutState.modeIconSize, layoutState.modeIconLeft,
							layoutState.modeIconTop);
				}

				if (drawSub && drawMain) {
					drawIcon(canvas, iconState.subLeftIconOutline, layoutState.subIconSize,
							layoutState.subLeftIconLeft, layoutState.subLeftIconTop);
					drawIcon(canvas, iconState.subRightIconOutline, layoutState.subIconSize,
							layoutState.subRightIconLeft, layoutState.subRightIconTop);
				}
			}

			if (drawIcon) {
				drawIcon(canvas, iconState.modeIcon, layoutState.modeIconSize, layoutState.modeIconLeft,
						layoutState.modeIconTop);
			}

			// The sensor icon is drawn at two thirds of the side-icon size in the top-right
			// corner, and only for modes marked sensory.
			if (isSensory) {
				drawIcon(canvas, iconState.supRightIconOutline, layoutState.subIconSize * 2.0F / 3.0F,
						layoutState.supIconLeft, layoutState.supIconTop);
				drawIcon(canvas, iconState.supRightIcon, layoutState.subIconSize * 2.0F / 3.0F,
						layoutState.supIconLeft, layoutState.supIconTop);
			}

			// Side icons and texts need both the sub-values flag and the main value; when only the
			// chart shows they are hidden.
			if (drawSub && drawMain) {
				drawIcon(canvas, iconState.subLeftIcon, layoutState.subIconSize, layoutState.subLeftIconLeft,
						layoutState.subLeftIconTop);
				drawIcon(canvas, iconState.subRightIcon, layoutState.subIconSize, layoutState.subRightIconLeft,
						layoutState.subRightIconTop);

				drawLayout(context, canvas, textState.subLeftLayout, layoutState.subLeftTextLeft,
						layoutState.subLeftTextTop, iconState.subLeftTextPaint, layoutState.subTextHeight, true,
						outlineColor, false);

				drawLayout(context, canvas, textState.subRightLayout, layoutState.subRightTextLeft,
						layoutState.subRightTextTop, iconState.subRightTextPaint, layoutState.subTextHeight, true,
						outlineColor, false);
			}

			// The units align their last baseline to the bottom of their box, while the value is
			// centred vertically in its box.
			if (drawMain) {
				drawLayout(context, canvas, textState.unitsLayout, layoutState.unitsLeft, layoutState.unitsTop,
						iconState.unitsTextPaint, layoutState.unitsHeight, true, outlineColor, false);

				drawLayout(context, canvas, textState.valueLayout, layoutState.valueLeft, layoutState.valueTop,
						iconState.valueTextPaint, layoutState.valueHeight, false, outlineColor, false);
			}

			canvas.setDrawFilter(saveFilter);
		}

		// Recorded after both branches; a frame skipped for an unready layout leaves the time
		// unchanged.
		lastDrawTime = MyUtils.now();
	}

	/**
	 * Scales the drawable to the given width and keeps its aspect ratio: size 48 for a 24 by 12
	 * intrinsic icon gives bounds 48 wide and 24 high. A drawable without intrinsic size is drawn
	 * square; a null icon or canvas draws nothing.
	 */
	private void drawIcon(Canvas canvas, Drawable icon, float iconSize, float left, float top) {
		if ((null == canvas) || (null == icon)) {
			return;
		}

		float height = iconSize;
		if ((icon.getIntrinsicWidth() > 0) && (icon.getIntrinsicHeight() > 0)) {
			height = icon.getIntrinsicHeight() * iconSize / icon.getIntrinsicWidth();
		}

		icon.setBounds(Math.round(left), Math.round(top), Math.round(left + iconSize), Math.round(top + height));

		// Draw the icon
		icon.draw(canvas);
	}

	// Media player: previous, play/pause and next buttons left to right
	private void drawMediaMeter(Canvas canvas, boolean isOutlined) {
		// The three slots are spaced by one size plus one gap from buttonsLeft, so with left 288,
		// size 93 and gap 63 they start at 288, 444 and 600; the variable middle holds the first
		// slot, left the second and right the third. The second slot shows pause while playing and
		// play otherwise.
		final float middle = layoutState.buttonsLeft;
		final float left = layoutState.buttonSize + middle + layoutState.buttonGap;
		final float right = layoutState.buttonSize + left + layoutState.buttonGap;
		final boolean playing = isMediaPlaying();

		drawLayout(context, canvas, textState.mediaLayout, layoutState.mediaLeft, layoutState.mediaTop,
				iconState.mediaTextPaint, layoutState.mediaHeight, false, getOutlineColor(), false);

		if (isOutlined) {
			drawIcon(canvas, iconState.prevIconOutline, layoutState.buttonSize, middle, layoutState.buttonsTop);
			drawIcon(canvas, iconState.nextIconOutline, layoutState.buttonSize, right, layoutState.buttonsTop);

			if (playing) {
				drawIcon(canvas, iconState.pauseIconOutline, layoutState.buttonSize, left, layoutState.buttonsTop);
			} else {
				drawIcon(canvas, iconState.playIconOutline, layoutState.buttonSize, left, layoutState.buttonsTop);
			}
		}

		drawIcon(canvas, iconState.prevIcon, layoutState.buttonSize, middle, layoutState.buttonsTop);
		drawIcon(canvas, iconState.nextIcon, layoutState.buttonSize, right, layoutState.buttonsTop);

		if (playing) {
			drawIcon(canvas, iconState.pauseIcon, layoutState.buttonSize, left, layoutState.buttonsTop);
		} else {
			drawIcon(canvas, iconState.playIcon, layoutState.buttonSize, left, layoutState.buttonsTop);
		}
	}

	/**
	 * Runs once from the constructor, and the order matters: the ratios come before anything that
	 * uses them, the forced typeface before text is measured, and each outline paint is copied
	 * from its base paint after the base gets its stroke style, join and cap, so it inherits them.
	 */
	private void initPaints(Context context) {
		sizeRatios.init(context);

		applyTypeface(Prefs.getMetersFont());

		setSupRightIcon(R.drawable.ic_sensors_pulse);

		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setStyle(Paint.Style.STROKE);
		valuePaint.setStrokeJoin(Paint.Join.ROUND);
		valuePaint.setStrokeCap(Paint.Cap.ROUND);

		chartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		chartPaint.setStyle(Paint.Style.STROKE);

		subChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subChartPaint.setStyle(Paint.Style.STROKE);

		outlinePaint = new Paint(valuePaint);
		outlineChartPaint = new Paint(chartPaint);
		outlineSubChartPaint = new Paint(subChartPaint);

		// Every meter starts in mode 1, which also sets the content description and the theme
		// colour; fromJson may replace the mode later.
		setMeterMode(1);

		initListeners();

		// The first full layout is posted here; drawing stays blank until it has run.
		postRefresh();
	}

	/**
	 * Reads the meters font and theme colour again; the updater gets the font name, and a redraw
	 * is posted only when forced and the font really changed, so the unforced call from refreshAll
	 * never posts another refresh.
	 */
	public synchronized void reloadPrefs(boolean forceRefresh) {
		String fontName = Prefs.getMetersFont();
		applyThemeColor(getMeterMode());

		meterUpdater.onEvent(fontName);
		boolean fontChanged = applyTypefaceChanged(fontName);

		if (forceRefresh && fontChanged) {
			refreshView();
		}
	}

	public void initListeners() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A touch consumed by the media buttons sets longPressed, and the click that
				// follows is swallowed here, so a button tap does not also cycle the mode.
				if (longPressed) {
					longPressed = false;
					return;
				}

				doNothing();

				// An unlocked meter in the Main screen cycles modes on click; otherwise the click
				// only schedules the shared name display for the current mode.
				if (!isModeLocked() && (getDomain() == ScreenMode.Main)) {
					applyMeterModeAndRefresh(nextMode(meterPrefs, getMeterMode()));
					return;
				}

				runMeterAction(getMeterMode());
			}
		});

		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View view) {
				// The menu opens after the 250 ms delay of postDelayedRunnable; returning true
				// consumes the long press, so no plain click follows it.
				postDelayedRunnable(new Runnable() {
					@Override
					public void run() {
						showContextMenu(view);
					}
				});

				return true;
			}
		});

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// Only a finger-up in media mode is tested against the buttons; returning false
				// lets the view's own click and long-click handling continue.
				if ((getMeterMode() == 110) && (null != motionEvent)
						&& (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)) {
					longPressed = handleTouchEvent(motionEvent);
				}

				return false;
			}
		});
	}

	/**
	 * Posts a relayout only when the mode actually changed; setMeterMode still applies the theme
	 * colour again either way.
	 */
	public void applyMeterMode(int newMode) {
		int oldMode = getMeterMode();
		setMeterMode(newMode);

		if (oldMode != newMode) {
			refreshView();
		}
	}

	/**
	 * Used for mode changes the user picks: it also plays the click animation and warns when a
	 * power mode lacks parameters.
	 */
	private void applyMeterModeAndRefresh(int newMode) {
		applyMeterMode(newMode);
		scheduleRefresh();
		showPowerHint(newMode);
	}

	/**
	 * Power-based modes 13, 14, 17, 19 and 22 need a positive power parameter; at 0 or below the
	 * user gets a toast.
	 */
	private void showPowerHint(int mode) {
		if ((mode == 13 || mode == 14 || mode == 17 || mode == 19 || mode == 22)
				&& TrackingManager.getPowerParameter() <= 0.0) {
			TrackingManager.showToastText(R.string.toastErrorPowerParametersVoid);
		}
	}

	/**
	 * Static, so any caller can have a mode's name shown through the shared task.
	 */
	public static void runMeterAction(int mode) {
		updateTask.schedule(mode);
	}

	/**
	 * Tests an ACTION_UP against the three media buttons laid out by computeLayout and returns
	 * whether the touch fell inside the button strip. The row spans buttonsTop down one button
	 * size; the strip is three sizes and two gaps wide. With left 288, size 93 and gap 63 the
	 * buttons cover 288–381, 444–537 and 600–693; a touch in a gap is still consumed but triggers
	 * nothing.
	 */
	private boolean handleTouchEvent(MotionEvent motionEvent) {
		if (null != motionEvent) {
			float touchX = motionEvent.getX();
			float touchY = motionEvent.getY();

			float startX = layoutState.buttonsLeft;
			float startY = layoutState.buttonsTop;
			float width = layoutState.buttonSize;
			float widthPad = layoutState.buttonGap;

			if (MyUtils.isBetween(touchY, startY, startY + width)) {
				double x = touchX;
				double left = startX;
				float gaps = widthPad * 2.0F;
				double right = 3.0F * width + startX + gaps;

				if (MyUtils.isBetween(x, left, right)) {
					// Without media session access no button acts; the permission dialog is shown
					// and the touch counts as consumed.
					if (!MediaSessionHandler.isEnabled()) {
						MediaSessionHandler.showPermissionDialog(context);
						return true;
					}

					float firstEnd = startX + width;
					// First slot: isSensorTrackingOn, which calls
					// TrackingManager.mediaSkipPrevious.
					if (MyUtils.isBetween(x, left, firstEnd)) {
						isSensorTrackingOn();
						return true;
					}

					float secondEnd = startX + width * 2.0F;
					// Second slot, from one gap past the first button's end: isSpeedTrackingOn,
					// which calls TrackingManager.mediaPlayPause.
					if (MyUtils.isBetween(x, firstEnd + widthPad, widthPad + secondEnd)) {
						isSpeedTrackingOn();
						return true;
					}

					// Third slot, from two gaps past the second button's end: isCadenceTrackingOn,
					// which calls TrackingManager.mediaSkipNext.
					if (MyUtils.isBetween(x, secondEnd + gaps, right)) {
						isCadenceTrackingOn();
					}

					return true;
				}
			}
		}

		return false;
	}

	private boolean isCadenceTrackingOn() {
		return TrackingManager.mediaSkipNext();
	}

	private boolean isSpeedTrackingOn() {
		return TrackingManager.mediaPlayPause();
	}

	private boolean isSensorTrackingOn() {
		return TrackingManager.mediaSkipPrevious();
	}

	public void toggleClockSeconds() {
		setClockSeconds(!isClockSeconds());

		refreshView();
	}

	private void doNothing() {}

	private void applyTypeface(String fontName) {
		updateTypeface(fontName, true);
	}

	private boolean applyTypefaceChanged(String fontName) {
		return updateTypeface(fontName, false);
	}

	/**
	 * Loads the typeface and applies it to all seven text paints. Without force it returns false
	 * when the name equals the current one; a null result from FontLoader falls back to the
	 * default bold face. Returns true whenever the paints were updated.
	 */
	private boolean updateTypeface(String fontName, boolean force) {
		if (!force && !MyUtils.isDifferent(fontName, typefaceName)) {
			return false;
		}

		Typeface typeface = FontLoader.loadTypeface(fontName);
		if (typeface == null) {
			typeface = Typeface.DEFAULT_BOLD;
		}

		iconState.valueTextPaint.setTypeface(typeface);
		iconState.unitsTextPaint.setTypeface(typeface);
		iconState.modeTextPaint.setTypeface(typeface);
		iconState.subLeftTextPaint.setTypeface(typeface);
		iconState.subRightTextPaint.setTypeface(typeface);
		iconState.mediaTextPaint.setTypeface(typeface);
		iconState.chartLabelPaint.setTypeface(typeface);

		typefaceName = fontName;
		return true;
	}

	/**
	 * The arguments are the outline colour, then the value colour; each helper tints icon fills
	 * with blendColors(value, outline, ratio) and icon outlines with the reverse order, taking the
	 * ratio from SizeRatios.
	 */
	private void applyColorFilters(int newOutline, int textOutline) {
		applyChartColorFilters(newOutline, textOutline);
		applyIconColorFilters(newOutline, textOutline);
		applyLeftColorFilters(newOutline, textOutline);
		applySupColorFilters(newOutline, textOutline);
		applyRightIconColorFilters(newOutline, textOutline);
	}

	/**
	 * Covers the four media button pairs, blended with iconBlend.
	 */
	private void applyRightIconColorFilters(int newOutline, int textOutline) {
		int colorPrimary = MyUtils.blendColors(textOutline, newOutline,
				sizeRatios.iconBlend);
		int colorSecondary = MyUtils.blendColors(newOutline, textOutline,
				sizeRatios.iconBlend);

		if (iconState.playIcon != null) {
			iconState.playIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.playIconOutline != null) {
			iconState.playIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.pauseIcon != null) {
			iconState.pauseIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.pauseIconOutline != null) {
			iconState.pauseIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.nextIcon != null) {
			iconState.nextIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.nextIconOutline != null) {
			iconState.nextIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.prevIcon != null) {
			iconState.prevIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.prevIconOutline != null) {
			iconState.prevIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Covers the mode icon pair, blended with modeIconBlend.
	 */
	private void applyChartColorFilters(int newOutline, int textOutline) {
		int colorPrimary = MyUtils.blendColors(textOutline, newOutline,
				sizeRatios.modeIconBlend);
		int colorSecondary = MyUtils.blendColors(newOutline, textOutline,
				sizeRatios.modeIconBlend);

		if (iconState.modeIcon != null) {
			iconState.modeIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.modeIconOutline != null) {
			iconState.modeIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Covers the left side icon pair.
	 */
	private void applyIconColorFilters(int newOutline, int textOutline) {
		int colorPrimary = MyUtils.blendColors(textOutline, newOutline,
				sizeRatios.iconBlend);
		int colorSecondary = MyUtils.blendColors(newOutline, textOutline,
				sizeRatios.iconBlend);

		if (iconState.subLeftIcon != null) {
			iconState.subLeftIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.subLeftIconOutline != null) {
			iconState.subLeftIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Covers the right side icon pair.
	 */
	private void applyLeftColorFilters(int newOutline, int textOutline) {
		int colorPrimary = MyUtils.blendColors(textOutline, newOutline,
				sizeRatios.iconBlend);
		int colorSecondary = MyUtils.blendColors(newOutline, textOutline,
				sizeRatios.iconBlend);

		if (iconState.subRightIcon != null) {
			iconState.subRightIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.subRightIconOutline != null) {
			iconState.subRightIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Covers the upper-right sensor icon pair.
	 */
	private void applySupColorFilters(int newOutline, int textOutline) {
		int colorPrimary = MyUtils.blendColors(textOutline, newOutline,
				sizeRatios.iconBlend);
		int colorSecondary = MyUtils.blendColors(newOutline, textOutline,
				sizeRatios.iconBlend);

		if (iconState.supRightIcon != null) {
			iconState.supRightIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		if (iconState.supRightIconOutline != null) {
			iconState.supRightIconOutline.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True unless the cell is at least seven times wider than high: 600 by 100 is narrow, 700 by
	 * 100 is not. Narrow media meters put text above the buttons; wide ones put it beside them.
	 */
	private boolean isNarrow() {
		return viewWidth < (viewHeight * 7);
	}

	/**
	 * Each host call made from a menu action is skipped when the context is not a
	 * GpsAwareActivity.
	 */
	private void notifyHostChanged() {
		if (context instanceof GpsAwareActivity) {
			((GpsAwareActivity) context).lockMeters();
		}
	}

	private void notifyHostUpdate() {
		if (context instanceof GpsAwareActivity) {
			((GpsAwareActivity) context).refresh();
		}
	}

	/**
	 * Only groups 81 and 86 move this meter; any other group does nothing here.
	 */
	private void notifyHostMeterAction(int action, int groupId) {
		if ((context instanceof GpsAwareActivity) && (groupId == 81 || groupId == 86)) {
			((GpsAwareActivity) context).onElementMoved(getUuid(), action);
		}
	}

	/**
	 * The element kind comes from the group: 79 gives Speedo, 76 RecButton and any other group
	 * Meter.
	 */
	private void notifyHostGroupAction(int action, int groupId) {
		if (context instanceof GpsAwareActivity) {
			Identifiable.ViewType kind = groupId == 79 ? Identifiable.ViewType.Speedo
					: groupId == 76 ? Identifiable.ViewType.RecButton : Identifiable.ViewType.Meter;
			((GpsAwareActivity) context).insertElement(getUuid(), kind, action);
		}
	}

	/**
	 * These static queries fall back to one cell, position 0 and no edit mode when the context is
	 * not a GpsAwareActivity.
	 */
	public static int getCellCount(Context context) {
		if (context instanceof GpsAwareActivity) {
			return ((GpsAwareActivity) context).getGaugeCount();
		}

		return 1;
	}

	public static int getCellPosition(Context context, UUID uuid) {
		if (context instanceof GpsAwareActivity) {
			return ((GpsAwareActivity) context).getElementSides(uuid);
		}

		return 0;
	}

	public static boolean isEditMode(Context context) {
		if (context instanceof GpsAwareActivity) {
			return ((GpsAwareActivity) context).hasGpsButton();
		}

		return false;
	}

	/**
	 * Pixel geometry for every drawn part, written by computeLayout, computePositions and the
	 * layout methods and read by onDraw and the touch handler. ready becomes true only after
	 * refreshAll finishes, and drawMeter draws nothing before that.
	 */
	private static class LayoutState {
		volatile boolean ready = false;

		// Value
		volatile float valueTextSize;
		volatile float valueWidth, valueHeight;
		volatile float valueLeft, valueTop;

		// Units
		volatile float unitsTextSize;
		volatile float unitsWidth, unitsHeight;
		volatile float unitsLeft, unitsTop;

		// Sub-left & sub-right text
		volatile float subLeftTextSize, subRightTextSize;
		volatile float subLeftWidth, subRightWidth;
		volatile float subTextHeight;

		// Mode text
		volatile float modeTextSize;
		volatile float modeWidth, modeHeight;
		volatile float modeLeft, modeTop;
		volatile float modeTextWidth;

		// Icons
		volatile float subIconSize;
		volatile float modeIconSize;
		volatile float modeIconLeft, modeIconTop;
		volatile float subLeftIconLeft, subLeftIconTop;
		volatile float subRightIconLeft, subRightIconTop;
		volatile float subLeftTextLeft, subLeftTextTop;
		volatile float subRightTextLeft, subRightTextTop;
		volatile float supIconLeft, supIconTop;

		// Chart
		volatile float chartLeft, chartTop;
		volatile float chartWidth, chartHeight;
		volatile float chartStrokeWidth, chartLineWidth;
		volatile float chartLabelTextSize;
		volatile float chartLabelLeft, chartLabelTop;
		volatile float chartLabelWidth, chartLabelHeight;

		// Media text
		volatile float mediaTextSize;
		volatile float mediaWidth, mediaHeight;
		volatile float mediaLeft, mediaTop;

		volatile float buttonSize, buttonGap, buttonsLeft, buttonsTop; // Button
	}

	/**
	 * Current texts, built layouts and icon ids, with dirty flags. Each setter stores a value only
	 * when it differs (or, for some texts, while the matching layout is still null) and reports
	 * that through its return value, so the view's setters relayout or reload only on change;
	 * refreshData reads and clears the flags.
	 */
	private static class TextState {
		/**
		 * Three change kinds marked by TextState setters; isAnyDirty stays true while any is
		 * marked, and clear resets all three.
		 */
		private static class DirtyFlags {
			volatile boolean textChanged;
			volatile boolean iconsChanged;

			/**
			 * Chart range changed
			 */
			volatile boolean chartChanged;

			public DirtyFlags() {
				clear();
			}

			public synchronized boolean isAnyDirty() {
				return textChanged || iconsChanged || chartChanged;
			}

			public final synchronized void clear() {
				textChanged = false;
				iconsChanged = false;
				chartChanged = false;
			}

			public synchronized void markChart() {
				chartChanged = true;
			}

			public synchronized void markIcons() {
				iconsChanged = true;
			}

			public synchronized void markText() {
				textChanged = true;
			}
		}

		private volatile CharSequence	valueText;
		private volatile CharSequence	subLeftText;
		private volatile CharSequence	subRightText;
		private volatile CharSequence	modeText;
		private volatile CharSequence	unitsText;

		/**
		 * Label text for the chart
		 */
		private volatile CharSequence	chartLabelText;

		/**
		 * Media text
		 */
		private volatile CharSequence	mediaText;

		private volatile StaticLayout	valueLayout;
		private volatile StaticLayout	subLeftLayout;
		private volatile StaticLayout	subRightLayout;
		private volatile StaticLayout	unitsLayout;

		private volatile int			modeIconId;
		private volatile int			subLeftIconId;
		private volatile int			subRightIconId;
		private volatile int			supRightIconId;

		private volatile boolean		sensory;
		private volatile long			chartLatestTime;
		private volatile long			chartInterval;

		private volatile StaticLayout	mediaLayout;
		private volatile boolean		mediaPlaying;

		private final DirtyFlags		dirtyFlags	= new DirtyFlags();

		public boolean setMediaPlaying(boolean playing) {
			if (mediaPlaying != playing) {
				mediaPlaying = playing;

				dirtyFlags.markIcons();
				return true;
			}

			return false;
		}

		public boolean setMediaText(CharSequence value) {
			// An unchanged text is still accepted while no layout exists, so the first value after
			// construction always leads to a layout.
			if (MyUtils.isDifferent(mediaText, value) || (null == mediaLayout)) {
				mediaText = value;

				dirtyFlags.markText();
				return true;
			}

			return false;
		}

		public boolean setModeIcon(int iconId) {
			if (iconId != modeIconId) {
				modeIconId = iconId;

				dirtyFlags.markIcons();
				return true;
			}

			return false;
		}

		public boolean setModeText(CharSequence value) {
			if (MyUtils.isDifferent(modeText, value)) {
				modeText = value;

				dirtyFlags.markText();
				return true;
			}

			return false;
		}

		public boolean setSubLeftIcon(int iconId) {
			if (iconId != subLeftIconId) {
				subLeftIconId = iconId;

				dirtyFlags.markIcons();
				return true;
			}

			return false;
		}

		public boolean setSubLeftText(CharSequence value) {
			if (MyUtils.isDifferent(subLeftText, value) || (null == subLeftLayout)) {
				subLeftText = value;

				dirtyFlags.markText();
				return true;
			}

			return false;
		}

		public boolean setSubRightIcon(int iconId) {
			if (iconId != subRightIconId) {
				subRightIconId = iconId;

				dirtyFlags.markIcons();
				return true;
			}

			return false;
		}

		public boolean setSubRightText(CharSequence value) {
			if (MyUtils.isDifferent(subRightText, value) || (null == subRightLayout)) {
				subRightText = value;

				dirtyFlags.markText();
				return true;
			}

			return false;
		}

		public boolean setSupRightIcon(int iconId) {
			if (iconId != supRightIconId) {
				supRightIconId = iconId;

				dirtyFlags.markIcons();
				return true;
			}

			return false;
		}

		public boolean setSensory(boolean value) {
			if (sensory != value) {
				sensory = value;

				dirtyFlags.markIcons();
				return true;
			}

			return false;
		}

		public boolean setUnitsText(CharSequence value) {
			if (MyUtils.isDifferent(unitsText, value)) {
				unitsText = value;

				dirtyFlags.markText();
				return true;
			}

			return false;
		}

		/**
		 * Only Spanned input is compared; for it, an unchanged value still passes while
		 * valueLayout is null.
		 */
		public boolean setValueText(CharSequence value) {
			if (value instanceof Spanned) {
				if (MyUtils.isDifferent(valueText, value) || (null == valueLayout)) {
					valueText = value;

					dirtyFlags.markText();
					return true;
				}
			}

			return false;
		}

		public boolean isDirty() {
			return dirtyFlags.isAnyDirty();
		}

		public void clearDirty() {
			dirtyFlags.clear();
		}

		/**
		 * A change of either the latest sample time or the window width marks the chart dirty;
		 * MeterUpdater uses the return value to decide on a redraw.
		 */
		public boolean setChartRange(long latestTime, long interval) {
			if ((chartLatestTime != latestTime) || (chartInterval != interval)) {
				chartLatestTime = latestTime;
				chartInterval = interval;

				dirtyFlags.markChart();
				return true;
			}

			return false;
		}

		/**
		 * Marks nothing dirty: it is called during drawing from buildChartPaths, and its caller
		 * only lays out the label again.
		 */
		public boolean setChartLabel(CharSequence value) {
			if (MyUtils.isDifferent(chartLabelText, value)) {
				chartLabelText = value;

				return true;
			}

			return false;
		}
	}

	/**
	 * Text paints and drawable pairs; each icon has a fill drawable and an outline drawable, and
	 * either may be null when no bitmap loads.
	 */
	private static class IconState {
		final TextPaint valueTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		final TextPaint unitsTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		final TextPaint modeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		final TextPaint subLeftTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		final TextPaint subRightTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		final TextPaint chartLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		final TextPaint mediaTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		volatile Drawable modeIcon;
		volatile Drawable modeIconOutline;
		volatile Drawable subLeftIcon;
		volatile Drawable subLeftIconOutline;

		volatile Drawable subRightIcon;
		volatile Drawable subRightIconOutline;

		volatile Drawable supRightIcon;
		volatile Drawable supRightIconOutline;
		volatile Drawable playIcon;
		volatile Drawable playIconOutline;
		volatile Drawable pauseIcon;
		volatile Drawable pauseIconOutline;
		volatile Drawable nextIcon;
		volatile Drawable nextIconOutline;
		volatile Drawable prevIcon;
		volatile Drawable prevIconOutline;

		IconState() {
			applyFontFeatures();
		}

		/**
		 * Enables the OpenType tnum feature on the value paint, so all digits take the same width
		 * and the value does not shift sideways as digits change.
		 */
		public final void applyFontFeatures() {
			valueTextPaint.setFontFeatureSettings("tnum");
		}
	}

	/**
	 * Layout proportions and colour blend ratios shared by all meters.
	 */
	private static class SizeRatios {
		boolean initialized;

		float modeIconWidthRatio;
		float modeIconHeightRatio;
		float subIconWidthRatio;
		float subIconHeightRatio;
		float paddingRatio;
		float modeTextBlend;
		float modeIconBlend;
		float subTextBlend;
		float iconBlend;
		float chartWidthRatio;
		float chartHeightRatio;
		float chartLabelBlend;
		float subChartBlend;
		float mediaGapRatio;
		float mediaTextRatio;

		public synchronized void init(Context context) {
			if (!initialized) {
				modeTextBlend = 1.5f;
				modeIconBlend = 21;
				subTextBlend = 21;
				iconBlend = 21;

				modeIconHeightRatio = 0.48f;
				modeIconWidthRatio = 0.15f;
				subIconHeightRatio = 0.30f;
				// Derived so side icons keep the mode icon's width-to-height proportion: 0.15 ×
				// 0.30 / 0.48 = 0.09375.
				subIconWidthRatio = (modeIconWidthRatio * subIconHeightRatio / modeIconHeightRatio);
				paddingRatio = 0.07f;
				chartWidthRatio = 0.2f;
				chartHeightRatio = 0.6f;

				chartLabelBlend = 21;
				subChartBlend = 12;
				mediaGapRatio = 4;
				mediaTextRatio = 0.30f;
			}

			initialized = true;
		}
	}

	/**
	 * Gathers data for the meter's current mode and pushes it into the view's setters;
	 * MeterView.refresh drives it through onVisibilityChanged.
	 */
	private class MeterUpdater extends ComplicationHost {
		/**
		 * Mode seen on the previous pass, -1 before the first; checkChanges compares it with the
		 * current mode.
		 */
		private volatile int lastMode = -1;

		public MeterUpdater(final Context context) {
			super(context);
		}

		/**
		 * Moves the chart range to the latest sample time of the mode's metric and the current
		 * window width. Skipped when the mode has no metric, or when a draw happened within
		 * minIntervalMillis; a value of 0 or less bypasses that check. Returns true only if the
		 * range actually changed.
		 */
		private boolean updateChartRange(long minIntervalMillis) {
			RideTracker.Metric metric = RideTracker.metricFromFlag(MeterView.this.getMeterMode());
			if ((null != metric)
					&& ((minIntervalMillis <= 0) || !MyUtils.isRecent(lastDrawTime, minIntervalMillis))) {
				final long lastTime = RideTracker.getMetricLatest(metric);
				return MeterView.this.setChartRange(lastTime, chartTimeInterval);
			}

			return false;
		}

		@Override
		protected void onVisibilityChanged(boolean reset) {

			super.onVisibilityChanged(reset);

			onPause();

			final int newMode = MeterView.this.getMeterMode();
			// checkChanges fills changes from the new mode, the previous mode and the reset flag;
			// its five flags pick which parts of the snapshot are applied below.
			changes.checkChanges(newMode, lastMode, reset);

			final boolean isModeIconChanged = changes.changed;
			final boolean isValueChanged = changes.dataChanged;
			final boolean isUnitsChanged = changes.formatChanged;
			final boolean isLeftTextChanged = changes.colorChanged;
			final boolean isRightTextChanged = changes.rangeChanged;

			// Sensory status comes from MeterFormatter for the new mode on every pass.
			final boolean newSensory = MeterFormatter.isMeterAvailable(newMode);
			MeterView.this.setSensory(newSensory);

			// Returns true only on a flip, which also marks icons dirty; the field set just above
			// is the one drawMeter reads.
			final boolean isSensorChanged = MeterView.this.setSensoryFlag(newSensory);

			// Nothing to apply: a redraw happens only on reset, a moved chart range (checked with
			// the long delay) or a sensory flip.
			if (!isModeIconChanged && !isValueChanged && !isUnitsChanged && !isLeftTextChanged && !isRightTextChanged) {
				if (reset || updateChartRange(ComplicationHost.DELAY_LONG) || isSensorChanged) {
					MeterView.this.refreshData(reset);
				}
			} else {
				try {
					// An exception while building or applying the snapshot is logged, and the
					// redraw decision below still runs.
					ComplicationSnapshot complication = resolver.build(newMode, MeterView.this);

					// A missing slot becomes icon id 0, which the load methods turn into a null
					// drawable, so drawIcon skips it.
					if (isModeIconChanged) {
						ComplicationSnapshot.Slot slot = complication.icon;
						if (null != slot) {
							MeterView.this.setModeIcon(slot.index);
						} else {
							MeterView.this.setModeIcon(0);
						}

						slot = complication.secondIcon;
						if (null != slot) {
							MeterView.this.setSubLeftIcon(slot.index);
						} else {
							MeterView.this.setSubLeftIcon(0);
						}

						slot = complication.thirdIcon;
						if (null != slot) {
							MeterView.this.setSubRightIcon(slot.index);
						} else {
							MeterView.this.setSubRightIcon(0);
						}
					}

					// Units follow a mode-icon or format change.
					if (isModeIconChanged || isUnitsChanged) {
						MeterView.this.setUnitsText(complication.unit);
					}

					if (isModeIconChanged || isValueChanged) {
						// Media mode takes the snapshot's value as track text and its playing
						// flag, instead of a numeric value.
						if (newMode == 110) {
							MeterView.this.setMediaText(complication.value);

							MeterView.this.setMediaPlaying(complication.playing);
						} else {
							// The value and its fraction are joined by ':' after a time's hours and
							// minutes, else by the decimal separator. setValueText accepts only
							// Spanned text, so a plain result leaves the previous value showing.
							final CharSequence separator = (null == complication.fraction) ? null : (String.valueOf(complication.value).indexOf(':') >= 0) ? ":" : String.valueOf(java.text.DecimalFormatSymbols.getInstance().getDecimalSeparator());
							MeterView.this.setValueText(MyUtils.concat(MyUtils.concat(complication.value, separator), complication.fraction));
						}
					}

					// A null side text leaves the previous side text in place; the right side
					// below works the same way.
					if (isModeIconChanged || isLeftTextChanged) {
						CharSequence text = complication.secondValue;
						if (null != text) {
							MeterView.this.setSubLeftText(text);
						}
					}

					if (isModeIconChanged || isRightTextChanged) {
						CharSequence text = complication.thirdValue;
						if (null != text) {
							MeterView.this.setSubRightText(text);
						}
					}
				} catch (Exception err) {
					DebugLog.logThrowable(err);
				}

				// While only the chart is visible, the text-only changes are dropped without a
				// redraw, unless a reset, an icon, units or sensory change happened or the chart
				// range moved (short delay).
				if (MeterView.this.isValueHidden()) {
					if (!reset && !isModeIconChanged && !isUnitsChanged && !isSensorChanged
							&& !updateChartRange(ComplicationHost.DELAY_SHORT)) {
						MeterView.this.resetDirty();
					} else {
						MeterView.this.refreshData(reset);
					}
				} else {
					MeterView.this.refreshData(reset);
				}

				refresh();
			}

			// Recorded last, so the next pass compares against this mode even when the snapshot
			// failed.
			lastMode = newMode;
		}

	}


	/**
	 * The text box spans the width right of the mode icon and the icon height plus half a padding;
	 * the fitted size goes to the mode paint, and modeTextWidth keeps the smaller of the box and
	 * the measured width.
	 */
	@Deprecated
	private void layoutModeText() {
		float textWidth = (float) Math.floor(viewWidth - unitPadding - layoutState.modeIconSize);
		float textHeight = (float) Math.floor(layoutState.modeIconSize + unitPadding / 2);
		tempRect.set(0, 0, textWidth, textHeight);
		measureRect.setEmpty();
		layoutState.modeTextSize = AutoSizeTextView.fitTextSize(textState.modeText, tempRect, measureRect,
				iconState.modeTextPaint, 5, -1, 1, false, false, 1.0f, 0);

		iconState.modeTextPaint.setTextSize(layoutState.modeTextSize);

		layoutState.modeLeft = layoutState.modeIconLeft + layoutState.modeIconSize + unitPadding;
		layoutState.modeTop = layoutState.modeIconTop;

		layoutState.modeTextWidth = Math.min(textWidth, measureRect.width());
		layoutState.modeWidth = textWidth;
		layoutState.modeHeight = textHeight;
	}

	/**
	 * Drops pending change marks without a redraw.
	 */
	public synchronized void resetDirty() {
		textState.clearDirty();
	}

	/**
	 * Builds the chart label: the chart's lower bound, a fixed symbol at 65% size, then the span
	 * with two decimals, both converted to display units. The span uses inverse conversion, which
	 * for pace mode 7 gives 60 minus the pace. With no span the placeholder text is used, and
	 * units are appended when asked for and not empty.
	 */
	public CharSequence buildLabelText(int mode, double totalValue, double minValue, double chartValue,
			boolean includeUnits) {

		CharSequence units = null;

		final SpannableStringBuilder labelText = new SpannableStringBuilder();

		if (chartValue > 0) {
			units = MyUtils.formatValue(convertValue(minValue, mode, false));
			labelText.append(units);
			labelText.append(" ");
			labelText.append(MyUtils.relativeSize("\ud835\udeab", 0.65f));
			labelText.append(MyUtils.formatDecimals(convertValue(chartValue, mode, true), 2));
		} else {
			labelText.append(TrackingManager.getPlaceholderText());
		}

		if (includeUnits && MyUtils.hasText(textState.unitsText)) {
			units = textState.unitsText;
			labelText.append(" ");
			labelText.append(units);
		}

		return labelText;
	}

	public long getChartTimeInterval() {
		return chartTimeInterval;
	}

	/**
	 * Clamps into the 5–15 minute bounds, in nanoseconds.
	 */
	public void setChartTimeInterval(long timeInterval) {
		this.chartTimeInterval = MyUtils.clampLong(minChartInterval, timeInterval, maxChartInterval);
	}

	public boolean isClockSeconds() {
		return clockSeconds;
	}

	public void setClockSeconds(boolean clockSeconds) {
		this.clockSeconds = clockSeconds;
	}

	public boolean isDrawChart() {
		return drawChart;
	}

	public void setDrawChart(boolean drawChart) {
		this.drawChart = drawChart;
	}

	public boolean isDrawIcon() {
		return drawIcon;
	}

	public void setDrawIcon(boolean drawIcon) {
		this.drawIcon = drawIcon;
	}

	public boolean isDrawSubValues() {
		return drawSubValues;
	}

	public void setDrawSubValues(boolean drawHistory) {
		this.drawSubValues = drawHistory;
	}

	public boolean isDrawValue() {
		return drawValue;
	}

	public void setDrawValue(boolean drawValue) {
		this.drawValue = drawValue;
	}

	public MeterConfig getMeterPrefs() {
		return meterPrefs;
	}

	public boolean isValueHidden() {
		return !isValueVisible();
	}

	/**
	 * The value counts as visible whenever the chart is not, matching drawMain in drawMeter.
	 */
	public boolean isValueVisible() {
		return (isDrawValue() || !isChartVisible());
	}

	/**
	 * Needs both the user flag and a mode that has chart data.
	 */
	public boolean isChartVisible() {
		return (drawChart && hasChart());
	}

	public boolean hasChart() {
		return RideTracker.hasChart(getMeterMode());
	}

	public boolean isMediaPlaying() {
		return textState.mediaPlaying;
	}

	public boolean isSensory() {
		return sensory;
	}

	public void setSensory(boolean sensory) {
		this.sensory = sensory;
	}

	/**
	 * Goes through TextState so that a change marks icons dirty; returns true only on change.
	 */
	public synchronized boolean setSensoryFlag(boolean sensory) {
		return textState.setSensory(sensory);
	}

	public synchronized boolean setChartRange(long latestTime, long interval) {
		return textState.setChartRange(latestTime, interval);
	}

	public int getMeterMode() {
		return meterMode;
	}

	/**
	 * The content description changes only on a real mode change; the theme colour is applied on
	 * every call, including one with the same mode.
	 */
	public void setMeterMode(int meterMode) {
		if (getMeterMode() != meterMode) {
			setContentDescription(MeterHelper.getModeName(context, meterMode));
		}

		this.meterMode = meterMode;
		applyThemeColor(getMeterMode());
	}

	public boolean isModeLocked() {
		return modeLocked;
	}

	public void setModeLocked(boolean modeLocked) {
		this.modeLocked = modeLocked;
	}

	/**
	 * 0 means no outline: drawLayout treats Color.TRANSPARENT, which is 0, as no outline pass.
	 */
	private int getOutlineColor() {
		if (isDrawOutlines()) {
			return getOutlineColorVal();
		}

		return 0;
	}

	/**
	 * In theme mode 4 the given style and text theme pass through; otherwise style 0 is used with
	 * the orientation of themeData1 or themeData2, chosen by whether TrackingManager's stored
	 * value is 3.
	 */
	public void applyBackgroundTheme(int newStyle, int newTextTheme) {
		if (isMetersVisualThemeMode4()) {
			applyBackground(newStyle, newTextTheme);
		} else {
			final int defaultTextTheme = (TrackingManager.getStoredValue() == 3) ? themeData1.orientation
					: themeData2.orientation;
			applyBackground(0, defaultTextTheme);
		}
	}

	/**
	 * The fill themes (1 and 3) lay a see-through background under the value.
	 */
	private boolean isTransparent() {
		final int theme = getMetersVisualThemeMode();
		return theme == 1 || theme == 3;
	}

	/**
	 * The custom theme: each colour that the meter's own settings turn on for the current mode
	 * replaces the screen's colour; without a custom background the meter has no fill.
	 */
	private void applyCustomColors(int newOutlineColor, int newValueColor) {
		// Stored value 3 selects prefs1 and the first pair of flags, anything else prefs2 and the
		// second pair; a disabled background gives fill 0, and a disabled foreground keeps the
		// value colour passed in. The outline colour always passes through.
		final boolean first = TrackingManager.getStoredValue() == 3;
		final DelayedUpdateActivity.Snapshot custom = first ? prefs1 : prefs2;
		final int fill = (first ? isUseColorBg1() : isUseColorBg2()) ? custom.orientation : 0;
		final int value = (first ? isUseColorFg1() : isUseColorFg2()) ? custom.step : newValueColor;
		setColorsFull(fill, value, newOutlineColor);
	}

	/**
	 * Outside theme mode 4, fill themes 1 and 3 get a see-through version of the colour and other
	 * themes the solid colour.
	 */
	public void applyBackground(int newStyle, int newTextTheme) {
		if (isMetersVisualThemeMode4()) {
			ActivityMain.setViewBackground(this, newStyle, newTextTheme);
		} else {
			if (isTransparent()) {
				ViewUtils.setBackgroundColor(this, ThemedCellView.withTransparency(newTextTheme));
			} else {
				ViewUtils.setBackgroundColor(this, newTextTheme);
			}
		}
	}

	/**
	 * Outside theme mode 4 the passed colours are ignored and the whole set comes from themeData1
	 * or themeData2.
	 */
	@Override
	public synchronized void setColors(int newOutlineColor, int newValueColor) {
		if (isMetersVisualThemeMode4()) {
			applyCustomColors(newOutlineColor, newValueColor);
		} else {
			final DelayedUpdateActivity.Snapshot defaultTextTheme = (TrackingManager.getStoredValue() == 3) ? themeData1
					: themeData2;
			setColorsFull(defaultTextTheme.orientation, defaultTextTheme.step, defaultTextTheme.lastOrientation);
		}
	}

	/**
	 * Spreads one colour set over every paint and icon: the value colour on the main texts and
	 * chart lines, the outline colour on the outline paints, and blends for mode text, side texts,
	 * zero line and chart label using the SizeRatios factors. It stores the colours for later icon
	 * loads, sets the background from style 0 and the new theme, then asks for a redraw.
	 */
	@Override
	public void setColorsFull(int newStyle, int newValueColor, int newOutlineColor) {
		iconState.valueTextPaint.setColor(newValueColor);
		iconState.unitsTextPaint.setColor(newValueColor);
		iconState.mediaTextPaint.setColor(newValueColor);
		iconState.modeTextPaint.setColor(MyUtils.blendColors(newValueColor, newStyle, sizeRatios.modeTextBlend));

		int subTextColor = MyUtils.blendColors(newValueColor, newStyle, sizeRatios.subTextBlend);
		iconState.subLeftTextPaint.setColor(subTextColor);
		iconState.subRightTextPaint.setColor(subTextColor);

		valuePaint.setColor(newValueColor);
		outlinePaint.setColor(newOutlineColor);

		// Zero-line colours: the fill uses blendColors(value, outline, subChartBlend) and its
		// outline the reverse order.
		int metric1Color = MyUtils.blendColors(newValueColor, newOutlineColor, sizeRatios.subChartBlend);
		int metric2Color = MyUtils.blendColors(newOutlineColor, newValueColor, sizeRatios.subChartBlend);
		subChartPaint.setColor(metric1Color);
		outlineSubChartPaint.setColor(metric2Color);
		chartPaint.setColor(newValueColor);
		outlineChartPaint.setColor(newOutlineColor);

		int valueColor2 = MyUtils.blendColors(newValueColor, newStyle, sizeRatios.chartLabelBlend);
		iconState.chartLabelPaint.setColor(valueColor2);

		setOutlineColorVal(newOutlineColor);

		applyColorFilters(newOutlineColor, newValueColor);


		primaryColor = newValueColor;
		themeId = newStyle;
		secondaryColor = newOutlineColor;

		// applyBackground receives themeId as its text theme, so the background follows the style
		// just stored.
		applyBackground(0, themeId);
		resetRedraw();
	}

	/**
	 * Switches a text paint to its outline pass and returns the original colour for restorePaint.
	 * Opaque text (alpha 255) gets a pure stroke, translucent text fill plus stroke, and the
	 * outline colour takes the text's alpha: text at alpha 128 gets an outline at alpha 128. A
	 * transparent stroke colour leaves the paint unchanged.
	 */
	public static int prepareOutlinePaint(Context context, Paint p, int strokeColor) {
		int textColor = 0;

		if (null != p) {
			textColor = p.getColor();

			if (strokeColor != Color.TRANSPARENT) {
				int alpha = Color.alpha(textColor);

				p.setStyle((alpha >= 255) ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
				p.setStrokeWidth(AutoSizeTextView.getOutlineStrokeWidth(context, p.getTextSize()));
				p.setStrokeJoin(Paint.Join.ROUND);
				p.setColor(ColorInterpolator.withAlpha(strokeColor, alpha));
			}
		}

		return textColor;
	}

	/**
	 * Always sets FILL, whatever style the paint had before the outline pass.
	 */
	public static void restorePaint(Paint p, int color) {
		if (null != p) {
			p.setColor(color);
			p.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Builds a fresh StaticLayout on each call and draws it; empty text, a null paint or a
	 * negative width draws nothing.
	 */
	public static void drawText(Context context, Canvas canvas, CharSequence text, float textLeft, float textTop,
			TextPaint paint, float width, float height, Layout.Alignment alignment, boolean includePadding,
			boolean alignTop, int outlineColor, boolean topClip, int maxLines) {
		if ((null != canvas) && (null != text) && (text.length() > 0) && (null != paint) && (width >= 0)) {
			StaticLayout layout = buildLayout(text, paint, width, alignment, includePadding, maxLines);
			drawLayout(context, canvas, layout, textLeft, textTop, paint, height, alignTop, outlineColor, topClip);
		}
	}

	/**
	 * Draws a prepared layout inside a box of the given height, outline pass first when
	 * outlineColor is not transparent. alignTop puts the last line's baseline on the box bottom;
	 * otherwise the layout is centred, so a 30-pixel layout in a 40-pixel box moves 5 pixels down.
	 * The canvas is translated there and back, and exceptions are logged.
	 */
	public static void drawLayout(Context context, Canvas canvas, StaticLayout layout, float textLeft, float textTop,
			TextPaint paint, float height, boolean alignTop, int outlineColor, boolean topClip) {
		if ((null != canvas) && (null != layout) && (null != paint)) {
			try {
				float top = textTop + (alignTop ? height - layout.getLineBaseline(layout.getLineCount() - 1)
						: (height - layout.getHeight()) / 2.0f);

				canvas.translate(textLeft, top);

				// In this branch the fill is drawn first in the outline colour, then the paint is
				// left in STROKE at a quarter of the outline width for the final draw in the text
				// colour; the paint keeps that style afterwards.
				if (topClip) {
					paint.setStrokeJoin(Paint.Join.ROUND);
					if (outlineColor != Color.TRANSPARENT) {
						int textColor = paint.getColor();
						int alpha = Color.alpha(textColor);

						paint.setStyle(Paint.Style.FILL);
						paint.setColor(ColorInterpolator.withAlpha(outlineColor, alpha));

						layout.draw(canvas);

						paint.setColor(textColor);
					}
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(AutoSizeTextView.getOutlineStrokeWidth(context, paint.getTextSize()) / 4.0f);
				} else {
					if (outlineColor != Color.TRANSPARENT) {
						int textColor = MeterView.prepareOutlinePaint(context, paint, outlineColor);

						layout.draw(canvas);

						MeterView.restorePaint(paint, textColor);
					}
				}

				// The final draw uses the paint's own colour and style.
				layout.draw(canvas);

				canvas.translate(-textLeft, -top);
			} catch (Exception err) {
				DebugLog.logThrowable(err);
			}
		}
	}

	/**
	 * The width is rounded up to whole pixels (243.2 becomes 244); maxLines of 0 or less means no
	 * line limit. Returns null for empty text, a null paint, a negative width or a builder
	 * failure, and the drawing methods treat null as nothing to draw.
	 */
	public static StaticLayout buildLayout(CharSequence text, TextPaint paint, float width, Layout.Alignment alignment,
			boolean includePadding, int maxLines) {
		if ((null != text) && (text.length() > 0) && (null != paint) && (width >= 0)) {
			try {
				StaticLayout.Builder builder = StaticLayout.Builder
						.obtain(text, 0, text.length(), paint, (int) Math.ceil(width)).setIncludePad(includePadding)
						.setAlignment(alignment);

				if (maxLines > 0) {
					builder.setMaxLines(maxLines);
				}

				return builder.build();
			} catch (Exception err) {
				DebugLog.logThrowable(err);
				return null;
			}
		}

		return null;
	}

	/**
	 * Converts a stored value to display units; every mode except pace (7) goes through
	 * MeterHelper.convertDerivedValue with the current unit flags.
	 */
	public static double convertValue(double valueStandard, int mode, boolean inverse) {
		final TrackingManager.SensorState settings = TrackingManager.settings;
		final UnitConverter.Flags flags = settings.stats;
		final UnitConverter.Snapshot params = settings.window;

		if (mode != 7) {
			return MeterHelper.convertDerivedValue(valueStandard, mode, flags, params);
		}

		// Pace
		if (inverse) {
			// Inverse pace is 60 minus the pace in minutes, so a pace of 4.5 gives 55.5.
			return 60.0 - UnitPace.paceMinutes(valueStandard, flags.metricSpeed);
		}

		return UnitPace.paceMinutes(valueStandard, flags.metricSpeed);
	}

	/**
	 * Smallest span the chart may use, in stored units: the inverse of one stored unit converted
	 * for display. If the conversion gives 3.6, the scale is about 0.278 stored units, which shows
	 * as one display unit. A conversion of 0 or less falls back to 1.
	 */
	public static double getChartScale(int mode) {
		TrackingManager.SensorState state = TrackingManager.settings;
		double scale = MeterHelper.convertDerivedValue(1.0, mode, state.stats, state.window);

		// Inverse!
		if (scale > 0) {
			scale = 1.0 / scale;
		} else {
			scale = 1.0;
		}

		return scale;
	}

	/**
	 * Clears the min/max record behind each mode; modes 1, 2 and 7 share the max speed reset, 14
	 * and 19 share the power reset, and other modes do nothing.
	 */
	public static void resetMinMax(int mode) {
		switch (mode) {
			case 1:
			case 2:
			case 7:
				TrackingManager.resetMaxSpeed();
				break;

			case 8:
				TrackingManager.resetMinMaxForMode8();
				break;

			case 23:
				TrackingManager.getCurrentTrack().clearKineticMinMax();
				break;

			case 24:
				TrackingManager.getCurrentTrack().clearHumidityMinMax();
				break;

			case 32:
				TrackingManager.getCurrentTrack().clearPowerBalanceMinMax();
				break;

			case 104:
				TrackingManager.getCurrentTrack().clearStepCadenceMinMax();
				break;

			case 105:
				TrackingManager.getCurrentTrack().clearDisplacementMinMax();
				break;

			case 14:
			case 19:
				TrackingManager.getCurrentTrack().clearPowerMinMax();
				break;

			case 15:
				TrackingManager.getCurrentTrack().clearClimbPowerRange();
				break;

			case 16:
				TrackingManager.resetMinMaxForMode16();
				break;

			case 18:
				TrackingManager.getCurrentTrack().clearSlopeMinMax();
				break;

			case 20:
				TrackingManager.getCurrentTrack().clearTemperatureMinMax();
				break;

			case 21:
				TrackingManager.getCurrentTrack().clearPressureMinMax();
				break;

			case 100:
				TrackingManager.getCurrentTrack().clearCadenceMinMax();
				break;

			case 101:
				TrackingManager.getCurrentTrack().clearHeartRateMinMax();
				break;

			case 102:
				TrackingManager.getCurrentTrack().clearCadenceRatioMinMax();
				break;

			default:
				break;
		}
	}

	/**
	 * Flags are saved as 1 or 0; ClockSecondsShow is written only when off, so the default of on
	 * needs no key.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();

		JsonHelper.putLong(json, "Mode", getMeterMode());

		JsonHelper.putLong(json, "ModeClickLocked", isModeLocked() ? 1L : 0L);
		JsonHelper.putLong(json, "ValueShow", isDrawValue() ? 1L : 0L);
		JsonHelper.putLong(json, "SubValuesShow", isDrawSubValues() ? 1L : 0L);
		JsonHelper.putLong(json, "ChartShow", isDrawChart() ? 1L : 0L);
		JsonHelper.putLong(json, "IconShow", isDrawIcon() ? 1L : 0L);

		if (!isClockSeconds()) {
			JsonHelper.putBoolean(json, "ClockSecondsShow", isClockSeconds());
		}

		JsonHelper.putJsonObject(json, "ModePrefs", getMeterPrefs().toJson());

		return json;
	}

	/**
	 * Restores only when the base restore succeeded. Each missing key keeps the current value as
	 * its default, and any stored number other than 1 means false.
	 */
	@Override
	public boolean fromJson(JSONObject json) {
		boolean success = super.fromJson(json);

		if ((null != json) && success) {
			setMeterMode((int) JsonHelper.getLongOr(json, "Mode", getMeterMode()));

			long value = JsonHelper.getLongOr(json, "ModeClickLocked", isModeLocked() ? 1L : 0L);
			setModeLocked(1L == value);

			value = JsonHelper.getLongOr(json, "ValueShow", isDrawValue() ? 1L : 0L);
			setDrawValue(1L == value);

			value = JsonHelper.getLongOr(json, "SubValuesShow", isDrawSubValues() ? 1L : 0L);
			setDrawSubValues(1L == value);

			value = JsonHelper.getLongOr(json, "ChartShow", isDrawChart() ? 1L : 0L);
			setDrawChart(1L == value);

			value = JsonHelper.getLongOr(json, "IconShow", isDrawIcon() ? 1L : 0L);
			setDrawIcon(1L == value);

			setClockSeconds(JsonHelper.getBooleanOr(json, "ClockSecondsShow", isClockSeconds()));

			setMeterPrefs(JsonHelper.getJsonObject(json, "ModePrefs"));
		}

		return success;
	}

	public void setMeterPrefs(JSONObject modePrefs) {
		meterPrefs.readFromJson(modePrefs);
	}

	/**
	 * The updater runs first, so new data is in TextState before the base refresh.
	 */
	@Override
	public synchronized boolean refresh(boolean forceRefresh) {
		meterUpdater.onVisibilityChanged(forceRefresh);

		return super.refresh(forceRefresh);
	}

	@Override
	public synchronized void onThemeLoaded() {
		reloadPrefs(true);
	}

	private void refreshView() {
		postRefresh();
	}

	/**
	 * Full relayout in dependency order: preferences first (text sizes depend on the typeface),
	 * then icon and media geometry, then chart geometry, which uses the side-icon row top, then
	 * the text layouts, which use both. ready is set last, which enables drawing.
	 */
	private synchronized void refreshAll() {
		reloadPrefs(false);

		computeLayout();

		computePositions();

		layoutAll();

		layoutState.ready = true;
	}

	private synchronized void reloadIcons() {
		loadAllIcons();
	}

	/**
	 * Asks for a redraw when forced or when any setter marked a change, then clears the marks in
	 * both cases.
	 */
	public synchronized void refreshData(boolean forceRefresh) {
		if (forceRefresh || textState.isDirty()) {
			resetRedraw();
		}

		textState.clearDirty();
	}

	/**
	 * Two posted stages through TrackingManager: the first, once the view is laid out, rebuilds
	 * geometry and text and redraws; the second reloads icons, whose bitmap sizes come from the
	 * geometry just built, and redraws again. A view not yet laid out skips the stage, and
	 * onSizeChanged posts it again later.
	 */
	private void postRefresh() {
		TrackingManager.postToUi(new Runnable() {
			@Override
			public void run() {
				TrackingManager.postImmediate(new Runnable() {
					@Override
					public void run() {
						if (ViewUtils.isLaidOut(MeterView.this)) {
							refreshAll();
							resetRedraw();

							TrackingManager.postToUi(new Runnable() {
								@Override
								public void run() {
									TrackingManager.postImmediate(new Runnable() {
										@Override
										public void run() {
											if (ViewUtils.isLaidOut(MeterView.this)) {
												reloadIcons();
												resetRedraw();
											}
										}
									});
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Plays the click animation and runs the task 250 ms later; a null runnable only animates,
	 * which scheduleRefresh relies on.
	 */
	private void postDelayedRunnable(Runnable runnable) {
		ButtonBarLayout.animateClick(this);

		if (null != runnable) {
			postDelayed(runnable, 250L);
		}
	}

	private void scheduleRefresh() {
		postDelayedRunnable(null);
	}

	/**
	 * Returns the next allowed mode after currentMode in the order of the meterModesValues array,
	 * wrapping around. With values 1, 2, 7, current 2 and only 1 allowed, 7 is skipped and 1 is
	 * returned. If no other mode is allowed, or currentMode is not in the array, currentMode is
	 * returned.
	 */
	public int nextMode(MeterConfig allowedModes, int currentMode) {
		String[] items = MyUtils.getStringArray(context, R.array.meterModesValues);

		if (items != null) {
			for (int j = 0; j < items.length; j++) {
				if (Integer.parseInt(items[j]) == currentMode) {
					for (int i = 1; i < items.length; i++) {
						int candidate = Integer.parseInt(items[(j + i) % items.length]);

						if (isModeAllowed(allowedModes, candidate)) {
							return candidate;
						}
					}

					return currentMode;
				}
			}

			return currentMode;
		}

		return currentMode;
	}

	/**
	 * A null config allows every mode.
	 */
	public static boolean isModeAllowed(MeterConfig allowedModes, int mode) {
		if (null != allowedModes) {
			return allowedModes.isEnabledById(mode);
		}

		return true;
	}

	/**
	 * Asks for confirmation, then lets the host remove the element with this uuid; other contexts
	 * get no dialog.
	 */
	public static void confirmRemoveEntry(final Context context, final UUID uuid) {
		if (context instanceof GpsAwareActivity) {
			new ConfirmDialog((Activity) context)
					.setPositiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((GpsAwareActivity) context).onElementSelected(uuid);
						}
					}).show()
					.setMessageText(AppUtils.getCachedString(R.string.dialogLayoutRemoveEntryMessage)).build();
		}
	}

	/**
	 * Only the main activity can confirm; a yes resets its layout through ThreadUtils.runSafe.
	 */
	public static void confirmRemoveRecButton(final Context context) {
		if (context instanceof ActivityMain) {
			final ActivityMain activity = (ActivityMain) context;

			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					activity.resetLayout();
				}
			};

			new ConfirmDialog(activity)
					.setPositiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ThreadUtils.runSafe(runnable);
						}
					}).show()
					.setMessageText(AppUtils.getCachedString(R.string.dialogRecButtonRemoveMessage))
					.setTitleText(AppUtils.getCachedString(R.string.dialogRecButtonRemoveTitle)).build();
		}
	}

	public static void showInfoDialog(Activity activity, MeterView meterView) {
		ViewUtils.showFragment(new MeterPropertiesDialog<>().setMeterSettings(meterView), activity);
	}

	/**
	 * Edits a copy of meterPrefs, so Cancel leaves the original unchanged and OK copies the edits
	 * back. There is one check box per mode, names and values matched by index, each toggling its
	 * mode in the copy.
	 */
	public static void showMeterModesDialog(final Activity activity, final MeterView caller, final MeterConfig meterPrefs) {

		if (null != activity) {
			final MeterConfig newTempPrefs = new MeterConfig();
			newTempPrefs.copyFrom(meterPrefs);

			String title = AppUtils.getCachedString(R.string.dialogMeterModesTitle);
			AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);

			if (null != builder) {
				ActivityMain.applyDialogStyle(builder);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newTempPrefs.copyTo(meterPrefs);
						ViewUtils.dismiss(dialog);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						ViewUtils.dismiss(dialog);
					}
				});
				builder.setTitle(title);

				View view = ViewUtils.getLayoutInflater(activity).inflate(R.layout.dialog_meter_modes, null);
				if (null != view) {
					ViewGroup listContainer = (LinearLayout) view.findViewById(R.id.meterModesLayout);
					if (null != listContainer) {
						final String[] meterModeNames = MyUtils.getStringArray(activity, R.array.meterModes);
						final String[] meterModeValues = MyUtils.getStringArray(activity, R.array.meterModesValues);

						if ((null != meterModeNames) && (null != meterModeValues)) {
							for (int i = 0; i < meterModeNames.length; i++) {
								final int id = Integer.parseInt(meterModeValues[i]);

								final CheckBox cb = new CheckBox(activity);
								cb.setText(meterModeNames[i]);
								cb.setChecked(newTempPrefs.isEnabledById(id));
								cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
										newTempPrefs.setEnabledById(id, checked);
									}
								});

								listContainer.addView(cb);
							}
						}

						builder.setView(view);
						DisplayController.trackDialog(activity, builder.show());
					}
				}
			}
		}
	}

	/**
	 * Outside a GpsAwareActivity the meter behaves as in Overview.
	 */
	public ScreenMode getDomain() {
		if (context instanceof GpsAwareActivity) {
			return ((GpsAwareActivity) context).getScreenMode();
		}

		return ScreenMode.Overview;
	}

	/**
	 * Places the mode icon at the padding corner, sizes icons from the smaller of their width and
	 * height ratios, puts side icons in the bottom corners and the sensor icon top-right, then
	 * sizes the media buttons. With 700 by 100 and padding 7, the mode icon is min(105, 48) = 48
	 * and the side icons min(65.6, 30) = 30, with top 63 and the right one at 663.
	 */
	private void computeLayout() {
		layoutState.modeIconLeft = unitPadding;
		layoutState.modeIconTop = unitPadding;

		layoutState.modeIconSize = Math.min(viewWidth * sizeRatios.modeIconWidthRatio, viewHeight
				* sizeRatios.modeIconHeightRatio);

		layoutState.subIconSize = Math.min(viewWidth * sizeRatios.subIconWidthRatio, viewHeight
				* sizeRatios.subIconHeightRatio);

		layoutState.subLeftIconLeft = unitPadding;
		layoutState.subLeftIconTop = viewHeight - unitPadding - layoutState.subIconSize;
		layoutState.subRightIconLeft = viewWidth - unitPadding - layoutState.subIconSize;
		layoutState.subRightIconTop = layoutState.subLeftIconTop;

		// The sensor icon is two thirds of a side icon, a fifth of the padding from the top and
		// right edges: left 700 - 1.4 - 20 = 678.6, top 1.4.
		layoutState.supIconLeft = viewWidth - unitPadding / 5 - layoutState.subIconSize * 2 / 3;
		layoutState.supIconTop = unitPadding / 5;

		// Media player
		if (isNarrow()) {
			// Two lines
			layoutState.buttonSize = Math.min(viewHeight - (viewHeight * sizeRatios.mediaTextRatio)
					- unitPadding, (viewWidth - (2 * unitPadding)) / 5);
			// Narrow: button and gap are equal, and the row of three buttons and two gaps, five
			// sizes wide, is centred below the text band that takes 30% of the height.
			layoutState.buttonGap = layoutState.buttonSize;
			layoutState.buttonsLeft = Math.max(unitPadding,
					(viewWidth - (3 * layoutState.buttonSize) - (2 * layoutState.buttonSize)) / 2);
			layoutState.buttonsTop = (viewHeight * sizeRatios.mediaTextRatio) + unitPadding;
		} else {
			// One line
			layoutState.buttonGap = Math.min(viewHeight - (viewHeight * sizeRatios.mediaTextRatio)
					- unitPadding, (viewWidth - (2 * unitPadding)) / 5);
			// Wide: the gap is sized first, then the button, and the row is right-aligned and
			// centred vertically. With 700 by 100 and padding 7: gap min(63, 137.2) = 63, button
			// min(93, 186.7) = 93, left 700 - 279 - 126 - 7 = 288, top max(7, 3.5) = 7.
			layoutState.buttonSize = Math.min(viewHeight - unitPadding,
					(viewWidth - (2 * unitPadding) - (2 * layoutState.buttonGap)) / 3);
			layoutState.buttonsLeft = viewWidth - (3 * layoutState.buttonSize) - (2 * layoutState.buttonGap)
					- unitPadding; // Right-aligned
			layoutState.buttonsTop = Math.max(unitPadding, (viewHeight - layoutState.buttonSize) / 2); // Center
		}
	}

	/**
	 * Chart geometry and all stroke widths. The chart spans from the mode icon top toward the
	 * side-icon row (or the bottom padding when the value is off) and takes 60% of that height; it
	 * is 20% of the view width beside the value, or fills the rest when the value is off. Strokes
	 * scale with the chart's shorter side.
	 */
	private void computePositions() {
		final boolean isValueVisible = isDrawValue();
		final boolean isIconVisible = isDrawIcon();

		float layoutBottom = isValueVisible ? layoutState.subLeftIconTop : (viewHeight - unitPadding);
		float layoutHeight = layoutBottom - layoutState.modeIconTop;

		layoutState.chartWidth = isValueVisible ? viewWidth * sizeRatios.chartWidthRatio : viewWidth
				- layoutState.modeIconLeft - (isIconVisible ? layoutState.modeIconSize + unitPadding : 0) - unitPadding;

		layoutState.chartHeight = sizeRatios.chartHeightRatio * layoutHeight;

		// One sixty-fourth of the shorter chart side: a 140 by 33.6 chart gives 0.525, so the data
		// stroke is 2.1 and the frame line the larger of 0.525 and the display-scaled 0.5.
		double newUnit = Math.min(layoutState.chartWidth, layoutState.chartHeight) * 0.015625;

		float track1StrokeWidth = (float) Math.max(BitmapCache.scaleForDisplay(context, 0.5f), 1.0 * newUnit);
		float track2StrokeWidth = (float) (newUnit * 4.0);
		layoutState.chartStrokeWidth = track2StrokeWidth;
		layoutState.chartLineWidth = track1StrokeWidth;

		valuePaint.setStrokeWidth(track2StrokeWidth);
		valuePaint.setPathEffect(new CornerPathEffect(track2StrokeWidth));

		chartPaint.setStrokeWidth(track1StrokeWidth);
		subChartPaint.setStrokeWidth(track1StrokeWidth);

		outlineChartPaint.setStrokeWidth(track1StrokeWidth * 2);
		outlineSubChartPaint.setStrokeWidth(track1StrokeWidth * 2);

		// The data line's outline is the smaller of twice the data stroke and three frame lines
		// plus the data stroke.
		outlinePaint.setStrokeWidth(Math.min(track2StrokeWidth * 2, 1.5f * track1StrokeWidth * 2 + track2StrokeWidth));
		outlinePaint.setPathEffect(new CornerPathEffect(track2StrokeWidth));

		// Frame dashes and gaps are four frame lines long, never under one pixel.
		float dashSize = Math.max(1.0f, track1StrokeWidth * 4);
		DashPathEffect pathEffect = new DashPathEffect(new float[] { dashSize, dashSize }, 0.0f);

		chartPaint.setPathEffect(pathEffect);
		outlineChartPaint.setPathEffect(pathEffect);

		// The chart starts right of the mode icon when the icon is shown, else at the padding
		// edge.
		layoutState.chartLeft = layoutState.modeIconLeft + (isIconVisible ? layoutState.modeIconSize + unitPadding : 0);
		layoutState.chartTop = layoutState.modeIconTop;
	}

	/**
	 * Fits the units into a box 40% of the width left between the two side icons and one side icon
	 * high plus half a padding, but lays them out centred across the whole view at the side-icon
	 * row. At 700 wide, padding 7 and side icon 30: text width 612, box 244.8 by 33.5.
	 */
	private void layoutUnits() {
		float textWidth = (float) Math.floor(viewWidth
				- (unitPadding * 2 + layoutState.subIconSize) * 2);
		float textHeight = (float) Math.floor(layoutState.subIconSize);
		tempRect.set(0, 0, textWidth * 0.4f, textHeight + unitPadding / 2);
		measureRect.setEmpty();
		layoutState.unitsTextSize = AutoSizeTextView.fitTextSize(textState.unitsText, tempRect, measureRect,
				iconState.unitsTextPaint, 5, -1, 1, false, false, 1.0f, 0);

		iconState.unitsTextPaint.setTextSize(layoutState.unitsTextSize);

		layoutState.unitsLeft = 0;
		layoutState.unitsTop = layoutState.subLeftIconTop;

		layoutState.unitsWidth = viewWidth;
		layoutState.unitsHeight = textHeight;

		textState.unitsLayout = buildLayout(textState.unitsText, iconState.unitsTextPaint, layoutState.unitsWidth,
				Layout.Alignment.ALIGN_CENTER, true, 1);
	}

	private void layoutSubLeftText() {
		// Each side text gets the view width minus three paddings and a side icon on each side,
		// minus the units layout width, halved; this is why the units are laid out first. Its
		// height is three quarters of a side icon, bottom-aligned with the icon.
		float textWidth = (float) Math.floor((viewWidth
				- (3 * unitPadding + layoutState.subIconSize) * 2 - MyUtils
						.getLayoutWidth(textState.unitsLayout)) / 2);
		float textHeight = (float) Math.floor(layoutState.subIconSize * 0.75f);
		tempRect.set(0, 0, textWidth, textHeight + unitPadding / 2);
		measureRect.setEmpty();
		layoutState.subLeftTextSize = AutoSizeTextView.fitTextSize(textState.subLeftText, tempRect, measureRect,
				iconState.subLeftTextPaint, 5, -1, 2, false, false, 1.0f, 0);

		iconState.subLeftTextPaint.setTextSize(layoutState.subLeftTextSize);

		layoutState.subLeftWidth = textWidth;

		layoutState.subLeftTextLeft = layoutState.subLeftIconLeft + layoutState.subIconSize
				+ unitPadding;
		layoutState.subLeftTextTop = layoutState.subLeftIconTop + layoutState.subIconSize
				- textHeight;

		layoutState.subTextHeight = textHeight;

		textState.subLeftLayout = buildLayout(textState.subLeftText, iconState.subLeftTextPaint,
				layoutState.subLeftWidth, Layout.Alignment.ALIGN_NORMAL, true,
				0);
	}

	private void layoutSubRightText() {
		float textWidth = (float) Math.floor((viewWidth
				- (3 * unitPadding + layoutState.subIconSize) * 2 - MyUtils
					.getLayoutWidth(textState.unitsLayout)) / 2);
		float textHeight = (float) Math.floor(layoutState.subIconSize * 0.75f);
		tempRect.set(0, 0, textWidth, textHeight + unitPadding / 2);
		measureRect.setEmpty();
		layoutState.subRightTextSize = AutoSizeTextView.fitTextSize(textState.subRightText, tempRect, measureRect,
				iconState.subRightTextPaint, 5, -1, 2, false, false, 1.0f, 0);

		iconState.subRightTextPaint.setTextSize(layoutState.subRightTextSize);

		layoutState.subTextHeight = textHeight;
		layoutState.subRightWidth = textWidth;

		textState.subRightLayout = buildLayout(textState.subRightText, iconState.subRightTextPaint,
				layoutState.subRightWidth, Layout.Alignment.ALIGN_NORMAL, true, 0);

		float textWidth2 = MyUtils.getLayoutTextWidth(textState.subRightLayout);

		// Right-aligned against the right side icon: the left edge sits one padding plus the
		// measured text width left of that icon.
		layoutState.subRightTextLeft = layoutState.subRightIconLeft - unitPadding - textWidth2;
		layoutState.subRightTextTop = layoutState.subLeftIconTop + layoutState.subIconSize - textHeight;
	}

	/**
	 * Media player
	 */
	private void layoutMediaText() {
		// Narrow cells put up to two lines of media text in the top 30% band across the width;
		// wide cells put up to four lines left of the buttons over the full height.
		float width = 0;
		float height = 0;
		int maxLines = 0;

		if (isNarrow()) {
			// Two lines
			width = viewWidth - (2 * unitPadding);
			height = (float) Math.floor(sizeRatios.mediaTextRatio * viewHeight);
			maxLines = 2;
		} else {
			// One line
			width = viewWidth - (3 * layoutState.buttonSize) - (2 * layoutState.buttonGap) - (2 * unitPadding);
			height = viewHeight;
			maxLines = 4;
		}

		tempRect.set(0, 0, width, height);
		measureRect.setEmpty();

		layoutState.mediaTextSize = AutoSizeTextView.fitTextSize(textState.mediaText, tempRect, measureRect,
				iconState.mediaTextPaint, 5, -1, maxLines, false, false, 1.0f, 0);

		iconState.mediaTextPaint.setTextSize(layoutState.mediaTextSize);

		layoutState.mediaLeft = unitPadding;
		layoutState.mediaTop = 0;

		layoutState.mediaWidth = width;
		layoutState.mediaHeight = height;

		textState.mediaLayout = buildLayout(textState.mediaText, iconState.mediaTextPaint, layoutState.mediaWidth,
				Layout.Alignment.ALIGN_CENTER, false, maxLines);
	}

	/**
	 * Fits the main value into the width left after the mode icon and the chart, and the height
	 * down to the side-icon row (or the bottom padding when neither sub values nor units show),
	 * then centres the measured text horizontally. At 700 wide, padding 7, icon 48 and chart 140:
	 * width 700 - 7 - 55 - 147 - 7 = 484 and height 63 - 7 = 56.
	 */
	private void layoutValue() {
		final boolean isIconVisible = isDrawIcon();
		final boolean isChartVisible = isChartVisible();
		float chartWidth = layoutState.chartWidth;

		float textWidth = (float) Math.floor(viewWidth - unitPadding - (isIconVisible ? layoutState.modeIconSize + unitPadding : 0) - (isChartVisible ? unitPadding + chartWidth : 0) - unitPadding);
		float textHeight = (float) Math.floor(((isDrawSubValues() || MyUtils.hasText(textState.unitsText)) ? (layoutState.subLeftIconTop) : (viewHeight - unitPadding)) - layoutState.modeIconTop);

		tempRect.set(0, 0, textWidth, textHeight);
		measureRect.setEmpty();
		layoutState.valueTextSize = AutoSizeTextView.fitTextSizeInternal(textState.valueText, tempRect, measureRect,
				iconState.valueTextPaint, 5, -1, 1, false, false, true, 1.0f, 0);

		iconState.valueTextPaint.setTextSize(layoutState.valueTextSize);

		// Half of the unused width shifts the text right to centre it; 0 when the text fills the
		// box.
		float dw = Math.max(0, (textWidth - measureRect.width()) / 2);

		layoutState.valueLeft = layoutState.modeIconLeft + (isIconVisible ? layoutState.modeIconSize + unitPadding : 0) + (isChartVisible ? chartWidth + unitPadding : 0) + dw;
		layoutState.valueTop = layoutState.modeIconTop;

		layoutState.valueWidth = textWidth;
		layoutState.valueHeight = textHeight;

		textState.valueLayout = buildLayout(textState.valueText, iconState.valueTextPaint, layoutState.valueWidth,
				Layout.Alignment.ALIGN_NORMAL, false, 1);
	}

	/**
	 * The label fills the chart's width and the space under the chart down to the side-icon row
	 * (or the bottom padding when the value is off), less a quarter padding. With the chart bottom
	 * at 40.6 and the row top at 63: 63 - 1.75 - 40.6 = 20.65 pixels.
	 */
	private void layoutChartLabel() {
		final boolean isValueVisible = isDrawValue();

		float chartWidth = layoutState.chartWidth;
		float chartHeight = (isValueVisible ? layoutState.subLeftIconTop : (viewHeight - unitPadding)) - (unitPadding / 4) - (layoutState.chartTop + layoutState.chartHeight);

		tempRect.set(0, 0, chartWidth, chartHeight);
		measureRect.setEmpty();
		layoutState.chartLabelTextSize = AutoSizeTextView.fitTextSize(textState.chartLabelText, tempRect, measureRect,
				iconState.chartLabelPaint, 5, -1, 1, false, false, 1.0f, 0);

		iconState.chartLabelPaint.setTextSize(layoutState.chartLabelTextSize);

		layoutState.chartLabelLeft = layoutState.chartLeft;
		layoutState.chartLabelTop = layoutState.chartTop + layoutState.chartHeight;

		layoutState.chartLabelWidth = chartWidth;
		layoutState.chartLabelHeight = chartHeight;
	}

	/**
	 * Turns the recent samples for mode into canvas paths inside the given box and updates the
	 * chart label. Returns null when there is no series; otherwise the first path holds all data
	 * sections and a second, if present, is the zero line, and the result is null when no section
	 * had a point.
	 */
	public List<Path> buildChartPaths(int mode, float left, float top, float width, float height,
			float strokeWidth, float lineWidth) {

		final long interval = getChartTimeInterval();

		SampleHistory.Segments points;

		// Offline mode draws the synthetic series instead of tracked data.
		if (!Constants.isOfflineMode()) {
			points = RideTracker.getWindowSeries(mode, interval, Long.MIN_VALUE);
		} else {
			// Test series
			points = buildTestSeries(mode, interval);
		}

		if (null != points) {
			final boolean isSpecialChart = MeterHelper.isSpecialMeter(mode);
			final boolean isNormalChart = MeterHelper.isPrimaryMeter(mode);

			float doubleLine = lineWidth * 2.0F;
			double graphHeight = height - strokeWidth - doubleLine;
			float halfStroke = strokeWidth / 2.0F;
			double zeroY = top + height - halfStroke - lineWidth;
			double topX = left + halfStroke + lineWidth;
			double graphWidth = width - strokeWidth - doubleLine;

			long minTime = points.minTime;
			double deltaTime = UnitConverter.nanosToSeconds(interval);

			double minValue;
			double deltaValue;

			// Primary meters start at zero; the span is the data maximum, but at least the chart
			// scale.
			if (isNormalChart) {
				deltaValue = Math.max(getChartScale(mode), points.maxValue - 0.0);
				minValue = 0.0;
			} else if (isSpecialChart) {
				double baseValue = Math.max(0.0, points.minValue);
				deltaValue = Math.max(getChartScale(mode), points.maxValue - baseValue);

				// Center the data vertically
				minValue = Math.max(0.0, baseValue - (deltaValue - (points.maxValue - baseValue)) / 2.0);
			} else {
				// Other meters are centred without a floor, so the bottom can go negative.
				double baseValue = points.minValue;
				deltaValue = Math.max(getChartScale(mode), points.maxValue - baseValue);

				// Center the data vertically
				minValue = baseValue - (deltaValue - (points.maxValue - baseValue)) / 2.0;
			}

			// Points closer than the stroke width are grouped together
			double clusterRadius = 1.0F * strokeWidth * deltaTime / graphWidth;

			Path path = null;
			List<Path> paths = null;

			// The cluster radius is one stroke width expressed in seconds (4 × 600 / 194 ≈ 12.4 s
			// for a 10-minute window); clustering runs only when that radius exceeds the stroke
			// width, otherwise the raw segments are drawn.
			for (List<Smoothing.TrackedPoint> sectionPoints : clusterRadius > strokeWidth
					? new Clusterer<Smoothing.TrackedPoint>(points.segments, new ScoreFunction<Smoothing.TrackedPoint>() {
						@Override
						public double primaryScore(Smoothing.TrackedPoint point) {
							return UnitConverter.nanosToSeconds(point.time);
						}

						@Override
						public double secondaryScore(Smoothing.TrackedPoint point) {
							return point.value;
						}
					}) {
						@Override
						protected double stepsBetween(Smoothing.TrackedPoint first, Smoothing.TrackedPoint second,
								double radius) {
							return Math.floor(scorer.primaryScore(first) / radius);
						}
					}.cluster(clusterRadius)
					: points.segments) {

				boolean hasPoints = false;

				for (Smoothing.TrackedPoint point : sectionPoints) {
					// x grows with seconds since the series start: 300 s into a 600 s window on a
					// 194-pixel plot lands 97 pixels right of the plot start; times before the
					// start clamp to it.
					float valueTime = (float) (UnitConverter.nanosToSeconds(Math.max(0L, point.time - minTime))
							* graphWidth / deltaTime + topX);

					// y rises with the value above the chart's bottom value: on a span of 10 and a
					// 58-pixel plot, a value 5 above the bottom sits 29 pixels up. Values under
					// the bottom clamp to it.
					float valueData = (float) (zeroY - Math.max(0.0, point.value - minValue) * graphHeight
							/ deltaValue);

					// All sections append to one shared Path, and each section starts a new
					// subpath with moveTo.
					if (hasPoints) {
						path.lineTo(valueTime, valueData);
					} else {
						if (null == paths) {
							paths = new ArrayList<>();
							path = new Path();
						}

						if (sectionPoints.size() == 1) {
							// A single point is drawn as a short horizontal dash
							float sizeStep = strokeWidth / 6.0F;
							path.moveTo((float) Math.max(topX, valueTime - sizeStep), valueData);
							path.lineTo((float) Math.min(topX + graphWidth, valueTime + sizeStep), valueData);
							break;
						}

						path.moveTo(valueTime, valueData);
						hasPoints = true;
					}
				}
			}

			// The data path is added only here, after all sections, so it is always first in the
			// list.
			if (null != paths) {
				paths.add(path);

				if (!isSpecialChart) {
					// Draw zero line if the range crosses zero
					double maxValue = minValue + deltaValue;
					// The zero line is drawn only when the span straddles zero and both ends are
					// at least 2% of the span away from it: -1 to 9 on span 10 qualifies, and the
					// line sits 10% up the plot.
					if (Math.signum(minValue * maxValue) < 0.0) {
						double scan = deltaValue * 0.02;
						if (Math.abs(minValue) >= scan && Math.abs(maxValue) >= scan) {
							Path zeroPath = new Path();
							float zeroLineY = (float) (zeroY - graphHeight * (0.0 - minValue) / deltaValue);
							zeroPath.moveTo(left + lineWidth, zeroLineY);
							zeroPath.lineTo(left + width - lineWidth, zeroLineY);
							paths.add(zeroPath);
						}
					}
				}

				setChartLabelText(buildLabelText(mode, deltaTime, minValue, deltaValue, !isDrawValue()));
				return paths;
			}

			// No points were drawn: a span of 0 makes the label show the placeholder.
			setChartLabelText(buildLabelText(mode, deltaTime, minValue, 0.0, !isDrawValue()));
			return paths;
		}

		return null;
	}

	/**
	 * Units come before the side texts, whose widths subtract the units layout; layoutValue and
	 * layoutChartLabel rely on the chart geometry from computePositions.
	 */
	private void layoutAll() {
		layoutUnits();
		layoutSubLeftText();
		layoutSubRightText();
		layoutValue();
		layoutChartLabel();
		layoutMediaText();
	}

	/**
	 * Synthetic series for offline mode: one segment of 201 points spread evenly over interval,
	 * each value base plus amplitude times the sum of three sine waves, so within base ± 3 ×
	 * amplitude. Mode 1 stays within -4 to 14.
	 */
	public static SampleHistory.Segments buildTestSeries(int mode, long interval) {
		List<List<Smoothing.TrackedPoint>> segments = new ArrayList<>();
		List<Smoothing.TrackedPoint> line = new ArrayList<>();

		double base;
		double amplitude;

		switch (mode) {
			case 1: {
				amplitude = 3.0;
				base = 5.0;
				break;
			}
			case 10: {
				amplitude = 50.0;
				base = 300.0;
				break;
			}
			case 101: {
				amplitude = 18.5;
				base = 145.0;
				break;
			}
			case 105: {
				amplitude = 1000.0;
				base = 12000.0;
				break;
			}
			case 13: {
				amplitude = 200000.0;
				base = 5E06;
				break;
			}
			case 14: {
				amplitude = 200.0;
				base = 0.0;
				break;
			}
			case 15: {
				amplitude = 1.0;
				base = 0.0;
				break;
			}
			default: {
				amplitude = 100.0;
				base = 0.0;
				break;
			}
		}

		// With 200 steps the last point lands on interval when it divides by 200; a 10-minute
		// window gives 3 s between points.
		final long nanosPerStep = interval / 200L;

		long minTime = Long.MIN_VALUE;
		double minData = -8.900295434028806e-308;
		long maxTime = Long.MIN_VALUE;
		double maxData = -8.900295434028806e-308;

		for (int i = 0; i < 201; i++) {
			double time = i;
			double data = base + (Math.sin(time / 4.0) + Math.sin(time / 8.0) + Math.sin(time / 12.0)) * amplitude;

			final Smoothing.TrackedPoint newPoint = new Smoothing.SamplePoint(data, 0.0, i * nanosPerStep);
			line.add(newPoint);

			// Running bounds: each bound takes the point's value when it is lower (or higher) or
			// when Smoothing.isValid rejects the current bound; the time bounds below follow the
			// same rule with isValidTime.
			if (!Smoothing.isValid(minData) || (newPoint.value < minData)) {
				minData = newPoint.value;
			}

			if (!Smoothing.isValid(maxData) || (newPoint.value > maxData)) {
				maxData = newPoint.value;
			}

			if (!Smoothing.isValidTime(minTime) || (newPoint.time < minTime)) {
				minTime = newPoint.time;
			}

			if (!Smoothing.isValidTime(maxTime) || (newPoint.time > maxTime)) {
				maxTime = newPoint.time;
			}
		}

		segments.add(line);

		return new SampleHistory.Segments(segments, minTime, maxTime, minData, maxData);
	}

	/**
	 * Reloads every icon at the sizes now in LayoutState; postRefresh runs it after the layout so
	 * the bitmaps match it.
	 */
	private void loadAllIcons() {
		loadModeIcon();
		loadSubLeftIcon();
		loadSubRightIcon();
		loadSupRightIcon();
		loadMediaIcons();
	}

	/**
	 * Loads the fill and outline bitmaps for one media icon at the button size and wraps each
	 * valid one in a drawable tinted with the value or outline colour; id 0 or an invalid bitmap
	 * leaves null in that slot. loadMediaIcons then replaces the tint with the blended colours.
	 */
	private Pair<BitmapDrawable, BitmapDrawable> loadIconPair(int iconId) {
		int size = Math.round(layoutState.buttonSize);
		Bitmap first;
		Bitmap second;

		if (iconId != 0) {
			Pair pair = bitmapCache.loadBitmapPair(context, iconId, size, size, false);
			first = (Bitmap) pair.first;
			second = (Bitmap) pair.second;
		} else {
			second = null;
			first = null;
		}

		BitmapDrawable primary = null;
		if (BitmapUtils.isValidBitmap(first)) {
			primary = new BitmapDrawable(resources, first);
			primary.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		BitmapDrawable outline = null;
		if (BitmapUtils.isValidBitmap(second)) {
			outline = new BitmapDrawable(resources, second);
			outline.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		return new Pair<>(primary, outline);
	}

	private void loadMediaIcons() {
		Pair<BitmapDrawable, BitmapDrawable> pair = loadIconPair(R.drawable.ic_media_play);
		iconState.playIcon = pair.first;
		iconState.playIconOutline = pair.second;

		pair = loadIconPair(R.drawable.ic_media_pause);
		iconState.pauseIcon = pair.first;
		iconState.pauseIconOutline = pair.second;

		pair = loadIconPair(R.drawable.ic_media_skip_next);
		iconState.nextIcon = pair.first;
		iconState.nextIconOutline = pair.second;

		pair = loadIconPair(R.drawable.ic_media_skip_prev);
		iconState.prevIcon = pair.first;
		iconState.prevIconOutline = pair.second;

		applyRightIconColorFilters(secondaryColor, primaryColor);
	}

	/**
	 * Mode icon at its layout size; a zero id or an invalid bitmap leaves the drawable null so
	 * drawIcon skips it, and the plain tint set here is replaced by the blended filters at the
	 * end.
	 */
	private void loadModeIcon() {
		int size = Math.round(layoutState.modeIconSize);
		Bitmap first;
		Bitmap second;

		if (textState.modeIconId != 0) {
			Pair pair = bitmapCache.loadBitmapPair(context, textState.modeIconId, size, size, false);
			first = (Bitmap) pair.first;
			second = (Bitmap) pair.second;
		} else {
			second = null;
			first = null;
		}

		if (BitmapUtils.isValidBitmap(first)) {
			iconState.modeIcon = new BitmapDrawable(resources, first);
			iconState.modeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.modeIcon = null;
		}

		if (BitmapUtils.isValidBitmap(second)) {
			iconState.modeIconOutline = new BitmapDrawable(resources, second);
			iconState.modeIconOutline.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.modeIconOutline = null;
		}

		applyChartColorFilters(secondaryColor, primaryColor);
	}

	/**
	 * Same steps for the left side icon, at the side-icon size, with the left-icon blends.
	 */
	private void loadSubLeftIcon() {
		int size = Math.round(layoutState.subIconSize);
		Bitmap first;
		Bitmap second;

		if (textState.subLeftIconId != 0) {
			Pair pair = bitmapCache.loadBitmapPair(context, textState.subLeftIconId, size, size, false);
			first = (Bitmap) pair.first;
			second = (Bitmap) pair.second;
		} else {
			second = null;
			first = null;
		}

		if (BitmapUtils.isValidBitmap(first)) {
			iconState.subLeftIcon = new BitmapDrawable(resources, first);
			iconState.subLeftIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.subLeftIcon = null;
		}

		if (BitmapUtils.isValidBitmap(second)) {
			iconState.subLeftIconOutline = new BitmapDrawable(resources, second);
			iconState.subLeftIconOutline.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.subLeftIconOutline = null;
		}

		applyIconColorFilters(secondaryColor, primaryColor);
	}

	/**
	 * Same steps for the right side icon, at the side-icon size.
	 */
	private void loadSubRightIcon() {
		int size = Math.round(layoutState.subIconSize);
		Bitmap first;
		Bitmap second;

		if (textState.subRightIconId != 0) {
			Pair pair = bitmapCache.loadBitmapPair(context, textState.subRightIconId, size, size, false);
			first = (Bitmap) pair.first;
			second = (Bitmap) pair.second;
		} else {
			second = null;
			first = null;
		}

		if (BitmapUtils.isValidBitmap(first)) {
			iconState.subRightIcon = new BitmapDrawable(resources, first);
			iconState.subRightIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.subRightIcon = null;
		}

		if (BitmapUtils.isValidBitmap(second)) {
			iconState.subRightIconOutline = new BitmapDrawable(resources, second);
			iconState.subRightIconOutline.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.subRightIconOutline = null;
		}

		applyLeftColorFilters(secondaryColor, primaryColor);
	}

	/**
	 * Same steps for the sensor icon, loaded at the full side-icon size although drawn at two
	 * thirds of it.
	 */
	private void loadSupRightIcon() {
		int size = Math.round(layoutState.subIconSize);
		Bitmap first;
		Bitmap second;

		if (textState.supRightIconId != 0) {
			Pair pair = bitmapCache.loadBitmapPair(context, textState.supRightIconId, size, size, false);
			first = (Bitmap) pair.first;
			second = (Bitmap) pair.second;
		} else {
			second = null;
			first = null;
		}

		if (BitmapUtils.isValidBitmap(first)) {
			iconState.supRightIcon = new BitmapDrawable(resources, first);
			iconState.supRightIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.supRightIcon = null;
		}

		if (BitmapUtils.isValidBitmap(second)) {
			iconState.supRightIconOutline = new BitmapDrawable(resources, second);
			iconState.supRightIconOutline.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		} else {
			iconState.supRightIconOutline = null;
		}

		applySupColorFilters(secondaryColor, primaryColor);
	}

	public void toggleModeClockSeconds() {
		toggleClockSeconds();
	}

	/**
	 * Adds one entry per enabled mode with id mode + 1000 (mode 7 becomes 1007), into a Mode
	 * submenu or straight into menu when flat, checks the current mode, and ends with the
	 * choose-modes entry (id 17). A null config lists every mode.
	 */
	public void addModeItems(Menu menu, MeterConfig allowedModes, int currentMode, boolean flat) {
		if (menu != null) {
			Menu submenu;
			if (!flat) {
				submenu = menu.addSubMenu(Menu.NONE, 15, Menu.NONE, R.string.menuMeterMode)
						.setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));
			} else {
				submenu = null;
			}

			String[] names = MyUtils.getStringArray(context, R.array.meterModes);
			String[] values = MyUtils.getStringArray(context, R.array.meterModesValues);

			if (names != null && values != null) {
				for (int i = 0; i < names.length; i++) {
					int mode = Integer.parseInt(values[i]);

					if (allowedModes == null || allowedModes.isEnabledById(mode)) {
						MenuItem item;
						if (flat) {
							item = menu.add(Menu.NONE, mode + 1000, Menu.NONE, names[i]);
						} else {
							item = submenu.add(Menu.NONE, mode + 1000, Menu.NONE, names[i]);
						}

						int color = TrackingManager.getModeColor(mode);
						item.setIcon(TrackingManager.createIconDrawable(context, MeterHelper.getMeterIcon(mode),
								Integer.valueOf(color)));

						if (currentMode == mode) {
							item.setCheckable(true).setChecked(true);
						}
					}
				}
			}

			if (flat) {
				menu.add(Menu.NONE, 17, Menu.NONE, R.string.menuMeterChooseModes);
				return;
			}

			submenu.add(Menu.NONE, 17, Menu.NONE, R.string.menuMeterChooseModes);
		}
	}

	/**
	 * Reverses addModeItems: id 17 opens the mode dialog, and id minus 1000 is applied as the new
	 * mode only when that value appears in meterModesValues, so 1007 selects mode 7. Anything else
	 * returns false.
	 */
	public boolean handleMenuItem(MenuItem item) {
		if (item != null) {
			if (item.getItemId() == 17) {
				MeterConfig modeConfig = getMeterPrefs();
				showMeterModesDialog((Activity) context, this, modeConfig);
				return true;
			}

			int mode = item.getItemId() - 1000;
			if (MyUtils.indexOf(MyUtils.intToString(mode),
					MyUtils.getStringArray(context, R.array.meterModesValues)) >= 0) {
				applyMeterModeAndRefresh(mode);
				return true;
			}
		}

		return false;
	}

	/**
	 * Called from buildChartPaths during drawing; the label box is computed again only when the
	 * text changed.
	 */
	public synchronized void setChartLabelText(CharSequence text) {
		if (textState.setChartLabel(text)) {
			layoutChartLabel();
		}
	}

	public synchronized void setMediaPlaying(boolean playing) {
		textState.setMediaPlaying(playing);
	}

	public synchronized void setMediaText(CharSequence text) {
		if (textState.setMediaText(text)) {
			layoutMediaText();
		}
	}

	/**
	 * Each icon setter reloads its bitmap only when TextState reports a new id, and each text
	 * setter lays out only its own part.
	 */
	public synchronized void setModeIcon(int iconId) {
		if (textState.setModeIcon(iconId)) {
			loadModeIcon();
		}
	}

	/**
	 * Stores the text upper-cased, so the change check compares upper-cased forms.
	 */
	@Deprecated
	public synchronized void setModeText(CharSequence text) {
		String upperText = text != null ? text.toString().toUpperCase() : null;
		if (textState.setModeText(upperText)) {
			layoutModeText();
		}
	}

	public synchronized void setSubLeftIcon(int iconId) {
		if (textState.setSubLeftIcon(iconId)) {
			loadSubLeftIcon();
		}
	}

	public synchronized void setSubLeftText(CharSequence text) {
		if (textState.setSubLeftText(text)) {
			layoutSubLeftText();
		}
	}

	public synchronized void setSubRightIcon(int iconId) {
		if (textState.setSubRightIcon(iconId)) {
			loadSubRightIcon();
		}
	}

	public synchronized void setSubRightText(CharSequence text) {
		if (textState.setSubRightText(text)) {
			layoutSubRightText();
		}
	}

	public synchronized void setSupRightIcon(int iconId) {
		if (textState.setSupRightIcon(iconId)) {
			loadSupRightIcon();
		}
	}

	public synchronized void setUnitsText(CharSequence text) {
		if (textState.setUnitsText(text)) {
			layoutUnits();
		}
	}

	/**
	 * layoutValue fits the font size again on each accepted change, so a longer value shrinks the
	 * text to fit its box.
	 */
	public synchronized void setValueText(CharSequence text) {
		if (textState.setValueText(text)) {
			layoutValue();
		}
	}
}
