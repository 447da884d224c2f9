package app.map;

// Waits here (not compiled) until the map follows the rider: the camera stays at the first fix.
// It belongs in MapControllerTest (uses its openMap, fix and idle) and needs its imports.
public class MapFollowTest {
    @Test
    public void mapFollowsTheRiderAndDrawsTheRideTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(ServiceMain.class,
                new Intent(app, ServiceMain.class).putExtra("com.dorvero.urbanbiker.COMMAND", 2)).create().startCommand(0, 1);
        idle();
        MapController map = openMap(Robolectric.buildActivity(Activity.class).setup().get());

        for (int i = 0; i < 20; i++) {
            SystemClock.setCurrentTimeMillis(1_700_000_000_000L + i * 1000L);
            Location l = fix(46.0 + i * 0.0001, 1_700_000_000_000L + i * 1000L);
            gps.simulateLocation(l);
            map.onLocationChanged(l);
            idle();
        }
        map.showTrackMap();
        idle();

        LatLng target = map.getMap().getCameraPosition().target;
        assertEquals(46.0019, target.latitude, 1e-4);
        assertEquals(14.5, target.longitude, 1e-4);
        List<Polyline> lines = map.getMap().getPolylines();
        assertFalse(lines.isEmpty());
        List<LatLng> track = lines.get(lines.size() - 1).getPoints();
        assertEquals(46.0019, track.get(track.size() - 1).latitude, 1e-4);
    }

}
