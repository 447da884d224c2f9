/*
 * Provides a confirmation dialog with title and notes fields filled from a TrackInfo. When the
 * positive button is pressed, the current text of both fields goes to TrackEditListener.onSaved,
 * and then to any extra positive listener a caller supplied. The constructor installs this wiring
 * through the final override of setPositiveListener, so saving is in place even if no caller sets
 * a listener. The input fields exist only after buildDialogBuilder has inflated the layout.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.ui.ViewUtils;

import com.dorvero.urbanbiker.ActivityTracks;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.TrackInfo;

public class TrackEditDialog extends ConfirmDialog
{
    //================================================================================
    // Variables
    //================================================================================
    protected volatile EditText titleInput = null;
    protected volatile EditText notesInput = null;

    protected final TrackInfo trackInfo;
    protected final TrackEditListener listener;

    //================================================================================
    // Constructors
    //================================================================================
    public TrackEditDialog(Activity i_activity, TrackInfo i_trackInfo, TrackEditListener i_listener)
    {
        super(i_activity);

        trackInfo = i_trackInfo;
        listener = i_listener;

        // Passing null installs the save handler with no extra listener, so the positive button
        // saves even when no caller sets one.
        setPositiveListener(null);
    }

    //================================================================================
    // Overrides / overloads
    //================================================================================
    @Override
    public final ButtonDialogBuilder setPositiveListener(final DialogInterface.OnClickListener i_listener)
    {
        // Whatever listener is given is wrapped, so saving always comes first and the caller's
        // listener, if any, runs after it.
        return super.setPositiveListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface i_dialog, int i_id)
            {
                final String title = ViewUtils.getText(titleInput);
                final String notes = ViewUtils.getText(notesInput);

                // The listener gets the field contents as read at click time, not the original
                // TrackInfo values.
                listener.onSaved(title, notes);

                if (null != i_listener)
                {
                    i_listener.onClick(i_dialog, i_id);
                }
            }
        });
    }

    //--------------------------------------------------------------------------------
    @Override
    protected AlertDialog.Builder buildDialogBuilder()
    {
        AlertDialog.Builder builder = super.buildDialogBuilder();

        {
            LayoutInflater inflater = ViewUtils.getLayoutInflater(getContext2());

            // Inflated without a parent; if it yields null, the fields stay null and no custom
            // view is set.
            View dialogView = inflater.inflate(R.layout.dialog_edit_track, null);

            if (null != dialogView)
            {
                titleInput = dialogView.findViewById(R.id.title);
                notesInput = dialogView.findViewById(R.id.notes);

                // The fields start with the track's current name and comment.
                ActivityTracks.setViewText(titleInput, trackInfo.name);
                ActivityTracks.setViewText(notesInput, trackInfo.comment);

                builder.setView(dialogView);
            }
        }

        return builder;
    }

    //================================================================================
    // Nested classes
    //================================================================================
    public interface TrackEditListener
    {
        /**
         * Receives the edited title and notes when the positive button is pressed.
         */
        public void onSaved(String i_title, String i_notes);
    }
}
