/*
 * Replaces the stock list dialog with an AlertDialog built by ViewUtils, listing the entries with
 * the stored value checked. A tap stores that entry's value, notifies the change listener and
 * closes the dialog; Cancel closes without storing.
 */
package lib.sublimis.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import lib.sublimis.utils.MyUtils;

import app.ui.ViewUtils;

/**
 * Yet another list preference
 */
public class MyListPreference extends ListPreference
{
    public MyListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private int getValueIndex()
    {
    	// Gives -1 when the stored value is not among the entry values, which leaves no item
    	// checked.
    	return findIndexOfValue(getValue());
    }


	@Override
	protected void onClick()
	{
		// Build the dialog
        final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getContext());

        builder.setTitle(MyUtils.nonNull(getDialogTitle()).toString());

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
        builder.setSingleChoiceItems(getEntries(), getValueIndex(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
        		// The value is stored before the change listener is told of it.
        		setValueIndex(which);
                callChangeListener(getValue());

        		ViewUtils.dismiss(dialog);
            }
        });

        builder.show();
	}
}
