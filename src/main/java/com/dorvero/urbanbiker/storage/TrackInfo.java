/*
 * Holds a recorded ride's descriptive fields, upload ids, device name and totals, with static
 * helpers that read or set them and accept a null info. Tags are reached by index through getTag
 * and setTag. equalsInfo compares two infos field by field and hands the links, bounds and stats
 * to their own comparisons.
 */
package com.dorvero.urbanbiker.storage;

import app.collect.UnitConverter;
import lib.sublimis.utils.MyUtils;
import app.meter.RideTotals;

public class TrackInfo
{
	/**
	 * Index 1 to 3 selects tag1 to tag3; any other index, or a null info, gives null.
	 */
	public static String getTag(TrackInfo info, int index)
	{
		String value = null;

		if (info != null)
		{
			switch (index)
			{
			case 1:
				value = info.tag1;
				break;
			case 2:
				value = info.tag2;
				break;
			case 3:
				value = info.tag3;
				break;
			}
		}

		return value;
	}

	/**
	 * True when any of tag1 to tag4 is set; a null info gives false.
	 */
	public static boolean hasTags(TrackInfo info)
	{
		boolean hasTags = false;

		if (info != null)
		{
			hasTags |= (info.tag1 != null);
			hasTags |= (info.tag2 != null);
			hasTags |= (info.tag3 != null);
			hasTags |= (info.tag4 != null);
		}

		return hasTags;
	}

	/**
	 * Ignores a null info and any index outside 1 to 3, like getTag.
	 */
	public static void setTag(TrackInfo info, int index, String value)
	{
		if (info != null)
		{
			switch (index)
			{
			case 1:
				info.tag1 = value;
				break;
			case 2:
				info.tag2 = value;
				break;
			case 3:
				info.tag3 = value;
				break;
			}
		}
	}

	/**
	 * The device that recorded the ride.
	 */
	public static class DeviceInfo
	{
		public volatile String name;
	}

	/**
	 * True when at least one of the four service ids is non-null; a null info gives false.
	 */
	public static boolean hasCloudUploads(TrackInfo info)
	{
		return info != null && (info.stravaId != null || info.googleFitId != null || info.facebookId != null || info.veloHeroId != null);
	}

	public static class MetadataBlock
	{
		public volatile String link1;
		public volatile String link2;
		public volatile String link3;
		public volatile String link4;
		public volatile String link5;

		/**
		 * Compares the five links pairwise with MyUtils.isEqual; a null other is never a match.
		 */
		public boolean matches(MetadataBlock other)
		{
			if (other == null)
			{
				return false;
			}

			if (!MyUtils.isEqual(link1, other.link1))
			{
				return false;
			}

			if (!MyUtils.isEqual(link2, other.link2))
			{
				return false;
			}

			if (!MyUtils.isEqual(link3, other.link3))
			{
				return false;
			}

			if (!MyUtils.isEqual(link4, other.link4))
			{
				return false;
			}

			if (!MyUtils.isEqual(link5, other.link5))
			{
				return false;
			}

			return true;
		}
	}

	public volatile String name;
	/** The profile that recorded the ride (its UUID). */
	public volatile String author;
	public volatile String type;
	public volatile String tag1;
	public volatile String tag2;
	public volatile String tag3;
	public volatile String tag4;
	public final MetadataBlock links;
	public volatile String comment;
	public volatile long startTime;
	/** The name of the profile that recorded the ride. */
	public volatile String profileName;
	/** A title given to the ride, shown before its name. */
	public volatile String title;
	/** Where the ride was uploaded: the id each service gave it, or null. */
	public volatile String stravaId;
	public volatile String googleFitId;
	public volatile String facebookId;
	public volatile String veloHeroId;
	public final DeviceInfo device = new DeviceInfo();
	public final UnitConverter.EnergyParams energyParams = new UnitConverter.EnergyParams();

	/**
	 * Created once in the constructor and final, so callers update its contents rather than
	 * replacing it.
	 */
	public final RideTotals bounds;
	public final UnitConverter.Snapshot stats;
	/** The last sample of the ride's window when the info was taken. */
	public final UnitConverter.Snapshot latestSample = new UnitConverter.Snapshot();

	/**
	 * links, bounds and stats are created here; the other final members are set by their
	 * initialisers.
	 */
	public TrackInfo()
	{
		super();

		this.name = null;
		this.author = null;
		this.type = null;
		this.tag1 = null;
		this.tag2 = null;
		this.tag3 = null;
		this.tag4 = null;
		this.links = new MetadataBlock();
		this.comment = null;
		this.startTime = 0;

		this.bounds = new RideTotals();
		this.stats = new UnitConverter.Snapshot();
	}

	/**
	 * Returns false at the first differing field, and a null other gives false. energyParams and
	 * latestSample take no part in the comparison.
	 */
	public boolean equalsInfo(TrackInfo other)
	{
		if (other == null)
		{
			return false;
		}

		if (!MyUtils.isEqual(name, other.name))
		{
			return false;
		}

		if (!MyUtils.isEqual(author, other.author))
		{
			return false;
		}

		if (!MyUtils.isEqual(type, other.type))
		{
			return false;
		}

		if (!MyUtils.isEqual(tag1, other.tag1))
		{
			return false;
		}

		if (!MyUtils.isEqual(tag2, other.tag2))
		{
			return false;
		}

		if (!MyUtils.isEqual(tag3, other.tag3))
		{
			return false;
		}

		if (!MyUtils.isEqual(tag4, other.tag4))
		{
			return false;
		}

		if (!links.matches(other.links))
		{
			return false;
		}

		if (!bounds.equalsTotals(other.bounds))
		{
			return false;
		}

		if (!stats.equalsSnapshot(other.stats))
		{
			return false;
		}

		if (!MyUtils.isEqual(comment, other.comment))
		{
			return false;
		}
		if (startTime != other.startTime)
		{
			return false;
		}
		// The remaining string fields are checked as pairs in one loop, with the same null-aware
		// comparison used above.
		for (String[] pair : new String[][]{{profileName, other.profileName}, {title, other.title}, {device.name, other.device.name},
			{stravaId, other.stravaId}, {googleFitId, other.googleFitId}, {facebookId, other.facebookId}, {veloHeroId, other.veloHeroId}})
		{
			if (!MyUtils.isEqual(pair[0], pair[1]))
			{
				return false;
			}
		}

		return true;
	}
}
