/*
 * Builds a confirmation AlertDialog on top of BaseDialog. Chained setters store button texts and
 * listeners in volatile fields, and buildDialogBuilder later reads them to add a positive button
 * and an optional neutral later button to the base builder. Both buttons are wired to fixed
 * wrapper listeners that set the inherited buttonClicked flag and then forward to whichever stored
 * listener applies. Setters must therefore run before the dialog is built for their values to take
 * effect.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dorvero.urbanbiker.R;

public class ConfirmDialog extends BaseDialog implements ButtonDialogBuilder {

    /**
     * Zero means no resource was set; buildDialogBuilder then falls back to R.string.ok or
     * R.string.buttonLater.
     */
    protected volatile int positiveTextRes = 0;
    protected volatile int laterTextRes = 0;

    protected volatile DialogInterface.OnClickListener positiveListener = null;
    protected volatile DialogInterface.OnClickListener negativeListener = null;
    protected volatile DialogInterface.OnClickListener laterListener = null;


    public ConfirmDialog(Context context) {
        super(context);
    }


    @Override
    public ButtonDialogBuilder setNegativeText(int negativeTextRes) {
        // The negative text becomes the label of the neutral later button, not of a negative
        // button.
        this.laterTextRes = negativeTextRes;
        return this;
    }


    @Override
    public ButtonDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }


    @Override
    public ButtonDialogBuilder setNegativeListener(DialogInterface.OnClickListener listener) {
        // Stored as laterListener, so setting it is what makes buildDialogBuilder add the neutral
        // later button.
        this.laterListener = listener;
        return this;
    }


    @Override
    public ButtonDialogBuilder setPositiveText(int positiveTextRes) {
        this.positiveTextRes = positiveTextRes;
        return this;
    }


    @Override
    public ButtonDialogBuilder setNeutralListener(DialogInterface.OnClickListener listener) {
        // Stored as negativeListener, which matters only when no positive listener is set: it then
        // gets a positive button labelled yes.
        this.negativeListener = listener;
        return this;
    }


    @Override
    protected AlertDialog.Builder buildDialogBuilder() {
        if ((this.positiveListener != null) || (this.negativeListener != null)) {
            if (!hideButtonsFlag) {
                show();
            }
        }

        AlertDialog.Builder builder = super.buildDialogBuilder();

        // Example: with positiveListener set and positiveTextRes 0 the button reads ok; with only
        // negativeListener set it reads yes; with neither set no positive button is added.
        if (this.positiveListener != null) {
            builder.setPositiveButton((this.positiveTextRes != 0) ? this.positiveTextRes : R.string.ok, 
                    this.positiveClick);
        }
        else if (this.negativeListener != null) {
            builder.setPositiveButton(R.string.yes, this.positiveClick);
        }

        if (this.laterListener != null) {
            builder.setNeutralButton((this.laterTextRes != 0) ? this.laterTextRes : R.string.buttonLater, 
                    this.laterClick);
        }


        return builder;
    }


    /**
     * Checks the listeners in the same order as buildDialogBuilder, so the listener that caused
     * the positive button to exist is the one called.
     */
    protected final DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            buttonClicked = true;
            if (positiveListener != null) {
                positiveListener.onClick(dialog, button);
            } 
            else if (negativeListener != null) {
                negativeListener.onClick(dialog, button);
            }
        }
    };

    protected final DialogInterface.OnClickListener laterClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            buttonClicked = true;
            if (laterListener != null) {
                laterListener.onClick(dialog, button);
            }
        }
    };
}
