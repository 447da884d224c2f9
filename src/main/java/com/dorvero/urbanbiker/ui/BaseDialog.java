/*
 * Abstract builder for app-styled AlertDialogs. Setters store title, message, icon, listeners and
 * flags, and build() turns them into a dialog, shows it and registers dismissHandler with
 * DisplayController. Setters that touch an existing dialog also push the change to it, so they
 * work before and after build(). Clicks, cancels and dismissals pass through three fixed handlers
 * that forward to whichever listener fields are set at that moment, and a dismissal after a button
 * click is not forwarded.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.R;

import app.tracking.DisplayController;
import app.ui.ViewUtils;

public abstract class BaseDialog implements AppDialogBuilder
{
	protected volatile AlertDialog dialog = null;
	
	protected volatile String title = null;
	protected volatile CharSequence message = null;
	
	protected volatile Drawable icon = null;
	
	protected volatile boolean cancelable = true;
	protected volatile boolean canceledOnTouchOutside = true;
	protected volatile boolean cancelButtonEnabled = false;
	protected volatile boolean hideButtonsFlag = false;

	protected volatile DialogInterface.OnClickListener cancelButtonListener = null;
	protected volatile DialogInterface.OnClickListener noButtonListener = null;
	protected volatile DialogInterface.OnCancelListener cancelListener = null;
	protected volatile DialogInterface.OnDismissListener dismissListener = null;
	protected volatile DialogInterface.OnShowListener showListener = null;
	
	protected volatile boolean buttonClicked = false;

	/**
	 * Serves the single negative button; cancelButtonListener wins over noButtonListener when both
	 * are set. Setting buttonClicked stops dismissHandler from forwarding the dismissal that
	 * follows.
	 */
	protected final DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick( DialogInterface dlg, int which )
		{
			buttonClicked = true;
			
			if ( cancelButtonListener != null )
			{
				cancelButtonListener.onClick( dlg, which );
			}
			else if ( noButtonListener != null )
			{
				noButtonListener.onClick( dlg, which );
			}
		}
	};
	
	// Forwards dismissals that were not caused by a button click
	protected final DialogInterface.OnDismissListener dismissHandler = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss( DialogInterface dlg )
		{
			if ( buttonClicked == false && dismissListener != null )
			{
				dismissListener.onDismiss( dlg );
			}
		}
	};
	
	protected final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel( DialogInterface dialog )
		{
			if ( cancelListener != null )
			{
				cancelListener.onCancel( dialog );
			}
		}
	};
	
	protected final Context context;
	
	public BaseDialog( Context context )
	{
		this.context = context;
	}
	
	public AppDialogBuilder setOnShowListener( DialogInterface.OnShowListener showListener )
	{
		this.showListener = showListener;
		
		if ( dialog != null )
		{
			dialog.setOnShowListener( showListener );
		}
		
		return this;
	}
	
	/**
	 * Each call creates a fresh dialog that replaces the stored one, then shows it with the
	 * current outside-touch flag and show listener; createDialog has already set the field to the
	 * same object as dlg.
	 */
	@Override
	public synchronized AlertDialog build()
	{
		final AlertDialog dlg = createDialog();
		if ( dialog != null )
		{
			dialog.setCanceledOnTouchOutside( canceledOnTouchOutside );
			dialog.setOnShowListener( showListener );
			dialog.show();
			
        	DisplayController.trackDialogListener( context, dialog, dismissHandler );
		}
		return dlg;
	}

	@Override
	public AppDialogBuilder setTitleText( String text )
	{
		this.title = text;
		
		if ( dialog != null )
		{
			dialog.setTitle( text );
		}
		
		return this;
	}

	@Override
	public AppDialogBuilder setContentText( CharSequence text )
	{
		this.message = text;
		return this;
	}

	@Override
	public AppDialogBuilder setOnPositive( DialogInterface.OnClickListener listener )
	{
		noButtonListener = listener;
		return this;
	}

	@Override
	public AppDialogBuilder setCancelable()
	{
		hideButtonsFlag = true;
		return this;
	}

	@Override
	public AppDialogBuilder show()
	{
		cancelButtonEnabled = true;
		return this;
	}

	@Override
	public AppDialogBuilder setOnNegative( DialogInterface.OnClickListener listener )
	{
		cancelButtonListener = listener;
		return this;
	}

	@Override
	public AppDialogBuilder setOnDismiss( DialogInterface.OnDismissListener listener)
	{
		dismissListener = listener;
		
		// On a built dialog the listener is installed directly, in place of whatever dismiss
		// listener the dialog has.
		if ( dialog != null )
		{
			dialog.setOnDismissListener( dismissListener );
		}
		
		return this;
	}

	@Override
	public AppDialogBuilder setMessageText( String text )
	{
		this.message = text;
		return this;
	}

	@Override
	public AppDialogBuilder setIcon( Drawable icon )
	{
		this.icon = icon;
		return this;
	}

	protected synchronized AlertDialog createDialog()
	{
		dialog = buildDialogBuilder().create();
		
		return dialog;
	}

	/**
	 * Resets buttonClicked so a rebuilt dialog forwards dismissals again. The message is left out
	 * for ProgressDialogBuilder instances. At most one negative button is added: labeled no when
	 * noButtonListener is set, else cancel when cancelButtonListener is set or
	 * cancelButtonEnabled; with neither, no button.
	 */
	protected AlertDialog.Builder buildDialogBuilder()
	{
		buttonClicked = false;
		
		AlertDialog.Builder builder = ViewUtils.createDialogBuilder( context );
		ActivityMain.applyDialogStyle( builder );

		if ( title != null )
		{
			builder.setTitle( title );
		}

		if ( message != null && ( (this instanceof ProgressDialogBuilder) == false ) )
		{
			builder.setMessage( message );
		}

		if ( icon != null )
		{
			builder.setIcon( icon );
		}

		if ( noButtonListener != null )
		{
			builder.setNegativeButton( R.string.no, buttonHandler );
		}
		else if ( cancelButtonListener != null || cancelButtonEnabled )
		{
			builder.setNegativeButton( R.string.cancel, buttonHandler );
		}
		
		builder.setCancelable( cancelable );

		builder.setOnCancelListener( cancelHandler );

		builder.setOnDismissListener( dismissHandler );

		return builder;
	}
	
	public Context getContext2()
	{
		return context;
	}
	
	/**
	 * After this, setters only store values until the next build().
	 */
	public synchronized void dismiss()
	{
		ViewUtils.dismiss( dialog );
		dialog = null;
	}

	public AppDialogBuilder setCancelable( boolean cancelable )
	{
		this.cancelable = cancelable;
		
		if ( dialog != null )
		{
			dialog.setCancelable( cancelable );
		}
		
		return this;
	}

	public AppDialogBuilder setCanceledOnTouchOutside( boolean canceledOnTouchOutside )
	{
		this.canceledOnTouchOutside = canceledOnTouchOutside;
		
		if ( dialog != null )
		{
			dialog.setCanceledOnTouchOutside( canceledOnTouchOutside );
		}
		
		return this;
	}

	public AppDialogBuilder setOnCancelListener( DialogInterface.OnCancelListener listener )
	{
		this.cancelListener = listener;
		
		if ( dialog != null )
		{
			dialog.setOnCancelListener( cancelListener );
		}
		
		return this;
	}
}
