/*
 * Builds a dialog that shows a progress bar and a message, using either a horizontal or a default
 * layout. Settings made before buildDialogBuilder are kept in fields and applied when the layout
 * is inflated. After that, the progress bar and message view are held, so setIndeterminate,
 * setMessageText and setProgress also update the visible dialog.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.ViewUtils;

import com.dorvero.urbanbiker.R;

public class ProgressDialogBuilder extends BaseDialog implements PlainDialogBuilder {

    protected volatile boolean indeterminate = true;
    protected volatile boolean horizontal = false;

    /**
     * Null until buildDialogBuilder inflates the layout, so setter calls before that only change
     * the stored fields.
     */
    protected volatile ProgressBar progressBar = null;
    protected volatile TextView messageView = null;
    
    
    public ProgressDialogBuilder(Context context) {
        super(context);
    }


    /**
     * Read only in buildDialogBuilder; a change after building has no effect on the shown layout.
     */
    public PlainDialogBuilder setHorizontal(boolean isHorizontal) {
        this.horizontal = isHorizontal;
        return this;
    }


    public PlainDialogBuilder setIndeterminate(boolean isIndeterminate) {
        this.indeterminate = isIndeterminate;
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(isIndeterminate);
        }
        return this;
    }


    @Override
    public PlainDialogBuilder setMessageText(String text) {
        super.setMessageText(text);
        if (this.messageView != null) {
            ViewUtils.setText(this.messageView, text);
        }
        return this;
    }


    /**
     * Progress is not stored, so a call before the dialog is built is lost. For a determinate bar
     * the max is 100, so 40 shows as 40 percent.
     */
    public PlainDialogBuilder setProgress(int percent) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(percent);
        }
        return this;
    }


    @Override
    protected AlertDialog.Builder buildDialogBuilder() {
        AlertDialog.Builder builder = super.buildDialogBuilder();

        final Context context = getContext2();
        final LayoutInflater inflater = ViewUtils.getLayoutInflater(context);
        final View view = inflater.inflate(this.horizontal ? 
                R.layout.dialog_progress_horiz : R.layout.dialog_progress, null);
        
        // If inflation yields no view, the builder is returned without a content view.
        if (view != null) {
            this.progressBar = view.findViewById(R.id.progress);
            this.messageView = view.findViewById(R.id.message);
            
            if (this.progressBar != null) {
                this.progressBar.setIndeterminate(this.indeterminate);
                // The max is set only for determinate bars; if setIndeterminate(false) is called
                // after building, the max stays at the layout's value.
                if (!this.indeterminate) {
                    this.progressBar.setMax(100);
                }
            }
            // Fills the message view from the inherited message field, so text set before building
            // is shown.
            ViewUtils.setText(this.messageView, this.message);

            builder.setView(view);
        }

        return builder;
    }
}
