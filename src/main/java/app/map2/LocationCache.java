/*
 * Keeps map camera values in memory and writes them to AppPrefs on saveAll. Each field starts at,
 * and is reset to, one marker value that the code treats as unset; getters return a set value or
 * else a preference, and every access holds lock.
 */
package app.map2;

import com.dorvero.urbanbiker.storage.AppPrefs;

public class LocationCache {
	private final Object lock = new Object();
	
	private volatile double latitude = -8.900295434028806e-308,
							longitude = -8.900295434028806e-308, 
							accuracy = -8.900295434028806e-308, 
							speed = -8.900295434028806e-308, 
							bearing = -8.900295434028806e-308;
	
	private void clearAll() {
		synchronized (lock) {
			accuracy = -8.900295434028806e-308;
			speed = -8.900295434028806e-308;
			bearing = -8.900295434028806e-308;
			latitude = -8.900295434028806e-308;
			longitude = -8.900295434028806e-308;
		}
	}
	
	
	/**
	 * While unset, falls back to AppPrefs.getMapTilt(), the same preference saveAll writes bearing
	 * to.
	 */
	public double getBearing() {				
		synchronized (lock) {
			if (bearing == -8.900295434028806e-308) {
				final double mapTilt = AppPrefs.getMapTilt();											
				return mapTilt;
			}
			else {
				return bearing;
			}
		}
	}
	
	
	/**
	 * While unset, returns the stored zoom level, which is where saveAll writes accuracy.
	 */
	public double getAccuracy() {
		synchronized (lock) {
			if (accuracy == -8.900295434028806e-308) {
				final double mapLevel = AppPrefs.getMapZoomLevel();
				return mapLevel;
			}
			else {
				return accuracy;
			}
		}
	}
	
	
	/**
	 * While unset, returns the stored map bearing, which is where saveAll writes speed.
	 */
	public double getSpeed() {				
		synchronized (lock) {
			if (speed == -8.900295434028806e-308) {
				final double mapRotation = AppPrefs.getMapBearing();									
				return mapRotation;
			}
			else {
				return speed;
			}
		}
	}

	
	public void setAccuracy(double accuracy) {
		synchronized (lock) {		
			this.accuracy = accuracy;
		}
	}
	
	
	public void setSpeed(double speed) {
		synchronized (lock) {				
			this.speed = speed;
		}
	}
	
	
	/**
	 * Writes only set values that differ from the stored ones, then resets every field, so later
	 * getters read the saved preferences.
	 */
	public void saveAll() {
		synchronized (lock) {
			//Save
			if (accuracy != -8.900295434028806e-308) {
				if (accuracy != AppPrefs.getMapZoomLevel()) {
					AppPrefs.setMapZoomLevel(accuracy);
				}
			}
			
			if (speed != -8.900295434028806e-308) {
				if (speed != AppPrefs.getMapBearing()) {
					AppPrefs.setMapBearing(speed);
				}
			}
			
			if (bearing != -8.900295434028806e-308) {
				if (bearing != AppPrefs.getMapTilt()) {
					AppPrefs.setMapTilt(bearing);
				}
			}
			
			// Position needs both coordinates set and is written without comparing it to the
			// stored one.
			if ((latitude != -8.900295434028806e-308) && (longitude != -8.900295434028806e-308)) {
				AppPrefs.setMapPosition(latitude, longitude);
			}
			
			clearAll();
		}
	}
	
	
	public void setBearing(double bearing) {
		synchronized (lock) {				
			this.bearing = bearing;
		}
	}
	
	
	public void setLatLng(double lat, double lng) {
		synchronized (lock) {				
			this.latitude = lat;
			this.longitude = lng;
		}
	}


	public boolean getLatLng(double[] posToFill) {
		boolean ok = false;
		
		synchronized (lock) {				
			// If either coordinate is unset, AppPrefs.getMapPosition fills posToFill and decides
			// the result; posToFill needs at least two slots.
			if ((latitude == -8.900295434028806e-308) || (longitude == -8.900295434028806e-308)) {
				ok = AppPrefs.getMapPosition(posToFill);											
			}
			else {
				posToFill[0] = latitude;
				posToFill[1] = longitude;
				
				ok = true;
			}
		}
		
		return ok;
	}
}
