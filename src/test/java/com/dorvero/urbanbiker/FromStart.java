package com.dorvero.urbanbiker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.dorvero.urbanbiker.ui.MeterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.tracking.TrackingManager;

/**
 * Runs the app as a user does, from the README's start: ActivityLauncher with the real App, then
 * the screens it opens; the device's side (GPS fixes, permissions, started services) is played by
 * Robolectric's shadows. Job tests reach their job through the app's own views from here on.
 */
public final class FromStart {
    private FromStart() {}

    /**
     * The app's own threads are real: lets them and the main looper run until done, for up to 5 s of app time. The
     * clock moves on only once the app's threads have caught up with it.
     */
    public static boolean settle(BooleanSupplier done) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 5000;
        catchUp(5);
        while (!done.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            catchUp(10);
        }
        return true;
    }

    /**
     * Waits (real time, up to about 2 s) until none of the app's threads has run for {@code quiet} looks 5 ms apart.
     * The app's threads are those started in the test's thread group; one blocked in a native call (a socket, a
     * file) is waiting. The app's periodic loops look at the clock every 100 ms (real): 25 looks after a second of
     * app time let them take each second; settle's 100 ms steps give them 10.
     */
    private static void catchUp(int quiet) throws InterruptedException {
        for (int still = 0, i = 0; still < quiet && i < 400; i++) {
            Thread.sleep(5);
            still = busy() ? 0 : still + 1;
        }
    }

    private static boolean busy() {
        Thread self = Thread.currentThread();
        Thread[] threads = new Thread[self.getThreadGroup().activeCount() + 8];
        int n = self.getThreadGroup().enumerate(threads);
        for (int i = 0; i < n; i++) {
            if (threads[i] == self || threads[i].getState() != Thread.State.RUNNABLE) continue;
            StackTraceElement[] stack = threads[i].getStackTrace();
            if (stack.length > 0 && !stack[0].isNativeMethod()) return true;
        }
        return false;
    }

    /** The location manager the app asks (App.getAppContext()'s). */
    public static ShadowLocationManager gps() {
        return shadowOf((LocationManager) App.getAppContext().getSystemService(LocationManager.class));
    }

    /** A returning user: location and notifications granted and the GPS provider on. */
    public static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Builds the screen that {@code from} started last (null when it started none), with its content set up. */
    public static Activity next(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        settle(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (next[0] == null) return null;
        try {
            return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher and returns the ride screen it opens, with its meters built. */
    public static ActivityMain start() throws InterruptedException {
        ActivityMain main = (ActivityMain) next(Robolectric.buildActivity(ActivityLauncher.class).setup().get());
        settle(() -> count(main.getWindow().getDecorView(), MeterView.class) > 0);
        return main;
    }

    /** Starts the ride service the way Android does for the Intent the app sent, and waits for its first steps. */
    public static ServiceController<ServiceMain> startService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        if (started[0] == null) return null;
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class, started[0]).create().startCommand(0, 1);
        settle(() -> false);
        return service;
    }

    /** Taps the ride button (a returning user's, location granted) and runs the service it starts, until the ride records. */
    public static ServiceController<ServiceMain> startRide(ActivityMain main) throws InterruptedException {
        tap(main.findViewById(R.id.gpsButtonLayout));
        ServiceController<ServiceMain> service = startService();
        settle(TrackingManager::isTrackingActive);
        return service;
    }

    /** Holds the ride button and lets it go (a hold pauses a ride, and holds a paused one for the resume countdown). */
    public static void holdRideButton(ActivityMain main) {
        View button = seen(main.findViewById(R.id.gpsButtonLayout));
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A GPS fix at (latitude, longitude), altitude in metres, speed in m/s, taken now. */
    public static Location fix(double latitude, double longitude, double altitude, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAltitude(altitude);
        l.setAccuracy(5f);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Plays one fix a second north from latitude, {@code step} degrees apart (about 5.6 m per 0.00005) at 300 m; returns the last latitude. */
    public static double ride(double latitude, int seconds, double step) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            latitude += step;
            play(fix(latitude, 14.5, 300, (float) (step * 111_000)));
        }
        return latitude;
    }

    /** The GPS reports the fix; the app takes it, then a second of app time passes, the app's threads keeping up. */
    public static void play(Location fix) throws InterruptedException {
        gps().simulateLocation(fix);
        catchUp(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        catchUp(25);
    }

    public static int count(View v, Class<?> type) {
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), type);
        }
        return n;
    }

    /** The text a view draws. */
    public static String drawnText(View v) {
        return drawnText(v, "");
    }

    /** The texts a view draws, each followed by the separator. */
    public static String drawnText(View v, String separator) {
        StringBuilder sb = new StringBuilder();
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { sb.append(t).append(separator); }
            @Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) { sb.append(t, i, n).append(separator); }
            @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { sb.append(t, s, e).append(separator); }
            @Override public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) { sb.append(t, i, n).append(separator); }
            @Override public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl, Paint p) { sb.append(t, s, e).append(separator); }
        });
        return sb.toString();
    }

    /**
     * Opens the ride screen's drawer with its menu button (drawing the frames of its slide, as the device does) and taps
     * the row with the given id; false when the drawer lists no such row.
     */
    public static boolean drawerRow(ActivityMain main, long id) throws InterruptedException {
        tap(main.findViewById(R.id.menuButton));
        android.widget.ListView list = main.findViewById(R.id.main_drawer_list);
        View decor = main.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        androidx.drawerlayout.widget.DrawerLayout drawer = (androidx.drawerlayout.widget.DrawerLayout) list.getParent();
        settle(() -> {
            decor.draw(frame);
            return drawer.isDrawerOpen(list);
        });
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount() && !found; i++) {
            if (list.getAdapter().getItemId(i) == id) found = tapRow(list, i);
        }
        // A tap on a row closes the drawer.
        settle(() -> {
            decor.draw(frame);
            return !drawer.isDrawerVisible(list);
        });
        return found;
    }

    /** The views of a type under v, in drawing order. */
    public static java.util.List<View> findAll(View v, Class<?> type) {
        java.util.List<View> found = new java.util.ArrayList<>();
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(findAll(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }

    /** The first view of a type under v (null when there is none). */
    public static View find(View v, Class<?> type) {
        java.util.List<View> found = findAll(v, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * As {@link #settle}, for work the app's threads do in real time (a first ride's save loads the date formats):
     * settles again until done, for up to {@code seconds} s of real time.
     */
    public static boolean settleWithin(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!settle(done)) {
            if (System.nanoTime() > end) return false;
        }
        return true;
    }

    /**
     * As settle (the main looper and the app's own threads run for up to 5 s of app time), but patient with the app's
     * threads on a loaded machine: after those 5 s the clock is held and the main looper keeps running until done,
     * for up to a minute of real time.
     */
    public static boolean settlePatiently(BooleanSupplier done) throws InterruptedException {
        if (settle(done)) return true;
        for (int i = 0; i < 3000; i++) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /**
     * Closes the windows a test left open (screens, dialogs), for a class whose tests share the JVM: a late refresh
     * from the app's threads then lays none out during the next test's start, where Robolectric has no application.
     */
    public static void closeWindows() {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) windows.removeView(windows.getRootView(name), true);
    }

    /**
     * Fails unless a user sees v and can press it: shown and enabled, not transparent, on the screen, in the front
     * window (not under another screen or dialog), not in a shut drawer nor under an open drawer or panel, and not covered
     * everywhere a user could press it (by a view drawn over it, or its own clickable child). Every press of a job test
     * goes through it.
     */
    public static <V extends View> V seen(V v) {
        shadowOf(Looper.getMainLooper()).idle();
        String what = v.getClass().getSimpleName() + (v.getId() > 0xFFFFFF ? " " + v.getResources().getResourceName(v.getId()) : "");
        if (!v.isAttachedToWindow() || !v.isShown()) throw new AssertionError(what + " is not shown");
        if (!v.isEnabled()) throw new AssertionError(what + " is disabled");
        float alpha = 1;
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) alpha *= p.getAlpha();
        if (alpha < 0.1f) throw new AssertionError(what + " is transparent");
        android.graphics.Rect r = new android.graphics.Rect();
        if (!v.getGlobalVisibleRect(r)) throw new AssertionError(what + " is off the screen");
        if (v.getRootView() != frontWindow()) throw new AssertionError(what + " is under another window");
        View cover = null;
        // A user presses v where it is not covered: its centre, else another of nine points of its shown part.
        for (int k : new int[] {4, 0, 1, 2, 3, 5, 6, 7, 8}) {
            int x = r.left + r.width() * (1 + 2 * (k % 3)) / 6, y = r.top + r.height() * (1 + 2 * (k / 3)) / 6;
            View c = coverAt(v, x, y, what);
            if (c == null) return v;
            if (cover == null) cover = c;
        }
        throw new AssertionError(what + " is under " + cover.getClass().getSimpleName()
                + (cover.getId() > 0xFFFFFF ? " " + cover.getResources().getResourceName(cover.getId()) : ""));
    }

    /**
     * The view that takes a touch at (x, y) of the screen before v: one drawn over v (higher Z first), or v's own
     * clickable child when v takes clicks; null when the touch reaches v. Fails when v is in a shut drawer or under an
     * open one.
     */
    private static View coverAt(View v, int x, int y, String what) {
        if ((v.isClickable() || v.isLongClickable()) && v instanceof ViewGroup) {
            for (View d : findAll(v, View.class)) {
                android.graphics.Rect r = new android.graphics.Rect();
                if (d != v && (d.isClickable() || d.isLongClickable()) && d.isShown() && d.getAlpha() >= 0.1f
                        && d.getGlobalVisibleRect(r) && r.contains(x, y)) return d;
            }
        }
        View child = v;
        for (android.view.ViewParent p = v.getParent(); p instanceof ViewGroup; child = (View) p, p = p.getParent()) {
            ViewGroup group = (ViewGroup) p;
            if (group instanceof androidx.drawerlayout.widget.DrawerLayout) {
                androidx.drawerlayout.widget.DrawerLayout drawers = (androidx.drawerlayout.widget.DrawerLayout) group;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View c = group.getChildAt(i);
                    if (((androidx.drawerlayout.widget.DrawerLayout.LayoutParams) c.getLayoutParams()).gravity == android.view.Gravity.NO_GRAVITY) continue;
                    if (c == child && !drawers.isDrawerOpen(c)) throw new AssertionError(what + " is in a shut drawer");
                    if (c != child && drawers.isDrawerVisible(c)) throw new AssertionError(what + " is under an open drawer");
                }
            }
            boolean after = false;
            for (int i = 0; i < group.getChildCount(); i++) {
                View c = group.getChildAt(i);
                if ((after ? c.getZ() >= child.getZ() : c.getZ() > child.getZ()) && covers(c, x, y)) return c;
                if (c == child) after = true;
            }
        }
        return null;
    }

    /** Whether c, shown over the point (x, y) of the screen, takes a touch there or paints it. */
    private static boolean covers(View c, int x, int y) {
        android.graphics.Rect r = new android.graphics.Rect();
        if (c.getVisibility() != View.VISIBLE || c.getAlpha() < 0.1f || !c.getGlobalVisibleRect(r) || !r.contains(x, y)) return false;
        android.graphics.drawable.Drawable bg = c.getBackground();
        if (c.isClickable() || c.isLongClickable() || (bg != null && bg.getAlpha() > 25
                && !(bg instanceof android.graphics.drawable.ColorDrawable && Color.alpha(((android.graphics.drawable.ColorDrawable) bg).getColor()) < 26))) {
            return true;
        }
        if (c instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) c).getChildCount(); i++) {
                if (covers(((ViewGroup) c).getChildAt(i), x, y)) return true;
            }
        }
        return false;
    }

    /** The window on top: the last one added whose screen is not finishing. */
    public static View frontWindow() {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            if (root == null || root.getVisibility() != View.VISIBLE) continue;
            View content = root.findViewById(android.R.id.content);
            android.content.Context c = content != null ? content.getContext() : root.getContext();
            while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed())) continue;
            return root;
        }
        return null;
    }

    /** A user's tap on v, seen first. */
    public static void tap(View v) {
        seen(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's long press on v, seen first. */
    public static void longPress(View v) {
        seen(v).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls a list to the row at position, as a user does, and taps it; the row is seen first. */
    public static boolean tapRow(android.widget.AdapterView<?> list, int position) {
        View row = row(list, position);
        return seen(row) != null && list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** The row view of a list at position, scrolled into view and laid out. */
    public static View row(android.widget.AdapterView<?> list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) throw new AssertionError("row " + position + " of the list is not shown");
        return row;
    }

    /** Scrolls a RecyclerView to the item at position, as a user does, and taps it; the item is seen first. */
    public static void tapItem(androidx.recyclerview.widget.RecyclerView list, int position) {
        tap(item(list, position));
    }

    /** The item view of a RecyclerView at position, scrolled into view and laid out. */
    public static View item(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("item " + position + " of the list is not shown");
        return holder.itemView;
    }

    /** Taps the row of a settings screen that shows the preference with the given key. */
    public static void tapPreference(androidx.preference.PreferenceFragmentCompat screen, String key) {
        androidx.recyclerview.widget.RecyclerView list = screen.getListView();
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        if (position < 0) throw new AssertionError("the screen shows no preference " + key);
        tapItem(list, position);
    }

    /**
     * Taps the item with the given id in a screen's action bar: its button when the bar shows one, else the row of the
     * overflow menu that the bar's overflow button opens. Fails when the bar shows neither (a hidden item).
     */
    public static void menuItem(Activity screen, int id) throws InterruptedException {
        View decor = screen.getWindow().getDecorView();
        for (View v : findAll(decor, androidx.appcompat.view.menu.ActionMenuItemView.class)) {
            if (v.isShown() && ((androidx.appcompat.view.menu.ActionMenuItemView) v).getItemData().getItemId() == id) {
                tap(v);
                return;
            }
        }
        View overflow = null;
        for (View v : findAll(decor, androidx.appcompat.widget.ActionMenuView.class)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                if (((androidx.appcompat.widget.ActionMenuView.LayoutParams) c.getLayoutParams()).isOverflowButton) overflow = c;
            }
        }
        if (overflow == null) throw new AssertionError("the action bar shows no item " + id);
        tap(overflow);
        settle(() -> frontWindow() != decor);
        for (View v : findAll(frontWindow(), androidx.appcompat.view.menu.ListMenuItemView.class)) {
            if (((androidx.appcompat.view.menu.ListMenuItemView) v).getItemData().getItemId() == id) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                tapRow(list, list.getPositionForView(v));
                settle(() -> false);
                return;
            }
        }
        throw new AssertionError("the overflow menu shows no item " + id);
    }

    /**
     * Opens the ride screen's control panel as a user does (the drawer's Control panel row, the panel's slide drawn as
     * the device does) and scrolls the panel to the row with the given id; returns that row, for a tap or a long press.
     */
    public static View panelRow(ActivityMain main, int id) throws InterruptedException {
        if (!drawerRow(main, 9)) throw new AssertionError("the drawer lists no control panel row");
        View panel = main.findViewById(R.id.controlDrawerLayout);
        androidx.drawerlayout.widget.DrawerLayout drawers = (androidx.drawerlayout.widget.DrawerLayout) panel.getParent();
        View decor = main.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        settle(() -> {
            decor.draw(frame);
            return drawers.isDrawerOpen(panel);
        });
        View row = panel.findViewById(id);
        row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** The back button on the ride screen: it closes the open drawer or control panel, whose slide is drawn. */
    public static void back(ActivityMain main) throws InterruptedException {
        main.onBackPressed();
        androidx.drawerlayout.widget.DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
        View decor = main.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        settle(() -> {
            decor.draw(frame);
            return !drawers.isDrawerVisible(android.view.Gravity.START) && !drawers.isDrawerVisible(android.view.Gravity.END);
        });
    }

    /**
     * Saves the ride as a user does: a hold of the ride button pauses it, the Stop button it then shows stops it, and the
     * ride button's prompt offers to resume the stopped ride or start anew, whose New saves it and starts the next ride.
     */
    public static void saveRide(ActivityMain main) throws InterruptedException {
        stopRide(main);
        answerPrompt(main, R.id.buttonNew);
    }

    /** Stops the ride as a user does: a hold of the ride button pauses it, and the Stop button it then shows stops it. */
    public static void stopRide(ActivityMain main) throws InterruptedException {
        holdRideButton(main);
        View stop = main.findViewById(R.id.stopButton);
        if (!settle(() -> stop.isShown() && stop.getAlpha() == 1f)) throw new AssertionError("no Stop button while paused");
        tap(stop);
        if (!settle(() -> !TrackingManager.isTrackingActive())) throw new AssertionError("the ride records after its Stop");
    }

    /**
     * Taps the ride button and answers the resume prompt it opens with the given button (a tap on a button that is not
     * highlighted highlights it, a tap on the highlighted one applies it); returns once the prompt has closed.
     */
    public static void answerPrompt(ActivityMain main, int button) throws InterruptedException {
        // Screens started before (the wait screen of a save) are behind this one.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        tap(main.findViewById(R.id.gpsButtonLayout));
        Activity prompt = next(main);
        if (!(prompt instanceof DialogResumePrompt)) throw new AssertionError("the ride button opened " + prompt);
        View choice = prompt.findViewById(button);
        if (shadowOf(choice.getBackground()).getCreatedFromResId() != R.drawable.dialog_resume_button_selected) tap(choice);
        tap(choice);
        if (!settleWithin(30, prompt::isFinishing)) throw new AssertionError("the resume prompt stays");
    }
}
