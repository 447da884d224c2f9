/*
 * Declares a chainable dialog builder: each setter returns the builder, so calls can be strung
 * together before build() produces an AlertDialog or show() displays it. The resource-id overloads
 * resolve text through AppUtils.getCachedString and then pass it to the string setters.
 */
package com.dorvero.urbanbiker.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;

public interface AppDialogBuilder
{
    AppDialogBuilder setTitleText(String text);
    AppDialogBuilder setMessageText(String msg);
    AppDialogBuilder setIcon(Drawable drawable);

    /**
     * Implementations only supply setTitleText; this overload adds the int-resource form on top of
     * it.
     */
    default AppDialogBuilder setTitle(int id) {
        return setTitleText(AppUtils.getCachedString(id));
    }

    default AppDialogBuilder setMessage(int msgText)
    {
        return setMessageText(AppUtils.getCachedString(msgText));
    }

    AppDialogBuilder setContentText(CharSequence text);
    AppDialogBuilder setCancelable();

    AppDialogBuilder setOnDismiss(DialogInterface.OnDismissListener listener);
    AppDialogBuilder setOnPositive(DialogInterface.OnClickListener listener);
    AppDialogBuilder setOnNegative(DialogInterface.OnClickListener listener);

    AlertDialog build();
    AppDialogBuilder show();
}
