/*
 * Builds a dialog whose content is a ListView of choices, each with a title, an optional icon and
 * an action. Choices are added with the add methods and are read when buildDialogBuilder runs,
 * which also applies the preselected row. Tapping a row runs that choice's action, dismisses the
 * dialog and vibrates. ChoiceAdapter renders the rows, reusing recycled views through a tag
 * holder, and hides the icon for choices whose icon resource id is 0.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvero.urbanbiker.R;

import java.util.ArrayList;
import java.util.List;

import lib.sublimis.utils.MyUtils;

import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

public class ListChoiceDialog extends BaseDialog implements ListDialogBuilder
{
    //================================================================================
    // Variables
    //================================================================================
    private final List<DialogItem> items = new ArrayList<>();
    /**
     * -1 means no row is checked. It is applied only when the builder is created, and out-of-range
     * values are ignored there.
     */
    private volatile int selectedIndex = -1;

    //================================================================================
    // Constructors
    //================================================================================
    //--------------------------------------------------------------------------------
    public ListChoiceDialog(Context i_context)
    {
        super(i_context);
    }

    //================================================================================
    // Methods
    //================================================================================
    //--------------------------------------------------------------------------------
    private void runItem(int i_index)
    {
        // The index is a ListView position, which matches the order in which choices were added.
        items.get(i_index).action.run();
    }

    //--------------------------------------------------------------------------------
    public synchronized DialogItem addIconResChoice(int i_titleStringResId, int i_iconResId, Runnable i_action)
    {
        // Resolves the string resource, then adds the choice through addIconChoice.
        return addIconChoice(AppUtils.getCachedString(i_titleStringResId), i_iconResId, i_action);
    }

    //--------------------------------------------------------------------------------
    public synchronized DialogItem addIconChoice(String i_title, int i_iconResId, Runnable i_action)
    {
        // An icon resource id of 0 makes the adapter hide the icon for this row.
        DialogItem item = new DialogItem(i_title, i_iconResId, i_action);
        items.add(item);
        return item;
    }

    //--------------------------------------------------------------------------------
    public synchronized DialogItem addChoice(String i_title, Runnable i_action)
    {
        // Uses the DialogItem constructor that takes no icon argument.
        DialogItem item = new DialogItem(i_title, i_action);
        items.add(item);
        return item;
    }

    //================================================================================
    // Overrides / overloads
    //================================================================================
    //--------------------------------------------------------------------------------
    static void selectItem(ListChoiceDialog i_this, int i_pos)
    {
        // A static bridge so the anonymous click listener can call the private runItem.
        i_this.runItem(i_pos);
    }

    //--------------------------------------------------------------------------------
    @Override
    public synchronized DialogItem addItem(int i_stringResId, Runnable i_action)
    {
        // The ListDialogBuilder entry point; adds a plain choice from a string resource.
        return addChoice(AppUtils.getCachedString(i_stringResId), i_action);
    }

    //--------------------------------------------------------------------------------
    @Override
    public void setCheckedItem(int i_index)
    {
        // Not range-checked here; the check happens in buildDialogBuilder.
        selectedIndex = i_index;
    }

    //--------------------------------------------------------------------------------
    @Override
    protected AlertDialog.Builder buildDialogBuilder()
    {
        AlertDialog.Builder builder = super.buildDialogBuilder();

        {
            LayoutInflater inflater = (LayoutInflater)getContext2().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The cast requires the root of this layout to be a ListView.
            ListView listView = (ListView)inflater.inflate(R.layout.dialog_choices_list, null);

            if (null != listView)
            {
                // Removes the separators between rows; the divider height is zeroed as well.
                listView.setDivider(null);
                listView.setDividerHeight(0);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> i_parent, View i_view, int i_position, long i_id)
                    {
                        // The action runs before the dialog is dismissed, using the position of
                        // the tapped row.
                        selectItem(ListChoiceDialog.this, i_position);

                        ViewUtils.dismiss(dialog);

                        TrackingManager.vibrateDefault();
                    }
                });

                // The adapter is built over the choice list as it stands when the dialog is built.
                ChoiceAdapter adapter = new ChoiceAdapter(getContext2(), R.layout.dialog_menu_list_row, items);

                listView.setAdapter(adapter);

                // Applies the preselection only for a valid index; for example, with two choices,
                // -1 or 3 leaves every row unchecked.
                if (0 <= selectedIndex && items.size() > selectedIndex)
                {
                    listView.setItemChecked(selectedIndex, true);
                }

                // If inflation failed, the dialog is built with no custom content.
                builder.setView(listView);
            }
        }

        return builder;
    }

    //================================================================================
    // Nested classes
    //================================================================================
    //--------------------------------------------------------------------------------
    private static class ChoiceAdapter extends ArrayAdapter<DialogItem> implements SpinnerAdapter
    {
        //============================================================================
        private static class ChoiceRowHolder
        {
            ImageView icon;
            TextView label;
        }

        //============================================================================
        public ChoiceAdapter(Context i_context, int i_viewId, List<DialogItem> i_items)
        {
            super(i_context, i_viewId, i_items);
        }

        //============================================================================
        @Override
        public View getDropDownView(int i_position, View i_convertView, ViewGroup i_parent)
        {
            return getView(i_position, i_convertView, i_parent);
        }

        //============================================================================
        @Override
        public View getView(int i_position, View i_convertView, ViewGroup i_parent)
        {
            View view = i_convertView;

            // Inflates a row only when no recycled view is given; a recycled view keeps its holder
            // in the tag.
            if (null == view)
            {
                LayoutInflater inflater = ViewUtils.getLayoutInflater(getContext());

                if (null != inflater)
                {
                    // Inflated against the parent without attaching it, so the row's layout
                    // parameters come from the list.
                    view = inflater.inflate(R.layout.dialog_menu_list_row, i_parent, false);

                    if (null != view)
                    {
                        ChoiceRowHolder holder = new ChoiceRowHolder();

                        holder.icon = (ImageView)view.findViewById(R.id.icon1);
                        holder.label = (TextView)view.findViewById(R.id.text1);

                        view.setTag(holder);
                    }
                }
            }

            if (null != view)
            {
                ChoiceRowHolder holder = (ChoiceRowHolder)view.getTag();

                if (null != holder)
                {
                    final DialogItem choice = getItem(i_position);

                    if (null != holder.icon)
                    {
                        // Both branches set the visibility, because a recycled row may still carry
                        // the state of another choice.
                        if (0 != choice.iconResId)
                        {
                            ViewUtils.setVisibility(holder.icon, View.VISIBLE);

                            // The icon is drawn as a bitmap tinted with the default text color.
                            final int color = getContext().getResources().getColor(R.color.defaultTextColor);

                            ViewUtils.setImageBitmap(holder.icon, TrackingManager.getBitmap(getContext(), choice.iconResId, color));
                        }
                        else
                        {
                            // GONE rather than invisible, so an icon-less row does not keep space
                            // for the icon.
                            ViewUtils.setVisibility(holder.icon, View.GONE);
                        }
                    }

                    if (null != holder.label)
                    {
                        // The title is passed through MyUtils.toDisplayText before it is shown.
                        ViewUtils.setText(holder.label, MyUtils.toDisplayText(choice.title));
                    }
                }
            }

            return view;
        }
    }
}
