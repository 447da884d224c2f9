/*
 * Extends the dialog builder with positive, negative and neutral button settings, taking button
 * labels as resource ids. The two default helpers set a label and a listener in one call.
 */
package com.dorvero.urbanbiker.ui;

import android.content.DialogInterface;

public interface ButtonDialogBuilder extends AppDialogBuilder
{
    ButtonDialogBuilder setNegativeText(int id);
    ButtonDialogBuilder setNeutralListener(DialogInterface.OnClickListener listener);

    ButtonDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener);
    ButtonDialogBuilder setNegativeListener(DialogInterface.OnClickListener listener);
    ButtonDialogBuilder setPositiveText(int id);

    default ButtonDialogBuilder setPositiveButton(int msgText, DialogInterface.OnClickListener listener)
    {
        // The label is set before the listener, and the builder returned is the one from
        // setPositiveListener, so chaining continues on that result.
        setPositiveText(msgText);
        return setPositiveListener(listener);
    }
    default ButtonDialogBuilder setNegativeButton(int msgText, DialogInterface.OnClickListener listener)
    {
        setNegativeText(msgText);
        return setNegativeListener(listener);
    }
}
