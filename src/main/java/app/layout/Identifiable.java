package app.layout;

import org.json.JSONObject;

import java.util.UUID;

import app.collect.JsonHelper;

/**
 * A cell view of a meter layout: it carries the UUID of its LayoutCell, the layout key it belongs
 * to (its config), its chain weights, and saves itself to JSON with its ViewType.
 */
public interface Identifiable
{
	enum ViewType
	{
		Meter, Speedo, DividerVert, DividerHoriz, RecButton;

		public String getTypeName()
		{
			return name();
		}

		/**
		 * Null for a null or unknown name.
		 */
		public static ViewType fromName(String name)
		{
			if (name != null)
			{
				for (ViewType type : values())
				{
					if (type.getTypeName().equalsIgnoreCase(name))
					{
						return type;
					}
				}
			}

			return null;
		}
	}

	static UUID createUuid()
	{
		return UUID.randomUUID();
	}

	static UUID newUuid()
	{
		return createUuid();
	}

	int getId();

	void setId(int id);

	UUID getUuid();

	void setUuid(UUID uuid);

	default String getConfig()
	{
		return null;
	}

	default Identifiable setConfig(String config)
	{
		return this;
	}

	default float getWeightHoriz()
	{
		return 1;
	}

	default void setWeightHoriz(float weight)
	{
	}

	default float getWeightVert()
	{
		return 1;
	}

	default void setWeightVert(float weight)
	{
	}

	/**
	 * Null for the generated dividers, which are never saved.
	 */
	default ViewType getViewType()
	{
		if (this instanceof com.dorvero.urbanbiker.ui.MeterView)
		{
			return ViewType.Meter;
		}
		else if (this instanceof com.dorvero.urbanbiker.ui.SpeedometerView)
		{
			return ViewType.Speedo;
		}
		else if (this instanceof com.dorvero.urbanbiker.ui.GpsButtonLayout)
		{
			return ViewType.RecButton;
		}

		return null;
	}

	/**
	 * Generated divider cells are placeholders: they are rebuilt from the grid and never saved.
	 */
	default boolean isPlaceholder()
	{
		return this instanceof ColorDividerView;
	}

	/**
	 * A locked cell takes no long press, so the layout can't be edited from it.
	 */
	default void setLocked(boolean locked)
	{
		if (this instanceof android.view.View)
		{
			((android.view.View) this).setLongClickable(!locked);
		}
	}

	/**
	 * Redraws the view; true when it was refreshed.
	 */
	default boolean refresh(boolean recursively)
	{
		if (this instanceof android.view.View)
		{
			((android.view.View) this).postInvalidate();
		}

		return true;
	}

	default JSONObject toJson()
	{
		final JSONObject json = new JSONObject();

		if (getViewType() != null)
		{
			JsonHelper.putString(json, "type", getViewType().getTypeName());
		}
		JsonHelper.putUuid(json, "uuid", getUuid());
		JsonHelper.putString(json, "config", getConfig());
		JsonHelper.putDouble(json, "weightHoriz", getWeightHoriz());
		JsonHelper.putDouble(json, "weightVert", getWeightVert());

		return json;
	}

	/**
	 * Absent keys keep the current values; false for null data.
	 */
	default boolean fromJson(JSONObject data)
	{
		if (data != null)
		{
			setUuid(JsonHelper.getUuidOr(data, "uuid", getUuid()));
			setConfig(JsonHelper.getStringOr(data, "config", getConfig()));
			setWeightHoriz((float) JsonHelper.getDoubleOr(data, "weightHoriz", getWeightHoriz()));
			setWeightVert((float) JsonHelper.getDoubleOr(data, "weightVert", getWeightVert()));

			return true;
		}

		return false;
	}
}
