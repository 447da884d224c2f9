package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dorvero.urbanbiker.ui.MeterView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

/**
 * The sensors job from the start: a heart-rate strap and a speed/cadence sensor, found by the
 * sensors screen's scan (Robolectric's Bluetooth shadows are the device), added to the profile,
 * feed a ride with their GATT notifications, shown on the ride screen's meters; a silent strap's
 * value expires; removing a sensor from the profile takes it off the list. A foot pod's
 * properties (wheel, stride and trigger dialogs, a bad entry too) keep what was typed; once connected it gives the
 * ride its cadence, an environment sensor its temperature. The saved ride's summary shows the strap's average heart rate, and its chart menu the strap's heart
 * rate, which the chart draws. A power meter's watts are the ride's power and energy, its balance shows on the balance
 * meter, and the power meter's average follows the ride's. A ride held paused while the power meter sends 0 W saves its
 * energy per second ridden as the meter's watts give it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainSensorTest
{
    private static final String STRAP = "AA:BB:CC:DD:EE:03";
    private static final String WHEEL = "AA:BB:CC:DD:EE:05";
    private static final String POD = "AA:BB:CC:DD:EE:02";
    private static final String POWER = "AA:BB:CC:DD:EE:07";
    private static final String ENV = "AA:BB:CC:DD:EE:08";

    private static UUID uuid(int shortUuid)
    {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /** An advertisement: flags, the complete list of 16-bit services and the complete name. */
    static ScanResult advert(String address, String name, int... services)
    {
        final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        final byte[] bytes = new byte[3 + 2 + 2 * services.length + 2 + name.length()];
        int at = 0;
        for (int b : new int[] {2, 0x01, 0x06, 1 + 2 * services.length, 0x03}) bytes[at++] = (byte) b;
        for (int s : services)
        {
            bytes[at++] = (byte) s;
            bytes[at++] = (byte) (s >> 8);
        }
        bytes[at++] = (byte) (name.length() + 1);
        bytes[at++] = 0x09;
        for (char c : name.toCharArray()) bytes[at++] = (byte) c;
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -60, 0L);
    }

    /** Bluetooth on and allowed, the given sensors advertising. */
    static void bluetoothOn(ScanResult... adverts)
    {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        FromStart.grantLocation();
        final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        for (ScanResult advert : adverts) shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert);
    }

    private static Activity settings;

    /** Drawer "Settings", then its "Sensors" row: the sensors screen, on its paired tab. */
    static ActivitySensors openSensors(ActivityMain main) throws InterruptedException
    {
        assertTrue(FromStart.drawerRow(main, 1));
        settings = FromStart.next(main);
        final PreferenceFragmentCompat root = (PreferenceFragmentCompat) ((ActivitySettings) settings).getSupportFragmentManager().findFragmentById(R.id.prefContainer);
        FromStart.tapPreference(root, settings.getString(R.string.pref_group_sensors_key));
        return (ActivitySensors) FromStart.next(settings);
    }

    /** The toolbar's up button, until the screen closes (the sensors screen's properties go first). */
    static void up(Activity screen) throws InterruptedException
    {
        final Toolbar bar = (Toolbar) FromStart.find(screen.getWindow().getDecorView(), Toolbar.class);
        for (int i = 0; i < 3 && !screen.isFinishing(); i++)
        {
            for (int k = 0; k < bar.getChildCount(); k++) if (bar.getChildAt(k) instanceof ImageButton) FromStart.tap(bar.getChildAt(k));
            FromStart.settle(screen::isFinishing);
        }
        assertTrue(screen.isFinishing());
    }

    /** Up from the sensors screen and from the settings screen under it: the ride screen is in front again. */
    static void backToRide(ActivitySensors sensors) throws InterruptedException
    {
        up(sensors);
        up(settings);
    }

    /** The list of the tab that the sensors screen shows (its pages are the sensors fragment's own). */
    static RecyclerView shownList(ActivitySensors activity)
    {
        for (androidx.fragment.app.Fragment host : activity.getSupportFragmentManager().getFragments())
        {
            if (!(host instanceof SensorsFragment)) continue;
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments())
            {
                if ((f instanceof SensorsFragment2) && f.isResumed() && f.getUserVisibleHint()) return f.getView().findViewById(R.id.sensorsList);
            }
        }
        return null;
    }

    /** The names the shown list's sensor rows show, in order (other rows as null). */
    private static List<String> names(ActivitySensors activity)
    {
        final RecyclerView list = shownList(activity);
        final List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++)
        {
            final View row = FromStart.item(list, i);
            final boolean sensor = list.getChildViewHolder(row) instanceof SensorsFragment2.SensorsAdapter.ItemViewHolder;
            names.add(sensor ? ((TextView) row.findViewById(R.id.title)).getText().toString() : null);
        }
        return names;
    }

    /** Taps the shown list's row of the sensor of this name and picks the menu's entry. */
    static void tapAndChoose(ActivitySensors activity, String name, int entry) throws InterruptedException
    {
        // The pager slides its page in as the screen draws its frames.
        final View decor = activity.getWindow().getDecorView();
        final Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        final Rect shown = new Rect();
        assertTrue(names(activity).toString(), FromStart.settle(() -> {
            decor.draw(frame);
            return names(activity).contains(name) && shownList(activity).getGlobalVisibleRect(shown) && shown.width() == shownList(activity).getWidth();
        }));
        FromStart.tapItem(shownList(activity), names(activity).indexOf(name));
        FromStart.tapRow((ListView) FromStart.find(FromStart.frontWindow(), ListView.class), entry);
        FromStart.settle(() -> false);
    }

    /** Taps the title of the pager's other tab. */
    static void tab(ActivitySensors activity, int title) throws InterruptedException
    {
        final ViewGroup strip = (ViewGroup) FromStart.find(activity.getWindow().getDecorView(), PagerTabStrip.class);
        for (int i = 0; i < strip.getChildCount(); i++)
        {
            final View v = strip.getChildAt(i);
            if (activity.getString(title).contentEquals(((TextView) v).getText())) FromStart.tap(v);
        }
        FromStart.settle(() -> false);
    }

    /** Scrolls the button into view as a user does, taps it and types the value into the dialog it opens. */
    static void enter(ActivitySensors activity, int button, String value) throws InterruptedException
    {
        final View v = activity.findViewById(button);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        FromStart.tap(v);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) FromStart.seen(dialog.findViewById(R.id.value))).setText(value);
        FromStart.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        FromStart.settle(() -> false);
    }

    private static String text(ActivitySensors activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the entry with this title in the popup menu in front. */
    private static void pick(String title) throws InterruptedException
    {
        final ListView[] list = new ListView[1];
        final int[] row = {-1};
        FromStart.settle(() -> {
            list[0] = (ListView) FromStart.find(FromStart.frontWindow(), ListView.class);
            for (int i = 0; list[0] != null && i < list[0].getAdapter().getCount() && row[0] < 0; i++)
            {
                final Object item = list[0].getAdapter().getItem(i);
                if ((item instanceof MenuItem) && title.contentEquals(((MenuItem) item).getTitle())) row[0] = i;
            }
            return row[0] >= 0;
        });
        assertTrue("no menu entry " + title, row[0] >= 0);
        FromStart.tapRow(list[0], row[0]);
        FromStart.settle(() -> false);
    }

    /** Long-presses the meter and picks its "Meter mode" menu's entry of the mode with this value. */
    public static void meterMode(MeterView meter, String value) throws InterruptedException
    {
        FromStart.longPress(meter);
        pick(meter.getContext().getString(R.string.menuMeterMode));
        final String[] values = meter.getResources().getStringArray(R.array.meterModesValues);
        pick(meter.getResources().getStringArray(R.array.meterModes)[Arrays.asList(values).indexOf(value)]);
    }

    /**
     * The sensor's side of the GATT link the app opened: it connects and offers one notifying characteristic, whose reads
     * by the app it counts.
     */
    private static final BluetoothGatt[] link = new BluetoothGatt[2];
    private static final BluetoothGattCharacteristic[] data = new BluetoothGattCharacteristic[2];
    private static final Semaphore[] read = {new Semaphore(0), new Semaphore(0)};

    private static void connect(int k, String address, int service, int characteristic) throws InterruptedException
    {
        final BluetoothDevice remote = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        assertTrue(FromStart.settle(() -> !shadowOf(remote).getBluetoothGatts().isEmpty()));
        final List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
        link[k] = gatts.get(gatts.size() - 1);
        final BluetoothGattService gattService = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data[k] = new BluetoothGattCharacteristic(uuid(characteristic), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        {
            @Override
            public Integer getIntValue(int format, int offset)
            {
                read[k].release();
                return super.getIntValue(format, offset);
            }
        };
        data[k].addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(data[k]);
        shadowOf(link[k]).addDiscoverableService(gattService);
        shadowOf(link[k]).allowCharacteristicNotification(data[k]);
        shadowOf(link[k]).notifyConnection(address);
        // The app spaces its GATT requests with real pauses until notifications are turned on.
        assertTrue(FromStart.settleWithin(60, () -> null != data[k].getDescriptors().get(0).getValue()));
    }

    private static void notify(int k, byte[] value) throws InterruptedException
    {
        read[k].drainPermits();
        data[k].setValue(value);
        shadowOf(link[k]).getGattCallback().onCharacteristicChanged(link[k], data[k]);
        // The app reads the value on a thread of its own: the clock, the sensor's next value and the GPS's fix wait until
        // it has taken this one.
        assertTrue(read[k].tryAcquire(60, TimeUnit.SECONDS));
        FromStart.settle(() -> true);
    }

    private static double wheelTurns = 0, crankTurns = 0;
    private static long sensorTime = -1;

    /**
     * The speed and cadence measurement the sensor sends now, its wheel turning {@code turns} times a second and its crank
     * once since its last one: the revolutions so far and the times of the last ones, in 1/1024 s.
     */
    private static byte[] wheel(double turns)
    {
        final long now = SystemClock.uptimeMillis();
        final double seconds = sensorTime < 0 ? 0 : (now - sensorTime) / 1000.0;
        sensorTime = now;
        wheelTurns += seconds * turns;
        crankTurns += seconds;
        final int w = (int) wheelTurns, c = (int) crankTurns;
        final int wt = (int) Math.round((now / 1000.0 - (wheelTurns - w) / turns) * 1024), ct = (int) Math.round((now / 1000.0 - (crankTurns - c)) * 1024);
        return new byte[] {3, (byte) w, (byte) (w >> 8), 0, 0, (byte) wt, (byte) (wt >> 8), (byte) c, (byte) (c >> 8), (byte) ct, (byte) (ct >> 8)};
    }

    private static double latitude = 46.0;

    /**
     * Half a second of app time, the app's threads keeping up: the strap (when on) and the speed and cadence sensor send
     * their measurements (its last one again while its wheel stands), the GPS its fix at 5 m/s (when on).
     */
    private static void halfSecond(boolean strap, double turns, boolean gps) throws InterruptedException
    {
        if (strap) notify(0, new byte[] {0, (byte) 134});
        notify(1, turns > 0 ? wheel(turns) : data[1].getValue());
        if (gps) FromStart.gps().simulateLocation(FromStart.fix(latitude += 0.000045, 14.5, 300, 5f));
        final long end = SystemClock.uptimeMillis() + 500;
        FromStart.settle(() -> SystemClock.uptimeMillis() >= end);
    }

    /** A second of riding: the power meter sends its watts and a 40 % balance, the GPS its fix, {@code step} degrees on. */
    private static void second(int watts, double step) throws InterruptedException
    {
        notify(1, new byte[] {1, 0, (byte) watts, (byte) (watts >> 8), 40});
        FromStart.gps().simulateLocation(FromStart.fix(latitude += step, 14.5, 300, (float) (step * 111_000)));
        final long end = SystemClock.uptimeMillis() + 1000;
        FromStart.settle(() -> SystemClock.uptimeMillis() >= end);
    }

    /** The value a meter shows (drawn last, after its title, units and sub-values). */
    private static String value(View meter, String units)
    {
        final Matcher m = Pattern.compile(Pattern.quote(units) + "(.*)$").matcher(FromStart.drawnText(meter));
        return m.find() ? m.group(1) : FromStart.drawnText(meter);
    }

    @Test
    public void pairedSensorsFeedTheRideUntilSilentOrRemoved() throws Exception
    {
        // A foot pod too, that also counts wheel and crank turns: speed/cadence and running speed/cadence services.
        bluetoothOn(advert(STRAP, "HRM", 0x180D), advert(WHEEL, "CSC", 0x1816), advert(POD, "RSC", 0x1816, 0x1814), advert(POWER, "PWR", 0x1818), advert(ENV, "ENV", 0x181A));
        final ActivityMain main = FromStart.start();

        // Drawer Settings -> Sensors, the toolbar's scan: the sensors are found; each is added to the profile and
        // listed on the paired tab.
        final ActivitySensors sensors = openSensors(main);
        FromStart.menuItem(sensors, R.id.actionScan);
        tapAndChoose(sensors, "HRM", 0);
        tapAndChoose(sensors, "CSC", 0);
        tapAndChoose(sensors, "RSC", 0);
        tapAndChoose(sensors, "PWR", 0);
        tab(sensors, R.string.sensorsTabUsed);

        // The foot pod's properties, each value typed into its dialog, a negative wheel size first.
        tapAndChoose(sensors, "RSC", 0);
        final String notSet = text(sensors, R.id.wheelCirc);
        enter(sensors, R.id.wheelCircButton, "-2100");
        assertEquals(notSet, text(sensors, R.id.wheelCirc));
        enter(sensors, R.id.speedTriggersButton, "3");
        enter(sensors, R.id.cadenceTriggersButton, "2");
        enter(sensors, R.id.strideLenButton, "800");
        backToRide(sensors);
        final ActivitySensors paired = openSensors(main);

        // The wheel's properties: its circumference typed as 2100 mm.
        tapAndChoose(paired, "CSC", 0);
        enter(paired, R.id.wheelCircButton, "2100");
        backToRide(paired);

        // The ride screen's meters, from their long-press menus: the average speed's shows the current speed, the
        // distance's the heart rate, the altitude's the cadence.
        final MeterView speed = meter(main, "km/h"), heartRate = meter(main, "km0"), cadence = meter(main, "m--");
        meterMode(speed, "1");
        meterMode(heartRate, "101");
        meterMode(cadence, "100");

        // The ride: the paired sensors connect.
        FromStart.startRide(main);
        connect(0, STRAP, 0x180D, 0x2A37);
        connect(1, WHEEL, 0x1816, 0x2A5B);

        // GPS says 5 m/s (18 km/h), the 2.1 m wheel turns twice a second (4.2 m/s), the crank once, the strap says 134 bpm:
        // once the wheel's speed is known, the ride's speed follows it on every fix.
        for (int i = 0; i < 60 && !"15.1".equals(value(speed, "km/h")); i++) halfSecond(true, 2, i % 2 == 0);
        for (int i = 0; i < 6; i++)
        {
            halfSecond(true, 2, i % 2 == 0);
            assertEquals("15.1", value(speed, "km/h"));
        }
        assertEquals("134", value(heartRate, "/min"));
        assertEquals("60", value(cadence, "/min"));

        // GPS goes silent; the wheel slows to two revolutions in 7/6 s (3.6 m/s): the ride's speed follows it.
        for (int i = 0; i < 20; i++) halfSecond(true, 12 / 7.0, false);
        assertEquals("13.0", value(speed, "km/h"));

        // The strap goes silent and its link drops: within about 15 s its value is gone from the meter.
        shadowOf(link[0]).notifyDisconnection(STRAP);
        final long silent = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - silent < 20_000 && "134".equals(value(heartRate, "/min"))) halfSecond(false, 12 / 7.0, false);
        assertEquals("--", value(heartRate, "/min"));

        // The wheel stands: its counts repeat unchanged; within about 20 s the ride's speed is 0.
        final long stand = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - stand < 20_000 && !"0.0".equals(value(speed, "km/h"))) halfSecond(false, 0, false);
        assertEquals("0.0", value(speed, "km/h"));

        // Sensors screen, paired tab: the strap's "Remove from profile", confirmed: the list keeps the wheel and the pod,
        // also when reopened, and the pod's properties show what was stored.
        ActivitySensors again = openSensors(main);
        tapAndChoose(again, "HRM", 2);
        FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(names(again).toString(), FromStart.settle(() -> names(again).contains("CSC") && !names(again).contains("HRM")));
        backToRide(again);
        final ActivitySensors last = openSensors(main);
        final List<String> reopened = names(last);
        assertTrue(reopened.toString(), reopened.contains("CSC") && reopened.contains("RSC") && !reopened.contains("HRM"));
        tapAndChoose(last, "RSC", 0);
        assertEquals(notSet, text(last, R.id.wheelCirc));
        assertEquals("3", text(last, R.id.speedTriggers));
        assertEquals("2", text(last, R.id.cadenceTriggers));
        assertTrue(text(last, R.id.strideLen), text(last, R.id.strideLen).contains("800"));

        // Back to the ride, the crank standing: the foot pod connects, GPS goes on at 5 m/s, the pod says 150 steps a
        // minute: within seconds the cadence meter shows the pod's.
        backToRide(last);
        connect(0, POD, 0x1814, 0x2A53);
        final long pod = SystemClock.uptimeMillis();
        for (int i = 0; SystemClock.uptimeMillis() - pod < 10_000 && !value(cadence, "/min").matches("[1-9]\\d*"); i++)
        {
            notify(0, new byte[] {0, 0, 2, (byte) 150});
            if (i % 2 == 0) FromStart.gps().simulateLocation(FromStart.fix(latitude += 0.000045, 14.5, 300, 5f));
            final long end = SystemClock.uptimeMillis() + 500;
            FromStart.settle(() -> SystemClock.uptimeMillis() >= end);
        }
        assertTrue(value(cadence, "/min"), value(cadence, "/min").matches("[1-9]\\d*"));

        // A power meter joins: the time meter set to energy, the speed meter to power (sub values: max, average), the
        // heart-rate meter to average power, the cadence meter to pedal balance. It sends 200 W, then 320 W, and a 40 %
        // balance, GPS a fix at 5 m/s each second. Once the power model takes its watts (the model's output lags the fixes),
        // the ride's power is the meter's at each fix and its energy grows faster at 320 W; the power meter's average
        // follows the ride's at every fix; the balance shows as 40/60.
        final MeterView energy = meter(main, "h:min:s");
        meterMode(energy, "13");
        meterMode(speed, "14");
        meterMode(heartRate, "19");
        meterMode(cadence, "32");
        connect(1, POWER, 0x1818, 0x2A63);
        final double[] kcal = new double[4];
        for (int k = 0; k < 2; k++)
        {
            final int watts = k == 0 ? 200 : 320;
            int seen = 0;
            for (int i = 0; i < 60 && seen <= 10; i++)
            {
                second(watts, 0.000045);
                final Matcher power = Pattern.compile("\\|([\\d.]+)\\|W\\|([\\d-]+)\\|$").matcher(FromStart.drawnText(speed, "|"));
                assertTrue(FromStart.drawnText(speed, "|"), power.find());
                assertEquals(Double.parseDouble(value(heartRate, "W")), Double.parseDouble(power.group(1)), 0.5);
                if (seen > 0) assertEquals(String.valueOf(watts), power.group(2));
                if (seen == 0 || seen == 10) kcal[2 * k + seen / 10] = Double.parseDouble(value(energy, "kcal"));
                if (String.valueOf(watts).equals(power.group(2))) seen++;
            }
            assertEquals(11, seen);
        }
        assertTrue(Arrays.toString(kcal), kcal[3] - kcal[2] > 1.3 * (kcal[1] - kcal[0]));
        assertEquals("40/60", value(cadence, "%"));

        // An environment sensor, added from the sensors screen's scan, connects and sends 21.5 °C: the meter set to the
        // temperature shows it.
        final ActivitySensors env = openSensors(main);
        FromStart.menuItem(env, R.id.actionScan);
        tapAndChoose(env, "ENV", 0);
        backToRide(env);
        meterMode(heartRate, "20");
        connect(0, ENV, 0x181A, 0x2A6E);
        for (int i = 0; i < 20 && !"21.5".equals(value(heartRate, "°C")); i++)
        {
            notify(0, new byte[] {(byte) 2150, (byte) (2150 >> 8)});
            final long end = SystemClock.uptimeMillis() + 500;
            FromStart.settle(() -> SystemClock.uptimeMillis() >= end);
        }
        assertEquals(FromStart.drawnText(heartRate), "21.5", value(heartRate, "°C"));

        // Saved (hold, Stop, the prompt's New).
        FromStart.saveRide(main);
        assertTrue(FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() == 1));
        // The next ride, which the New started, on the flat at 8 m/s: 40 s at 200 W, held paused 40 s while the power meter
        // sends 0 W (its cranks at rest) and the GPS fixes the spot, resumed (the ride button held, then tapped), 40 s at
        // 320 W. Its saved energy per hour ridden (its duration, the pause left out; the energy row's second line) is within
        // a few per cent of what the meter's watts give: their average 260 W at the app's 25 % efficiency, plus the 93 W
        // basal rate.
        for (int i = 0; i < 40; i++) second(200, 0.000072);
        FromStart.holdRideButton(main);
        assertTrue(FromStart.settle(TrackingManager::isPaused));
        for (int i = 0; i < 40; i++) second(0, 0);
        FromStart.holdRideButton(main);
        FromStart.tap(main.findViewById(R.id.gpsButtonLayout));
        assertTrue(FromStart.settle(() -> !TrackingManager.isPaused()));
        for (int i = 0; i < 40; i++) second(320, 0.000072);
        FromStart.saveRide(main);
        assertTrue(FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() == 2));
        // The tracks screen, scrolled to the first ride (the row below the second's): its summary shows the strap's 134 bpm
        // as its average heart rate (the heart-rate row's second line).
        final ActivityTracks tracks = TracksJobTest.openTracks(main, 2);
        final ListView list = tracks.findViewById(R.id.tracksList);
        list.setSelection(1);
        FromStart.tap(TracksJobTest.row(tracks, 1));
        final TextView heart = tracks.findViewById(R.id.heartRateRow).findViewById(R.id.valueColumn);
        FromStart.settleWithin(30, () -> heart.getText().length() > 0);
        assertEquals("134 /min", heart.getText().toString().replace('\u00a0', ' ').split("\n")[1]);
        // The chart's first button's menu offers the heart rate: the chart draws the strap's 134 bpm.
        final LineChart chart = tracks.findViewById(R.id.dataChart);
        assertTrue(FromStart.settleWithin(30, () -> !chart.isEmpty()));
        final String charted = RideValuesTest.chartMode(tracks, R.id.chartData1, 101);
        assertTrue(FromStart.settleWithin(30, () -> !RideValuesTest.points(chart, YAxis.AxisDependency.LEFT, charted).isEmpty()));
        final List<Entry> drawn = RideValuesTest.points(chart, YAxis.AxisDependency.LEFT, charted);
        assertTrue(drawn.toString(), drawn.stream().allMatch(e -> e.getY() == 134));

        // Back hides the first ride's summary; the second ride's shows its energy per hour ridden.
        final TextView spent = tracks.findViewById(R.id.energyRow).findViewById(R.id.valueColumn);
        final String first = spent.getText().toString();
        tracks.onBackPressed();
        FromStart.settle(() -> BottomSheetBehavior.from(tracks.findViewById(R.id.bottomSheet)).getState() == BottomSheetBehavior.STATE_HIDDEN);
        list.setSelection(0);
        FromStart.tap(TracksJobTest.row(tracks, 0));
        assertTrue(FromStart.settleWithin(30, () -> !first.equals(spent.getText().toString())));
        final double perHour = Double.parseDouble(spent.getText().toString().split("\n")[1].split("[^\\d.]")[0]);
        assertEquals(spent.getText().toString(), (260 / 0.25 + 93) * 3600 / 4184, perHour, 60);
    }

    /** The ride screen's first meter whose drawing shows this text. */
    private static MeterView meter(ActivityMain main, String shown)
    {
        for (View v : FromStart.findAll(main.findViewById(R.id.elementsLayout), MeterView.class))
        {
            if (FromStart.drawnText(v).contains(shown)) return (MeterView) v;
        }
        throw new AssertionError("no meter shows " + shown);
    }
}
