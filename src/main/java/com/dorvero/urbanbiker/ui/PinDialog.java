/*
 * Asks the user to retype a displayed numeric code and keeps the positive button disabled until
 * the typed value equals it. A TextWatcher on the entry field parses each edit as a long and hands
 * it to an internal callback. That callback enables or disables the button by comparing the value
 * with expectedPin. Both build and createDialog fetch the positive button after the base class
 * creates the dialog and disable it, so the button starts off on either path and only the watcher
 * turns it on.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.ViewUtils;
import app.util.AppUtils;
import com.dorvero.urbanbiker.ActivityProfiles;
import com.dorvero.urbanbiker.R;

import lib.sublimis.utils.MyUtils;

public class PinDialog extends ConfirmDialog
{
    protected interface PinCallback
    {
        public void onPinChanged(long newPin);
    }


    /**
     * Read through the field by the callback rather than captured from the constructor, so a later
     * assignment takes effect on the next edit.
     */
    protected volatile long expectedPin;
    /**
     * In this class only the displayed code is padded to this many places.
     */
    protected volatile int pinLength;

    protected volatile EditText pinField;
    protected volatile Button okButton;

    protected final PinCallback changeListener;


    public PinDialog(Activity ctx, final long expectedPin)
    {
        super(ctx);

        this.expectedPin = expectedPin;
        this.pinLength = 4;

        this.pinField = null;
        this.okButton = null;

        changeListener = new PinCallback()
        {
            @Override
            public void onPinChanged(long newPin)
            {
                if (newPin == PinDialog.this.expectedPin)
                {
                    ViewUtils.setEnabled(okButton, true);
                }
                else
                {
                    ViewUtils.setEnabled(okButton, false);
                }
            }
        };
    }


    @Override
    public synchronized AlertDialog build()
    {
        AlertDialog d = super.build();

        // The button is fetched after the base build so the dialog already exists; it stays
        // disabled until a typed code matches.
        okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        ViewUtils.setEnabled(okButton, false);

        return d;
    }

    @Override
    public synchronized AlertDialog createDialog()
    {
        AlertDialog d = super.createDialog();

        okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        ViewUtils.setEnabled(okButton, false);

        return d;
    }

    @Override
    protected AlertDialog.Builder buildDialogBuilder()
    {
        AlertDialog.Builder builder = super.buildDialogBuilder();

        LayoutInflater inflater = ViewUtils.getLayoutInflater(getContext2());
        View dialogView = inflater.inflate(R.layout.dialog_pin, null);

        if (dialogView != null)
        {
            pinField = dialogView.findViewById(R.id.value);
            ActivityProfiles.setEditHint(pinField, AppUtils.getCachedString(R.string.dialogEnterCodeMessage));

            // The code is shown padded to pinLength places, yet the match is numeric: typing 42 or
            // 0042 both parse to 42 and enable the button for an expectedPin of 42.
            ActivityProfiles.setViewText((TextView) dialogView.findViewById(R.id.pinCode), MyUtils.padNumber(expectedPin, pinLength));

            pinField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s != null)
                    {
                        // -1L is the fallback passed to the parser, so text that does not parse
                        // can only match an expectedPin of -1.
                        changeListener.onPinChanged(MyUtils.parseLong(s.toString(), -1L));
                    }
                }
            });

            builder.setView(dialogView);
        }

        return builder;
    }
}
