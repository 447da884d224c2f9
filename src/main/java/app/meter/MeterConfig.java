/*
 * Holds one on/off flag per meter display field as an int, where 0 means off and any other value
 * means on. isEnabledById and setEnabledById map numeric field ids to single flags, and both
 * switches must keep the same id table. Flags persist as JSON, with keys from Prefs.getKey. toJson
 * writes an entry only for a display flag that is 0, and readFromJson fills any absent key with 1,
 * so flags left out of the object come back enabled. copyTo and copyFrom reuse that JSON round
 * trip instead of copying fields one by one.
 */
package app.meter;

import com.dorvero.urbanbiker.R;

import org.json.JSONObject;

import app.collect.JsonHelper;
import app.prefs.Prefs;

public class MeterConfig
{
	/**
	 * Set only by resetDefaults and readFromJson; no getter or setter in this class exposes either
	 * of them.
	 */
	private int meterEnabled, clickLockEnabled;

	/**
	 * Package-private, so other classes in app.meter can read these directly. A value read from
	 * JSON may be any int, but the typed setters below store only 1 or 0.
	 */
	int noneEnabled, distanceEnabled, durationEnabled, elapsedTimeEnabled, clockEnabled, batteryEnabled,
			odoEnabled, energyEnabled, efficacyEnabled, altitudeEnabled, ascentEnabled, descentEnabled,
			climbPowerEnabled, powerEnabled, powerAvgEnabled, ftPowerEnabled, powerBalanceEnabled,
			speedEnabled, speedAvgEnabled, accelerationEnabled, paceEnabled, wriggleEnabled,
			temperatureEnabled, pressureEnabled, humidityEnabled, speedVerticalEnabled, slopeEnabled,
			cadenceEnabled, heartRateEnabled, cadenceRatioEnabled, kinEnergyEnabled, stepCadenceEnabled,
			stepCountEnabled, displacementEnabled, mediaEnabled;

	/**
	 * Starts with every flag at 1. This is the same state readFromJson produces from an empty JSON
	 * object.
	 */
	public MeterConfig() {
		resetDefaults();
	}

	/**
	 * Being final, this cannot be overridden, so the constructor's call always runs this body. The
	 * chained assignment sets all 35 display flags, plus the two private flags, to 1.
	 */
	public final void resetDefaults() {
		meterEnabled = 1;
		clickLockEnabled = 1;

		noneEnabled = distanceEnabled = durationEnabled = elapsedTimeEnabled = clockEnabled =
				batteryEnabled = odoEnabled = energyEnabled = efficacyEnabled = altitudeEnabled =
						ascentEnabled = descentEnabled = climbPowerEnabled = powerEnabled = powerAvgEnabled =
								ftPowerEnabled = powerBalanceEnabled = speedEnabled = speedAvgEnabled =
										accelerationEnabled = paceEnabled = wriggleEnabled = temperatureEnabled =
												pressureEnabled = humidityEnabled = speedVerticalEnabled = slopeEnabled =
														cadenceEnabled = heartRateEnabled = cadenceRatioEnabled =
																kinEnergyEnabled = stepCadenceEnabled = stepCountEnabled =
																		displacementEnabled = mediaEnabled = 1;
	}

