package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.r0_2;
import androidx.core.widget.NestedScrollView;
import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.map.LocationPair;
import app.meter.MeterFormatter;
import app.tracking.DisplayController;
import app.tracking.ProfileManager;
import app.tracking.RefreshNowable;
import app.tracking.RefreshRequestable;
import app.tracking.Refreshable;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.AsyncTasks;
import app.util.UiUtils;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackArchiveWorker;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.BaseDialog;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import lib.sublimis.utils.ProgressTask;

/**
 * Screen that lists recorded tracks and resumes one of them into a profile; it implements the
 * refresh interfaces so that list, title and sheet can be rebuilt from outside.
 */
public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable, RefreshRequestable {
    /**
     * One track in the list: where it is stored (files, URIs or both) plus map and chart data
     * derived from it. Fields filled in off the UI thread are volatile so the UI thread sees them
     * once set.
     */
    public static class TrackEntry {
        final FileUtils.FileSet source;
        volatile boolean loaded = false;
        volatile TrackInfo trackFile;

        volatile ChunkStore<LatLng> trackPoints;
        final ArrayList<PolylineOptions> polylines = new ArrayList<>();
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        /**
         * LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
         * readers check this flag before building.
         */
        volatile boolean boundsReady = false;

        final LocationPair elevationSamples = new LocationPair();
        final LocationPair altitudeSeries = new LocationPair();

        public TrackEntry(File[] files) {
            this.source = new FileUtils.FileSet(files);
        }

        public TrackEntry(Uri[] uris) {
            this.source = new FileUtils.FileSet(uris);
        }

        public TrackEntry(File[] files, Uri[] uris) {
            this.source = new FileUtils.FileSet(files, uris);
        }
    }

    /**
     * Drives resuming a track: prepareResume, then profile checks and prompts, then a progress
     * dialog running ResumeTask. All prompts reuse the one dialogBuilder, so each step sets icon,
     * title, message and buttons again.
     */
    private class TrackLoadTask {
        private volatile TrackEntry original;
        private volatile TrackEntry restored;
        private volatile UUID profileId;
        private volatile String profileName;
        private volatile boolean dialogShown = false;

        private final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(ActivityTracks.this);

        /**
         * True when location use is not allowed or tracking is running now; otherwise
         * resumeOrPrompt shows the location prompt and the import does not start.
         */
        private boolean isStorageReady() {
            return !TrackingManager.isLocationAllowed() || TrackingManager.isRunningNow();
        }

        private void buildErrorDialog() {
            this.dialogBuilder
                    .f(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_error, null))
                    .t(R.string.dialogTrackResumeTitle)
                    .g(R.string.dialogTrackResumeGeneralErrorMessage)
                    .p(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.w());
        }

        private void showProgressDialog() {
            ProgressDialogBuilder progressBuilder = UiUtils.createSettingsDialog(ActivityTracks.this);
            progressBuilder.setTitleText(AppUtils.getCachedString(R.string.dialogTrackResumeTitle));
            progressBuilder.setMessageText(AppUtils.getCachedString(R.string.dialogTrackResumeWaitMessage));
            progressBuilder.setIndeterminate(false);
            progressBuilder.setHorizontal(true);
            progressBuilder.setCancelable(false);
            progressBuilder.setCanceledOnTouchOutside(false);

            // Created before the dialog so the dismiss listener can cancel it. cancel(false) does
            // not interrupt an import in progress; it only stops onPostExecute from running.
            final ResumeTask resumeTask = new ResumeTask(null);
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!resumeTask.isCancelled()) {
                        resumeTask.cancel(false);
                    }
                }
            };

            DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            };

            progressBuilder.setOnDismiss(dismissListener);
            progressBuilder.setOnShowListener(showListener);

			// The dialog is built first and handed to the task through a holder, because the task
			// was created with a null holder and copies the dialog in attachHolder.
			progressBuilder.build();
			DialogHolder progressHolder = new DialogHolder(null);
			progressHolder.dialog = progressBuilder;
			resumeTask.attachHolder(progressHolder);

			// Only one resume runs at a time: the new task replaces the active instance, and a
			// task still held there is cancelled with interruption. The reference is weak so the
			// slot does not keep a finished task alive. The task is started inside the same lock
			// as the swap, so a holder of the lock never finds the new reference pointing to a
			// task that was not started.
			synchronized (getScreenshotLock()) {
				Reference previous = (WeakReference) getActiveInstanceRef().getAndSet(new WeakReference<>(resumeTask));
				if (previous != null) {
					try {
						ProgressTask old = (ProgressTask) previous.get();
						if (old != null) {
							old.cancel(true);
						}

						previous.clear();
					} catch (Exception e) {
						DebugLog.logThrowable(e);
					}
				}

				AsyncTasks.executeParallel(resumeTask);
			}
        }

        private void showProfileSwitchDialog() {
            // The track's profile is already the current one, so the switch notice is skipped.
            if (profileId.equals(ProfileManager.getCurrentUuid())) {
                buildGeneralPrompt();
                return;
            }

            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeProfileSwitchMessage),
                    MyUtils.emptyIfNull(ProfileManager.getCurrentName()), MyUtils.emptyIfNull(profileName));
            dialogBuilder
                    .f(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_alert, null))
                    .t(R.string.dialogTrackResumeTitle)
                    .h(message)
                    .p(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            buildGeneralPrompt();
                        }
                    })
                    .j(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.w());
            dialogShown = true;
        }

        private void buildGeneralPrompt() {
            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeGeneralPromptMessage),
                    MyUtils.emptyIfNull(profileName));
            dialogBuilder
                    .f(loadTintedIcon(ActivityTracks.this, R.drawable.ic_track_resume, getRowLayoutField(ActivityTracks.this)))
                    .t(R.string.dialogTrackResumeTitle)
                    .h(message)
                    .p(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resumeOrPrompt();
                        }
                    })
                    .j(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.w());
            dialogShown = true;
        }

        private void resumeOrPrompt() {
            if (!isStorageReady()) {
                getLocationPrompt(ActivityTracks.this).show(false);
                return;
            }

            showProgressDialog();
        }

        /**
         * Only an entry with a parsed trackFile gives a restored copy. Otherwise restored and
         * profileId stay null and prepareResume or startResume show the error dialog. The copy
         * shares the original's files, URIs and trackFile, so the original can be taken off the
         * list while the copy is imported. The profile comes from the track's author field, and
         * the name is empty when no profile matches.
         */
        public TrackLoadTask(TrackEntry track) {
            TrackEntry cached = track;
            if (cached != null && cached.trackFile != null) {
                original = cached;
                restored = new TrackEntry(cached.source.getFiles(), cached.source.getUris());
                restored.trackFile = cached.trackFile;
                profileId = MyUtils.parseUuid(cached.trackFile.author);
                profileName = MyUtils.emptyIfNull(ProfileManager.getProfileName(profileId));
            }

            ActivityMain.applyDialogTheme(dialogBuilder);
        }

        /**
         * If the track's profile exists, resuming goes straight on. If not, the user is asked to
         * import into the current profile, and OK replaces profileId and profileName with those of
         * the current profile.
         */
        public void prepareResume() {
            if (restored == null || profileId == null) {
                buildErrorDialog();
                return;
            }

            if (ProfileManager.hasProfile(profileId)) {
                startResume();
                return;
            }

            final String name = MyUtils.emptyIfNull(ProfileManager.getCurrentName());
            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeProfileMissingMessage),
                    MyUtils.emptyIfNull(restored.trackFile != null ? restored.trackFile.type : null), name);
            dialogBuilder
                    .f(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_alert, null))
                    .t(R.string.dialogTrackResumeTitle)
                    .h(message)
                    .p(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            profileId = ProfileManager.getCurrentUuid();
                            profileName = name;
                            startResume();
                        }
                    })
                    .j(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.w());
            dialogShown = true;
        }

        /**
         * The profile is switched before the needsSetup check. When needsSetup returns true, the
         * flow ends at an info dialog whose only button cancels it.
         */
        public void startResume() {
            if (restored == null || profileId == null) {
                buildErrorDialog();
                return;
            }

            ProfileManager.switchTo(profileId);
            if (!ProfileManager.needsSetup(profileId)) {
                showProfileSwitchDialog();
                return;
            }

            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeProfileNotBlankMessage),
                    MyUtils.emptyIfNull(profileName));
            dialogBuilder
                    .f(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_alert, null))
                    .t(R.string.dialogTrackResumeTitle)
                    .h(message)
                    .p(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.w());
            dialogShown = true;
        }

        private class ResumeTask extends ProgressTask {
            private final DialogHolder progress;
            private volatile boolean completed = false;

            public ResumeTask(DialogHolder current) {
                this.progress = new DialogHolder(current);
            }

            private void cancelProgress() {
                try {
                    BaseDialog dialog = progress.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e0) {
                    DebugLog.logThrowable(e0);
                }
            }

            private void dismissProgress() {
                try {
                    BaseDialog dialog = progress.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e0) {
                    DebugLog.logThrowable(e0);
                }
            }

            @Override
            public void reportProgress(MyUtils.Progress progress) {
                try {
                    publishProgress(progress);
                } catch (Exception e0) {
                    DebugLog.logThrowable(e0);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                boolean archiveUpdated = false;

				// A track given only by URIs is first turned into files by preprocessTrack. If
				// that returns null, restored keeps no files, the import loop does nothing and
				// completed stays false, which leads to the error dialog.
				if (!restored.source.hasFiles()) {
					if (restored.source.hasUris()) {
						TrackEntry updated = ActivityTracks.preprocessTrack(restored);
						if (updated != null) {
							restored = updated;
							archiveUpdated = true;
						}
					}
				}

                try {
					if (restored != null && restored.source != null) {
						if (restored.source.hasFiles()) {
							for (File file : restored.source.getFiles()) {
								// The first import that returns true ends the loop, so any later
								// file in the set is not imported.
								if (completed) {
									break;
								}

								completed = ProfileManager.importTrack(
										file,
										profileId,
										this);
							}
						}
					}
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                } finally {
                    // On success the imported source files are deleted. On failure, files that
                    // preprocessing wrote are kept, and the chart index is refreshed and an
                    // archive run is queued so they still show up.
                    if (!completed) {
                        if (archiveUpdated) {
                            ChartStorage.refreshIndex();
                            TrackArchiveWorker.enqueueTrackArchive();
                        }
                    } else {
                        FileUtils.deleteFiles(Arrays.asList(restored.source.getFiles()));
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(MyUtils.Progress... values) {
                // Percent is done * 100 / total in long arithmetic, e.g. 37 of 120 gives 3700 /
                // 120 = 30. Dividing first would give 0 in integer arithmetic. The clamp caps done
                // above total, e.g. 130 of 120 gives 108, shown as 100. With a total of zero or
                // less, or a negative done, the bar goes indeterminate.
                if (values != null) {
                    long total = values[0].total;
                    long n_items = values[0].done;

                    ProgressDialogBuilder dialog = progress.dialog;
                    if (dialog != null) {
                        if ((total > 0) && (n_items >= 0)) {
                            long p = n_items * 100L / total;

                            dialog.setIndeterminate(false);
                            progress.dialog.setProgress((int) MyUtils.clamp(0L, p, 100L));
                        } else {
                            dialog.setIndeterminate(true);
                        }
                    }
                }
            }

            public void attachHolder(DialogHolder source) {
                progress.copyFrom(source);
            }

            /**
             * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so here only
             * the dialog is dismissed and the active-instance slot is left as it is.
             */
            @Override
            protected void onCancelled() {
                cancelProgress();
            }

            /**
             * Runs on the UI thread before the import: the original entry is taken off the list,
             * which is rebuilt in onPostExecute.
             */
            @Override
            protected void onPreExecute() {
                getTrackAdapter(ActivityTracks.this).remove(original);
                getTrackAdapter(ActivityTracks.this).notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Void v) {
				try {
					synchronized (getScreenshotLock()) {
						// The slot is emptied whatever it held. The weak reference itself is only
						// cleared when it pointed to this task.
						Reference previous = (WeakReference) getActiveInstanceRef().getAndSet(null);
						if (previous != null) {
							try {
								ProgressTask activeTask = (ProgressTask) previous.get();

								if (activeTask == this) {
									previous.clear();
								}
							} catch (Exception e1) {
								DebugLog.logThrowable(e1);
							}
						}
					}

					dismissProgress();

                    if (completed) {
                        TrackingManager.showToastForce(R.string.toastTrackResumed);
                    } else {
                        buildErrorDialog();
                    }

                    // Rebuilt on success and failure alike, since the original entry was removed
                    // in onPreExecute.
                    relayRebuildList(ActivityTracks.this);
                    relayRefreshTitle(ActivityTracks.this);
                    relayResetSheet(ActivityTracks.this);
				} catch (Exception e) {
					DebugLog.logThrowable(e);
				}
            }
        }
    }

    /**
     * Mutable box for a progress dialog. copyFrom shares the same dialog object and ignores a null
     * source, so a holder built from null keeps a null dialog.
     */
    public static class DialogHolder {
        public ProgressDialogBuilder dialog;

        public DialogHolder(DialogHolder source) {
            this.copyFrom(source);
        }

        public final void copyFrom(DialogHolder source) {
            if (source != null) {
                this.dialog = source.dialog;
            }
        }
    }

    // Holds the chart state for a single focused track.
    protected static class ChartController {
        protected final Activity activity;
        protected volatile TrackEntry track = null;
        protected final Object dataLock = new Object();
		/**
		 * leftMode picks the left axis series and pageSize the right axis series. -1 means none,
		 * and useSecondary selects the filtered series key.
		 */
		protected volatile boolean useSecondary = false;
        protected volatile int leftMode = 1;
        protected volatile int pageSize = 10;
        protected final List<Integer> leftModes = new ArrayList<>();
        protected final List<Integer> loadedIds = new ArrayList<>();
        protected final ChartViews views = new ChartViews();
        protected volatile List<List<Entry>> leftData = null;
        protected volatile List<List<Entry>> rightData = null;

        // Loads the series for the chosen track off the UI thread.
		protected class ChartLoadTask extends AsyncTask<Void, Void, Void> {
            private final Runnable callback;

            public ChartLoadTask(Runnable callback) {
                this.callback = callback;
            }

            @Override
            protected void onPreExecute() {
				ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
						refreshModeIcons();

						ViewUtils.setVisible(views.rightLabel, false);
						ViewUtils.setVisible(views.progress, true);

						// Cleared under dataLock so a load running at the same time never reads
						// half-cleared mode and id lists.
						synchronized (dataLock) {
							leftModes.clear();
							loadedIds.clear();
						}
                    }
                });
            }

            @Override
            protected void onCancelled() {
                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        updateModeIcons();
                        updateEmptyState();
                    }
                });
            }

            @Override
            protected void onProgressUpdate(Void... maybe) {
                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        bindMenus();
                        updateModeIcons();
                    }
                });
            }

            @Override
            protected void onPostExecute(Void result) {
				// The caller's callback runs before the chart is refreshed from the newly loaded
				// data.
				ThreadUtils.runSafe(callback);

                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        updateChartBase();
                        updateEmptyState();
                        views.chart.invalidate();
                        ViewUtils.setVisible(views.progress, false);
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The whole load runs while holding dataLock, so selections, axis styles and the
                // data lists stay consistent for one track.
                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (dataLock) {
                            FileUtils.FileSet source = (track != null) ? track.source : null;
                            applyMeterModes(ChartStorage.SeriesKeys.listAvailable(source));
							ChartLoadTask.this.publishProgress();

                            // Capture current selections while we still own the lock.
                            final int leftMode = ChartController.this.leftMode;
                            final int pageSize = ChartController.this.pageSize;
                            final boolean includeFiltered = useSecondary;

                            // Prepare axes style before reading any data.
							final com.github.mikephil.charting.charts.b_2 chart = views.chart;
							// Each axis colour is resolved from its own mode first and the other
							// mode second, hence the swapped arguments for the right axis.
							final int leftColor = resolveColor(leftMode, pageSize);
							m3.j_2 leftAxis = chart.getAxisLeft();
							// The left axis gets its colour at alpha 48 and at full alpha 255; the
							// right axis only at full alpha.
							leftAxis.G(MyUtils.withAlpha(leftColor, 48));
							leftAxis.g(MyUtils.withAlpha(leftColor, 255));
							leftAxis.J(new o3.g_2() {
                                @Override
                                public String c(float value) {
									return usesPaceFormat(leftMode, pageSize) ? MeterFormatter.formatPace(null, value).text.toString() : MyUtils.formatNumber(value);
                                }
                            });

							final int rightColor = resolveColor(pageSize, leftMode);
							m3.j_2 rightAxis = chart.getAxisRight();
							rightAxis.g(MyUtils.withAlpha(rightColor, 255));
							rightAxis.J(new o3.g_2() {
                                @Override
                                public String c(float value) {
									return usesPaceFormat(pageSize, leftMode) ? MeterFormatter.formatPace(null, value).text.toString() : MyUtils.formatNumber(value);
                                }
                            });

                            if (source != null) {
                                // Stage the series for the active track.
                                List<List<Entry>> leftList = new ArrayList<>();
                                List<List<Entry>> rightList = new ArrayList<>();
                                // The cancel check runs before each series load and again before
                                // publishing. A cancelled load leaves leftData and rightData as
                                // they were.
                                if (cancelCheck.isActive()) {
                                    loadSeries(source, ChartStorage.SeriesKeys.keyFor(leftMode, includeFiltered),
											leftList, cancelCheck, leftMode);
                                }
                                if (cancelCheck.isActive()) {
                                    loadSeries(source, ChartStorage.SeriesKeys.keyFor(pageSize, includeFiltered),
											rightList, cancelCheck, pageSize);
                                }
                                // Both lists are assigned together, so the left and right data
                                // always come from the same load.
                                if (cancelCheck.isActive()) {
                                    leftData = leftList;
                                    rightData = rightList;
                                }
                            }
                        }
                    }
                });
                return null;
            }

            // Mode 7 is shown as a pace; -1 means "none" and defers to the other axis.
            private boolean usesPaceFormat(int mode, int otherMode) {
                if (mode == 7) {
                    return true;
                }
                return mode == -1 && otherMode == 7;
            }
        }

        protected static class ChartViews {
            View root;
            com.github.mikephil.charting.charts.d_2 chart;
            ProgressBar progress;
            MaterialButton firstButton;
            MaterialButton secondButton;
            MaterialButton primaryTool;
            MaterialButton fourthButton;
            TextView titleText;
            TextView distanceText;
            TextView durationText;
            TextView rightLabel;
            MaterialButtonToggleGroup toggleGroup;
            r0_2 leftSpinner;
            r0_2 rightSpinner;
            boolean dirty = false;
        }

        // Reports whether the current load task has been cancelled.
        protected final MyUtils.CancelChecker cancelCheck = new MyUtils.CancelChecker() {
            @Override
            public boolean isCancelled() {
                AsyncTask<?, ?, ?> task = ChartController.this.loadTask;
				if (task != null) {
					return task.isCancelled();
                }

                // With no load task there is nothing to cancel, so loading goes ahead.
                return false;
            }
        };
    }

    private static final Object LOCK = new Object();
    private static final Object TASK_LOCK = new Object();

    private volatile boolean needsReload = true;
    private volatile boolean paused = false;
    private final Context context = this;
    private volatile ServiceConnection serviceConnection10 = null;
    private volatile boolean isBound = false;
    private volatile boolean bindPending = false;

    private volatile TrackAdapter adapter = null;
    private final ArrayList<TrackEntry> trackEntries = new ArrayList<>();
    private volatile ListView listView = null;
    private volatile View emptyView = null;
    private volatile int listPosition = 0;
    private volatile int listOffset = 0;

    private final ActivityCloudAccounts.RefreshRunnable refreshCallback = new ActivityCloudAccounts.RefreshRunnable() {
        @Override
        public void run() {
            getCloudHelper(ActivityTracks.this).updateDialogViews();
        }
    };

    private volatile float chartZoomX = 6.0F;
    private final int defaultColor = TrackingManager.getDefaultColor();

    private volatile View contentView = null;
    private volatile NestedScrollView scrollView = null;
}
