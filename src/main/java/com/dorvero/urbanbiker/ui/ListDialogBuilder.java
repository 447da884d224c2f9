/*
 * Declares a dialog builder for a list of entries, each pairing a string-resource title with an
 * action, plus one entry index that starts checked.
 */
package com.dorvero.urbanbiker.ui;

public interface ListDialogBuilder extends AppDialogBuilder
{
    DialogItem addItem(int stringResId, Runnable runnable);
    void setCheckedItem(int index);

    /**
     * Предмет для диалога
     */
    static class DialogItem
    {
        String title;
        int iconResId;

        /**
         * The runnable is stored exactly as passed, including null.
         */
        Runnable action;

        public DialogItem(String title, int iconResId, Runnable action)
        {
            this.title = title;
            this.iconResId = iconResId;

            this.action = action;
        }

        /**
         * Items created without an icon get iconResId 0.
         */
        public DialogItem(String title, Runnable action)
        {
            this(title, 0, action);
        }

        @Override
        public String toString()
        {
            // List adapters that render entries through toString, such as ArrayAdapter, show this
            // title.
            return title;
        }
    }
}
