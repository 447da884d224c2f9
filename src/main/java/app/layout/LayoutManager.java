/*
 * Keeps a grid of display cells for each layout key, such as "port" and "land", builds Android
 * views for those cells and places them in a ConstraintLayout. Cells refer to each other by UUID
 * through their left, right, top and bottom fields. Edits change a working copy;
 * copyWorkingToCommitted, rebuildViews and pruneViews then publish it, add divider cells and drop
 * views that no cell refers to. Display and query methods read only the committed copy, mostly
 * through forEachView. attach must run first: it supplies the activity, container and inflater,
 * and loads a layout from preferences or from bundled JSON assets, which saveState later writes
 * back.
 */
package app.layout;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.res.Configuration;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ui.GpsButtonLayout;
import com.dorvero.urbanbiker.ui.MeterView;
import com.dorvero.urbanbiker.ui.SpeedometerView;

import app.collect.CollectionUtils;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.prefs.Prefs;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutManager {
    /**
     * Built-in layout presets, in display order. getKey names a JSON asset under the "layout"
     * folder and getId names a drawable resource. The first entry is also the fallback that
     * loadDefaultLayout reads when nothing is saved, so reordering the list changes the default
     * layout.
     */
    private static final List<NamedColorProvider> PRESETS = new ArrayList<>();

    static {
        PRESETS.add(new NamedColorProvider() {
            @Override
            public int getId() {
                return R.drawable.ic_layout_0;
            }

            @Override
            public String getKey() {
                return "standard.json";
            }

            @Override
            public String getName() {
                return "Standard";
            }
        });
        PRESETS.add(new NamedColorProvider() {
            @Override
            public int getId() {
                return R.drawable.ic_layout_2;
            }

            @Override
            public String getKey() {
                return "comfy.json";
            }

            @Override
            public String getName() {
                return "Comfy";
            }
        });
        PRESETS.add(new NamedColorProvider() {
            @Override
            public int getId() {
                return R.drawable.ic_layout_5;
            }

            @Override
            public String getKey() {
                return "standard_dense.json";
            }

            @Override
            public String getName() {
                return "Dense";
            }
        });
        PRESETS.add(new NamedColorProvider() {
            @Override
            public int getId() {
                return R.drawable.ic_layout_1;
            }

            @Override
            public String getKey() {
                return "titanium.json";
            }

            @Override
            public String getName() {
                return "Titanium";
            }
        });
        PRESETS.add(new NamedColorProvider() {
            @Override
            public int getId() {
                return R.drawable.ic_layout_3;
            }

            @Override
            public String getKey() {
                return "chrono.json";
            }

            @Override
            public String getName() {
                return "Chrono";
            }
        });
        PRESETS.add(new NamedColorProvider() {
            @Override
            public int getId() {
                return R.drawable.ic_layout_4;
            }

            @Override
            public String getKey() {
                return "standard_flip.json";
            }

            @Override
            public String getName() {
                return "Flip";
            }
        });
    }

    /**
     * Returns a read-only view over the shared list, not a copy, so callers see the same six
     * presets and cannot add to them.
     */
    public static List<NamedColorProvider> getPresets() {
        synchronized (PRESETS) {
            return Collections.unmodifiableList(PRESETS);
        }
    }

    /**
     * Test that forEachCell applies to each cell. Returning true stops the walk, so finders return
     * true on their match and visitors that must see every cell return false.
     */
    private interface CellPredicate {
        boolean test(@NonNull LayoutCell cell);
    }

    /**
     * Callback for forEachView, with the same stop-on-true rule. It receives null for a committed
     * cell that has no registered view, which is why every visitor here checks the type with
     * instanceof or tests for null first.
     */
    public interface ViewVisitor {
        boolean visit(@NonNull Identifiable v);
    }

    /**
     * Screen mode fixed at construction. It decides whether the initial layout comes from
     * preferences or from the overview asset and whether saveState writes anything. It is also
     * part of both preference keys.
     */
    protected final ScreenMode mode;

    /**
     * Published cell grid: a layout key maps to a list of columns, and each column maps a cell
     * UUID to its cell. Display, visitor and constraint code read only this copy, and rebuildViews
     * adds divider cells to it that the working copy does not receive.
     */
    private final Map<String, List<Map<UUID, LayoutCell>>> committedCells = new HashMap<>();
    /**
     * Editable grid with the same shape. Move, insert and remove operations change it, and
     * copyWorkingToCommitted then replaces the committed grid with a normalized duplicate of it.
     * saveState serializes this copy, so saved layouts hold no divider cells.
     */
    private final Map<String, List<Map<UUID, LayoutCell>>> workingCells = new HashMap<>();

    /**
     * Views referred to by cells, keyed by cell UUID; putCell sets each view's UUID to its cell's
     * UUID before storing it. pruneViews drops entries whose UUID no committed cell carries.
     */
    protected final Map<UUID, Identifiable> viewsByUuid = new HashMap<>();

    /**
     * Monitor guarding the grids, the view map and the bound views. Java monitors are reentrant,
     * so the many methods here that take it while already holding it do not block themselves.
     */
    protected final Object lock = new Object();

    /**
     * Set by attach and cleared by reset. createView returns null while the ones it needs are
     * missing, so no cell can gain a view before attach.
     */
    protected volatile Activity activity = null;
    protected volatile ConstraintLayout container = null;
    protected volatile LayoutInflater inflater = null;

    /**
     * UUID under which Prefs stores this layout; saveState writes nothing while it is null.
     */
    protected final AtomicReference<UUID> currentUuid = new AtomicReference<>(null);

    /**
     * Largest screen bottom edge, in pixels, among the views last measured by getVisibleViews or
     * the row-limiting paths; -1 means not measured since construction or reset.
     */
    protected volatile int contentHeight = -1;
    protected volatile int contentWidth = -1;

    /**
     * True once an initial layout has loaded. It stops loadInitialLayout from loading again and
     * lets saveState write, so a manager that has not loaded does not overwrite stored
     * preferences.
     */
    protected volatile boolean initialized = false;

    /**
     * Nothing is loaded here; attach binds the views and loads the layout.
     */
    public LayoutManager(ScreenMode mode) {
        this.mode = mode;
    }

    /**
     * Maps a Configuration orientation to the layout key used in the grids. Any other value
     * becomes its decimal string; for example ORIENTATION_UNDEFINED, which is 0, gives "0".
     */
    public static String orientationSuffix(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "port";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "land";
            default:
                return String.valueOf(orientation);
        }
    }

    /**
     * Preference key for per-view settings. Including the mode keeps each ScreenMode's data apart
     * under the same UUID.
     */
    private String elementsKey() {
        return "DisplayElements-" + mode;
    }

    /**
     * Preference key for the cell grid itself, stored beside elementsKey under the same UUID.
     */
    private String layoutKey() {
        return "DisplayLayout-" + mode;
    }

    /**
     * Moves an existing cell within the working grid and then republishes. Action 1 moves the cell
     * one place left and 2 one place right. Actions 3 and 4 swap its whole row with the row above
     * or below, and 5 and 6 send the row to the top or the bottom. Other actions change nothing.
     * Returns true only when the grid changed and was rebuilt.
     */
    public boolean moveCellInLayout(@NonNull String layout, int column, @NonNull UUID uuid, int action) {
        boolean result = false;

        if ((layout != null) && (uuid != null)) {
            synchronized (lock) {
                boolean modified = false;
                // Both the cell and its view must exist. The same view object is reinserted, so
                // its state survives the move.
                final LayoutCell cell = findWorkingCell(uuid, layout, column);
                final Identifiable view = findView(uuid);

                if ((cell != null) && (view != null)) {
                    UUID neighborUuid = null;
                    boolean forward;

                    // Only actions 1 and 2 set neighborUuid. The other actions do their work here
                    // and leave it null, so the block below is skipped.
                    switch (action) {
                        case 1:
                            neighborUuid = cell.left;
                            modified = false;
                            forward = false;
                            break;

                        case 2:
                            neighborUuid = cell.right;
                            modified = false;
                            forward = false;
                            break;

                        case 3:
                            forward = false;
                            modified = swapNeighbor(layout, column, uuid, forward);
                            break;

                        case 4:
                            forward = true;
                            modified = swapNeighbor(layout, column, uuid, forward);
                            break;

                        case 5:
                            forward = false;
                            modified = moveCellToEdge(layout, column, uuid, forward);
                            break;

                        case 6:
                            forward = true;
                            modified = moveCellToEdge(layout, column, uuid, forward);
                            break;

                        default:
                            forward = false;
                            break;
                    }

                    // The direction is chosen again because the first switch leaves forward false
                    // for both cases. Action 1 inserts left of the old left neighbor and 2 right
                    // of the old right neighbor. Example: in row A-B-C, action 1 on B removes B,
                    // leaving A-C, then inserts B left of A, giving B-A-C.
                    if (neighborUuid != null) {
                        switch (action) {
                            case 1:
                                forward = false;
                                break;

                            case 2:
                                forward = true;
                                break;
                        }

                        // The cell must be unlinked before it is reinserted, because moveCell
                        // clears its links and neighbors at the old place would otherwise still
                        // point at it. If removal fails, the grid is left as it was.
                        if (removeElement(layout, uuid)) {
                            modified = moveCell(layout, column, neighborUuid, forward, cell, view);
                        }
                    }

                    // Publishing order matters. The committed grid is rebuilt from the working
                    // one, rebuildViews adds dividers to it, and pruneViews runs last so that it
                    // sees the new dividers and drops the old ones.
                    if (modified) {
                        copyWorkingToCommitted();
                        rebuildViews();
                        pruneViews();

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates a fresh cell and view of viewType and places them left or right of neighborUuid in
     * the same row. Fails when createView returns null, for example before attach.
     */
    private boolean insertViewBeside(@NonNull String layout, int column, @NonNull UUID neighborUuid, Identifiable.ViewType viewType, boolean right) {
        boolean result = false;

        if (viewType != null) {
            result = moveCell(layout, column, neighborUuid, right, new LayoutCell(viewType), createView(viewType));
        }

        return result;
    }

    /**
     * Adds a new element of viewType next to an existing cell. Actions 1 and 2 insert it left or
     * right in the neighbor's row; 3 and 4 insert it as a new row above or below that row. Other
     * actions do nothing. Like moveCellInLayout, it republishes only on success.
     */
    public boolean moveElement(@NonNull String layout, int column, @NonNull UUID neighborUuid, @NonNull Identifiable.ViewType viewType, int action) {
        boolean result = false;

        if ((layout != null) && (neighborUuid != null) && (viewType != null)) {
            synchronized (lock) {
                boolean modified = false;

                switch (action) {
                    case 1:
                        modified = insertViewBeside(layout, column, neighborUuid, viewType, false);
                        break;

                    case 2:
                        modified = insertViewBeside(layout, column, neighborUuid, viewType, true);
                        break;

                    case 3:
                        modified = moveView(layout, column, neighborUuid, viewType, false);
                        break;

                    case 4:
                        modified = moveView(layout, column, neighborUuid, viewType, true);
                        break;
                }

                if (modified) {
                    copyWorkingToCommitted();
                    rebuildViews();
                    pruneViews();

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Shows one column of a committed layout in the container. A forced refresh detaches
     * everything without animation and adds every view again. Otherwise, only views missing from
     * the column are removed and only views not yet attached are added, so LayoutTransition
     * animates the difference. Constraints are reapplied in both cases. Nothing happens before
     * attach or when the layout has no committed cells.
     */
    public void displayLayoutAnimated(String layout, final int column, boolean forceRefresh) {
        if (layout != null) {
            synchronized (lock) {
                final List<Map<UUID, LayoutCell>> cells = committedCells.get(layout);
                if ((cells != null) && (container != null)) {
                    // The column is looked up through CollectionUtils.getClamped; a null result
                    // means there is nothing to show.
                    final Map<UUID, LayoutCell> layoutCells_ = CollectionUtils.getClamped(cells, column);
                    if (layoutCells_ != null) {
                        if (forceRefresh) {
                            // Disable transition, then refresh everything.
                            container.setLayoutTransition(null);

                            // Detach previous views
                            container.removeAllViews();
                        } else {
                            // Set up view transition
                            if (null == container.getLayoutTransition()) {
                                container.setLayoutTransition(new LayoutTransition());
                            }

                            // Remove views which won't be displayed
                            for (int i = 0; i < container.getChildCount(); ) {
                                // i advances only when the child stays, because removeViewAt
                                // shifts later children down one index. Children that are not
                                // Identifiable are left in place.
                                final View childView = container.getChildAt(i);

                                if (childView instanceof Identifiable) {
                                    final UUID uuid = ((Identifiable) childView).getUuid();
                                    final LayoutCell cell = findCommittedCell(uuid, layout, column);

                                    // If it's not in our list, clear it out.
                                    if (null == cell) {
                                        container.removeViewAt(i);
                                        continue;
                                    }
                                }

                                i++;
                            }
                        }

                        // Add new visible views
                        for (final LayoutCell cell : layoutCells_.values()) {
                            if (cell != null) {
                                final Identifiable view = findView(cell.getUuid());

                                if (view instanceof View) {
                                    final View view_ = (View) view;

                                    // Add a view which wasn't attached before, or force
                                    // refresh even if it was attached.
                                    if (forceRefresh || (null == container.findViewById(view_.getId()))) {
                                        // A view counts as attached when the container finds its
                                        // id, which createView always sets. ViewGroup.addView
                                        // throws for a view that already has a parent, so the id
                                        // check is bypassed only on a forced refresh, after
                                        // removeAllViews has detached everything.
                                        container.addView(view_);
                                    }
                                }
                            }
                        }

                        // Constraints are built from the cell links only after every view is
                        // attached, since applyTo works on the container's children.
                        applyConstraints(layoutCells_);

                        // Turns animation back on after a forced refresh, so the next ordinary
                        // call animates.
                        if (null == container.getLayoutTransition()) {
                            container.setLayoutTransition(new LayoutTransition());
                        }
                    }
                }
            }
        }
    }

    /**
     * Unforced form: keeps views that are already attached and animates changes.
     */
    public void displayLayout(String layout, final int column) {
        displayLayoutAnimated(layout, column, false);
    }

    /**
     * Drops all cells, views and the activity binding. Saving happens first, while the grid still
     * holds data; after the clears there would be nothing to save. Detaching the container's
     * children is handed to ThreadUtils.runSafe with releaseAll.
     */
    public void reset(boolean saveLayout) {
        synchronized (lock) {
            if (saveLayout) {
                saveState();
            }

            committedCells.clear();
            workingCells.clear();
            viewsByUuid.clear();

            initialized = false;
            activity = null;
            inflater = null;
            currentUuid.set(null);

            ThreadUtils.runSafe(this::releaseAll);

            contentHeight = -1;
        }
    }

    /**
     * Same as reset with saving enabled.
     */
    public void releaseAllViews() {
        synchronized (lock) {
            reset(true);
        }
    }

    /**
     * Binds the manager to a new screen. The previous layout is released and saved while
     * currentUuid still names its owner. Only then is the new UUID stored, so old data is not
     * written under the new key. The layout for uuid is then loaded.
     */
    public void attach(Activity activity, ConstraintLayout container, UUID uuid) {
        synchronized (lock) {
            releaseAllViews();

            currentUuid.set(uuid);

            this.activity = activity;
            this.container = container;
            this.inflater = LayoutInflater.from(this.activity);

            loadInitialLayout(uuid);
        }
    }

    /**
     * Loads at most once while initialized stays true. Main mode reads preferences and any other
     * mode reads the bundled overview asset; initialized records whether loading succeeded.
     */
    protected void loadInitialLayout(UUID uuid) {
        synchronized (lock) {
            if (!initialized) {
                switch (getMode()) {
                    case Main:
                        initialized = loadFromPreferences(uuid);
                        break;

                    default:
                        initialized = loadDefaultOverview();
                        break;
                }
            }
        }
    }

    /**
     * Saved layouts keep layout keys at the top level, unlike preset files, so they go through
     * loadFromJsonLayout rather than loadLayout. If nothing valid is stored, the first preset is
     * loaded for both orientations. This method therefore always returns true.
     */
    protected boolean loadFromPreferences(UUID uuid) {
        boolean loaded = false;

        // Load layout
        {
            final JSONObject jsonObject = Prefs.getJson(uuid, layoutKey());

            loaded = loadFromJsonLayout(jsonObject);
        }

        // Fall back to the default layout
        if (!loaded) {
            loadDefaultLayout("port");
            loadDefaultLayout("land");
            loaded = true;
        }

        // The grid must be published before element settings are read, because loadElements
        // matches speedometers through countSpeedos and findSpeedo, which walk the committed grid.
        copyWorkingToCommitted();

        // Load elements
        {
            // Per-view settings are optional; without them, views keep what createViewFromJson
            // gave them.
            final JSONObject jsonObject = Prefs.getJson(uuid, elementsKey());

            if (jsonObject != null) {
                loadElements(jsonObject);
            }
        }

        // Create all views anew
        rebuildViews();
        // Drops registered views whose cells did not make it into the committed grid.
        pruneViews();

        return loaded;
    }

    /**
     * Loads both orientations from the bundled overview asset. The non-short-circuit & makes the
     * land section load even when port fails, and the result is true only when both sections
     * loaded.
     */
    protected boolean loadDefaultOverview() {
        boolean loaded = false;

        final String assetPath = FileUtils.joinPath("layout", "overview.json");
        final String content = MyUtils.readAssetText(App.getAppContext(), assetPath);
        final JSONObject jsonObject = JsonHelper.parseJson(content);
        loaded = loadLayout(jsonObject, "port") & loadLayout(jsonObject, "land");

        if (loaded) {
            rebuildViews();
            pruneViews();
        }

        return loaded;
    }

    /**
     * Replaces one layout key with the matching section of the first preset, along with that
     * preset's element settings.
     */
    private void loadDefaultLayout(String layout) {
        final String assetPath = FileUtils.joinPath("layout", PRESETS.get(0).getKey());
        final String content = MyUtils.readAssetText(App.getAppContext(), assetPath);
        final JSONObject jsonObject = JsonHelper.parseJson(content);

        loadLayout(jsonObject, layout);
    }

    /**
     * Replaces one layout key from a preset-format object that has "layout" and "elements"
     * sections. Views are rebuilt only when something loaded.
     */
    public boolean importLayout(@NonNull JSONObject jsonObject, @NonNull String layout) {
        boolean result = false;

        if ((jsonObject != null) && (layout != null)) {
            synchronized (lock) {
                result = loadLayout(jsonObject, layout);

                if (result) {
                    rebuildViews();
                    pruneViews();
                }
            }
        }

        return result;
    }

    /**
     * Counts meters and speedometers among the column's committed views. The visitor returns false
     * so that every cell is seen.
     */
    public int countGauges(@NonNull String layout, final int column) {
        final AtomicInteger result = new AtomicInteger(0);

        forEachView(layout, column, (v) -> {
            if (v instanceof MeterView || v instanceof SpeedometerView) {
                result.incrementAndGet();
            }

            return false;
        });

        return result.get();
    }

    /**
     * Sums each view's height times its 1-based position in visit order. For example, heights 100
     * and 50 give 1*100 + 2*50 = 200. Visit order follows the committed column's HashMap. The
     * one-element arrays serve as mutable holders the lambda can update.
     */
    public long computeWeightedSum(@NonNull String layout, final int column) {
        final long[] memorySum = {0};
        final long[] weight = {1};

        forEachView(layout, column, (v) -> {
            if (v instanceof View) {
                memorySum[0] += weight[0]++ * ViewUtils.getHeight((View) v);
            }

            return false;
        });

        return memorySum[0];
    }

    /**
     * Returns the last measured height and width together, read under the lock; -1 means not
     * measured.
     */
    public Pair<Integer, Integer> getContentSize() {
        synchronized (lock) {
            return new Pair<>(contentHeight, contentWidth);
        }
    }

    /**
     * Replaces a single layout key. Both copies of it are cleared and unreferenced views pruned
     * first. The section is then loaded into the working grid and published only if a cell loaded.
     */
    private boolean loadLayoutSection(JSONObject jsonObject, String layout) {
        boolean result = false;
        if (null != jsonObject && layout != null) {
            clearLayout(layout);
            result = loadLayoutElements(jsonObject, layout);
            if (result) {
                copyWorkingToCommitted();
            }
        }
        return result;
    }

    /**
     * Loads every layout key present in a saved-layout object into the working grid.
     */
    protected boolean loadFromJsonLayout(JSONObject layoutJson) {
        return loadLayoutElements(layoutJson, null);
    }

    /**
     * Reads {layoutKey: [[cell, ...] per column]} into the working grid: every key when layout is
     * null, otherwise only the matching key. The casts require exactly that shape. Empty cells are
     * skipped. A cell already in the working grid keeps its existing view but still counts toward
     * the result, which is true if any non-empty cell was seen.
     */
    protected boolean loadLayoutElements(JSONObject layoutJson, String layout) {
        boolean result = false;

        if (layoutJson != null) {
            synchronized (lock) {
                final Iterator<String> layoutIt = layoutJson.keys();
                while (layoutIt.hasNext()) {
                    final String layoutKey = layoutIt.next();
                    boolean loadThisLayout = ((layout == null) || MyUtils.stringsEqual(layout, layoutKey));

                    if (loadThisLayout) {
                        final Object cellsObject = layoutJson.opt(layoutKey);

                        if (cellsObject != null) {
                            final JSONArray layoutsArray = (JSONArray) cellsObject;

                            for (int columnId = 0; columnId < layoutsArray.length(); columnId++) {
                                final JSONArray rowCellsArray = (JSONArray) layoutsArray.opt(columnId);

                                for (int rowCellId = 0; rowCellId < rowCellsArray.length(); rowCellId++) {
                                    final JSONObject viewJson = (JSONObject) rowCellsArray.opt(rowCellId);
                                    final LayoutCell cell = createCellFromJson(viewJson);

                                    if ((cell != null) && !cell.isEmpty()) {
                                        if (!isInWorking(layoutKey, cell.getUuid())) {
                                            final Identifiable resultView = createViewFromJson(viewJson);
                                            // When createViewFromJson returns null, for example
                                            // before attach, or builds a ColorDividerView, nothing
                                            // is registered, so that cell stays out of the grid.
                                            if ((resultView != null) && !(resultView instanceof ColorDividerView)) {
                                                register(resultView, cell, layoutKey, columnId);
                                            }
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads a preset-format object. UUIDs are remapped, and each matching section under "layout"
     * replaces its layout key. If any section loaded, the "elements" settings are applied. A null
     * layout loads every section.
     */
    private boolean loadLayout(JSONObject jsonObject, String layout) {
        boolean result = false;

        if (jsonObject != null) {
            remapUuids(jsonObject);

            final JSONObject layoutJson = JsonHelper.getJsonObject(jsonObject, "layout");

            if (null != layoutJson) {
                synchronized (lock) {
                    final Iterator<String> layoutIt = layoutJson.keys();

                    while (layoutIt.hasNext()) {
                        final String layoutKey = layoutIt.next();
                        boolean loadThisLayout = ((layout == null) || MyUtils.stringsEqual(layout, layoutKey));

                        if (loadThisLayout) {
                            final boolean isOk = loadLayoutSection(layoutJson, layoutKey);

                            result = result || isOk;
                        }
                    }

                    if (result) {
                        final JSONObject elementsJson = JsonHelper.getJsonObject(jsonObject, "elements");

                        loadElements(elementsJson);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Lets LayoutCell.remapUuid rewrite the UUID of each cell in every section of "layout". The
     * pairs it records in uuidMap are then read as old UUID to new UUID, and element entries are
     * rewritten through the same map so their settings still match their cells. Returns false only
     * for a null object.
     */
    private boolean remapUuids(JSONObject jsonObject) {
        if (jsonObject != null) {
            final Map<UUID, UUID> uuidMap = new HashMap<>();
            final JSONObject layoutJson = JsonHelper.getJsonObject(jsonObject, "layout");

            if (layoutJson != null) {
                final Iterator<String> layoutIt = layoutJson.keys();

                while (layoutIt.hasNext()) {
                    final Object cellsObject = layoutJson.opt(layoutIt.next());

                    if (cellsObject != null) {
                        final JSONArray layoutsArray = (JSONArray) cellsObject;

                        for (int columnId = 0; columnId < layoutsArray.length(); columnId++) {
                            final JSONArray rowCellsArray = (JSONArray) layoutsArray.opt(columnId);

                            for (int rowCellId = 0; rowCellId < rowCellsArray.length(); rowCellId++) {
                                LayoutCell.remapUuid((JSONObject) rowCellsArray.opt(rowCellId), uuidMap);
                            }
                        }
                    }
                }
            }

            // Apply the collected UUID mapping to the element entries
            final JSONArray elements = JsonHelper.getJsonArray(JsonHelper.getJsonObject(jsonObject, "elements"), "elements");

            if (elements != null) {
                for (int i = 0; i < elements.length(); i++) {
                    final JSONObject viewJson = JsonHelper.getJsonObjectAt(elements, i);

                    if (viewJson != null) {
                        final UUID uuid = JsonHelper.getUuidOr(viewJson, "uuid", null);

                        if (uuid != null) {
                            final UUID newUuid = uuidMap.get(uuid);

                            if (newUuid != null) {
                                JsonHelper.putUuid(viewJson, "uuid", newUuid);
                            }
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Applies stored per-view settings to views that are already registered; each entry needs a
     * "config" layout name. A speedometer entry goes to the only speedometer in column 0 of its
     * layout ("land", or "port" for any other name) when exactly one exists, whatever UUID the
     * entry stores. Other entries, and speedometers when the count is not one, use their stored
     * UUID. Entries with no matching view are ignored. Returns false only for null input.
     */
    protected boolean loadElements(JSONObject elementsJson) {
        if (elementsJson != null) {
            synchronized (lock) {
                final JSONArray elements = JsonHelper.getJsonArray(elementsJson, "elements");

                if (elements != null) {
                    for (int i = 0; i < elements.length(); i++) {
                        JSONObject viewJson = JsonHelper.getJsonObjectAt(elements, i);
                        String layout = JsonHelper.getStringOr(viewJson, "config", null);

                        if ((viewJson != null) && (layout != null)) {
                            final String typeStr = JsonHelper.getStringOr(viewJson, "type", null);
                            UUID uuid = null;

                            {
                                if (Identifiable.ViewType.Meter.equals(Identifiable.ViewType.fromName(typeStr))) {
                                    uuid = null;
                                } else if (Identifiable.ViewType.Speedo.equals(Identifiable.ViewType.fromName(typeStr))) {
                                    // With exactly one speedometer, reuse its UUID
                                    if (1 == countSpeedos(layout, 0)) {
                                        final Identifiable speedo;

                                        if ("land".equals(layout)) {
                                            speedo = findSpeedo("land", 0);
                                        } else {
                                            speedo = findSpeedo("port", 0);
                                        }

                                        if (speedo != null) {
                                            uuid = speedo.getUuid();
                                        }
                                    }
                                }
                            }

                            if (null == uuid) {
                                uuid = MyUtils.parseUuid(JsonHelper.getStringOr(viewJson, "uuid", null));
                            }

                            if (uuid != null) {
                                updateView(uuid, viewJson);
                            }
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Serializes the working grid as {layoutKey: [[cell, ...] per column]}, the shape
     * loadLayoutElements reads back. Empty cells are left out, and cell order inside a column
     * array follows HashMap iteration.
     */
    protected JSONObject saveWorkingToJson() {
        final JSONObject result = new JSONObject();

        synchronized (lock) {
            for (final String layoutKey : workingCells.keySet()) {
                List<Map<UUID, LayoutCell>> layoutCellsList = workingCells.get(layoutKey);

                if (layoutCellsList != null) {
                    JSONArray layoutArray = new JSONArray();

                    for (final Map<UUID, LayoutCell> layoutCells : layoutCellsList) {
                        JSONArray cellArray = new JSONArray();

                        for (final LayoutCell cell : layoutCells.values()) {
                            if (cell != null && !cell.isEmpty()) {
                                cellArray.put(cell.toJson());
                            }
                        }

                        JsonHelper.appendArray(layoutArray, cellArray);
                    }

                    JsonHelper.putJsonArray(result, layoutKey, layoutArray);
                }
            }
        }

        return result;
    }

    /**
     * Serializes every registered view that is not a placeholder as {"elements": [...]}, the shape
     * loadElements reads. Each entry is the view's own toJson output.
     */
    protected JSONObject saveElementsToJson() {
        final JSONObject result = new JSONObject();

        JSONArray viewsJsonArray = new JSONArray();

        synchronized (lock) {
            for (Map.Entry<UUID, Identifiable> e : viewsByUuid.entrySet()) {
                final Identifiable view = e.getValue();

                if ((view != null) && !view.isPlaceholder()) {
                    final JSONObject viewJson = view.toJson();

                    JsonHelper.appendObject(viewsJsonArray, viewJson);
                }
            }

            JsonHelper.putJsonArray(result, "elements", viewsJsonArray);
        }

        return result;
    }

    /**
     * Writes the working grid and the view settings under currentUuid. This happens only in Main
     * mode and only after a successful initial load, so other modes and managers that have not
     * loaded leave preferences alone.
     */
    public void saveState() {
        if (ScreenMode.Main == getMode()) {
            synchronized (lock) {
                if (initialized) {
                    final UUID uuid = currentUuid.get();
                    if (uuid != null) {
                        // Save layout
                        Prefs.writeJson(uuid, layoutKey(), saveWorkingToJson());

                        // Save elements
                        Prefs.writeJson(uuid, elementsKey(), saveElementsToJson());
                    }
                }
            }
        }
    }

    /**
     * Display state 1 shows every view, 3 shows rows up to 10% of the container height, and 4
     * hides every view. Any other value shows rows up to 60%. Outside the map mode (isMirroring)
     * every view is shown regardless. contentHeight starts at 0 here, and only the row-limited paths
     * recompute it.
     */
    public void applyOrientation(String layout, int column, int displayState) {
        contentHeight = 0;

        if (TrackingManager.isMirroring()) {
            switch (displayState) {
                case 1:
                    setViewVisibility(layout, column, View.VISIBLE);
                    break;

                case 3:
                    showRowsUpTo(layout, column, 10);
                    break;

                case 4:
                    setViewVisibility(layout, column, View.INVISIBLE);
                    break;

                default:
                    showRowsUpTo(layout, column, 60);
                    break;
            }
        } else {
            setViewVisibility(layout, column, View.VISIBLE);
        }
    }

    /**
     * Unlinks a cell from the working grid and deletes it, searching every column of the layout.
     * In the code, leftCell and topCell are the cells named by the cell's left and right links,
     * and upperCell and lowerCell are those named by its top and bottom links.
     */
    private boolean removeElement(@NonNull String layout, @NonNull UUID uuid) {
        boolean result = false;

        if ((layout != null) && (uuid != null)) {
            synchronized (lock) {
                List<Map<UUID, LayoutCell>> layouts = workingCells.get(layout);
                if (null != layouts) {
                    for (int column = 0; column < layouts.size(); column++) {
                        Map<UUID, LayoutCell> layoutColumn = CollectionUtils.getClamped(layouts, column);

                        if (null != layoutColumn) {
                            for (final LayoutCell lCell : layoutColumn.values()) {
                                if ((lCell != null) && MyUtils.areEqual(lCell.getUuid(), uuid)) {
                                    final LayoutCell leftCell = findWorkingCell(lCell.left, layout, column);
                                    final LayoutCell topCell = findWorkingCell(lCell.right, layout, column);
                                    final LayoutCell upperCell = findWorkingCell(lCell.top, layout, column);
                                    final LayoutCell lowerCell = findWorkingCell(lCell.bottom, layout, column);

                                    // When the head of a row is removed and a right neighbor
                                    // remains, that neighbor takes over the head's vertical links.
                                    // forEachChainCell then points the rest of the row, including
                                    // the removed cell, at it. Example: with row H-B-C below row
                                    // U, B takes H's top U, and H and C get top and bottom B.
                                    // Because H's own bottom now names B, the relinking below sets
                                    // U's bottom to B.
                                    if (isHeadOf(lCell, layout, column) && (topCell != null)) {
                                        // The next cell becomes the head
                                        topCell.top = lCell.top;
                                        topCell.bottom = lCell.bottom;

                                        forEachChainCell(layout, column, topCell, topCell, next -> {
                                            next.top = topCell.getUuid();
                                            next.bottom = topCell.getUuid();
                                            return false;
                                        });
                                    }

                                    // The checks below splice around the removed cell only where a
                                    // neighbor still points back at it; a one-sided link leaves
                                    // that neighbor alone.
                                    if ((leftCell != null) && MyUtils.areEqual(leftCell.right, lCell.getUuid())) {
                                        leftCell.right = lCell.right;
                                    }

                                    if ((topCell != null) && MyUtils.areEqual(topCell.left, lCell.getUuid())) {
                                        topCell.left = lCell.left;
                                    }

                                    if ((upperCell != null) && MyUtils.areEqual(upperCell.bottom, lCell.getUuid())) {
                                        upperCell.bottom = lCell.bottom;
                                    }

                                    if ((lowerCell != null) && MyUtils.areEqual(lowerCell.top, lCell.getUuid())) {
                                        lowerCell.top = lCell.top;
                                    }

                                    // Remove removed cell
                                    while (layoutColumn.remove(lCell.getUuid()) != null) {
                                    }

                                    // An emptied column is removed from the list, which shifts
                                    // every later column down one index.
                                    if (layoutColumn.isEmpty()) {
                                        CollectionUtils.removeAllItems(layouts, layoutColumn);
                                    }

                                    // The loop over layoutColumn must end here because the map was
                                    // just modified; the outer loop also stops once result is set.
                                    result = true;
                                    break;
                                }
                            }

                            if (result) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Swaps the row holding uuid with the row below it (down) or above it. Only the row's head
     * links to other rows, and its other cells point at the head, so relinking the head moves the
     * whole row. Example with heads A, B, C, D stacked and B moving down: A.bottom becomes C and
     * C.top becomes A, then D.top becomes B, B.top becomes C, B.bottom becomes D and C.bottom
     * becomes B, giving A, C, B, D.
     */
    private boolean swapNeighbor(@NonNull String layout, final int column, @NonNull UUID uuid, boolean down) {
        boolean result = false;

        synchronized (lock) {
            final LayoutCell headCell = findWorkingHead(findWorkingCell(uuid, layout, column), layout, column);

            if (null != headCell) {
                final LayoutCell upperCell = findWorkingCell(headCell.top, layout, column);
                final LayoutCell lowerCell = findWorkingCell(headCell.bottom, layout, column);

                // Bind upper and lower cells to each other
                if (upperCell != null) {
                    upperCell.bottom = headCell.bottom;
                    result = true;
                }

                if (lowerCell != null) {
                    lowerCell.top = headCell.top;
                    result = true;
                }

                if (down) {
                    if (lowerCell != null) {
                        final LayoutCell lowFarCell = findWorkingCell(lowerCell.bottom, layout, column);

                        if (lowFarCell != null) {
                            lowFarCell.top = headCell.getUuid();
                        }

                        headCell.top = lowerCell.getUuid();
                        headCell.bottom = lowerCell.bottom;

                        lowerCell.bottom = headCell.getUuid();
                    }
                } else {
                    if (upperCell != null) {
                        final LayoutCell upperFarCell = findWorkingCell(upperCell.top, layout, column);

                        if (upperFarCell != null) {
                            upperFarCell.bottom = headCell.getUuid();
                        }

                        headCell.top = upperCell.top;
                        headCell.bottom = upperCell.getUuid();

                        upperCell.top = headCell.getUuid();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Moves the row holding uuid to the bottom (last) or top of its column. The head is first
     * taken out of the vertical chain, then placed below the head that findLastCell returns or
     * above the one that findFirstCell returns. Returns true when any link changed.
     */
    private boolean moveCellToEdge(@NonNull String layout, final int column, @NonNull UUID uuid, boolean last) {
        boolean result = false;

        synchronized (lock) {
            final LayoutCell headCell = findWorkingHead(findWorkingCell(uuid, layout, column), layout, column);

            if (null != headCell) {
                final LayoutCell upperCell = findWorkingCell(headCell.top, layout, column);
                final LayoutCell lowerCell = findWorkingCell(headCell.bottom, layout, column);

                // Bind upper and lower cells to each other
                if (upperCell != null) {
                    upperCell.bottom = headCell.bottom;
                    result = true;
                }

                if (lowerCell != null) {
                    lowerCell.top = headCell.top;
                    result = true;
                }

                if (last) {
                    final LayoutCell emptyCell = findLastCell(layout, column);

                    if (emptyCell != null) {
                        headCell.top = emptyCell.getUuid();
                        headCell.bottom = emptyCell.bottom;

                        emptyCell.bottom = headCell.getUuid();

                        result = true;
                    }
                } else {
                    final LayoutCell emptyCell = findFirstCell(layout, column);

                    if (emptyCell != null) {
                        headCell.top = emptyCell.top;
                        headCell.bottom = emptyCell.getUuid();

                        emptyCell.top = headCell.getUuid();

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Removes a cell and republishes: unlinks it, rebuilds the views and prunes the removed cell's
     * view. Returns false when the cell is not in the working grid.
     */
    public boolean removeElementAndRelink(@NonNull String layout, @NonNull UUID uuid) {
        boolean result = false;

        if ((layout != null) && (uuid != null) && removeElement(layout, uuid)) {
            copyWorkingToCommitted();
            rebuildViews();
            pruneViews();

            result = true;
        }

        return result;
    }

    /**
     * Removes every GPS button view from column 0 of the layout. The search runs again after each
     * removal because removal rebuilds the committed grid that findGpsButton reads. Returns true
     * if at least one was removed.
     */
    public boolean removeAllElements(@NonNull String layout) {
        boolean result = false;

        Identifiable gpsButtonLayout;

        while ((gpsButtonLayout = findGpsButton(layout, 0)) != null) {
            result |= removeElementAndRelink(layout, gpsButtonLayout.getUuid());
        }

        return result;
    }

    /**
     * Drops one layout key from both grids, or all keys when layout is null, then prunes views
     * that are no longer referenced.
     */
    public void clearLayout(String layout) {
        synchronized (lock) {
            if (layout != null) {
                committedCells.remove(layout);
                workingCells.remove(layout);
            } else {
                committedCells.clear();
                workingCells.clear();
            }

            pruneViews();
        }
    }

    /**
     * Returns a bit set of the cell's horizontal neighbors in the working grid: 1 for a left
     * neighbor and 2 for a right one. So 3 means both, and 0 means neither or that no such cell
     * exists.
     */
    public int getElementSides(@NonNull String layout, final int column, @NonNull UUID uuid) {
        int result = 0;

        if (layout != null && uuid != null) {
            synchronized (lock) {
                final LayoutCell cell = findWorkingCell(uuid, layout, column);

                if (cell != null) {
                    if (cell.left != null) {
                        ++result;
                    }

                    if (cell.right != null) {
                        result += 2;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first GpsButtonLayout in the committed column, in map order; returning true
     * stops the visit at the first match.
     */
    protected Identifiable findGpsButton(String layout, final int column) {
        final AtomicReference<Identifiable> resultCell = new AtomicReference<>();

        forEachView(layout, column, v -> {
            if (v instanceof GpsButtonLayout) {
                resultCell.set(v);

                return true;
            }

            return false;
        });

        return resultCell.get();
    }

    /**
     * Passes the left and right values to onSizeChanged2 on every BaseCellView in the column.
     */
    public void setViewPadding(String layout, final int column, int left, int right) {
        forEachView(layout, column, v -> {
            if (v instanceof BaseCellView) {
                ((BaseCellView) v).onSizeChanged2(left, right);
            }

            return false;
        });
    }

    /**
     * Counts speedometer views in the column. loadElements needs this count to be exactly one
     * before it matches stored settings to the speedometer.
     */
    protected int countSpeedos(String layout, final int column) {
        final AtomicInteger result = new AtomicInteger(0);

        forEachView(layout, column, v -> {
            if (v instanceof SpeedometerView) {
                result.incrementAndGet();
            }

            return false;
        });

        return result.get();
    }

    /**
     * Returns the first speedometer in the committed column, or null.
     */
    protected Identifiable findSpeedo(String layout, final int column) {
        final AtomicReference<Identifiable> result = new AtomicReference<>();

        forEachView(layout, column, v -> {
            if (v instanceof SpeedometerView) {
                result.set(v);

                return true;
            }

            return false;
        });

        return result.get();
    }

    /**
     * Calls ViewUtils.setHeight with style on every meter view in the column.
     */
    public void setMeterStyle(String layout, final int column, int style) {
        forEachView(layout, column, v -> {
            if (v instanceof MeterView) {
                ViewUtils.setHeight((MeterView)v, style);
            }

            return false;
        });
    }

    /**
     * Applies the background style and color to every meter view in the column.
     */
    public void setViewBackground(String layout, final int column, int style, int color) {
        forEachView(layout, column, v -> {
            if (v instanceof MeterView) {
                ((MeterView) v).applyBackgroundTheme(style, color);
            }

            return false;
        });
    }

    /**
     * Sets outline drawing on every BaseCellView in the column.
     */
    public void setDrawOutlines2(String layout, final int column, boolean connected) {
        forEachView(layout, column, v -> {
            if (v instanceof BaseCellView) {
                ((BaseCellView)v).setDrawOutlines(connected);
            }

            return false;
        });
    }

    /**
     * Applies one visibility to every view in the column; applyOrientation uses it for the
     * all-shown and all-hidden states.
     */
    public void setViewVisibility(String layout, int column, final int visibility) {
        forEachView(layout, column, v -> {
            if (v instanceof View) {
                ViewUtils.setVisibility((View)v, visibility);
            }

            return false;
        });
    }

    public ConstraintLayout getContainer() {
        return container;
    }

    /**
     * Lists the column's views that are currently shown and records in contentHeight the largest
     * screen bottom among them; for example, a view at y 200 with height 150 gives 350. Until the
     * container has a positive height, the list is empty and contentHeight is not changed.
     */
    public List<View> getVisibleViews(@NonNull String layout, final int column) {
        final List<View> views = new ArrayList<>();

        if (layout != null) {
            synchronized (lock) {
                if (ViewUtils.getHeight(container) > 0) {
                    forEachView(layout, column, v -> {
                        if (v instanceof View) {
                            final View v_ = (View) v;
                            if (ViewUtils.isShown(v_)) {
                                views.add(v_);
                            }
                        }

                        return false;
                    });

                    contentHeight = 0;

                    for (View v : views) {
                        int bottom = ViewUtils.getLocationOnScreen(v)[1] + ViewUtils.getHeight(v);

                        if (bottom > contentHeight) {
                            contentHeight = bottom;
                        }
                    }
                }
            }
        }

        return views;
    }

    /**
     * Limits the column to the rows that collectVisibleViews allows within maxPercent of the
     * container height. Other views become INVISIBLE, which keeps their space, so the shown rows
     * do not move. Collected views are made VISIBLE and contentHeight is measured again. When
     * nothing is collected, visibility is left unchanged.
     */
    private void showRowsUpTo(@NonNull String layout, final int column, final int maxPercent) {
        if (layout != null) {
            synchronized (lock) {
                final List<View> views = collectVisibleViews(layout, column, maxPercent);

                if (CollectionUtils.isNotEmpty(views)) {
                    forEachView(layout,
                        column, v -> {
                            if (v instanceof View) {
                                if (!views.contains((View) v)) {
                                    ViewUtils.setVisibility((View) v, View.INVISIBLE);
                                }
                            }

                            return false;
                        }
                    );

                    contentHeight = 0;

                    for (View v : views) {
                        ViewUtils.setVisibility(v, View.VISIBLE);

                        int bottom = ViewUtils.getLocationOnScreen(v)[1] + ViewUtils.getHeight(v);

                        if (bottom > contentHeight) {
                            contentHeight = bottom;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the views of the top rows whose combined height stays under maxPercent of the
     * container. The walk starts at the cell with neither a top nor a left link and follows bottom
     * links. In the committed grid these links pass through divider cells, because rebuildViews
     * links row heads to horizontal dividers, so divider heights count too.
     */
    private List<View> collectVisibleViews(@NonNull String layout, final int column, final int maxPercent) {
        final List<View> views = new ArrayList<>();

        if (layout != null) {
            synchronized (lock) {
                final int containerHeight = ViewUtils.getHeight(container);

                if (containerHeight > 0) {
                    LayoutCell cell = findOrphanCell(layout, column);
                    int totalHeight = 0;

                    while (cell != null) {
                        final Identifiable v = findView(cell.getUuid());

                        if (v instanceof View) {
                            totalHeight += ViewUtils.getHeight((View) v);
                            // The running total after this row decides inclusion, so the row that
                            // would cross the limit and every row after it are left out.
                            final int percent = (int) Math.round(UnitConverter.toPercent((double) totalHeight / (double) containerHeight));

                            // The first row is always taken, even if it alone is taller than the
                            // limit. A maxPercent below zero acts as zero, which leaves only that
                            // first row.
                            if (percent < Math.max(0, maxPercent) || views.isEmpty()) {
                                views.add((View) v);
                                // A row is taken whole: the head's view plus every view chained to
                                // its left and right.
                                views.addAll(collectChainViews(cell, layout, column));
                            } else {
                                break;
                            }
                        }

                        cell = findCommittedCell(cell.bottom, layout, column);
                    }

                    // Trailing dividers are trimmed so that the contentHeight measured below ends
                    // at the last content view rather than at a divider after it.
                    while (CollectionUtils.lastOfList(views) instanceof ColorDividerView) {
                        CollectionUtils.removeLastOfList(views);
                    }

                    // An empty cell is added when the view named by its left link, or failing that
                    // its right link, is already collected, so it appears with that row. The
                    // Runnable only shares the add step between the two checks.
                    forEachCommittedCell(layout, column, c -> {
                        if (c.isEmpty()) {
                            final Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    final Identifiable v = findView(c.getUuid());

                                    if (v instanceof View) {
                                        views.add((View) v);
                                    }
                                }
                            };

                            final Identifiable vc = findView(c.left);
                            if ((vc instanceof View) && views.contains((View) vc)) {
                                action.run();
                            } else {
                                final Identifiable vd = findView(c.right);
                                if ((vd instanceof View) && views.contains((View) vd)) {
                                    action.run();
                                }
                            }
                        }

                        return false;
                    });

                    // Same bottom-edge measurement as getVisibleViews, over the collected views.
                    contentHeight = 0;

                    for (View v : views) {
                        int bottom = ViewUtils.getLocationOnScreen(v)[1] + ViewUtils.getHeight(v);

                        if (bottom > contentHeight) {
                            contentHeight = bottom;
                        }
                    }
                }
            }
        }

        return views;
    }

    /**
     * Collects the views chained to headCell, walking left and right together until both ends are
     * passed. headCell's own view is not included. Starting from a head, the left walk ends at
     * once.
     */
    private List<View> collectChainViews(LayoutCell headCell, @NonNull String layout, final int column) {
        final List<View> views = new ArrayList<>();

        LayoutCell upperCell = headCell;
        LayoutCell lowerCell = headCell;

        while ((upperCell != null) || (lowerCell != null)) {
            if (upperCell != null) {
                upperCell = findCommittedCell(upperCell.left, layout, column);
                if (upperCell != null) {
                    final Identifiable v = findView(upperCell.getUuid());

                    if (v instanceof View) {
                        views.add((View) v);
                    }
                }
            }

            if (lowerCell != null) {
                lowerCell = findCommittedCell(lowerCell.right, layout, column);
                if (lowerCell != null) {
                    final Identifiable v = findView(lowerCell.getUuid());

                    if (v instanceof View) {
                        views.add((View) v);
                    }
                }
            }
        }

        return views;
    }

    /**
     * Puts every meter in the column into locked mode.
     */
    public void lockMeters(@NonNull String layout, final int column) {
        forEachView(layout, column, v -> {
            if (v instanceof MeterView) {
                ((MeterView) v).setModeLocked(true);
            }

            return false;
        });
    }

    /**
     * Forwards the current readings to every speedometer in the column.
     */
    public void updateSpeedo(@NonNull String layout, final int column, double speed, double avgSpeed, double maxSpeed, long userId, boolean readings) {
        forEachView(layout, column, v -> {
            if (v instanceof SpeedometerView) {
                ((SpeedometerView) v).updateSpeedo(speed, avgSpeed, maxSpeed, userId, readings);
            }

            return false;
        });
    }

    /**
     * Hands action to postSpeedo on every speedometer in the column.
     */
    public void setSpeedoAction(@NonNull String layout, final int column, final Runnable action) {
        forEachView(layout, column, v -> {
            if (v instanceof SpeedometerView) {
                ((SpeedometerView) v).postSpeedo(action);
            }

            return false;
        });
    }

    /**
     * Passes scale to interpolate on every BaseCellView in the column.
     */
    public void setViewScale(@NonNull String layout, final int column, final float scale) {
        forEachView(layout, column, v -> {
            if (v instanceof BaseCellView) {
                ((BaseCellView) v).interpolate(scale);
            }

            return false;
        });
    }

    /**
     * Passes colorC and outlineC to setColors on every BaseCellView in the column.
     */
    public void setCellSize(@NonNull String layout, final int column, int colorC, int outlineC) {
        forEachView(layout, column, v -> {
            if (v instanceof BaseCellView) {
                ((BaseCellView) v).setColors(colorC, outlineC);
            }

            return false;
        });
    }

    /**
     * Refreshes meters and speedometers in the column with refresh(false).
     */
    public void refreshViews(@NonNull String layout, final int column) {
        forEachView(layout, column, v -> {
            if (v instanceof MeterView) {
                ((MeterView)v).refresh(false);
            } else if (v instanceof SpeedometerView) {
                ((SpeedometerView)v).refresh(false);
            }

            return false;
        });
    }

    /**
     * Regenerates the derived parts of the committed grid. The working grid is first refreshed
     * from the committed one, so the dividers added below exist only in committed cells. For each
     * column, every row is aligned to its head, and a vertical divider goes between each non-empty
     * cell and its non-empty left neighbor. A second pass adds a horizontal divider above each
     * cell whose top cell belongs to another row.
     */
    private void rebuildViews() {
        synchronized (lock) {
            copyCommittedToWorking();

            for (final String layoutKey : committedCells.keySet()) {
                final List<Map<UUID, LayoutCell>> cells = committedCells.get(layoutKey);

                if (cells != null) {
                    final List<Identifiable> views = new ArrayList<>();

                    for (int column = 0; column < cells.size(); column++) {
                        final Map<UUID, LayoutCell> colCells_ = cells.get(column);
                        // Iterates a snapshot of the cells because divider cells are put into
                        // colCells_ during the loop, which would break iteration over the live
                        // map.
                        final List<LayoutCell> colCells = new ArrayList<>(colCells_.values());

                        for (LayoutCell cell : colCells) {
                            if (!cell.isEmpty()) {
                                // Vertical
                                alignCommittedChain(cell, layoutKey, column);

                                final LayoutCell leftCell = findCommittedCell(cell.left, layoutKey, column);
                                if ((leftCell != null) && !leftCell.isEmpty()) {
                                    final Pair<Identifiable, LayoutCell> p = createVertDivider(leftCell, cell, layoutKey, column);
                                    if (p != null) {
                                        views.add(p.first);

                                        colCells_.put(p.second.getUuid(), p.second);
                                    }
                                }
                            }
                        }

                        // Runs after every row is aligned, so each non-head cell's top already
                        // names its own head and sameHead rejects it. Only heads with a different
                        // row above get a divider. Example: with row A-B over row C, B.top is A,
                        // the same head, so B gets no divider; C.top is A, a different head, so
                        // one divider goes between A and C.
                        for (LayoutCell cell : colCells) {
                            if (!cell.isEmpty()) {
                                // Horizontal
                                final LayoutCell topCell = findCommittedCell(cell.top, layoutKey, column);
                                if ((topCell != null) && !topCell.isEmpty()) {
                                    Pair<Identifiable, LayoutCell> p = createHorizDivider(topCell, cell, layoutKey, column);
                                    if (p != null) {
                                        views.add(p.first);

                                        colCells_.put(p.second.getUuid(), p.second);
                                    }
                                }
                            }
                        }
                    }

                    // Divider views join viewsByUuid only here; their cells were already put into
                    // the column maps above.
                    for (Identifiable v : views) {
                        viewsByUuid.put(v.getUuid(), v);
                    }
                }
            }
        }
    }

    /**
     * Removes views whose UUID no committed cell in any layout carries. This includes dividers
     * from the previous rebuild, whose cells copyWorkingToCommitted has already replaced.
     */
    private void pruneViews() {
        synchronized (lock) {
            for (final Iterator<Map.Entry<UUID, Identifiable>> it = viewsByUuid.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<UUID, Identifiable> e = it.next();
                final boolean isInView = hasCommittedCell(e.getKey());

                if (!isInView) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Detaches all children and forgets the container; reset runs it through ThreadUtils.runSafe.
     */
    private void releaseAll() {
        synchronized (lock) {
            if (container != null) {
                container.removeAllViews();
            }
            container = null;
        }
    }

    /**
     * A null UUID returns null, so link fields that are unset can be passed straight in.
     */
    private Identifiable findView(@NonNull UUID uuid) {
        if (uuid != null) {
            synchronized (lock) {
                return viewsByUuid.get(uuid);
            }
        }

        return null;
    }

    /**
     * Visits each committed cell of one column and hands the visitor the view registered under
     * that cell's UUID, which may be null. Returns true when a visitor returned true and stopped
     * the walk.
     */
    public boolean forEachView(@NonNull String layout, final int column, @NonNull ViewVisitor visitor) {
        if ((layout != null) && (visitor != null)) {
            return forEachCommittedCell(layout, column, c -> {
                final Identifiable v = findView(c.getUuid());

                return visitor.visit(v);
            });
        }

        return false;
    }

    /**
     * Applies stored settings to a registered view, then sets its UUID again, so the view keeps
     * the UUID it is registered under even if the JSON carries another.
     */
    private void updateView(@NonNull UUID uuid, JSONObject viewJson) {
        if ((uuid != null) && (viewJson != null)) {
            synchronized (lock) {
                Identifiable v = findView(uuid);

                if (v != null) {
                    v.fromJson(viewJson);
                    v.setUuid(uuid);
                }
            }
        }
    }

    /**
     * Turns cell links into ConstraintLayout constraints, starting from the container's current
     * constraint set. A missing neighbor gives id 0, which is ConstraintSet.PARENT_ID, so that
     * side attaches to the container. For example, a cell whose left link names a view with id 7
     * and whose alignLeft is false gets LEFT connected to 7's RIGHT. Row members, whose top and
     * bottom name the head with both align flags set, get TOP to TOP and BOTTOM to BOTTOM and so
     * share the head's height.
     */
    private void applyConstraints(Map<UUID, LayoutCell> layoutCells) {
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(container);

        for (final LayoutCell cell : layoutCells.values()) {
            if (null != cell) {
                final Identifiable v = findView(cell.getUuid());

                if (v != null) {
                    final int viewId = v.getId();
                    final int leftId = getViewId(cell.left);
                    final int rightId = getViewId(cell.right);
                    final int topId = getViewId(cell.top);
                    final int bottomId = getViewId(cell.bottom);

                    // Links
                    constraintSet.connect(viewId, ConstraintSet.LEFT, leftId, mirrorSide(leftId, ConstraintSet.LEFT, cell.alignLeft));
                    constraintSet.connect(viewId, ConstraintSet.RIGHT, rightId, mirrorSide(rightId, ConstraintSet.RIGHT, cell.alignRight));
                    constraintSet.connect(viewId, ConstraintSet.TOP, topId, mirrorSide(topId, ConstraintSet.TOP, cell.alignTop));
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, bottomId, mirrorSide(bottomId, ConstraintSet.BOTTOM, cell.alignBottom));

                }
            }
        }

        constraintSet.applyTo(container);
    }

    /**
     * Chooses the target side. It uses the same side when connecting to the parent or when the
     * align flag asks for edge alignment. Otherwise it uses the opposite side, so the views sit
     * next to each other: LEFT pairs with RIGHT and TOP with BOTTOM, in both directions.
     */
    private int mirrorSide(int toId, int side, boolean ss) {
        return ((0 == toId) || ss) ? side : ((ConstraintSet.LEFT == side) ? ConstraintSet.RIGHT : ((ConstraintSet.RIGHT == side) ? ConstraintSet.LEFT : ((ConstraintSet.TOP == side) ? ConstraintSet.BOTTOM : ((ConstraintSet.BOTTOM == side) ? ConstraintSet.TOP : side))));
    }

    /**
     * Returns 0 for a null or unregistered UUID, which matches ConstraintSet.PARENT_ID.
     */
    private int getViewId(@NonNull UUID uuid) {
        final Identifiable v = findView(uuid);

        return (v != null) ? v.getId() : 0;
    }

    /**
     * Builds a view for viewType from the bound activity, or from the inflater and container, so
     * it returns null before attach or after reset. Meters and speedometers get 0-by-0 layout
     * params, which means match constraints, with a vertical weight of 1 for meters and 3 for
     * speedometers; in a weighted vertical chain holding one of each, the speedometer takes three
     * quarters of the height. Types not listed give null.
     */
    private Identifiable createView(@NonNull Identifiable.ViewType viewType) {
        Identifiable result = null;

        synchronized (lock) {
            switch (viewType) {
                case Meter:
                    if (null != activity) {
                        final MeterView view = new MeterView(activity);
                        final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);

                        layoutParams.constrainedWidth = false;
                        layoutParams.constrainedHeight = false;
                        layoutParams.horizontalWeight = 1;
                        layoutParams.verticalWeight = 1;

                        view.setLayoutParams(layoutParams);
                        view.setWeightHoriz(1);
                        view.setWeightVert(1);

                        result = view;
                    }
                    break;

                case DividerVert:
                    if (null != inflater) {
                        if (null != container) {
                            // Inflated with attachToRoot false, so displayLayoutAnimated decides
                            // when it is added. Both divider types get a translation Z of 1 so
                            // they draw above neighboring cells.
                            result = (Identifiable) inflater.inflate(R.layout.divider_vert, container, false);

                            ((View) result).setTranslationZ(1);
                        }
                    }
                    break;

                case DividerHoriz:
                    if (null != inflater) {
                        if (null != container) {
                            result = (Identifiable) inflater.inflate(R.layout.divider_horiz, container, false);

                            ((View) result).setTranslationZ(1);
                        }
                    }
                    break;

                case Speedo:
                    if (null != activity) {
                        final SpeedometerView view = new SpeedometerView(activity);
                        final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);

                        layoutParams.constrainedWidth = false;
                        layoutParams.constrainedHeight = false;
                        layoutParams.horizontalWeight = 1;
                        layoutParams.verticalWeight = 3;

                        view.setLayoutParams(layoutParams);
                        view.setWeightHoriz(1);
                        view.setWeightVert(3);

                        result = view;
                    }
                    break;

                case RecButton:
                    if (null != inflater) {
                        if (null != container) {
                            result = (Identifiable) inflater.inflate(R.layout.gps_button, container, false);

                            result.setWeightHoriz(0.6f);
                            result.setWeightVert(1);
                        }
                    }
                    break;
            }
        }

        // Every view needs an id for constraints and findViewById, and a UUID for its key in
        // viewsByUuid. Both are filled in only when missing, so ids from inflated layouts are
        // kept.
        if (result != null) {
            if (result.getId() == View.NO_ID) {
                result.setId(View.generateViewId());
            }

            if (null == result.getUuid()) {
                result.setUuid(Identifiable.newUuid());
            }
        }

        return result;
    }

    /**
     * Stores a cell in one of the grids and registers its view. A missing layout key is created
     * with a single empty column, and the column is resolved with CollectionUtils.getClamped. The
     * view then takes the layout as its config and the cell's UUID as its own, so its viewsByUuid
     * key matches the cell. Views without a UUID are rejected.
     */
    private void putCell(Map<String, List<Map<UUID, LayoutCell>>> container, Identifiable view, LayoutCell cell, @NonNull String layout, final int column) {
        if ((view != null) && (cell != null) && (layout != null)) {
            synchronized (lock) {
                if (view.getUuid() != null) {
                    if (!container.containsKey(layout)) {
                        container.put(layout, new ArrayList<>());
                    }

                    final List<Map<UUID, LayoutCell>> layoutCellsList = container.get(layout);

                    if (layoutCellsList != null) {
                        if (layoutCellsList.isEmpty()) {
                            layoutCellsList.add(new HashMap<>());
                        }

                        final Map<UUID, LayoutCell> layoutCells = CollectionUtils.getClamped(layoutCellsList, column);

                        if (layoutCells != null) {
                            layoutCells.put(cell.getUuid(), cell);

                            // Update view
                            view.setConfig(layout);
                            view.setUuid(cell.getUuid());

                            viewsByUuid.put(view.getUuid(), view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks a UUID up in one column of the committed grid; returns null for a null UUID or an
     * unknown layout.
     */
    private LayoutCell findCommittedCell(@NonNull UUID uuid, @NonNull String layout, final int column) {
        synchronized (lock) {
            return lookupCell(committedCells, uuid, layout, column);
        }
    }

    /**
     * Same lookup in the working grid.
     */
    private LayoutCell findWorkingCell(@NonNull UUID uuid, @NonNull String layout, final int column) {
        synchronized (lock) {
            return lookupCell(workingCells, uuid, layout, column);
        }
    }

    /**
     * Shared lookup for both grids; the AtomicReference only holds the result.
     */
    private LayoutCell lookupCell(Map<String, List<Map<UUID, LayoutCell>>> container, UUID uuid, String layout, int column) {
        final AtomicReference<LayoutCell> result = new AtomicReference<>();

        if ((uuid != null) && (container != null) && (layout != null)) {
            final Map<UUID, LayoutCell> layoutCells = CollectionUtils.getClamped(container.get(layout), column);

            if (layoutCells != null) {
                result.set(layoutCells.get(uuid));
            }
        }

        return result.get();
    }

    /**
     * True when any column of any committed layout holds the UUID.
     */
    private boolean hasCommittedCell(UUID uuid) {
        boolean result = false;

        if (uuid != null) {
            synchronized (lock) {
                for (final String layout : committedCells.keySet()) {
                    if (isInCommitted(layout, uuid)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Head of the row containing leaf, in the committed grid.
     */
    private LayoutCell findCommittedHead(@NonNull LayoutCell leaf, @NonNull String layout, final int column) {
        synchronized (lock) {
            return findChainHead(committedCells, leaf, layout, column);
        }
    }

    /**
     * Head of the row containing leaf, in the working grid.
     */
    private LayoutCell findWorkingHead(@NonNull LayoutCell leaf, @NonNull String layout, final int column) {
        synchronized (lock) {
            return findChainHead(workingCells, leaf, layout, column);
        }
    }

    /**
     * Follows left links until the next one is missing from the column; that last cell is the
     * row's head. Returns null only for a null leaf.
     */
    private LayoutCell findChainHead(Map<String, List<Map<UUID, LayoutCell>>> container, LayoutCell leaf, @NonNull String layout, final int column) {
        LayoutCell current = leaf;

        while (current != null) {
            final LayoutCell prev = lookupCell(container, current.left, layout, column);

            if (prev != null) {
                current = prev;
            } else {
                return current;
            }
        }

        return current;
    }

    /**
     * Walks a row from left in both directions at once and calls p on every cell except right. The
     * predicate's result is ignored, so the walk always covers the whole row. The start cell is
     * passed to p twice unless it equals right.
     */
    private void forEachChainCell(@NonNull String layout, final int column, LayoutCell left, LayoutCell right, CellPredicate p) {
        LayoutCell upperCell = left;
        LayoutCell lowerCell = left;

        while ((upperCell != null) || (lowerCell != null)) {
            if (upperCell != null) {
                if (!upperCell.equals(right)) {
                    p.test(upperCell);
                }

                upperCell = findWorkingCell(upperCell.left, layout, column);
            }

            if (lowerCell != null) {
                if (!lowerCell.equals(right)) {
                    p.test(lowerCell);
                }

                lowerCell = findWorkingCell(lowerCell.right, layout, column);
            }
        }
    }

    /**
     * Makes every cell of the row, in the committed grid, hold the head's UUID in top and bottom
     * with both align flags set. The head keeps its own links to other rows. Example: row A-B-C
     * with head A gives B and C top = bottom = A.
     */
    private void alignCommittedChain(LayoutCell cell, @NonNull String layout, final int column) {
        final LayoutCell maxHead = findCommittedHead(cell, layout, column);

        if (maxHead != null) {
            LayoutCell upperCell = cell;
            LayoutCell lowerCell = cell;

            while ((upperCell != null) || (lowerCell != null)) {
                if (upperCell != null) {
                    if (!upperCell.equals(maxHead)) {
                        upperCell.top = maxHead.getUuid();
                        upperCell.bottom = maxHead.getUuid();
                        upperCell.alignTop = true;
                        upperCell.alignBottom = true;
                    }

                    upperCell = findCommittedCell(upperCell.left, layout, column);
                }

                if (lowerCell != null) {
                    if (!lowerCell.equals(maxHead)) {
                        lowerCell.top = maxHead.getUuid();
                        lowerCell.bottom = maxHead.getUuid();
                        lowerCell.alignTop = true;
                        lowerCell.alignBottom = true;
                    }

                    lowerCell = findCommittedCell(lowerCell.right, layout, column);
                }
            }
        }
    }

    /**
     * Same alignment on the working grid.
     */
    private void alignWorkingChain(LayoutCell cell, @NonNull String layout, final int column) {
        final LayoutCell maxHead = findWorkingHead(cell, layout, column);

        if (maxHead != null) {
            LayoutCell upperCell = cell;
            LayoutCell lowerCell = cell;

            while ((upperCell != null) || (lowerCell != null)) {
                if (upperCell != null) {
                    if (!upperCell.equals(maxHead)) {
                        upperCell.top = maxHead.getUuid();
                        upperCell.bottom = maxHead.getUuid();
                        upperCell.alignTop = true;
                        upperCell.alignBottom = true;
                    }

                    upperCell = findWorkingCell(upperCell.left, layout, column);
                }

                if (lowerCell != null) {
                    if (!lowerCell.equals(maxHead)) {
                        lowerCell.top = maxHead.getUuid();
                        lowerCell.bottom = maxHead.getUuid();
                        lowerCell.alignTop = true;
                        lowerCell.alignBottom = true;
                    }

                    lowerCell = findWorkingCell(lowerCell.right, layout, column);
                }
            }
        }
    }

    /**
     * Aligns every row in every working column. Both copy methods call it, so the grids are
     * aligned after each copy.
     */
    private void normalizeWorking() {
        synchronized (lock) {
            for (final String layout : workingCells.keySet()) {
                final List<Map<UUID, LayoutCell>> cells = workingCells.get(layout);

                if (cells != null) {
                    for (int column = 0; column < cells.size(); column++) {
                        final Map<UUID, LayoutCell> colCells_ = cells.get(column);

                        for (LayoutCell cell : colCells_.values()) {
                            // Vertical
                            alignWorkingChain(cell, layout, column);
                        }
                    }
                }
            }
        }
    }

    /**
     * Normalizes the working grid, then replaces the whole committed grid with cells built by the
     * LayoutCell copy constructor, so the two grids do not share cell objects. Layout keys absent
     * from the working grid disappear from the committed one.
     */
    private void copyWorkingToCommitted() {
        synchronized (lock) {
            normalizeWorking();
            committedCells.clear();

            for (String layout : workingCells.keySet()) {
                List<Map<UUID, LayoutCell>> column = workingCells.get(layout);

                if (column != null) {
                    List<Map<UUID, LayoutCell>> columnCopy = new ArrayList<>();

                    for (Map<UUID, LayoutCell> cellMap : column) {
                        Map<UUID, LayoutCell> cellMapCopy = new HashMap<>();

                        for (LayoutCell cell : cellMap.values()) {
                            if (cell != null) {
                                final LayoutCell cellCopy = new LayoutCell(cell);
                                cellMapCopy.put(cellCopy.getUuid(), cellCopy);
                            }
                        }
                        columnCopy.add(cellMapCopy);
                    }

                    committedCells.put(layout, columnCopy);
                }
            }
        }
    }

    /**
     * Reverse copy. It discards the working grid first, so unpublished working edits are lost.
     */
    private void copyCommittedToWorking() {
        synchronized (lock) {
            workingCells.clear();

            for (String layout : committedCells.keySet()) {
                List<Map<UUID, LayoutCell>> column = committedCells.get(layout);

                if (column != null) {
                    List<Map<UUID, LayoutCell>> columnCopy = new ArrayList<>();

                    for (Map<UUID, LayoutCell> cellMap : column) {
                        Map<UUID, LayoutCell> cellMapCopy = new HashMap<>();

                        for (LayoutCell cell : cellMap.values()) {
                            if (cell != null) {
                                final LayoutCell cellCopy = new LayoutCell(cell);
                                cellMapCopy.put(cellCopy.getUuid(), cellCopy);
                            }
                        }
                        columnCopy.add(cellMapCopy);
                    }

                    workingCells.put(layout, columnCopy);
                }
            }

            normalizeWorking();
        }
    }

    /**
     * True when any column of the committed layout holds uuid.
     */
    private boolean isInCommitted(@NonNull String layout, @NonNull UUID uuid) {
        boolean result = false;

        if (layout != null && uuid != null) {
            synchronized (lock) {
                final List<Map<UUID, LayoutCell>> cells = committedCells.get(layout);

                if (cells != null) {
                    for (final Map<UUID, LayoutCell> cellMap : cells) {
                        if (cellMap.get(uuid) != null) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * True when any column of the working layout holds uuid; loadLayoutElements uses it to skip
     * cells already loaded.
     */
    private boolean isInWorking(@NonNull String layout, @NonNull UUID uuid) {
        boolean result = false;

        if (layout != null && uuid != null) {
            synchronized (lock) {
                final List<Map<UUID, LayoutCell>> cells = workingCells.get(layout);

                if (cells != null) {
                    for (final Map<UUID, LayoutCell> cellMap : cells) {
                        if (cellMap.get(uuid) != null) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A cell is a head when walking left from it ends at itself, that is, when it has no left
     * neighbor in the column.
     */
    private boolean isHeadOf(LayoutCell topCell, @NonNull String layout, final int column) {
        if (topCell != null) {
            return topCell.equals(findWorkingHead(topCell, layout, column));
        }

        return false;
    }

    /**
     * Head of the bottom row in the working column.
     */
    private LayoutCell findLastCell(@NonNull String layout, final int column) {
        synchronized (lock) {
            return findEdgeCell(workingCells, layout, column, true);
        }
    }

    /**
     * Head of the top row in the working column.
     */
    private LayoutCell findFirstCell(@NonNull String layout, final int column) {
        synchronized (lock) {
            return findEdgeCell(workingCells, layout, column, false);
        }
    }

    /**
     * Starts from the first or last cell the column map yields and walks bottom links (when last
     * is true) or top links until the next UUID is missing, then returns that cell's row head.
     * Non-head cells point top and bottom at their head, so a start inside a row still reaches the
     * head and continues along the chain.
     */
    private LayoutCell findEdgeCell(Map<String, List<Map<UUID, LayoutCell>>> container, @NonNull String layout, final int column, boolean last) {
        if ((container != null) && (layout != null)) {
            final Map<UUID, LayoutCell> layoutCells = CollectionUtils.getClamped(container.get(layout), column);

            if (layoutCells != null) {
                LayoutCell result = null;

                List<LayoutCell> layoutCells_ = new ArrayList<>(layoutCells.values());
                result = last ? CollectionUtils.lastOfList(layoutCells_) : CollectionUtils.firstOfList(layoutCells_);

                // Walk to the end of the vertical chain
                while (result != null) {
                    final LayoutCell prevCell = lookupCell(container, last ? result.bottom : result.top, layout, column);

                    if (prevCell != null) {
                        result = prevCell;
                    } else {
                        break;
                    }
                }

                return findChainHead(container, result, layout, column);
            }
        }

        return null;
    }

    /**
     * Visits the non-null cells of one column in map order under the lock and stops at the first
     * one for which p returns true; returns whether that happened.
     */
    private boolean forEachCell(Map<String, List<Map<UUID, LayoutCell>>> container, @NonNull String layout, final int column, @NonNull CellPredicate p) {
        boolean result = false;

        if ((container != null) && (layout != null) && (p != null)) {
            synchronized (lock) {
                final Map<UUID, LayoutCell> layoutCells = CollectionUtils.getClamped(container.get(layout), column);

                if (layoutCells != null) {
                    for (final LayoutCell cell : layoutCells.values()) {
                        if ((cell != null) && p.test(cell)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Committed-grid form of forEachCell, used by forEachView and the finders.
     */
    private boolean forEachCommittedCell(@NonNull String layout, final int column, @NonNull CellPredicate p) {
        synchronized (lock) {
            return forEachCell(committedCells, layout, column, p);
        }
    }

    /**
     * Returns the first committed cell with neither a top nor a left link, which in a consistent
     * column is the head of the top row; collectVisibleViews starts its walk there.
     */
    private LayoutCell findOrphanCell(@NonNull String layout, final int column) {
        final AtomicReference<LayoutCell> result = new AtomicReference<>();

        forEachCommittedCell(layout, column, cell -> {
            if ((cell.top == null) && (cell.left == null)) {
                result.set(cell);

                return true;
            }

            return false;
        });

        return result.get();
    }

    /**
     * True when both cells lead to the same head in the committed grid, meaning they share a row.
     */
    private boolean sameHead(LayoutCell leftCell, LayoutCell rightCell, @NonNull String layout, final int column) {
        LayoutCell leftHead = findCommittedHead(leftCell, layout, column);
        LayoutCell rightHead = findCommittedHead(rightCell, layout, column);

        return (leftHead != null) && leftHead.equals(rightHead);
    }

    /**
     * Links newCell into oldCell's row, to its right when verticalForward is true and to its left
     * otherwise, and registers newView for it. Placing a cell left of the head makes the new cell
     * the head: it takes over the head's top and bottom, the rows above and below are relinked to
     * it, and the old head and every cell right of it point at it. Otherwise newCell just copies
     * oldCell's top and bottom, which name the head.
     */
    private boolean moveCell(@NonNull String layout, final int column, @NonNull UUID uuid, boolean verticalForward, LayoutCell newCell, Identifiable newView) {
        boolean result = false;

        if ((layout != null) && (uuid != null)) {
            synchronized (lock) {
                final LayoutCell oldCell = lookupCell(workingCells, uuid, layout, column);

                if ((oldCell != null) && (newCell != null) && (newView != null)) {
                    if (isHeadOf(oldCell, layout, column)) {
                        // Links are cleared first because moveCellInLayout passes a cell that
                        // still carries links from its old place.
                        newCell.clearLinks();

                        if (verticalForward) {
                            newCell.top = oldCell.getUuid();
                            newCell.bottom = oldCell.getUuid();
                        } else {
                            final LayoutCell oldCellUpper = lookupCell(workingCells, oldCell.top, layout, column);
                            final LayoutCell oldCellLower = lookupCell(workingCells, oldCell.bottom, layout, column);

                            if (oldCellUpper != null) {
                                oldCellUpper.bottom = newCell.getUuid();
                            }

                            if (oldCellLower != null) {
                                oldCellLower.top = newCell.getUuid();
                            }

                            newCell.top = oldCell.top;
                            newCell.bottom = oldCell.bottom;

                            // Previous cells
                            LayoutCell cell = oldCell;
                            do {
                                cell.top = newCell.getUuid();
                                cell.bottom = newCell.getUuid();

                                cell = lookupCell(workingCells, cell.right, layout, column);
                            } while (cell != null);
                        }
                    } else {
                        newCell.clearLinks();

                        newCell.top = oldCell.top;
                        newCell.bottom = oldCell.bottom;
                    }

                    // The cell on the far side, right when moving forward and left otherwise, is
                    // spliced to newCell so the row stays one list; inserting N right of A in row
                    // A-B gives A-N-B.
                    final LayoutCell neighbor2Cell = lookupCell(workingCells, verticalForward ? oldCell.right : oldCell.left, layout, column);

                    if (neighbor2Cell != null) {
                        if (verticalForward) {
                            neighbor2Cell.left = newCell.getUuid();

                            newCell.right = neighbor2Cell.getUuid();
                        } else {
                            neighbor2Cell.right = newCell.getUuid();

                            newCell.left = neighbor2Cell.getUuid();
                        }
                    }

                    if (verticalForward) {
                        oldCell.right = newCell.getUuid();
                        newCell.left = oldCell.getUuid();
                    } else {
                        oldCell.left = newCell.getUuid();
                        newCell.right = oldCell.getUuid();
                    }

                    // Commit
                    register(newView, newCell, layout, column);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Inserts a new element of viewType as its own row directly below (verticalForward) or above
     * the row holding uuid. The neighboring row's head is looked up before the head's links
     * change, because afterwards they would already name the new cell. Example: with head A above
     * head C and a new row below A, A.bottom and C.top become N, N.top becomes A and N.bottom
     * becomes C.
     */
    private boolean moveView(@NonNull String layout, final int column, @NonNull UUID uuid, @NonNull Identifiable.ViewType viewType, boolean verticalForward) {
        boolean result = false;

        if ((layout != null) && (uuid != null) && (viewType != null)) {
            synchronized (lock) {
                final LayoutCell headCell = findWorkingHead(findWorkingCell(uuid, layout, column), layout, column);

                if (null != headCell) {
                    final LayoutCell newCell = new LayoutCell(viewType);
                    final Identifiable view = createView(viewType);

                    if (null != view) {
                        final LayoutCell neighborHeadCell = findWorkingHead(findWorkingCell(verticalForward ? headCell.bottom : headCell.top, layout, column), layout, column);

                        if (verticalForward) {
                            headCell.bottom = newCell.getUuid();
                            newCell.top = headCell.getUuid();
                        } else {
                            headCell.top = newCell.getUuid();
                            newCell.bottom = headCell.getUuid();
                        }

                        if (neighborHeadCell != null) {
                            if (verticalForward) {
                                neighborHeadCell.top = newCell.getUuid();
                                newCell.bottom = neighborHeadCell.getUuid();
                            } else {
                                neighborHeadCell.bottom = newCell.getUuid();
                                newCell.top = neighborHeadCell.getUuid();
                            }
                        }

                        register(view, newCell, layout, column);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates a horizontal divider cell between two rows, only when both cells are non-empty and
     * belong to different rows; linkDividerCells then inserts it into the vertical chain between
     * the two heads.
     */
    private Pair<Identifiable, LayoutCell> createHorizDivider(LayoutCell topCell, LayoutCell bottomCell, @NonNull String layout, final int column) {
        Pair<Identifiable, LayoutCell> result = null;

        if ((topCell != null) && (bottomCell != null) && !topCell.isEmpty() && !bottomCell.isEmpty()) {
            if (!sameHead(topCell, bottomCell, layout, column)) {
                final Identifiable v = createView(Identifiable.ViewType.DividerHoriz);

                if (v != null) {
                    v.setConfig(layout);

                    final LayoutCell cell = new LayoutCell(v);

                    result = new Pair<Identifiable, LayoutCell>(v, cell);

                    // Link all cells to top and bottom
                    // Top cells will be bound to the maximum head cell, if possible
                    linkDividerCells(topCell, bottomCell, cell, layout, column);
                }
            }
        }

        return result;
    }

    /**
     * Places dividerCell between topCell's row and bottomCell's row in the committed grid. The
     * upper head's bottom and the lower head's top then name the divider, which links back to both
     * heads. Cells of each row are pointed at their head again, with align flags set, by walking
     * left and right from the given cell. Example: heads A over C give A.bottom = D, D.top = A,
     * D.bottom = C and C.top = D.
     */
    private void linkDividerCells(LayoutCell topCell, LayoutCell bottomCell, LayoutCell dividerCell, @NonNull String layout, final int column) {
        final UUID dividerId = dividerCell.getUuid();

        // Top
        {
            final LayoutCell topMaxHead = findCommittedHead(topCell, layout, column);

            if (topMaxHead != null) {
                dividerCell.top = topMaxHead.getUuid();
                topMaxHead.bottom = dividerId;
            }

            // Cells within top column to the left
            {
                LayoutCell lt = topCell;

                do {
                    if (lt != null) {
                        if (!lt.equals(topMaxHead)) {
                            if (topMaxHead != null) {
                                lt.bottom = topMaxHead.getUuid();
                                lt.top = topMaxHead.getUuid();

                                lt.alignBottom = true;
                                lt.alignTop = true;
                            } else {
                                lt.bottom = dividerId;
                                lt.alignBottom = false;
                            }
                        }

                        lt = findCommittedCell(lt.left, layout, column);
                    }
                } while (lt != null);
            }

            // Cells within top column to the right
            {
                LayoutCell gt = topCell;

                do {
                    if (gt != null) {
                        if (!gt.equals(topMaxHead)) {
                            if (topMaxHead != null) {
                                gt.bottom = topMaxHead.getUuid();
                                gt.top = topMaxHead.getUuid();

                                gt.alignBottom = true;
                                gt.alignTop = true;
                            } else {
                                gt.bottom = dividerId;
                                gt.alignBottom = false;
                            }
                        }

                        gt = findCommittedCell(gt.right, layout, column);
                    }
                } while (gt != null);
            }
        }

        // Bottom
        {
            final LayoutCell bottomMaxHead = findCommittedHead(bottomCell, layout, column);

            if (bottomMaxHead != null) {
                dividerCell.bottom = bottomMaxHead.getUuid();
                bottomMaxHead.top = dividerId;
            }

            // Cells within bottom column to the left
            {
                LayoutCell lt = bottomCell;
                do {
                    if (lt != null) {
                        if (!lt.equals(bottomMaxHead)) {
                            if (bottomMaxHead != null) {
                                lt.top = bottomMaxHead.getUuid();
                                lt.bottom = bottomMaxHead.getUuid();

                                lt.alignTop = true;
                                lt.alignBottom = true;
                            } else {
                                lt.top = dividerId;
                                lt.alignTop = false;
                            }
                        }

                        lt = findCommittedCell(lt.left, layout, column);
                    }
                } while (lt != null);
            }

            // Cells within bottom column to the right
            {
                LayoutCell gt = bottomCell;
                do {
                    if (gt != null) {
                        if (!gt.equals(bottomMaxHead)) {
                            if (bottomMaxHead != null) {
                                gt.top = bottomMaxHead.getUuid();
                                gt.bottom = bottomMaxHead.getUuid();

                                gt.alignTop = true;
                                gt.alignBottom = true;
                            } else {
                                gt.top = dividerId;
                                gt.alignTop = false;
                            }
                        }

                        gt = findCommittedCell(gt.right, layout, column);
                    }
                } while (gt != null);
            }
        }
    }

    /**
     * Adds a cell and its view to the working grid. The change reaches the screen only after the
     * grid is published and rebuilt.
     */
    private void register(Identifiable view, LayoutCell cell, @NonNull String layout, final int column) {
        synchronized (lock) {
            putCell(workingCells, view, cell, layout, column);
        }
    }

    /**
     * Builds a vertical divider cell between leftCell and cell that spans the left cell's row: its
     * top and bottom name that row's head, with alignment on. The divider is not spliced into the
     * row's left and right links. Through applyConstraints, its left side meets leftCell's right
     * edge and its right side meets cell's left edge.
     */
    private Pair<Identifiable, LayoutCell> createVertDivider(LayoutCell leftCell, LayoutCell cell, @NonNull String layout, final int column) {
        Pair<Identifiable, LayoutCell> result = null;

        if ((leftCell != null) && (cell != null) && !leftCell.isEmpty() && !cell.isEmpty()) {
            final Identifiable v = createView(Identifiable.ViewType.DividerVert);

            if (v != null) {
                v.setConfig(layout);

                final LayoutCell divCell = new LayoutCell(v);

                divCell.left = leftCell.getUuid();
                divCell.right = cell.getUuid();

                final LayoutCell leftMaxHead = findCommittedHead(leftCell, layout, column);

                if (leftMaxHead != null) {
                    divCell.top = leftMaxHead.getUuid();
                    divCell.bottom = leftMaxHead.getUuid();
                    divCell.alignBottom = true;
                    divCell.alignTop = true;
                }

                result = new Pair<Identifiable, LayoutCell>(v, divCell);
            }
        }

        return result;
    }

    /**
     * Builds a cell from JSON: the "type" name picks the view type and loadJson fills in the rest.
     * Without a "type" the result is null and the entry is skipped.
     */
    private LayoutCell createCellFromJson(JSONObject jsonObject) {
        LayoutCell cell = null;

        final String typeStr = JsonHelper.getStringOr(jsonObject, "type", null);

        if (null != typeStr) {
            final Identifiable.ViewType type = Identifiable.ViewType.fromName(typeStr);

            cell = new LayoutCell(type);
        }

        if (cell != null) {
            cell.loadJson(jsonObject);
        }

        return cell;
    }

    /**
     * Builds a view of the JSON's type and applies its settings; returns null when the type is
     * missing or createView cannot build the view yet.
     */
    private Identifiable createViewFromJson(JSONObject jsonObject) {
        Identifiable view = null;

        final String typeStr = JsonHelper.getStringOr(jsonObject, "type", null);

        if (null != typeStr) {
            final Identifiable.ViewType viewType = Identifiable.ViewType.fromName(typeStr);

            view = createView(viewType);
        }

        if (view != null) {
            view.fromJson(jsonObject);
        }

        return view;
    }

    /**
     * True if any view in the committed column is a GpsButtonLayout.
     */
    public boolean hasGpsButton(String layout, final int column) {
        final AtomicBoolean result = new AtomicBoolean(false);

        forEachView(layout, column, v -> {
            if (v instanceof GpsButtonLayout) {
                result.set(true);

                return true;
            }

            return false;
        });

        return result.get();
    }

    /**
     * True as soon as one view in the column has been laid out at least once.
     */
    public boolean isViewLaidOut(@NonNull String layout, final int column) {
        final AtomicBoolean isLaidOut = new AtomicBoolean(false);

        forEachView(layout, column, v -> {
            if ((v instanceof View) && ((View) v).isLaidOut()) {
                isLaidOut.set(true);

                return true;
            }

            return false;
        });

        return isLaidOut.get();
    }

    /**
     * Passes the lock flag to every registered view in the column, skipping cells that have no
     * view.
     */
    public void setViewsLocked(@NonNull String layout, final int column, boolean isLocked) {
        forEachView(layout, column, v -> {
            if (v != null) {
                v.setLocked(isLocked);
            }

            return false;
        });
    }

    public ScreenMode getMode() {
        return mode;
    }
}
