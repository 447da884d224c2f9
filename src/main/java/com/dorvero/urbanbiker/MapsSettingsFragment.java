/*
 * Builds the map settings screen from a preference resource and keeps every shown value in step
 * with the stored settings in Prefs and AppPrefs. bindPreferences tints the group icons, fills
 * each toggle, list and color preference from storage, and attaches change listeners that write
 * the user's choice straight back. It runs from onCreatePreferences and again from onStart, so it
 * must stay safe to repeat. Slider dialogs for disk cache size and age hold a pending value in a
 * field and store it only on OK. The auto-zoom dialog stores every move at once. Static helpers
 * let other screens pick, copy and download offline map data.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import java.io.File;
import java.util.List;

import app.collect.CacheDocumentFile;
import app.collect.CollectionUtils;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map.MapController;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.DocumentOps;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsSettingsFragment extends BasePreferenceFragment
{
	/**
	 * Created in onCreate and given to each AutoDismisser, so the auto-zoom dialog must not open
	 * before onCreate has run.
	 */
	private Handler handler = null;
	/**
	 * Pending cache size chosen in the size dialog. It is loaded from AppPrefs each time the
	 * dialog opens and written back only when OK is pressed.
	 */
	private volatile long diskCacheSize = 0L;
	/**
	 * Pending cache age chosen in the age dialog. Like the size field, it is reloaded on open and
	 * stored only on OK, so a cancelled edit is dropped the next time the dialog opens.
	 */
	private volatile long diskCacheAge = 1L;
	/**
	 * Shared BitmapCache instance handed to ActivitySettings.setPreferenceIcon along with the
	 * accent color when the preference icons are tinted.
	 */
	private final BitmapCache themeHelper = BitmapCache.getInstance();
	/**
	 * Tint for the preference icons. It starts transparent and bindPreferences replaces it with
	 * the primary color resource, keeping the current value as the fallback.
	 */
	private volatile int accentColor = Color.TRANSPARENT;

	
	/**
	 * Opens a slider dialog for auto-zoom sensitivity. Unlike the disk cache dialogs, every slider
	 * move is stored at once and there is no OK button. Each move also restarts an AutoDismisser
	 * timer tied to the shown dialog.
	 */
	private void showAutoZoomSensitivityDialog()
	{
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		// The layout is shared with the disk cache dialogs: a message text, a Slider with id
		// seekBar, and optional less/more buttons. This dialog does not make the buttons visible.
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_slider_setting, null);
		
		if(dialogView != null)
		{
			dialogBuilder.setTitle(R.string.dialogMapsAutoZoomSensitivity);
			dialogBuilder.setView(dialogView);
			
			((TextView)dialogView.findViewById(R.id.message)).setText(R.string.pref_mapsFollowAutoZoomSensitivity_title);
			
			// Fills the message text from the stored value before the slider is set, so the text
			// is correct even if no move is ever made.
			updateAutoZoomSummary(AppPrefs.getMapAutoZoomSensitivity(), dialogView);
			
			// The dismisser gets the dialog only after show() returns, so a timer started before
			// then has no dialog attached yet.
			final AutoDismisser dismisser = new AutoDismisser(handler);
			
			final Slider seekBar = dialogView.findViewById(R.id.seekBar);
			if(seekBar != null)
			{
				// Slider positions 0..4 stand for sensitivity -2..+2
				seekBar.setValueTo(4);
				// The stored sensitivity is shifted by 2 to get a slider position. For example, a
				// stored 1.0 gives position 3 and a stored -2.0 gives position 0. The int cast
				// truncates any fraction.
				seekBar.setValue((int)(AppPrefs.getMapAutoZoomSensitivity() + 2.0));
				
				seekBar.addOnChangeListener(new Slider.OnChangeListener()
				{
					public void onValueChange(Slider s, float value, boolean fromUser)
					{
						// Maps the position back to a sensitivity: position 4 becomes +2.0 and
						// position 1 becomes -1.0. The value is saved and shown on every change,
						// even when the change comes from code and not the user.
						final double sensitivity = value - 2.0f;
						
						AppPrefs.setMapAutoZoomSensitivity(sensitivity);
						updateAutoZoomSummary(sensitivity, dialogView);

						// Restarts the auto-dismiss countdown on each move, so the dialog stays
						// open while the user keeps adjusting.
						dismisser.start();
					}
					
				});
				
				
				
			}
			
			
			final AlertDialog dialog = dialogBuilder.show();
			dismisser.setDialog(dialog);
			
			
			// Registers the shown dialog with DisplayController. Every dialog in this class is
			// passed through trackDialog the same way after show().
			DisplayController.trackDialog(context, dialog);
		}
	}
	
	
	
	/**
	 * Static so other screens can open the offline map picker. The start location is the saved
	 * folder URI if there is one, then the saved single-file URI, then FileUtils' default folder.
	 * Request code 101 tells whoever handles the picker result that the choice is for offline
	 * maps.
	 */
	public static void openMapsFolderPicker(final Activity activity, final Runnable refreshRunner)
	{
		Uri dirUri = AppPrefs.getMapOfflineFolderUri();
		
		if(dirUri == null)
		{
			dirUri = AppPrefs.getMapOfflineFileUri();
		}
		
		if(dirUri == null)
		{
			dirUri = FileUtils.getDefaultFolderUri();
		}

		SettingsDisplayFragment.showFilePickerDialog(activity, dirUri, 101, refreshRunner);
	}
	


	/**
	 * Opens the file picker for the routes folder with request code 102 and no refresh callback.
	 * It starts in the folder saved in the current JSON setting, or in the older file-path setting
	 * when the current one is empty.
	 */
	private void pickRoutesFolder()
	{
		Uri routesFolderUri = null;
		
		
		// The current setting is a JSON array string. Only element 0 and its "path" field, a URI
		// string, are used.
		final String routesUrisString = Prefs.getMapRoutesUris();
		boolean shouldTryLegacyValues = false;
		
		try
		{
			// A non-empty string whose first element has no usable "path" leaves the start URI
			// null and does not fall back to the older setting. Only an empty string switches to
			// it.
			if(MyUtils.isNotEmpty(routesUrisString))
			{
				final JSONArray ja = JsonHelper.parseJsonArray(routesUrisString);
				
				if(ja != null)
				{
					final String path = JsonHelper.getStringOr(JsonHelper.getJsonObjectAt(ja, 0), "path", null);
					
					if(MyUtils.isNotEmpty(path))
					{
						routesFolderUri = Uri.parse(path);
					}
					
				}
				
				
			}
			else
			{
				shouldTryLegacyValues = true;
			}
			
			
			if(shouldTryLegacyValues)
			{
				// The older setting keeps a plain file system path rather than a URI, so its path
				// is wrapped with Uri.fromFile instead of Uri.parse.
				final JSONArray ja = Prefs.getMapRoutesFilesArray();
				
				if(ja != null)
				{
					final String path = JsonHelper.getStringOr(JsonHelper.getJsonObjectAt(ja, 0), "path", null);
					
					if(MyUtils.isNotEmpty(path))
					{
						routesFolderUri = Uri.fromFile(new File(path));
					}

				}
				
			}
			
		}
		catch (Exception e)
		{
			// Any parse or lookup failure starts the picker with a null location rather than
			// stopping it from opening.
			routesFolderUri = null;
		}
		
		
		SettingsDisplayFragment.showFilePickerDialog(activity, routesFolderUri, 102, null);
	}
	
	
	
	
	
	
	/**
	 * Imports offline map data from a picked document URI. It records whether the pick was a
	 * folder or a single file, copies the map and elevation files into MapCache's best map
	 * directory, and stores the path of the first copied file. When the matching content has a
	 * positive size, the user confirms first and a cancellable progress dialog runs during the
	 * copy. Otherwise the copy is posted at once. Any exception during setup is logged and nothing
	 * else happens.
	 */
	public static void copyOfflineMapsFolder(final Activity activity, final Uri treeUri, final Runnable refreshRunner)
	{
		try
		{
			// A null result from DocumentOps.fromUri ends the method silently with no dialog and
			// no copy.
			final CacheDocumentFile source = DocumentOps.fromUri(treeUri);
			
			if(source != null)
			{
    			// Shared between the progress dialog's cancel action and the copy options, so
    			// pressing cancel tells DocumentOps.copy to stop and also stops the result from
    			// being recorded.
    			final MyUtils.CancelSignal cancelSignal = new MyUtils.CancelSignal();
				
				
				// The copy body is built once here and run along one of two paths below: posted
				// directly, or started from the confirm dialog's button.
				final Runnable copyRunner = new Runnable()
				{
					public void run()
					{
		                // The two location settings are kept mutually exclusive: a folder pick
		                // clears the single-file URI and a file pick clears the folder URI. This
		                // happens before the destination check, so it is saved even when no copy
		                // takes place.
		                if(source.isDirectory())
		                {
		                	// Save the tree URI
		                	AppPrefs.setMapOfflineFolderUri(treeUri);
		                	
		                	// Drop a single file path
		                	AppPrefs.setMapOfflineFileUri(null);
		                }
		                else
		                {
		                	// Point to a single map file
		                	AppPrefs.setMapOfflineFolderUri(null);
		                	AppPrefs.setMapOfflineFileUri(treeUri);
		                }
		                
		                
		                // With no usable map directory the location settings stay updated but
		                // nothing is copied and refreshRunner is not called.
		                final File dstDir = MapCache.getBestMapDir();
		    			
		    			if(dstDir != null)
		    			{
		            		final DocumentOps.CopyOptions opts = new DocumentOps.CopyOptions(source, CacheDocumentFile.fromFile(dstDir));
		            		// Only names that match the map and elevation extension filter are
		            		// copied. The same filter is used below when the content is sized.
		            		opts.nameFilters = Constants.FileTypes.mapAndElevationExtensions;
		            		opts.cancelSignal = cancelSignal;
		            		
		                	
		                	// Blocks until the copy finishes, stops on cancel, or fails. The
		                	// result is used only if the copy was not cancelled and is not null.
		                	final DocumentOps.CopyResult copyResult = DocumentOps.copy(opts);
		                	
		                	
		                	
		                	if(!cancelSignal.isCancelled() && copyResult != null)
		                	{
		                		final List<CacheDocumentFile> copiedFiles = copyResult.copiedFiles;
		                		
		                		
		                		if(CollectionUtils.isNotEmpty(copiedFiles))
		                		{
			                		// Stores the path of the first entry that is a file and has a
			                		// non-empty display name, joined onto the destination
			                		// directory, then stops looking. For example, if the first
			                		// copied entry is a folder and the second is a file, the path
			                		// of the second is saved.
			                		for(CacheDocumentFile df : copiedFiles)
			                		{
			                			if(df.isFile())
			                			{
			                				final String name = df.getDisplayName();
			                				
			                				if(MyUtils.isNotEmpty(name))
			                				{
			                					AppPrefs.setMapOfflineFilePath(FileUtils.joinPath(dstDir.getPath(), name));
			                					
			                					break;
			                				}
			                				
			                			}
			                			
			                			
			                		}
			                		
			                		// The refresh is posted for the UI thread and only after at
			                		// least one entry was copied. Callers may pass null here, as
			                		// the settings screen's own folder click does.
			                		TrackingManager.postToUi(refreshRunner);
			                		
		                		}
			                	
		                	}
		                	
		                	
		    			}
		                
					}
				};



				// Totals the size of only the entries that match the extension filter. This number
				// decides whether the user is asked to confirm.
				final long bytesTotal = FileUtils.getContentSize(source, Constants.FileTypes.mapAndElevationExtensions).totalBytes;
				
				
				// Zero, or a negative size meaning nothing matched or the size could not be found,
				// skips the confirmation and the progress dialog. The location settings are still
				// updated and the copy is still tried.
				if(bytesTotal <= 0)
				{
					// wrapSafe wraps the runner before posting, so an exception inside the copy
					// does not escape the posted task.
					TrackingManager.postImmediate(ThreadUtils.wrapSafe(copyRunner));
				}
				else
				{
					// Only the neutral button starts the copy. Closing the dialog any other way
					// leaves the location settings and the map directory untouched.
					new ConfirmDialog(activity)
					.setNeutralListener(
					new DialogInterface.OnClickListener()
					{
	    				public void onClick(final DialogInterface dlgInterface, final int whichButton)
	    				{
							// The progress dialog's cancel callback sets the shared signal and
							// shows a toast. The copy loop then stops, and the result check after
							// the copy skips recording and refreshing.
							final ProgressDialogBuilder dlgProgress = SettingsDisplayFragment.showCopyingDialog(activity,
							new Runnable()
								{
									public void run()
									{
										cancelSignal.cancel();
										
										TrackingManager.showToastText(R.string.toastCancelled);
									}
								});
							
							
							// Runs the copy and then dismisses the progress dialog in the same
							// posted task, so the dialog closes only after copyRunner returns.
							final Runnable task = ThreadUtils.wrapSafe(
								new Runnable()
								{
									public void run()
									{
										copyRunner.run();
										
							        	dlgProgress.dismiss();
									}
								});

							TrackingManager.postImmediate(task);

	    				}
	    				
    				})
    				
    				.show()
    				.setMessageText(String.format(AppUtils.getCachedString(R.string.infoContentSize), Math.round(UnitConverter.nanosToMillis(bytesTotal))) + "\n\n" + AppUtils.getCachedString(R.string.dialogOfflineMapsFolderCopyMessage))
    				.setTitleText(AppUtils.getCachedString(R.string.dialogOfflineMapsFolderCopyTitle))
    				.build();

				}
				
				
				
    			
			}
			
			
		}
		catch(Exception e)
		{
			// Catches failures from reading the source or sizing its content before any task is
			// posted. Errors inside posted tasks are left to wrapSafe.
			DebugLog.logThrowable(e);
		}

		
		
	}
	
    
    
    
	/**
	 * Asks the user to confirm a reset and runs onDo through ThreadUtils.runSafe only when OK is
	 * pressed. Cancel closes the dialog and leaves the setting as it is.
	 */
	private void showResetPreferenceDialog(final Runnable onDo)
	{
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		dialogBuilder
		.setTitle(R.string.pref_resetToDefault)
		.setMessage(R.string.dialog_defaultConfirmation)
		.setPositiveButton(R.string.ok,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				ThreadUtils.runSafe(onDo);
			}
		})
    	.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener()
    	{
    		public void onClick(final DialogInterface dialog, final int whichButton)
    		{
    			dialog.cancel();
    		}
    	});

		
		final AlertDialog dialog = dialogBuilder.show();
        
        
        DisplayController.trackDialog(context, dialog);
	}
	
	
	/**
	 * Confirms resetting the track and guide colors. On OK the two color preferences are handed
	 * their default resource colors through updateTrackColorSummaries. Nothing is written to Prefs
	 * in this method itself.
	 */
	private void showTrackColorsDialog()
	{
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		dialogBuilder
		.setTitle(R.string.dialog_default_map_track_colors_title)
		.setMessage(R.string.dialog_default_color_text)
		.setPositiveButton(R.string.ok,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
    			updateTrackColorSummaries();
			}
		})
    	.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener()
    	{
    		public void onClick(final DialogInterface dialog, final int whichButton)
    		{
    			dialog.cancel();
    		}
    	});

		
		final AlertDialog dialog = dialogBuilder.show();
        
        
        DisplayController.trackDialog(context, dialog);
	}
	
	
	/**
	 * Builds the same OK/cancel reset confirmation as showResetPreferenceDialog. Here it is used
	 * by the routes folder reset.
	 */
	private void showResetToDefaultDialog(final Runnable onDo)
	{
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		dialogBuilder
		.setTitle(R.string.pref_resetToDefault)
		.setMessage(R.string.dialog_defaultConfirmation)
		.setPositiveButton(R.string.ok,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				ThreadUtils.runSafe(onDo);
			}
		})
    	.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener()
    	{
    		public void onClick(final DialogInterface dialog, final int whichButton)
    		{
    			dialog.cancel();
    		}
    	});

		
		final AlertDialog dialog = dialogBuilder.show();
        
        
        DisplayController.trackDialog(context, dialog);
	}
	
	
	
	/**
	 * Slider dialog over the list of cache age values. The slider moves by array index and the
	 * chosen value is kept in diskCacheAge. OK stores it, refreshes both summaries and forces a
	 * sync. Cancel leaves the stored value as it was.
	 */
	private void showDiskCacheAgeDialog()
	{
		// Number of listed values, used to clamp the less/more buttons to indexes 0 through count
		// - 1.
		final int count = MyUtils.getArrayLength(context, R.array.prefMapDiskCacheAgeValues);
		
		// Starts from the stored value each time, so an edit that was cancelled earlier does not
		// carry over.
		diskCacheAge = AppPrefs.getMapDiskCacheAge();

		
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		final View dialogView = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_slider_setting, null);
		
		if(dialogView != null)
		{
			// The second message line of the shared layout is hidden here, and the first line
			// shows the chosen value's label.
			ViewUtils.setVisible(dialogView.findViewById(R.id.message2), false);

			final TextView tvSummary = dialogView.findViewById(R.id.message);
			
			// The preference is fetched once so the OK handler can update its summary. Slider
			// moves update only the dialog text.
			final Preference pref = findPreference(Prefs.getKey(R.string.prefMapDiskCacheAgeKey));
			
			
			dialogBuilder
			.setTitle(R.string.prefMapDiskCacheAgeTitle)
			.setView(dialogView)
			.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dlgInterface, final int whichButton)
				{
					// Saves the pending value held in the field, which may have been changed by
					// the slider or by the less/more buttons since the dialog opened.
					AppPrefs.setMapDiskCacheAge(diskCacheAge);
	    			
	    			
					updateDiskCacheAgeSummary(diskCacheAge, pref, tvSummary);

					
					// Forces TrackingManager to sync after the new cache age is stored.
					TrackingManager.forceSync();
					
				}
			})
	    	.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(final DialogInterface dlgInterface, final int whichButton)
	    		{
	    			dlgInterface.cancel();
	    		}
	    	});
			
			
			// Shows the starting value's label before any move, for both the preference and the
			// dialog text.
			updateDiskCacheAgeSummary(diskCacheAge, pref, tvSummary);
			


			final Slider sliderCacheAge = dialogView.findViewById(R.id.seekBar);
			
			if(sliderCacheAge != null)
			{
				// Listeners are cleared before the range and value are set, so setValue cannot
				// trigger an older listener on this view.
				sliderCacheAge.clearOnChangeListeners();
				// The slider spans array indexes, not values. With N listed values it runs from 0
				// to N - 1.
				sliderCacheAge.setValueTo(MyUtils.getArrayLength(context, R.array.prefMapDiskCacheAgeValues) - 1);
				// Places the thumb at the index of the stored value in the values array.
				sliderCacheAge.setValue(MyUtils.getArrayIndex(context, R.array.prefMapDiskCacheAgeValues, diskCacheAge));
				sliderCacheAge.addOnChangeListener(new Slider.OnChangeListener()
				{
					public void onValueChange(Slider s, float value, boolean fromUser)
					{
						// Converts the slider index back to the listed value. It reads the slider
						// directly instead of using the callback's value argument.
						final long l = MyUtils.getArrayLong(context, R.array.prefMapDiskCacheAgeValues, (int)sliderCacheAge.getValue());
		    			
						applyDiskCacheAge(tvSummary, l);
					}
				});
			}
			
			
			
			// The less/more step buttons are shown only for the disk cache dialogs. The auto-zoom
			// dialog leaves them in their layout default state.
			final View slideButtonsLayout = dialogView.findViewById(R.id.slideButtonsLayout);

			if(slideButtonsLayout != null)
			{
				ViewUtils.setVisibility(slideButtonsLayout, View.VISIBLE);

				final View btnLess = dialogView.findViewById(R.id.slideButtonLess);
				final View btnMore = dialogView.findViewById(R.id.slideButtonMore);

				
				// Both buttons are needed before either one gets a listener. If one is missing,
				// neither button steps the slider.
				if(MyUtils.allNotNull(btnLess, btnMore))
				{
					final View.OnClickListener slideButtonsClickListener = new View.OnClickListener()
					{
						public void onClick(View v)
						{
							int delta = 0;
							
							// The same listener serves both buttons. It tells them apart by
							// identity, so any other view gives a step of zero.
							if(v == btnLess)
							{
								delta = -1;
							}
							else if(v == btnMore)
							{
								delta = 1;
							}
							
							if(sliderCacheAge != null)
							{
								final int maxIndex = count - 1;
								
								// Clamps the stepped index to the list. For example, with 5 values
								// and the thumb at index 4, More gives clampInt(0, 5, 4) = 4, and
								// with the thumb at 0, Less gives 0.
								final int index = MyUtils.clampInt(0, delta + (int)sliderCacheAge.getValue(), maxIndex);
								
								final long l_age = MyUtils.getArrayLong(context, R.array.prefMapDiskCacheAgeValues, index);

								// Applies the value before moving the thumb. Moving the thumb then
								// fires the slider listener, which applies the same value again.
								applyDiskCacheAge(tvSummary, l_age);
								
								sliderCacheAge.setValue(index);
							}
						}
					};
					

					btnLess.setOnClickListener(slideButtonsClickListener);
					btnMore.setOnClickListener(slideButtonsClickListener);
					
				}
				
			}
			
			
			
			DisplayController.trackDialog(context, dialogBuilder.show());
		}
	}


	/**
	 * The cache size version of showDiskCacheAgeDialog, using the size arrays, the diskCacheSize
	 * field, and a clamp of 0 to 10000 instead of 1 to 100.
	 */
	private void showDiskCacheSizeDialog()
	{
		final int count = MyUtils.getArrayLength(context, R.array.prefMapDiskCacheSizeValues);
		
		// Reloads the stored size so a cancelled edit from an earlier opening is dropped.
		diskCacheSize = AppPrefs.getMapDiskCacheSize();

		
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		// Inflates through ViewUtils with the context, while the age dialog casts the context to
		// an Activity to get its inflater.
		final View dialogView = ViewUtils.getLayoutInflater(context).inflate(R.layout.dialog_slider_setting, null);
		
		if(dialogView != null)
		{
			ViewUtils.setVisible(dialogView.findViewById(R.id.message2), false);

			final TextView tvSummary = dialogView.findViewById(R.id.message);
			
			final Preference pref = findPreference(Prefs.getKey(R.string.prefMapDiskCacheSizeKey));
			
			
			dialogBuilder
			.setTitle(R.string.prefMapDiskCacheSizeTitle)
			.setView(dialogView)
			.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dlgInterface, final int whichButton)
				{
					// Writes the pending size only on OK, then refreshes the preference summary
					// and the dialog text and forces a sync.
					AppPrefs.setMapDiskCacheSize(diskCacheSize);
	    			
	    			
					updateDiskCacheSizeSummary(diskCacheSize, pref, tvSummary);

					
					TrackingManager.forceSync();
					
				}
			})
	    	.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(final DialogInterface dlgInterface, final int whichButton)
	    		{
	    			dlgInterface.cancel();
	    		}
	    	});
			
			
			updateDiskCacheSizeSummary(diskCacheSize, pref, tvSummary);
			
			
			
			final Slider seekBar = dialogView.findViewById(R.id.seekBar);
			
			if(seekBar != null)
			{
				// Clearing listeners first keeps setValue below from reaching any earlier
				// listener.
				seekBar.clearOnChangeListeners();
				seekBar.setValueTo(MyUtils.getArrayLength(context, R.array.prefMapDiskCacheSizeValues) - 1);
				// Positions the thumb at the array index of the stored size.
				seekBar.setValue(MyUtils.getArrayIndex(context, R.array.prefMapDiskCacheSizeValues, diskCacheSize));
				seekBar.addOnChangeListener(new Slider.OnChangeListener()
				{
					public void onValueChange(Slider s, float value, boolean fromUser)
					{
						// Maps the slider's index back to a listed size and sends it through the
						// clamp in applyDiskCacheSize.
						final long l = MyUtils.getArrayLong(context, R.array.prefMapDiskCacheSizeValues, (int)seekBar.getValue());
		    			
						applyDiskCacheSize(tvSummary, l);
					}
				});
			}
			
			
			
			final View slideButtonsLayout = dialogView.findViewById(R.id.slideButtonsLayout);

			if(slideButtonsLayout != null)
			{
				ViewUtils.setVisibility(slideButtonsLayout, View.VISIBLE);

				final View btnLess = dialogView.findViewById(R.id.slideButtonLess);
				final View btnMore = dialogView.findViewById(R.id.slideButtonMore);

				
				if(MyUtils.allNotNull(btnLess, btnMore))
				{
					final View.OnClickListener slideButtonsClickListener = new View.OnClickListener()
					{
						public void onClick(View v)
						{
							int delta = 0;
							
							if(v == btnLess)
							{
								delta = -1;
							}
							else if(v == btnMore)
							{
								delta = 1;
							}
							
							if(seekBar != null)
							{
								final int maxIndex = count - 1;
								
								// Steps by one index and clamps to the list, so pressing More at
								// the last index or Less at index 0 changes nothing.
								final int index = MyUtils.clampInt(0, delta + (int)seekBar.getValue(), maxIndex);
								
								final long l_size = MyUtils.getArrayLong(context, R.array.prefMapDiskCacheSizeValues, index);

								// Updates the pending value and dialog text before moving the
								// thumb. The thumb's listener then repeats the same update.
								applyDiskCacheSize(tvSummary, l_size);
								
								seekBar.setValue(index);
							}
						}
					};
					

					btnLess.setOnClickListener(slideButtonsClickListener);
					btnMore.setOnClickListener(slideButtonsClickListener);
					
				}
				
			}
			
			
			
			DisplayController.trackDialog(context, dialogBuilder.show());
		}
	}
	
	
	
	
	/**
	 * Clamps a chosen cache age to 1 through 100, keeps it as the pending value, and shows its
	 * label only in the dialog, since the preference argument is null. For example, a listed 365
	 * would become 100. The return value is the clamped age.
	 */
	private long applyDiskCacheAge(final TextView tvSummary, final long l)
	{
		diskCacheAge = MyUtils.clampLong(1L, l, 100L);
		// Copied into a local before the summary update, so the value returned is the one this
		// call clamped.
		final long responseAge = diskCacheAge;
		
		updateDiskCacheAgeSummary(diskCacheAge, null, tvSummary);
		
		return responseAge;
	}
	
	
	/**
	 * Clamps a chosen cache size to 0 through 10000, keeps it pending, and updates only the dialog
	 * text. Zero is allowed here, while the age floor is 1.
	 */
	private long applyDiskCacheSize(final TextView tvSummary, final long l)
	{
		diskCacheSize = MyUtils.clampLong(0L, l, 10000L);
		final long responseSize = diskCacheSize;
		
		updateDiskCacheSizeSummary(diskCacheSize, null, tvSummary);
		
		return responseSize;
	}
	
	
	
	
	
	/**
	 * Yes/cancel prompt that opens the given link through MyUtils.openLink. It is used by both
	 * offline map info entries, each with its own link string.
	 */
	private void showDownloadMapsDialog(final String link)
	{
		final Context ctx = context;
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(ctx);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		dialogBuilder.setTitle(R.string.dialogMapsDownloadTitle);
		dialogBuilder.setMessage(R.string.dialogMapsDownloadText);
		dialogBuilder.setPositiveButton(R.string.yes,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlgInterface, final int whichButton)
			{
            	MyUtils.openLink(ctx, link);
            	ViewUtils.dismiss(dlgInterface);
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlgInterface, final int whichButton)
			{
        		dlgInterface.cancel();
        		ViewUtils.dismiss(dlgInterface);
			}
		});
		
		
		DisplayController.trackDialog(ctx, dialogBuilder.show());
	}
	
	
	/**
	 * Static so it can be shown from outside this screen. It uses the same yes/cancel pattern with
	 * the terrain download link resource.
	 */
	public static void showTerrainDownloadDialog(final Context ctx)
	{
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(ctx);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		dialogBuilder.setTitle(R.string.dialogMapsTerrainDownloadTitle);
		dialogBuilder.setMessage(R.string.dialogMapsDownloadText);
		dialogBuilder.setPositiveButton(R.string.yes,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlgInterface, final int whichButton)
			{
            	MyUtils.openLink(ctx, AppUtils.getCachedString(R.string.mapsOfflineTerrainDownloadLink));
            	ViewUtils.dismiss(dlgInterface);
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlgInterface, final int whichButton)
			{
        		dlgInterface.cancel();
        		ViewUtils.dismiss(dlgInterface);
			}
		});
		
		
    	DisplayController.trackDialog(ctx, dialogBuilder.show());
	}
	
	
	/**
	 * Asks before opening the weather link resource. Unlike the download prompts, this dialog sets
	 * no title.
	 */
	private void showRainviewerDialog()
	{
		final Context ctx = context;
		final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(ctx);
		ActivityMain.applyDialogStyle(dialogBuilder);
		
		dialogBuilder.setMessage(R.string.dialogOpenRainviewerText);
		dialogBuilder.setPositiveButton(R.string.yes,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlgInterface, final int whichButton)
			{
            	MyUtils.openLink(ctx, AppUtils.getCachedString(R.string.rainviewerLink));
            	ViewUtils.dismiss(dlgInterface);
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dlgInterface, final int whichButton)
			{
        		dlgInterface.cancel();
        		ViewUtils.dismiss(dlgInterface);
			}
		});
		
		
		DisplayController.trackDialog(ctx, dialogBuilder.show());
	}
	
	
	
	
	
	/**
	 * Reads a color resource with no theme. It returns 0 when the fragment has no Resources, which
	 * the color preferences would treat as a fully transparent color.
	 */
	private int getColorCompat(final int id)
	{
		final Resources rs = getResources();
		
		return rs != null ? rs.getColor(id, null) : 0;
	}
	
	
	
	
    /**
     * Tints the icons, fills every summary, toggle, list and color preference from storage, and
     * attaches the listeners. It runs from onCreatePreferences and again from each onStart. The
     * setters replace listeners rather than add them, so repeated runs do not stack handlers, but
     * each run resets the shown values from storage.
     */
    private void bindPreferences()
    {
    	// Reads the primary color resource each time and falls back to the current accent when the
    	// lookup gives no value.
    	accentColor = AppUtils.getInteger(getContext(), R.color.primaryColor, accentColor);
    	
    	
		final Preference prefGeneralGroup = findPreference(Prefs.getKey(R.string.pref_group_general_key));
    	// Each group or preference gets a drawable tinted with the accent. A preference missing
    	// from the current screen is passed as null to setPreferenceIcon.
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefGeneralGroup, R.drawable.icon_settings_general, accentColor);
    	
		final Preference prefAdvancedGroup = findPreference(Prefs.getKey(R.string.pref_group_advanced_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefAdvancedGroup, R.drawable.icon_settings_advanced, accentColor);
    
		final Preference prefMapOfflineGroup = findPreference(Prefs.getKey(R.string.pref_group_display_map_offline_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapOfflineGroup, R.drawable.icon_settings_maps_offline, accentColor);
    	
		final Preference prefAppearanceGroup = findPreference(Prefs.getKey(R.string.pref_group_appearance_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefAppearanceGroup, R.drawable.icon_settings_appearance, accentColor);
    	
		final Preference prefMapWeatherGroup = findPreference(Prefs.getKey(R.string.pref_group_display_map_weather_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapWeatherGroup, R.drawable.icon_settings_weather, accentColor);
    	
		final Preference prefMapRoutesDraw = findPreference(Prefs.getKey(R.string.pref_map_routes_draw_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapRoutesDraw, R.drawable.icon_settings_maps_guide, accentColor);

		final Preference prefMapQuickZoom = findPreference(Prefs.getKey(R.string.pref_map_quickZoom_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapQuickZoom, R.drawable.icon_settings_maps_zoom, accentColor);

		final Preference prefMapTrafficMode = findPreference(Prefs.getKey(R.string.pref_map_traffic_mode_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapTrafficMode, R.drawable.icon_settings_maps_traffic, accentColor);

		final Preference prefFollowMe = findPreference(Prefs.getKey(R.string.pref_map_follow_me_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefFollowMe, R.drawable.icon_settings_maps_follow, accentColor);
    	
		final Preference prefFollowRotate = findPreference(Prefs.getKey(R.string.pref_map_followRotate_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefFollowRotate, R.drawable.icon_settings_maps_follow_autorotate, accentColor);
    	
		final Preference prefAutozoom = findPreference(Prefs.getKey(R.string.pref_map_autoZoom_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefAutozoom, R.drawable.icon_settings_maps_follow_autozoom, accentColor);
    	
		final Preference prefMapFencesDraw = findPreference(Prefs.getKey(R.string.pref_map_fences_draw_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapFencesDraw, R.drawable.icon_settings_fences, accentColor);
    	
		final Preference prefMapSyncFolder = findPreference(Prefs.getKey(R.string.pref_map_offline_folder_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapSyncFolder, R.drawable.icon_settings_file_folder, accentColor);
    	
		final Preference prefMapRoutesFolder = findPreference(Prefs.getKey(R.string.pref_map_routes_files_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefMapRoutesFolder, R.drawable.icon_settings_file_folder, accentColor);
    	
		final Preference prefOfflineInfo = findPreference(Prefs.getKey(R.string.pref_dummy_map_offline_info_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineInfo, R.drawable.icon_settings_web, accentColor);
    	
		final Preference prefOfflineTerrain = findPreference(Prefs.getKey(R.string.pref_map_offline_terrain_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineTerrain, R.drawable.icon_settings_terrain, accentColor);
    	
		final Preference prefOfflineTerrainInfo = findPreference(Prefs.getKey(R.string.pref_dummy_map_offline_terrain_info_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineTerrainInfo, R.drawable.icon_settings_web, accentColor);
    	
		final Preference prefLayerButtonMode = findPreference(Prefs.getKey(R.string.pref_mapOfflineLayerButtonMode_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefLayerButtonMode, R.drawable.icon_settings_layers, accentColor);
    	
		final Preference prefOfflineWeather = findPreference(Prefs.getKey(R.string.pref_mapIsWeather_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineWeather, R.drawable.icon_settings_weather, accentColor);
    	
		final Preference prefOfflineWeatherAnimate = findPreference(Prefs.getKey(R.string.pref_mapIsWeatherAnimate_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineWeatherAnimate, R.drawable.icon_settings_animation, accentColor);
    	
		final Preference prefOfflineWeatherForecast = findPreference(Prefs.getKey(R.string.pref_mapIsWeatherAnimateForecast_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineWeatherForecast, R.drawable.icon_settings_forecast, accentColor);
    	
		final Preference prefOfflineWeatherCover = findPreference(Prefs.getKey(R.string.pref_mapIsWeatherCoverage_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineWeatherCover, R.drawable.icon_settings_cover, accentColor);
    	
		final Preference prefOfflineHeatmap = findPreference(Prefs.getKey(R.string.pref_mapIsHeatmap_key));
    	ActivitySettings.setPreferenceIcon(getContext(), themeHelper, prefOfflineHeatmap, R.drawable.icon_settings_heatmap, accentColor);
    	
    	
		// Summaries are filled before the listeners are bound, so the screen shows stored values
		// even for entries the user never touches.
		updateOnlineModeSummary(AppPrefs.getMapOnlineMode());
		updateProviderSummary();

		updateNothing();
		
		updateLayerModeSummary(AppPrefs.getMapOfflineLayerButtonMode());

		updateRoutesSummary();
		
		// A null TextView means only the preference summary is updated, because no dialog is open
		// at this point.
		updateDiskCacheSizeSummary(AppPrefs.getMapDiskCacheSize(), findPreference(Prefs.getKey(R.string.prefMapDiskCacheSizeKey)), null);

		updateDiskCacheAgeSummary(AppPrefs.getMapDiskCacheAge(), findPreference(Prefs.getKey(R.string.prefMapDiskCacheAgeKey)), null);

		updateAutoZoomSummary(AppPrefs.getMapAutoZoomSensitivity(), null);

		
		
        
        
        // A null refresh runner means the offline map summary is not refreshed from here after a
        // copy.
        bindPreferenceClick(R.string.pref_map_offline_folder_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	final Activity _activity = activity;
            	
        		openMapsFolderPicker(_activity, null);
                
                return true;
            }
        });

        
        
        bindPreferenceClick(R.string.pref_mapsFolderExploreKey, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
    			final File mapsDir = MapCache.getBestMapDir();
    			
    			if(mapsDir != null)
    			{
    				// The map directory is exposed through this app's FileProvider authority, so a
    				// folder viewer gets a content URI instead of a raw file path.
    				final Uri mapsFolderUri = FileProvider.getUriForFile(activity, "com.dorvero.urbanbiker.fileprovider", mapsDir);
    				
    				MyUtils.openFolder(activity, mapsFolderUri);
    			}
    			
                return true;
            }
        });
        
        
        
        bindPreferenceClick(R.string.pref_dummy_map_offline_info_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	showDownloadMapsDialog(AppUtils.getCachedString(R.string.mapsOfflineDownloadLink));
                
                return true;
            }
        });
        
        
        bindPreferenceClick(R.string.pref_dummy_map_offline_recommendation_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	showDownloadMapsDialog(AppUtils.getCachedString(R.string.mapsOfflineDownloadLinkOam));
                
                return true;
            }
        });
        
        

        bindPreferenceClick(R.string.pref_dummy_map_offline_terrain_info_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	showTerrainDownloadDialog(context);
                
                return true;
            }
        });
        
        

        bindPreferenceClick(R.string.prefRainviewerInfoKey, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	showRainviewerDialog();
                
                return true;
            }
        });
        
        
        
        
        bindPreferenceClick(R.string.pref_map_routes_files_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	pickRoutesFolder();
                
                return true;
            }
        });
        
        
        // Resets the routes setting to MapCache's route directory after confirmation. Both the
        // current URI setting and the older path setting are rewritten, so code that reads either
        // format points to the same folder. Without a route directory the click does nothing.
        bindPreferenceClick(R.string.pref_dummy_map_routes_files_default_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	final File anotherRoutesDir = MapCache.getRouteDir();
            	
            	if(anotherRoutesDir != null)
            	{
            		final String anotherRoutesDirPath = anotherRoutesDir.toString();
            		
        	    	showResetToDefaultDialog(new Runnable()
	        	    {
	        	    	public void run()
	        	    	{
	        	    		final File anotherRoutesDir2 = anotherRoutesDir;
		            		final CacheDocumentFile dfAnotherRoutesDir = CacheDocumentFile.fromFile(anotherRoutesDir2);
		            		
		            		final JSONArray routeUrisJa = new JSONArray();
		            		final JSONObject routeJo = new JSONObject();
		            		
		            		// The current format stores a one-element array whose "path" is the
		            		// document URI string. pickRoutesFolder and updateRoutesSummary read
		            		// element 0 of this array.
		            		JsonHelper.putString(routeJo, "path", dfAnotherRoutesDir.getUri().toString());
		            		JsonHelper.appendObject(routeUrisJa, routeJo);
		            		
		            		Prefs.setMapRoutesUris(routeUrisJa);

		            		

		            		
		            		final JSONArray routeFilesJa = new JSONArray();
		            		final JSONObject routeFileJo = new JSONObject();
		            		
		            		// The older format stores the plain file system path under the same
		            		// "path" key.
		            		JsonHelper.putString(routeFileJo, "path", anotherRoutesDirPath);
		            		JsonHelper.appendObject(routeFilesJa, routeFileJo);
		            		
		            		Prefs.setMapRoutesFiles(routeFilesJa);
		            		
		            		
		            		
		            		// Refreshed at once so the summary shows the default folder without
		            		// waiting for onResume.
		            		updateRoutesSummary();
	        	    	}
	        	    	
	        	    });
            		
            	}
                
                
                return true;
            }
        });
        
        
        
        
        
        
        final Preference prefMapAnimate = findPreference(Prefs.getKey(R.string.pref_map_animate_key));
        
        if(prefMapAnimate != null)
        {
        	// Any non-zero stored value counts as on. The listener stores only 1 or 0.
        	if(AppPrefs.getMapAnimate() != 0)
        	{
        		((TwoStatePreference)prefMapAnimate).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefMapAnimate).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefMapAnimate, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			// Switch preferences hand over a Boolean here. Returning true below also lets
        			// the preference keep its own checked state.
        			final boolean isMapAnimate = (Boolean) newValue;
        			
        			if(isMapAnimate)
        			{
        				AppPrefs.setMapAnimate(1);
        			}
        			else
        			{
        				AppPrefs.setMapAnimate(0);
        			}
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        

        
        
        
        
        
        

        
        final Preference prefMapTrackDraw = findPreference(Prefs.getKey(R.string.pref_map_track_draw_key));
        
        if(prefMapTrackDraw != null)
        {
        	// Track drawing is stored as an int flag, where any non-zero value shows as checked.
        	if(Prefs.getMapTrackDraw() != 0)
        	{
        		((TwoStatePreference)prefMapTrackDraw).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefMapTrackDraw).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefMapTrackDraw, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean trackDraw = (Boolean) newValue;
        			
        			if(trackDraw)
        			{
        				Prefs.setMapTrackDraw(1);
        			}
        			else
        			{
        				Prefs.setMapTrackDraw(0);
        			}
        			
        			
        			return true;
        		}
        		
        		
        	});
        }

        
        
        
        
        
        
        

        
        final Preference prefFencesDraw = findPreference(Prefs.getKey(R.string.pref_map_fences_draw_key));
        
        if(prefFencesDraw != null)
        {
        	// The fence drawing flag follows the same int convention: non-zero is on, and the
        	// listener stores 1 or 0.
        	if(Prefs.getMapFencesDraw() != 0)
        	{
        		((TwoStatePreference)prefFencesDraw).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefFencesDraw).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefFencesDraw, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean fencesDraw = (Boolean) newValue;
        			
        			if(fencesDraw)
        			{
        				Prefs.setMapFencesDraw(1);
        			}
        			else
        			{
        				Prefs.setMapFencesDraw(0);
        			}
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        
        
        
        

        
        final Preference prefRoutesDraw = findPreference(Prefs.getKey(R.string.pref_map_routes_draw_key));
        
        if(prefRoutesDraw != null)
        {
        	// The route drawing flag uses the same 1/0 storage as the other drawing flags.
        	if(Prefs.getMapRoutesDraw() != 0)
        	{
        		((TwoStatePreference)prefRoutesDraw).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefRoutesDraw).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefRoutesDraw, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean routesDraw = (Boolean) newValue;
        			
        			if(routesDraw)
        			{
        				Prefs.setMapRoutesDraw(1);
        			}
        			else
        			{
        				Prefs.setMapRoutesDraw(0);
        			}
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        
        
        
        final Preference prefTrafficMode = findPreference(Prefs.getKey(R.string.pref_map_traffic_mode_key));
        
        if(prefTrafficMode != null)
        {
        	// Only a stored value of exactly 1 shows as checked, so any other stored mode shows as
        	// off. Toggling then writes 1 or 0.
        	if(Prefs.getMapTrafficMode() == 1)
        	{
        		((TwoStatePreference)prefTrafficMode).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefTrafficMode).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefTrafficMode, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean trafficModeSet = (Boolean) newValue;
        			
        			Prefs.setMapTrafficMode(trafficModeSet ? 1 : 0);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        
        
        
        final Preference prefMapFollowMe = findPreference(Prefs.getKey(R.string.pref_map_follow_me_key));
        
        if(prefMapFollowMe != null)
        {
        	// Follow-me is checked only for a stored 1. Any other value displays as unchecked.
        	if(AppPrefs.getMapFollowMe() == 1)
        	{
        		((TwoStatePreference)prefMapFollowMe).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefMapFollowMe).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefMapFollowMe, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean followMe = (Boolean) newValue;
        			
        			AppPrefs.setMapFollowMe(followMe ? 1 : 0);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }

        
        
        
        
        final Preference prefMapFollowRotate = findPreference(Prefs.getKey(R.string.pref_map_followRotate_key));
        
        if(prefMapFollowRotate != null)
        {
        	// Follow-rotate is checked only for a stored 1, and the listener writes 1 or 0.
        	if(AppPrefs.getMapFollowRotate() == 1)
        	{
        		((TwoStatePreference)prefMapFollowRotate).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefMapFollowRotate).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefMapFollowRotate, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean followRotate = (Boolean) newValue;
        			
        			AppPrefs.setMapFollowRotate(followRotate ? 1 : 0);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }

        
        
        
        
        final Preference prefAutoZoom = findPreference(Prefs.getKey(R.string.pref_map_autoZoom_key));
        
        if(prefAutoZoom != null)
        {
        	// From here on, several settings are kept as booleans through AppPrefs rather than as
        	// int flags.
        	if(AppPrefs.isMapAutoZoom())
        	{
        		((TwoStatePreference)prefAutoZoom).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefAutoZoom).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefAutoZoom, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean autoZoom = (Boolean) newValue;
        			
        			AppPrefs.setMapAutoZoom(autoZoom);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        
        
        
        
        
        final Preference prefQuickZoom = findPreference(Prefs.getKey(R.string.pref_map_quickZoom_key));
        
        if(prefQuickZoom != null)
        {
        	if(AppPrefs.isMapQuickZoom())
        	{
        		((TwoStatePreference)prefQuickZoom).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefQuickZoom).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefQuickZoom, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean quickZoom = (Boolean) newValue;
        			
        			AppPrefs.setMapQuickZoom(quickZoom);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }

        
        
        
        
        final Preference prefQuickZoomInvert = findPreference(Prefs.getKey(R.string.pref_map_quickZoomInvert_key));
        
        if(prefQuickZoomInvert != null)
        {
        	if(AppPrefs.isMapQuickZoomInvert())
        	{
        		((TwoStatePreference)prefQuickZoomInvert).setChecked(true);
        	}
        	else
        	{
        		((TwoStatePreference)prefQuickZoomInvert).setChecked(false);
        	}
        	
        	ActivitySettings.setPreferenceChangeListener(prefQuickZoomInvert, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean quickZoomInvert = (Boolean) newValue;
        			
        			AppPrefs.setMapQuickZoomInvert(quickZoomInvert);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }

        
        
        

        
        // The offline terrain, weather, heatmap and attribution toggles below all follow one
        // pattern: the checked state is set straight from AppPrefs and a listener writes the new
        // Boolean back.
        final Preference prefMapOfflineTerrain = findPreference(Prefs.getKey(R.string.pref_map_offline_terrain_key));
        
        if(prefMapOfflineTerrain != null)
        {
        	((TwoStatePreference)prefMapOfflineTerrain).setChecked(AppPrefs.isMapOfflineTerrain());
        	
        	ActivitySettings.setPreferenceChangeListener(prefMapOfflineTerrain, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean offlineTerrain = (Boolean) newValue;
        			
        			AppPrefs.setMapOfflineTerrain(offlineTerrain);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }

        
        
        final Preference prefWeather = findPreference(Prefs.getKey(R.string.pref_mapIsWeather_key));
        
        if(prefWeather != null)
        {
        	((TwoStatePreference)prefWeather).setChecked(AppPrefs.isMapWeather());
        	
        	ActivitySettings.setPreferenceChangeListener(prefWeather, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean weather = (Boolean) newValue;
        			
        			AppPrefs.setMapWeather(weather);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        
        

        
        final Preference prefWeatherAnimate = findPreference(Prefs.getKey(R.string.pref_mapIsWeatherAnimate_key));
        
        if(prefWeatherAnimate != null)
        {
        	((TwoStatePreference)prefWeatherAnimate).setChecked(AppPrefs.isMapWeatherAnimate());
        	
        	ActivitySettings.setPreferenceChangeListener(prefWeatherAnimate, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean weatherAnimate = (Boolean) newValue;
        			
        			AppPrefs.setMapWeatherAnimate(weatherAnimate);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        

        
        final Preference prefWeatherCoverage = findPreference(Prefs.getKey(R.string.pref_mapIsWeatherCoverage_key));
        
        if(prefWeatherCoverage != null)
        {
        	((TwoStatePreference)prefWeatherCoverage).setChecked(AppPrefs.isMapWeatherCoverage());
        	
        	ActivitySettings.setPreferenceChangeListener(prefWeatherCoverage, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean weatherCoverage = (Boolean) newValue;
        			
        			AppPrefs.setMapWeatherCoverage(weatherCoverage);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        

        
        final Preference prefHeatmap = findPreference(Prefs.getKey(R.string.pref_mapIsHeatmap_key));
        
        if(prefHeatmap != null)
        {
        	((TwoStatePreference)prefHeatmap).setChecked(AppPrefs.isMapHeatmap());
        	
        	ActivitySettings.setPreferenceChangeListener(prefHeatmap, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean heatmap = (Boolean) newValue;
        			
        			AppPrefs.setMapHeatmap(heatmap);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        

        
        final Preference prefWeatherForecast = findPreference(Prefs.getKey(R.string.pref_mapIsWeatherAnimateForecast_key));
        
        if(prefWeatherForecast != null)
        {
        	((TwoStatePreference)prefWeatherForecast).setChecked(AppPrefs.isMapWeatherAnimateForecast());
        	
        	ActivitySettings.setPreferenceChangeListener(prefWeatherForecast, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean weatherForecast = (Boolean) newValue;
        			
        			AppPrefs.setMapWeatherAnimateForecast(weatherForecast);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        
        
        
        
        
        
        final Preference prefAttribution = findPreference(Prefs.getKey(R.string.pref_mapShowAttribution_key));
        
        if(prefAttribution != null)
        {
        	((TwoStatePreference)prefAttribution).setChecked(AppPrefs.isMapShowAttribution());
        	
        	ActivitySettings.setPreferenceChangeListener(prefAttribution, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean attribution = (Boolean) newValue;
        			
        			AppPrefs.setMapShowAttribution(attribution);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        
        
        
        
        
        


        // Offers the reset only when a stored color differs from its resource default. For
        // example, if both colors already equal mapTrackColor and mapTrackColorGuide, the click
        // does nothing. If a color resource cannot be read, -1 is used for the comparison.
        bindPreferenceClick(R.string.pref_dummy_default_mapTrackColors_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	if(Prefs.getMapTrackColor() != AppUtils.getInteger(context, R.color.mapTrackColor, -1) ||
            	Prefs.getMapGuideColor() != AppUtils.getInteger(context, R.color.mapTrackColorGuide, -1))
            	{
                	showTrackColorsDialog();
            	}
                
                return true;
            }
        });
        
        
        
        
        final Preference prefMapTrackColor = findPreference(Prefs.getKey(R.string.pref_map_track_color_key));
        
        if(prefMapTrackColor != null)
        {
        	// The new value is turned into text and parsed as an int. If parsing fails, false is
        	// returned, which rejects the change and leaves the stored color as it was.
        	ActivitySettings.setPreferenceChangeListener(prefMapTrackColor, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			try
        			{
        				final int color = Integer.parseInt(String.valueOf(newValue));
        				
						Prefs.setMapTrackColor(color);
        				
        				// The summary shows the color as hex from
        				// SettingsDisplayFragment.colorToHex, and it is set only after the color
        				// has been stored.
        				preference.setSummary(SettingsDisplayFragment.colorToHex(color));
        				
        				
        				return true;
        			}
        			catch (Exception e)
        			{
        				
        			}
        			
        			return false;
        		}
        		
        		
        	});
    		
			((ColorPreferenceCompat)prefMapTrackColor).onColorSelected(0, Prefs.getMapTrackColor());
        }
        
        


        final Preference prefMapGuideColor = findPreference(Prefs.getKey(R.string.pref_map_guide_color_key));
        
        if(prefMapGuideColor != null)
        {
        	// Guide color follows the track color handling: parse, store in Prefs, show hex, and
        	// reject on a parse failure.
        	ActivitySettings.setPreferenceChangeListener(prefMapGuideColor, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			try
        			{
        				final int color = Integer.parseInt(String.valueOf(newValue));
        				
						Prefs.setMapGuideColor(color);
        				
        				preference.setSummary(SettingsDisplayFragment.colorToHex(color));
        				
        				
        				return true;
        			}
        			catch (Exception e)
        			{
        				
        			}
        			
        			return false;
        		}
        		
        		
        	});
    		
			((ColorPreferenceCompat)prefMapGuideColor).onColorSelected(0, Prefs.getMapGuideColor());
        }

        
        
        
        
        
        final Preference prefHillShadingColorOverride = findPreference(Prefs.getKey(R.string.prefMapHillShadingColorOverrideKey));
        
        if(prefHillShadingColorOverride != null)
        {
        	((TwoStatePreference)prefHillShadingColorOverride).setChecked(AppPrefs.isMapHillShadingColorOverride());
        	
        	// Turns the hill shading color override on or off. The color itself is a separate
        	// preference below.
        	ActivitySettings.setPreferenceChangeListener(prefHillShadingColorOverride, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			final boolean value = (Boolean) newValue;
        			
        			AppPrefs.setMapHillShadingColorOverride(value);
        			
        			
        			return true;
        		}
        		
        		
        	});
        }
        
        


        final Preference prefHillShadingColor = findPreference(Prefs.getKey(R.string.prefMapHillShadingColorKey));
        
        if(prefHillShadingColor != null)
        {
        	// Hill shading color is stored through AppPrefs instead of Prefs, and it is otherwise
        	// handled like the track colors.
        	ActivitySettings.setPreferenceChangeListener(prefHillShadingColor, new Preference.OnPreferenceChangeListener()
        	{
        		public boolean onPreferenceChange(final Preference preference, final Object newValue)
        		{
        			try
        			{
        				final int color = Integer.parseInt(String.valueOf(newValue));
        				
						AppPrefs.setMapHillShadingColor(color);
        				
        				preference.setSummary(SettingsDisplayFragment.colorToHex(color));
        				
        				
        				return true;
        			}
        			catch (Exception e)
        			{
        				
        			}
        			
        			return false;
        		}
        		
        		
        	});
    		
			((ColorPreferenceCompat)prefHillShadingColor).onColorSelected(0, AppPrefs.getMapHillShadingColor());
        }
        
        
        

        bindPreferenceClick(R.string.prefDummyMapHillShadingColorResetKey, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	// The reset dialog appears only when the stored hill shading color differs from
            	// the resource default, which is read with 0 as its fallback.
            	if(AppPrefs.getMapHillShadingColor() != AppUtils.getInteger(context, R.color.mapHillShadingColor, 0))
            	{
                	showResetPreferenceDialog(new Runnable()
                    {
                    	public void run()
                    	{
                    		// Stores the default and then pushes it into the color preference. The
                    		// preference is looked up again here because this runs later, after
                    		// confirmation.
                    		final int color = AppUtils.getInteger(context, R.color.mapHillShadingColor, 0); 
                    		
                    		AppPrefs.setMapHillShadingColor(color);
                    		
                    		final ColorPreferenceCompat pref = (ColorPreferenceCompat) findPreference(AppUtils.getCachedString(R.string.prefMapHillShadingColorKey));
                        	
                    		if(pref != null)
                    		{
                    			pref.onColorSelected(0, color);
                    		}
                    	}
                    	
                    });
            	}
                
                return true;
            }
        });
        
        
        

        final Preference prefOnlineMode = findPreference(Prefs.getKey(R.string.pref_map_online_mode_key));

		if(prefOnlineMode != null)
		{
			// The list preference holds strings, so the stored int mode is written as text before
			// the title is set from it.
			final int mode = AppPrefs.getMapOnlineMode();
			((ListPreference)prefOnlineMode).setValue(String.valueOf(mode));
			updateOnlineModeSummary(mode);
			
			ActivitySettings.setPreferenceChangeListener(prefOnlineMode, new Preference.OnPreferenceChangeListener()
	        {
	    		public boolean onPreferenceChange(final Preference preference, final Object newValue)
	    		{
		    		// Turns the chosen string back into an int. A value that is not a number would
		    		// throw here, since nothing catches it.
		    		final int mode2 = Integer.parseInt((String)newValue);
		    		
		    		AppPrefs.setMapOnlineMode(mode2);
		    		updateOnlineModeSummary(mode2);
					

	    			return true;
	    		}
	    			
	    			
	        });
    		
		}
		
		
		
        final Preference prefMapLayerButtonMode = findPreference(Prefs.getKey(R.string.pref_mapOfflineLayerButtonMode_key));

		if(prefMapLayerButtonMode != null)
		{
			// Layer button mode uses the same int-as-string round trip as online mode, and its
			// label is shown as the preference title.
			final int mode = AppPrefs.getMapOfflineLayerButtonMode();
			((ListPreference)prefMapLayerButtonMode).setValue(String.valueOf(mode));
			updateLayerModeSummary(mode);
			
			ActivitySettings.setPreferenceChangeListener(prefMapLayerButtonMode, new Preference.OnPreferenceChangeListener()
	        {
	    		public boolean onPreferenceChange(final Preference preference, final Object newValue)
	    		{
		    		final int mode2 = Integer.parseInt((String)newValue);
		    		
		    		AppPrefs.setMapOfflineLayerButtonMode(mode2);
		    		updateLayerModeSummary(mode2);
					

	    			return true;
	    		}
	    			
	    			
	        });
    		
		}
		

		
        final Preference prefShowBuildings = findPreference(Prefs.getKey(R.string.prefMapShowBuildingsKey));

		if(prefShowBuildings != null)
		{
			((TwoStatePreference)prefShowBuildings).setChecked(AppPrefs.isMapShowBuildings());
			
            ActivitySettings.setPreferenceChangeListener(prefShowBuildings, new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(final Preference preference, final Object newValue)
                {
    				// Stores the new Boolean directly, with no local variable or extra check.
    				AppPrefs.setMapShowBuildings((Boolean)newValue);

                    return true;
                }
                
            });
    		
		}
		
		
		
        
        bindPreferenceClick(R.string.prefMapDiskCacheSizeKey, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	showDiskCacheSizeDialog();
                
                return true;
            }
        });
        
        
        
        bindPreferenceClick(R.string.prefMapDiskCacheAgeKey, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	showDiskCacheAgeDialog();
                
                return true;
            }
        });
        
        
        
        
        bindPreferenceClick(R.string.pref_mapOnlineProvider_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	// The picker runs updateProviderSummary when it is done, so the title and summary
            	// show the chosen layer.
            	MapController.showProviderPicker(activity, new Runnable()
                {
                	public void run()
                	{
                		updateProviderSummary();
                	}
                	
                });
                
                return true;
            }
        });
        
        
        
        
        
        bindPreferenceClick(R.string.pref_map_autoZoomSensitivity_key, new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(final Preference preference)
            {
            	showAutoZoomSensitivityDialog();
                
                return true;
            }
        });
        
        
        
        
    }
    
    
    
    
    
	
	
    
    /**
     * Pushes the default track and guide colors from resources into both color preferences. It is
     * used after the reset is confirmed. A missing preference is skipped.
     */
    private void updateTrackColorSummaries()
    {
    	final ColorPreferenceCompat prefMapTrackColor = (ColorPreferenceCompat)findPreference(AppUtils.getCachedString(R.string.pref_map_track_color_key));
    	
	    if(prefMapTrackColor != null)
	    {
			prefMapTrackColor.onColorSelected(0, getColorCompat(R.color.mapTrackColor));
	    }
	    
	    
    	final ColorPreferenceCompat prefMapGuideColor = (ColorPreferenceCompat)findPreference(AppUtils.getCachedString(R.string.pref_map_guide_color_key));
    	
    	if(prefMapGuideColor != null)
    	{
    		prefMapGuideColor.onColorSelected(0, getColorCompat(R.color.mapTrackColorGuide));
    	}
    	
    	
    }
    
    
    
    
	/**
	 * Attaches a click listener to the preference whose key comes from the given string resource.
	 * If this screen has no such preference, nothing happens.
	 */
	private void bindPreferenceClick(final int resId, final Preference.OnPreferenceClickListener listener)
	{
		final Preference preference = findPreference(Prefs.getKey(resId));
		
		if(preference != null)
		{
	        preference.setOnPreferenceClickListener(listener);
		}
	}
	
	
	
	
	/**
	 * Sets the auto-zoom summary text on the preference and, when a dialog view is given, on its
	 * message. Zero shows the "medium" string, a positive value gets a "+" in front, for example
	 * 2.0 becomes "+" followed by the formatted 2.0, and a negative value is formatted with its
	 * own sign.
	 */
	private void updateAutoZoomSummary(final double sensitivity, final View dialogView)
	{
		final String summary;
		
		if(sensitivity == 0.0)
		{
			summary = AppUtils.getCachedString(R.string.pref_text_medium);
		}
		else if(sensitivity > 0.0)
		{
			summary = "+" + MyUtils.formatNumber(sensitivity);
		}
		else
		{
			summary = MyUtils.formatNumber(sensitivity);
		}
		
		// Updates the preference summary on every call, including slider moves while the dialog is
		// open, so the screen shows the new value when the dialog closes.
		final Preference pref = findPreference(Prefs.getKey(R.string.pref_map_autoZoomSensitivity_key));
		
		if(pref != null)
		{
			pref.setSummary(summary);
		}
		
		if(dialogView != null)
		{
			ViewUtils.setText(((TextView)dialogView.findViewById(R.id.message)), summary);
		}
		
	}

	

	
	
	
	/**
	 * Looks up the label for a cache age by matching the value in the values array and taking the
	 * entry label from the parallel entries array. The preference and the TextView are each
	 * optional. The parameter hides the field of the same name.
	 */
	private void updateDiskCacheAgeSummary(final long diskCacheAge, final Preference pref, final TextView tvSummary)
	{
		final String summary = MyUtils.getArrayEntry(context, diskCacheAge, R.array.prefMapDiskCacheAgeEntries, R.array.prefMapDiskCacheAgeValues);
		
		if(pref != null)
		{
			pref.setSummary(summary);
		}

		ViewUtils.setText(tvSummary, summary);
	}
	
	
    
	/**
	 * Same lookup for cache size through the size entries and values arrays. Passing a null
	 * preference updates only the dialog text.
	 */
	private void updateDiskCacheSizeSummary(final long diskCacheSize, final Preference pref, final TextView tvSummary)
	{
		final String summary = MyUtils.getArrayEntry(context, diskCacheSize, R.array.prefMapDiskCacheSizeEntries, R.array.prefMapDiskCacheSizeValues);
		
		if(pref != null)
		{
			pref.setSummary(summary);
		}

		ViewUtils.setText(tvSummary, summary);
	}
	
	

    // Intentionally empty
    private void updateNothing()
    {
		
	}




	/**
	 * Shows the chosen layer button mode's label as the preference title, found through the
	 * parallel entries and values arrays.
	 */
	private void updateLayerModeSummary(final int mode)
	{
		final Preference pref = findPreference(Prefs.getKey(R.string.pref_mapOfflineLayerButtonMode_key));
		
		if(pref != null)
		{
			final String summary = MyUtils.getArrayEntry(context, mode, R.array.prefMapOfflineLayerButtonActionEntries, R.array.prefMapOfflineLayerButtonActionValues);
	    	
			pref.setTitle(summary);
		}
	}
	
	

	

	/**
	 * Shows the online mode's label as the preference title, not as its summary.
	 */
	private void updateOnlineModeSummary(final int mode)
	{
		final Preference pref = findPreference(Prefs.getKey(R.string.pref_map_online_mode_key));
		
		if(pref != null)
		{
			final String summary = MyUtils.getArrayEntry(context, mode, R.array.prefMapOnlineModeEntries, R.array.prefMapOnlineModeValues);
	    	
			pref.setTitle(summary);
		}
	}
	
	
	
	
	/**
	 * Sets the title to the chosen layer's name and the summary to its provider name. If the
	 * stored id matches no layer, the old text is kept.
	 */
	private void updateProviderSummary()
	{
		final Preference pref = findPreference(Prefs.getKey(R.string.pref_mapOnlineProvider_key));
		
		if(pref != null)
		{
			// The stored provider setting is an id that MapLayers resolves to a layer object.
			final MapLayers.MapLayer mapLayer = MapLayers.getLayerById(AppPrefs.getMapOnlineProvider());
			
			if(mapLayer != null)
			{
				final String layerName = mapLayer.getName();
				final String providerName = mapLayer.getProviderName();
		    	
				pref.setTitle(layerName);
				
				pref.setSummary(providerName);
			}
			
		}
		
	}


	/**
	 * Shows which routes folder is in use. It prefers the current URI setting and shows that URI's
	 * path part. Only when that array is absent does it read the older plain-path setting. With no
	 * usable path, the "no folder selected" string is put into the summary template.
	 */
	private void updateRoutesSummary()
	{
		final Preference pref = findPreference(Prefs.getKey(R.string.pref_map_routes_files_key));
		
		if(pref != null)
		{
			String displayedFolderPath = null;
			
			
			final JSONArray ja = Prefs.getMapRoutesUrisArray(); 
			
			if(ja != null)
			{
				final String uriString = JsonHelper.getStringOr(JsonHelper.getJsonObjectAt(ja, 0), "path", null);
				final Uri uri = MyUtils.parseUri(uriString);
				
				// Only the path part of the URI is shown. An unparseable string leaves the path
				// null, which falls through to the "no folder selected" text.
				displayedFolderPath = uri != null ? uri.getPath() : null;
			}
			else
			{
				final JSONArray ja2 = Prefs.getMapRoutesFilesArray();
				
				if(ja2 != null)
				{
					displayedFolderPath = JsonHelper.getStringOr(JsonHelper.getJsonObjectAt(ja2, 0), "path", null);
				}
				
			}
			
			
			
			final String filesFolderSource;
			
			if(!MyUtils.isNotEmpty(displayedFolderPath))
			{
				filesFolderSource = AppUtils.getCachedString(R.string.pref_maps_routes_files_noFolderSelected);
			}
			else
			{
				filesFolderSource = displayedFolderPath;
			}
			
			
			// The chosen folder text, or the placeholder, is put into the summary format string.
			final String summary = String.format(AppUtils.getCachedString(R.string.pref_maps_routes_files_summary), filesFolderSource);
			
			pref.setSummary(summary);
		}
	}
	
	
    
    
    /**
     * Returns this instance for callers that only know the base type.
     */
    @Override
    public Fragment asFragment()
    {
    	return this;
    }
    
    
    
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        
        // Created before anything else so both the delayed intent check below and the auto-zoom
        // dialog's AutoDismisser have a handler.
        handler = new Handler();
        
        
        // Runs only on a fresh creation. When the fragment is recreated from saved state, the
        // launching action is not handled again.
        if(savedInstanceState == null)
        {

            // Checks the launching intent 100 ms later on this handler rather than during
            // onCreate.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent intent = activity.getIntent();
                    
                    if(intent != null)
                    {
                        String action = intent.getAction();
                        
                        final PreferenceScreen screen = getPreferenceScreen();
                        
                        
                        // Each recognised action is cleared from the intent so it is handled only
                        // once. It opens its matching group of this screen.
                        if(MyUtils.stringsEqual("com.dorvero.intent.action.settingsMapsOffline", action))
                        {
                            // Consume this action
                            intent.setAction("");
                            
                            ActivitySettings.openPreference(screen, R.string.pref_group_display_map_offline_key);
                        }
                        else if(MyUtils.stringsEqual("com.dorvero.intent.action.settingsMapsWeather", action))
                        {
                            // Consume this action
                            intent.setAction("");
                            
                            ActivitySettings.openPreference(screen, R.string.pref_group_display_map_weather_key);
                        }
                        
                        
                    }
                }
                
            }, 100);
            
        }
    }
    
    
    
    
    
    
    @Override
    public void onResume()
    {
        super.onResume();

        
        final ActionBar ab = ((ActivitySettings)activity).getSupportActionBar();
        
        if(ab != null)
        {
			ab.setTitle(R.string.pref_group_maps_title);
        }
        
		updateNothing();
		
		updateRoutesSummary();
    }
    
    
	
	/**
	 * Binds the preferences on every start so values changed elsewhere, for example by the copy
	 * helpers, appear again. It also registers for back presses, which onStop removes.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		
		bindPreferences();
		
		
		((ActivitySettings)activity).addBackPressListener(this);
	}
	
	

	

	/**
	 * Removes the back-press listener added in onStart, so the activity does not call a stopped
	 * fragment.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		
		((ActivitySettings)activity).removeBackPressListener(this);
	}
	
	
    
	/**
	 * Builds the screen from the maps preference resource and binds it right away. onStart binds
	 * it again.
	 */
	@Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
    {
		setPreferencesFromResource(R.layout.activity_settings_fragment_maps, rootKey);
		
    	
    	
        bindPreferences();
        
        
    }
}
