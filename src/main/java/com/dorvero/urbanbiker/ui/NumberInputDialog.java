/*
 * Shows a confirm dialog with one editable number and a units label, and reports the parsed number
 * to the NumberCallback given at construction when the positive button is pressed. The value,
 * precision and units setters only store fields. buildDialogBuilder reads them once when it
 * inflates the layout, so they must be called before the dialog is built. setPositiveListener
 * wraps whatever listener it gets so that the parse-and-report step runs first, and the
 * constructor installs that wrapper with a null listener.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.ViewUtils;
import app.util.UiUtils;
import com.dorvero.urbanbiker.ActivityProfiles;
import com.dorvero.urbanbiker.R;

import lib.sublimis.utils.MyUtils;

public class NumberInputDialog extends ConfirmDialog
{

    public static interface NumberCallback
    {
        public void onNumberChanged(double newNumber);
    }


    protected volatile double numberValue;
    protected volatile int precision;
    protected volatile String units;

    protected volatile EditText valueField;

    /**
     * Called at most once per positive click, and only when the field text parses.
     */
    protected final NumberCallback listener;

    public NumberInputDialog(Activity ctx, final NumberCallback listener)
    {
        super(ctx);

        this.numberValue = 0;
        this.precision = 0;
        this.units = null;

        this.valueField = null;

        this.listener = listener;

        // Without this call confirming would not reach the callback unless a caller set its own
        // positive listener.
        setPositiveListener(null);
    }

    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    public void setNumberValue(double value)
    {
        this.numberValue = value;
    }

    public void setUnits(String units)
    {
        this.units = units;
    }

    /**
     * Final so subclasses keep the wrapping; the callback fires before the supplied listener, and
     * the supplied listener still runs when parsing fails.
     */
    @Override
    public final ButtonDialogBuilder setPositiveListener(final DialogInterface.OnClickListener listener)
    {
        return super.setPositiveListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String text = ViewUtils.getText(valueField);

                if (text != null)
                {
                    Double d = MyUtils.parseDouble(text);

                    // Text that does not parse gives null here, so nothing is reported.
                    if (d != null)
                    {
                        NumberInputDialog.this.listener.onNumberChanged(d);
                    }
                }

                if (listener != null)
                {
                    listener.onClick(dialog, which);
                }
            }
        });
    }


    @Override
    public synchronized AlertDialog createDialog()
    {
        AlertDialog d = super.createDialog();

        UiUtils.adjustSoftInput(dialog);

        return d;
    }

    @Override
    protected AlertDialog.Builder buildDialogBuilder()
    {
        AlertDialog.Builder builder = super.buildDialogBuilder();

        LayoutInflater inflater = ViewUtils.getLayoutInflater(getContext2());
        View dialogView = inflater.inflate(R.layout.dialog_number, null);

        // If inflation yields null, no custom view is set and valueField keeps its previous value,
        // null on first build.
        if (dialogView != null)
        {
            valueField = dialogView.findViewById(R.id.value);

            // The same string becomes both the initial text and the hint, so a cleared field still
            // shows the old value as a hint.
            String valueStr = MyUtils.formatDecimal(numberValue, precision);

            ActivityProfiles.setEditText(valueField, valueStr);
            ActivityProfiles.setEditHint(valueField, valueStr);

            ActivityProfiles.setViewText((TextView) dialogView.findViewById(R.id.units), units);

            builder.setView(dialogView);
        }

        return builder;
    }
}
