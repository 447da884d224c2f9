/*
 * Adapts a list of NavItem entries to navigation drawer rows, choosing one of four layouts from
 * each item's id: -10 is the header, -11 a divider, -12 a spacer, and any other id a row with icon
 * and title. Colors from setColors apply to header text and to row icons and titles on the next
 * bind. Every access to the item list is synchronized on the adapter, and setItems replaces the
 * whole list and requests a redraw.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvero.urbanbiker.R;

import java.util.List;

import app.collect.SimpleList;
import app.prefs.Prefs;
import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

import lib.sublimis.utils.MyUtils;

public class NavDrawerAdapter extends BaseAdapter {
	private final Context context;

	private final SimpleList<NavItem> items = new SimpleList<NavItem>();

	/**
	 * id also selects the view type. An iconRes of 0 hides the row icon, so the single-argument
	 * constructor suits dividers and spacers.
	 */
	public static class NavItem
	{
		int id;
		String title;
		int iconRes;

		public NavItem(int id, String title, int iconRes)
		{
			this.id = id;
			this.title = title;
			this.iconRes = iconRes;
		}

		public NavItem(int id, String title)
		{
			this.id = id;
			this.title = title;
			this.iconRes = 0;
		}

		public NavItem(int id)
		{
			this.id = id;
			this.title = null;
			this.iconRes = 0;
		}
	}

	private volatile int tintColor = Color.BLACK;
	private volatile int backgroundColor = Color.WHITE;

	public NavDrawerAdapter( Context context, List<NavItem> items )
	{
		this.context = context;
		this.items.addAll( items );
	}

	public void setColors( int bg, int tint )
	{
		this.backgroundColor = bg;
		this.tintColor = tint;
		notifyDataSetChanged();
	}

	/**
	 * Returning false makes the list ask isEnabled for each position, which turns dividers and
	 * spacers off.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	public synchronized void setItems( List<NavItem> items )
	{
		this.items.clear();
		this.items.addAll( items );
		notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount()
	{
		return items.size();
	}

	@Override
	public View getDropDownView( int position, View convertView, ViewGroup parent )
	{
		return getView( position, convertView, parent );
	}

	@Override
	public synchronized Object getItem( int position )
	{
		return items.get( position );
	}

	@Override
	public synchronized long getItemId( int position )
	{
		return items.get( position ).id;
	}

	/**
	 * The bounds check here and in the two tests below makes an out-of-range position fall through
	 * to type 0.
	 */
	private synchronized boolean isHeaderPosition( int position )
	{
		return position >= 0 && position < items.size() && items.get(position).id == -10;
	}

	private synchronized boolean isDividerPosition( int position )
	{
		return position >= 0 && position < items.size() && items.get(position).id == -11;
	}

	private synchronized boolean isSpacerPosition( int position )
	{
		return position >= 0 && position < items.size() && items.get(position).id == -12;
	}

	/**
	 * Each value must stay below getViewTypeCount, which is 4, because recycled views are grouped
	 * by type.
	 */
	@Override
	public int getItemViewType( int position)
	{
		if (isHeaderPosition(position))
		{
			return 1;
		}
		else if (isDividerPosition(position))
		{
			return 2;
		}
		else if (isSpacerPosition(position))
		{
			return 3;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return 4;
	}

	private static class NavItemViewHolder
	{
		TextView titleView;
		ImageView iconView;
		TextView appNameView;
		TextView licenseTagView;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		if (isDividerPosition(position))
		{
			return false;
		}
		else if (isSpacerPosition(position))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * A view is inflated only when none is recycled, and a recycled view has the same type, so its
	 * holder matches the layout. Divider and spacer views carry no holder, so binding skips them;
	 * if no inflater is found, null is returned.
	 */
	@Override
	public synchronized View getView( int position, View convertView, ViewGroup parent )
	{
		if ( convertView == null)
		{
			LayoutInflater vi = ViewUtils.getLayoutInflater( context );

			if (vi != null)
			{
				if (isHeaderPosition(position))
				{
					convertView = vi.inflate(R.layout.nav_drawer_header, parent, false);

					if (convertView != null)
					{
						NavItemViewHolder holder = new NavItemViewHolder();
						holder.titleView = (TextView) convertView.findViewById(R.id.profile);
						holder.appNameView = (TextView) convertView.findViewById( R.id.appName );
						holder.iconView = (ImageView) convertView.findViewById(R.id.background);
						holder.licenseTagView = (TextView) convertView.findViewById(R.id.licenseTag);
						convertView.setTag(holder);
					}
				}
				else if (isDividerPosition(position))
				{
					convertView = vi.inflate(R.layout.nav_drawer_divider, parent, false);
				}
				else if (isSpacerPosition(position))
				{
					convertView = vi.inflate(R.layout.nav_drawer_spacer, parent, false);
				}
				else
				{
					convertView = vi.inflate(R.layout.nav_drawer_row, parent, false);

					if (convertView != null)
					{
						NavItemViewHolder holder = new NavItemViewHolder();
						holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
						holder.titleView = (TextView) convertView.findViewById(R.id.text);
						convertView.setTag(holder);
					}
				}
			}
		}

		if ( convertView != null )
		{
			NavItemViewHolder holder = (NavItemViewHolder) convertView.getTag();

			if ( holder != null )
			{
				if (isHeaderPosition(position))
				{
					if (holder.titleView != null)
					{
						holder.titleView.setTextColor(this.tintColor);
						String text = this.items.get(position).title;
						ViewUtils.setText(holder.titleView, MyUtils.toDisplayText(text ) );
					}

					if (holder.appNameView != null)
					{
						holder.appNameView.setTextColor(this.tintColor);
						String text = AppUtils.getCachedString(R.string.app_name );
						ViewUtils.setText(holder.appNameView, MyUtils.toDisplayText(text ) );
					}

					if ( holder.iconView != null )
					{
						final int bgResId = Prefs.getBackgroundPattern();
						ViewUtils.setImageResource( holder.iconView, Prefs.getBackgroundPatternDrawable( bgResId ) );
						ViewUtils.setVisibility( holder.iconView, View.VISIBLE );
					}

					// Only the header layout supplies licenseTagView.
					LicenseManager.updateLicenseLabel( holder.licenseTagView, true );
				}
				else if (isDividerPosition(position))
				{
				}
				else if (isSpacerPosition(position))
				{

				}
				else
				{
					if ( holder.iconView != null )
					{
						int iconTint = this.tintColor;
						int resId = this.items.get(position).iconRes;

						// A zero iconRes hides the icon view rather than showing an empty image.
						if ( resId != 0 )
						{
							holder.iconView.setImageDrawable( TrackingManager.createIconDrawable2( context, resId, iconTint ) );
							ViewUtils.setVisibility( holder.iconView, View.VISIBLE );
						}
						else
						{
							ViewUtils.setVisibility( holder.iconView, View.GONE );
						}
					}

					if (holder.titleView != null)
					{
						holder.titleView.setTextColor(this.tintColor);
						String text = this.items.get(position).title;
						ViewUtils.setText(holder.titleView, MyUtils.toDisplayText(text ) );
					}
				}
			}
		}

		return convertView;
	}
}
