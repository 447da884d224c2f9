/*
 * Builds a radio-button style AlertDialog from a list of titled choices, each with an action.
 * Choices are added first; buildDialogBuilder installs a negative button that cancels, turns the
 * titles into labels in insertion order, and preselects selectedIndex. Tapping an entry runs its
 * action, dismisses the dialog and vibrates.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

public class SingleChoiceDialog extends BaseDialog implements ListDialogBuilder
{
    //================================================================================
    // Variables
    //================================================================================
    protected final List<DialogItem> choices = new ArrayList<>();
    /**
     * -1 means no entry is preselected, which the AlertDialog single-choice list also treats as
     * none checked.
     */
    protected volatile int selectedIndex = -1;

    //================================================================================
    // Constructors
    //================================================================================
    //--------------------------------------------------------------------------------
    public SingleChoiceDialog(Context i_context)
    {
        super(i_context);
    }

    //================================================================================
    // Methods
    //================================================================================
    //--------------------------------------------------------------------------------
    public synchronized DialogItem addChoice(String i_title, Runnable i_action)
    {
        DialogItem item = new DialogItem(i_title, i_action);
        choices.add(item);
        return item;
    }

    //--------------------------------------------------------------------------------
    protected void runChoice(int i_index)
    {
        // The index is the AlertDialog position, which lines up with choices because getLabels
        // keeps their order.
        choices.get(i_index).action.run();
    }

    //--------------------------------------------------------------------------------
    protected CharSequence[] getLabels() 
    {
        // Label i is the title of choice i, so click positions map directly back to actions.
        CharSequence[] labels = new CharSequence[choices.size()];

        for (int i = 0, to = labels.length; i < to; i++)
        {
            labels[i] = choices.get(i).title;
        }

        return labels;
    }

    //================================================================================
    // Overrides / overloads
    //================================================================================
    //--------------------------------------------------------------------------------
    @Override
    public synchronized DialogItem addItem(int i_stringResId, Runnable i_action)
    {
        return addChoice(AppUtils.getCachedString(i_stringResId), i_action);
    }

    //--------------------------------------------------------------------------------
    @Override
    public void setCheckedItem(int i_index)
    {
        selectedIndex = i_index;
    }

    //--------------------------------------------------------------------------------
    @Override
    protected AlertDialog.Builder buildDialogBuilder()
    {
        // The negative button cancels before dismissing, so the dialog's cancel listener runs.
        setOnNegative(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface i_dialog, int i_id)
            {
                i_dialog.cancel();
                ViewUtils.dismiss(i_dialog);
            }
        });

        AlertDialog.Builder builder = super.buildDialogBuilder();

        builder

        .setSingleChoiceItems(getLabels(), selectedIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface i_dialog, int i_which) {

                // The action runs before the dialog is dismissed.
                runChoice(i_which);
                ViewUtils.dismiss(dialog);

                TrackingManager.vibrateDefault();
            }
        });

        return builder;
    }
}
