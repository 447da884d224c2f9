package com.dorvero.urbanbiker.ui;

public interface ListDialogBuilder extends AppDialogBuilder
{
    DialogItem addItem(int order, Runnable runnable);
    void setCheckedItem(int index);

    /**
     * Предмет для диалога
     */
    static class DialogItem
    {
        String title;
        int order;

        Runnable action;

        public DialogItem(String title, int order, Runnable action)
        {
            this.title = title;
            this.order = order;

            this.action = action;
        }

        /**
         * Items created without an order get order 0.
         */
        public DialogItem(String title, Runnable action)
        {
            this(title, 0, action);
        }

        @Override
        public String toString()
        {
            return title;
        }
    }
}
