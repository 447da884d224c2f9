/*
 * Default radius of 100 km and scale of one hour, converted through UnitConverter on construction.
 */
package app.map;

import app.collect.UnitConverter;

class MapDefaults {
    double defaultRadius;
    double defaultScale;

    MapDefaults() {
        defaultRadius = UnitConverter.kmToMeters(100.0d);
        defaultScale = UnitConverter.hoursToSeconds(1.0d);
    }
}
