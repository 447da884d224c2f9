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
     * Copy of the last selection confirmed with OK.
     */
    protected Set<String> selectedValues = null;

	@Override
	public void r0(Object defaultValue)
	{
		super.r0(defaultValue);

		// The default value must be a Collection, or this cast fails.
		selectedValues = new HashSet<String>((Collection<String>)defaultValue);
	}


	@Override
	protected void W()
	{
		// Restores the confirmed selection before each opening, since cancel leaves the ticks made
		// below in Z0().
		c1(selectedValues);

		// Build the dialog
        final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(o());

        builder.u(MyUtils.nonNull(T0()).toString());

        // Handle positive button

        builder.p(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
            	final Set<String> selected = Z0();
            	// Copied so later ticks in Z0() do not change the confirmed set.
            	selectedValues = new HashSet<String>(selected);

        		h(selected);

        		ViewUtils.dismissQuietly(dialog);
            }
        });

        // Handle negative button
        builder.j(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
	    		dialog.cancel();
	    		ViewUtils.dismissQuietly(dialog);
            }
        });

		// Handle list selection
        builder.setMultiChoiceItems(W0(), Y0(), new DialogInterface.OnMultiChoiceClickListener()
    	{
    		@Override
    		public void onClick(final DialogInterface dialog, final int which, final boolean checked)
			{
    			final String item = MyUtils.nonNull(X0()[which]).toString();

    			if (checked)
    			{
    		  		// Edits go straight into Z0() while the dialog is open.
    		  		Z0().add(item);
    			}
    			else
    			{
                	Z0().remove(item);
    			}
			}
    	});

        builder.w();
	}
}
