/*
 * Multi-select list preference with its own AlertDialog, where selectedValues holds the last
 * confirmed selection. Each opening resets the preference's values to that set and checks the
 * matching entries, and taps then add or remove entry values. OK copies the result into
 * selectedValues, notifies the change listener and stores the copy, while Cancel only closes, so
 * the next opening discards unconfirmed ticks.
 */
package lib.sublimis.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lib.sublimis.utils.MyUtils;

import app.ui.ViewUtils;

public class MyMultiSelectListPreference extends MultiSelectListPreference
{
    public MyMultiSelectListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Null until a default is set or the dialog first opens, when it is seeded from the stored
     * values.
     */
    protected Set<String> selectedValues = null;

	@Override
	public void setDefaultValue(Object defaultValue)
	{
		super.setDefaultValue(defaultValue);

		// The default must be a collection of strings; it also becomes the confirmed selection.
		selectedValues = new HashSet<String>((Collection<String>)defaultValue);
	}


	@Override
	protected void onClick()
	{
		// Restores the confirmed selection before each opening, since cancel leaves the ticks made
		// below in getValues().
		if (selectedValues == null)
		{
			selectedValues = new HashSet<String>(getValues());
		}
		setValues(selectedValues);

		// Build the dialog
        final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getContext());

        builder.setTitle(MyUtils.nonNull(getDialogTitle()).toString());

        // Handle positive button

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
            	final Set<String> selected = getValues();
            	// Copied so later ticks in getValues() do not change the confirmed set.
            	selectedValues = new HashSet<String>(selected);

        		callChangeListener(selected);
        		// Stores the copy, so the preference and selectedValues hold equal but separate
        		// sets.
        		setValues(selectedValues);

        		ViewUtils.dismiss(dialog);
            }
        });

        // Handle negative button
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
	    		dialog.cancel();
	    		ViewUtils.dismiss(dialog);
            }
        });

		// Handle list selection
        builder.setMultiChoiceItems(getEntries(), getSelectedItems(), new DialogInterface.OnMultiChoiceClickListener()
    	{
    		@Override
    		public void onClick(final DialogInterface dialog, final int which, final boolean checked)
			{
    			// which indexes both the entries and the entry values, so the two arrays are taken
    			// to be parallel.
    			final String item = MyUtils.nonNull(getEntryValues()[which]).toString();

    			if (checked)
    			{
    		  		// Edits go straight into getValues() while the dialog is open.
    		  		getValues().add(item);
    			}
    			else
    			{
                	getValues().remove(item);
    			}
			}
    	});

        builder.show();
	}
}
