package app.layout;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

import app.collect.JsonHelper;

/**
 * One cell of a layout grid, keyed by the UUID of the view it holds. Cells of a row are linked
 * left/right; row heads are linked top/bottom, and the other cells of a row point top/bottom at
 * their head. the align flags tell the constraints to align with the linked cell's same side
 * instead of its opposite one. A cell with no content type (a divider) is empty.
 */
public class LayoutCell
{
	private static final String[] UUID_KEYS = {"uuid", "top", "bottom", "left", "right"};

	private UUID uuid;
	private final Identifiable.ViewType type;

	public UUID top = null;
	public UUID bottom = null;
	public UUID left = null;
	public UUID right = null;

	public boolean alignLeft = false;
	public boolean alignRight = false;
	public boolean alignTop = false;
	public boolean alignBottom = false;

	public LayoutCell(Identifiable.ViewType type)
	{
		this.type = type;
		this.uuid = Identifiable.newUuid();
	}

	public LayoutCell(Identifiable view)
	{
		this.type = view.getViewType();
		this.uuid = view.getUuid();
	}

	public LayoutCell(LayoutCell cell)
	{
		this.type = cell.type;
		this.uuid = cell.uuid;
		this.top = cell.top;
		this.bottom = cell.bottom;
		this.left = cell.left;
		this.right = cell.right;
		this.alignLeft = cell.alignLeft;
		this.alignRight = cell.alignRight;
		this.alignTop = cell.alignTop;
		this.alignBottom = cell.alignBottom;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public Identifiable.ViewType getType()
	{
		return type;
	}

	/**
	 * Dividers and cells of an unknown type hold no content.
	 */
	public boolean isEmpty()
	{
		return (type == null) || (type == Identifiable.ViewType.DividerVert) || (type == Identifiable.ViewType.DividerHoriz);
	}

	public void clearLinks()
	{
		top = null;
		bottom = null;
		left = null;
		right = null;
	}

	public JSONObject toJson()
	{
		final JSONObject json = new JSONObject();

		if (type != null)
		{
			JsonHelper.putString(json, "type", type.getTypeName());
		}
		JsonHelper.putUuid(json, "uuid", uuid);
		JsonHelper.putUuid(json, "top", top);
		JsonHelper.putUuid(json, "bottom", bottom);
		JsonHelper.putUuid(json, "left", left);
		JsonHelper.putUuid(json, "right", right);
		JsonHelper.putBoolean(json, "alignLeft", alignLeft);
		JsonHelper.putBoolean(json, "alignRight", alignRight);
		JsonHelper.putBoolean(json, "alignTop", alignTop);
		JsonHelper.putBoolean(json, "alignBottom", alignBottom);

		return json;
	}

	/**
	 * Absent keys keep the current values.
	 */
	public void loadJson(JSONObject json)
	{
		if (json != null)
		{
			uuid = JsonHelper.getUuidOr(json, "uuid", uuid);
			top = JsonHelper.getUuidOr(json, "top", top);
			bottom = JsonHelper.getUuidOr(json, "bottom", bottom);
			left = JsonHelper.getUuidOr(json, "left", left);
			right = JsonHelper.getUuidOr(json, "right", right);
			alignLeft = JsonHelper.getBooleanOr(json, "alignLeft", alignLeft);
			alignRight = JsonHelper.getBooleanOr(json, "alignRight", alignRight);
			alignTop = JsonHelper.getBooleanOr(json, "alignTop", alignTop);
			alignBottom = JsonHelper.getBooleanOr(json, "alignBottom", alignBottom);
		}
	}

	/**
	 * Gives the cell and its links fresh UUIDs in place. uuidMap keeps old to new, so a UUID met
	 * again, in another cell's links, gets the same new value.
	 */
	public static void remapUuid(JSONObject cellJson, Map<UUID, UUID> uuidMap)
	{
		if (cellJson != null)
		{
			for (String key : UUID_KEYS)
			{
				final UUID oldUuid = JsonHelper.getUuidOr(cellJson, key, null);

				if (oldUuid != null)
				{
					UUID newUuid = uuidMap.get(oldUuid);

					if (newUuid == null)
					{
						newUuid = Identifiable.newUuid();
						uuidMap.put(oldUuid, newUuid);
					}

					JsonHelper.putUuid(cellJson, key, newUuid);
				}
			}
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof LayoutCell) && java.util.Objects.equals(uuid, ((LayoutCell) o).uuid);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hashCode(uuid);
	}
}