	// Meter field ids; unknown ids count as enabled
	public boolean isEnabledById(int id) {
		// Ids are sparse: -1, 1 to 8, 10 to 24, 31 to 33, 41, 100 to 105 and 110. That is 35
		// cases, one for each display flag. Gaps such as 9, 25 or 42 fall to the default branch.
		switch (id)
		{
			// The only negative id; it is tied to noneEnabled.
			case -1:
				return isNoneEnabled();

			case 1:
				return isSpeedEnabled();

			case 2:
				return isSpeedAvgEnabled();

			case 3:
				return isElapsedTimeEnabled();

			case 4:
				return isDurationEnabled();

			case 5:
				return isDistanceEnabled();

			case 6:
				return isOdoEnabled();

			case 7:
				return isPaceEnabled();

			case 8:
				return isAccelerationEnabled();

			case 10:
				return isAltitudeEnabled();

			case 11:
				return isAscentEnabled();

			case 12:
				return isDescentEnabled();

			case 13:
				return isEnergyEnabled();

			case 14:
				return isPowerEnabled();

			case 15:
				return isClimbPowerEnabled();

			case 16:
				return isSpeedVerticalEnabled();

			case 17:
				return isEfficacyEnabled();

			case 18:
				return isSlopeEnabled();

			case 19:
				return isPowerAvgEnabled();

			case 20:
				return isTemperatureEnabled();

			case 21:
				return isPressureEnabled();

			case 22:
				return isFtPowerEnabled();

			case 23:
				return isKinEnergyEnabled();

			case 24:
				return isHumidityEnabled();

			case 31:
				return isClockEnabled();

			case 32:
				return isPowerBalanceEnabled();

			case 33:
				return isBatteryEnabled();

			case 41:
				return isWriggleEnabled();

			case 100:
				return isCadenceEnabled();

			case 101:
				return isHeartRateEnabled();

			case 102:
				return isCadenceRatioEnabled();

			case 103:
				return isStepCountEnabled();

			case 104:
				return isStepCadenceEnabled();

			case 105:
				return isDisplacementEnabled();

			case 110:
				return isMediaEnabled();

			// Example: id 9 has no case, so control breaks out here and the method returns true. A
			// caller cannot tell an unknown id from an enabled one by this result.
			default:
				break;
		}

		return true;
	}

	/**
	 * Uses the same id table as isEnabledById. When adding an id, add it to both switches, or the
	 * field could be read by id but not set by id, or the reverse.
	 */
	public boolean setEnabledById(int id, boolean enabled) {
		switch (id)
		{
			// Each case goes through the typed setter, so the stored flag is exactly 1 or 0.
			case -1:
				setNoneEnabled(enabled);
				break;

			case 1:
				setSpeedEnabled(enabled);
				break;

			case 2:
				setSpeedAvgEnabled(enabled);
				break;

			case 3:
				setElapsedTimeEnabled(enabled);
				break;

			case 4:
				setDurationEnabled(enabled);
				break;

			case 5:
				setDistanceEnabled(enabled);
				break;

			case 6:
				setOdoEnabled(enabled);
				break;

			case 7:
				setPaceEnabled(enabled);
				break;

			case 8:
				setAccelerationEnabled(enabled);
				break;

			case 10:
				setAltitudeEnabled(enabled);
				break;

			case 11:
				setAscentEnabled(enabled);
				break;

			case 12:
				setDescentEnabled(enabled);
				break;

			case 13:
				setEnergyEnabled(enabled);
				break;

			case 14:
				setPowerEnabled(enabled);
				break;

			case 15:
				setClimbPowerEnabled(enabled);
				break;

			case 16:
				setSpeedVerticalEnabled(enabled);
				break;

			case 17:
				setEfficacyEnabled(enabled);
				break;

			case 18:
				setSlopeEnabled(enabled);
				break;

			case 19:
				setPowerAvgEnabled(enabled);
				break;

			case 20:
				setTemperatureEnabled(enabled);
				break;

			case 21:
				setPressureEnabled(enabled);
				break;

			case 22:
				setFtPowerEnabled(enabled);
				break;

			case 23:
				setKinEnergyEnabled(enabled);
				break;

			case 24:
				setHumidityEnabled(enabled);
				break;

			case 31:
				setClockEnabled(enabled);
				break;

			case 32:
				setPowerBalanceEnabled(enabled);
				break;

			case 33:
				setBatteryEnabled(enabled);
				break;

			case 41:
				setWriggleEnabled(enabled);
				break;

			case 100:
				setCadenceEnabled(enabled);
				break;

			case 101:
				setHeartRateEnabled(enabled);
				break;

			case 102:
				setCadenceRatioEnabled(enabled);
				break;

			case 103:
				setStepCountEnabled(enabled);
				break;

			case 104:
				setStepCadenceEnabled(enabled);
				break;

			case 105:
				setDisplacementEnabled(enabled);
				break;

			case 110:
				setMediaEnabled(enabled);
				break;

			// An unknown id such as 9 leaves every flag unchanged.
			default:
				break;
		}

		// Returns true for every id, matched or not.
		return true;
	}

	/**
	 * Serialises this config and reads the result into other. toJson returns null when all display
	 * flags are on, so an empty object is passed in its place. With the empty object, readFromJson
	 * sets each of other's flags to 1; passing null would make it skip everything and keep other's
	 * old flags.
	 */
	public void copyTo(MeterConfig other) {
		if (other != null) {
			JSONObject json = toJson();
			other.readFromJson(json != null ? json : new JSONObject());
		}
	}

	/**
	 * The same round trip in the other direction. A null other leaves this config unchanged.
	 */
	public void copyFrom(MeterConfig other) {
		if (other != null) {
			JSONObject json = other.toJson();
			readFromJson(json != null ? json : new JSONObject());
		}
	}

	/**
	 * Overwrites every field, using 1 for any key the object lacks, so a partial object turns on
	 * every flag it does not mention. A null json returns with no change. Each key comes from
	 * Prefs.getKey with the same resource id toJson uses for that field, so the two methods must
	 * stay paired field by field.
	 */
	public void readFromJson(JSONObject json) {
		if (json != null)
		{
			// Values are read as long and narrowed to int. A stored 0 gives off; a stored 2 stays
			// 2 and counts as on. Narrowing keeps the low 32 bits, so 4294967296 would read as 0.
			meterEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_enable_key), 1L);
			clickLockEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_click_lock_key),
					1L);

			// From here on the order follows the field groups, not the id numbers; order does not
			// matter because each line sets a separate field.
			noneEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_none_enable_key), 1L);
			distanceEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_distance_enable_key),
					1L);
			durationEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_duration_enable_key),
					1L);
			elapsedTimeEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_elapsedTime_enable_key), 1L);
			clockEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_clock_enable_key),
					1L);
			batteryEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_battery_enable_key),
					1L);
			odoEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_odo_enable_key), 1L);

			energyEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_energy_enable_key),
					1L);
			efficacyEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_efficacy_enable_key),
					1L);

			altitudeEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_altitude_enable_key),
					1L);
			ascentEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_ascent_enable_key),
					1L);
			descentEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_descent_enable_key),
					1L);
			climbPowerEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_climbpower_enable_key), 1L);

			powerEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_power_enable_key),
					1L);
			powerAvgEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_power_avg_enable_key),
					1L);
			ftPowerEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_ft_power_enable_key),
					1L);
			powerBalanceEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_power_balance_enable_key), 1L);

			speedEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_speed_enable_key), 1L);
			speedAvgEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_speed_avg_enable_key),
					1L);

			accelerationEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_acceleration_enable_key), 1L);

			paceEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_pace_enable_key), 1L);

			wriggleEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_wriggle_enable_key),
					1L);

			temperatureEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_temperature_enable_key), 1L);
			pressureEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_pressure_enable_key),
					1L);
			humidityEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_humidity_enable_key),
					1L);

			speedVerticalEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_speed_vertical_enable_key), 1L);

			slopeEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_slope_enable_key),
					1L);

			cadenceEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_cadence_enable_key),
					1L);
			heartRateEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_heart_rate_enable_key), 1L);
			cadenceRatioEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_cadence_ratio_enable_key), 1L);
			kinEnergyEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_kin_energy_enable_key),
					1L);

			stepCadenceEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_step_cadence_enable_key), 1L);
			stepCountEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_step_count_enable_key), 1L);

			displacementEnabled = (int) JsonHelper.getLongOr(json,
					Prefs.getKey(R.string.pref_meter_displacement_enable_key), 1L);

			mediaEnabled = (int) JsonHelper.getLongOr(json, Prefs.getKey(R.string.pref_meter_media_enable_key),
					1L);
		}
	}

	/**
	 * Only the 35 display flags are checked, and an entry is written only when a flag is 0.
	 * Example: a config with only speed and pace off gives a two-entry object, both values 0.
	 * Reading that back turns those two off and every other flag on. A flag holding 2 is not
	 * written, so after a round trip it becomes 1.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		if (noneEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_none_enable_key), noneEnabled);
		}

		if (distanceEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_distance_enable_key), distanceEnabled);
		}

		if (durationEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_duration_enable_key), durationEnabled);
		}

		if (elapsedTimeEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_elapsedTime_enable_key), elapsedTimeEnabled);
		}

		if (clockEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_clock_enable_key), clockEnabled);
		}

		if (batteryEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_battery_enable_key), batteryEnabled);
		}

		if (odoEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_odo_enable_key), odoEnabled);
		}

		if (energyEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_energy_enable_key), energyEnabled);
		}

		if (efficacyEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_efficacy_enable_key), efficacyEnabled);
		}

		if (altitudeEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_altitude_enable_key), altitudeEnabled);
		}

		if (ascentEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_ascent_enable_key), ascentEnabled);
		}

		if (descentEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_descent_enable_key), descentEnabled);
		}

		if (climbPowerEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_climbpower_enable_key), climbPowerEnabled);
		}

		if (powerEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_power_enable_key), powerEnabled);
		}

		if (powerAvgEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_power_avg_enable_key), powerAvgEnabled);
		}

		if (ftPowerEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_ft_power_enable_key), ftPowerEnabled);
		}

		if (powerBalanceEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_power_balance_enable_key), powerBalanceEnabled);
		}

		if (speedEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_speed_enable_key), speedEnabled);
		}

		if (speedAvgEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_speed_avg_enable_key), speedAvgEnabled);
		}

		if (accelerationEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_acceleration_enable_key), accelerationEnabled);
		}

		if (paceEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_pace_enable_key), paceEnabled);
		}

		if (wriggleEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_wriggle_enable_key), wriggleEnabled);
		}

		if (temperatureEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_temperature_enable_key), temperatureEnabled);
		}

		if (pressureEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_pressure_enable_key), pressureEnabled);
		}

		if (humidityEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_humidity_enable_key), humidityEnabled);
		}

		if (speedVerticalEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_speed_vertical_enable_key), speedVerticalEnabled);
		}

		if (slopeEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_slope_enable_key), slopeEnabled);
		}

		if (cadenceEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_cadence_enable_key), cadenceEnabled);
		}

		if (heartRateEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_heart_rate_enable_key), heartRateEnabled);
		}

		if (cadenceRatioEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_cadence_ratio_enable_key), cadenceRatioEnabled);
		}

		if (kinEnergyEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_kin_energy_enable_key), kinEnergyEnabled);
		}

		if (stepCadenceEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_step_cadence_enable_key), stepCadenceEnabled);
		}

		if (stepCountEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_step_count_enable_key), stepCountEnabled);
		}

		if (displacementEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_displacement_enable_key), displacementEnabled);
		}

		if (mediaEnabled == 0) {
			JsonHelper.putLong(json, Prefs.getKey(R.string.pref_meter_media_enable_key), mediaEnabled);
		}

		// Returns null instead of an empty object, so callers must check for null, as copyTo and
		// copyFrom do.
		return json.length() > 0 ? json : null;
	}

	/**
	 * Any non-zero value counts as enabled, so a non-standard value read from JSON still shows the
	 * field.
	 */
	public boolean isMediaEnabled() {
		return mediaEnabled != 0;
	}

	/**
	 * Stores exactly 1 or 0, which toJson then writes only when the value is 0.
	 */
	public void setMediaEnabled(boolean mediaEnabled) {
		this.mediaEnabled = mediaEnabled ? 1 : 0;
	}

	public boolean isNoneEnabled() {
		return noneEnabled != 0;
	}

	public void setNoneEnabled(boolean noneEnabled) {
		this.noneEnabled = noneEnabled ? 1 : 0;
	}

	public boolean isDistanceEnabled() {
		return distanceEnabled != 0;
	}

	public void setDistanceEnabled(boolean distanceEnabled) {
		this.distanceEnabled = distanceEnabled ? 1 : 0;
	}

	public boolean isDurationEnabled() {
		return durationEnabled != 0;
	}

	public void setDurationEnabled(boolean durationEnabled) {
		this.durationEnabled = durationEnabled ? 1 : 0;
	}

	public boolean isElapsedTimeEnabled() {
		return elapsedTimeEnabled != 0;
	}

	public void setElapsedTimeEnabled(boolean elapsedTimeEnabled) {
		this.elapsedTimeEnabled = elapsedTimeEnabled ? 1 : 0;
	}

	public boolean isClockEnabled() {
		return clockEnabled != 0;
	}

	public void setClockEnabled(boolean clockEnabled) {
		this.clockEnabled = clockEnabled ? 1 : 0;
	}

	public boolean isCadenceRatioEnabled() {
		return cadenceRatioEnabled != 0;
	}

	public void setCadenceRatioEnabled(boolean cadenceRatioEnabled) {
		this.cadenceRatioEnabled = cadenceRatioEnabled ? 1 : 0;
	}

	public boolean isStepCadenceEnabled() {
		return stepCadenceEnabled != 0;
	}

	/**
	 * The parameter name differs from the field, so no this qualifier is needed; later setters
	 * follow the same pattern.
	 */
	public void setStepCadenceEnabled(boolean stepCadence) {
		stepCadenceEnabled = stepCadence ? 1 : 0;
	}

	public boolean isStepCountEnabled() {
		return stepCountEnabled != 0;
	}

	public void setStepCountEnabled(boolean stepCount) {
		stepCountEnabled = stepCount ? 1 : 0;
	}

	public boolean isEnergyEnabled() {
		return energyEnabled != 0;
	}

	public void setEnergyEnabled(boolean energyEnabled) {
		this.energyEnabled = energyEnabled ? 1 : 0;
	}

	public boolean isBatteryEnabled() {
		return batteryEnabled != 0;
	}

	public void setBatteryEnabled(boolean batteryEnabled) {
		this.batteryEnabled = batteryEnabled ? 1 : 0;
	}

	public boolean isOdoEnabled() {
		return odoEnabled != 0;
	}

	public void setOdoEnabled(boolean odoEnabled) {
		this.odoEnabled = odoEnabled ? 1 : 0;
	}

	public boolean isEfficacyEnabled() {
		return efficacyEnabled != 0;
	}

	public void setEfficacyEnabled(boolean efficacyEnabled) {
		this.efficacyEnabled = efficacyEnabled ? 1 : 0;
	}

	public boolean isAltitudeEnabled() {
		return altitudeEnabled != 0;
	}

	public void setAltitudeEnabled(boolean altitudeEnabled) {
		this.altitudeEnabled = altitudeEnabled ? 1 : 0;
	}

	public boolean isAscentEnabled() {
		return ascentEnabled != 0;
	}

	public void setAscentEnabled(boolean ascentEnabled) {
		this.ascentEnabled = ascentEnabled ? 1 : 0;
	}

	public boolean isDescentEnabled() {
		return descentEnabled != 0;
	}

	public void setDescentEnabled(boolean descentEnabled) {
		this.descentEnabled = descentEnabled ? 1 : 0;
	}

	public boolean isClimbPowerEnabled() {
		return climbPowerEnabled != 0;
	}

	public void setClimbPowerEnabled(boolean climbPowerEnabled) {
		this.climbPowerEnabled = climbPowerEnabled ? 1 : 0;
	}

	/**
	 * These getters answer the ids in isEnabledById: power is 14, powerAvg is 19, ftPower is 22
	 * and powerBalance is 32.
	 */
	public boolean isPowerEnabled() {
		return powerEnabled != 0;
	}

	public boolean isPowerAvgEnabled() {
		return powerAvgEnabled != 0;
	}

	public boolean isFtPowerEnabled() {
		return ftPowerEnabled != 0;
	}

	public boolean isPowerBalanceEnabled() {
		return powerBalanceEnabled != 0;
	}

	public boolean isSpeedEnabled() {
		return speedEnabled != 0;
	}

	public boolean isSpeedAvgEnabled() {
		return speedAvgEnabled != 0;
	}

	public boolean isAccelerationEnabled() {
		return accelerationEnabled != 0;
	}

	public boolean isPaceEnabled() {
		return paceEnabled != 0;
	}

	public boolean isWriggleEnabled() {
		return wriggleEnabled != 0;
	}

	public boolean isTemperatureEnabled() {
		return temperatureEnabled != 0;
	}

	public boolean isPressureEnabled() {
		return pressureEnabled != 0;
	}

	public boolean isHumidityEnabled() {
		return humidityEnabled != 0;
	}

	public boolean isSpeedVerticalEnabled() {
		return speedVerticalEnabled != 0;
	}

	public boolean isSlopeEnabled() {
		return slopeEnabled != 0;
	}

	public boolean isCadenceEnabled() {
		return cadenceEnabled != 0;
	}

	public boolean isHeartRateEnabled() {
		return heartRateEnabled != 0;
	}

	public boolean isKinEnergyEnabled() {
		return kinEnergyEnabled != 0;
	}

	public boolean isDisplacementEnabled() {
		return displacementEnabled != 0;
	}

	/**
	 * Reached by id 1 through setEnabledById. Like every typed setter, it converts the boolean to
	 * 1 or 0.
	 */
	public void setSpeedEnabled(boolean speedStep) {
		speedEnabled = speedStep ? 1 : 0;
	}

	public void setSpeedAvgEnabled(boolean avgSpeedStep) {
		speedAvgEnabled = avgSpeedStep ? 1 : 0;
	}

	public void setAccelerationEnabled(boolean accelerationStep) {
		accelerationEnabled = accelerationStep ? 1 : 0;
	}

	public void setPaceEnabled(boolean paceStep) {
		paceEnabled = paceStep ? 1 : 0;
	}

	public void setWriggleEnabled(boolean wriggleStep) {
		wriggleEnabled = wriggleStep ? 1 : 0;
	}

	public void setTemperatureEnabled(boolean temperatureStep) {
		temperatureEnabled = temperatureStep ? 1 : 0;
	}

	public void setPressureEnabled(boolean pressureStep) {
		pressureEnabled = pressureStep ? 1 : 0;
	}

	public void setHumidityEnabled(boolean humidityStep) {
		humidityEnabled = humidityStep ? 1 : 0;
	}

	public void setSpeedVerticalEnabled(boolean speedVerticalStep) {
		speedVerticalEnabled = speedVerticalStep ? 1 : 0;
	}

	public void setSlopeEnabled(boolean slopeStep) {
		slopeEnabled = slopeStep ? 1 : 0;
	}

	public void setCadenceEnabled(boolean cadenceStep) {
		cadenceEnabled = cadenceStep ? 1 : 0;
	}

	public void setHeartRateEnabled(boolean heartRateStep) {
		heartRateEnabled = heartRateStep ? 1 : 0;
	}

	/**
	 * Reached by id 14; the power-related setters that follow match ids 19, 22 and 32.
	 */
	public void setPowerEnabled(boolean powerStep) {
		powerEnabled = powerStep ? 1 : 0;
	}

	public void setPowerAvgEnabled(boolean avgPowerStep) {
		powerAvgEnabled = avgPowerStep ? 1 : 0;
	}

	public void setFtPowerEnabled(boolean ftPowerStep) {
		ftPowerEnabled = ftPowerStep ? 1 : 0;
	}

	public void setPowerBalanceEnabled(boolean powerBalanceStep) {
		powerBalanceEnabled = powerBalanceStep ? 1 : 0;
	}

	public void setKinEnergyEnabled(boolean kinEnergyStep) {
		kinEnergyEnabled = kinEnergyStep ? 1 : 0;
	}

	/**
	 * Reached by id 105, the last setter in the id table before media at 110.
	 */
	public void setDisplacementEnabled(boolean displacementStep) {
		displacementEnabled = displacementStep ? 1 : 0;
	}

}
