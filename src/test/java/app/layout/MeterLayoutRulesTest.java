/*
 * Checks that remapping an imported layout's cell UUIDs keeps the links between cells consistent.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Rules the meter layout rests on: UUID remapping of imported layouts. */
@RunWith(RobolectricTestRunner.class)
public class MeterLayoutRulesTest {
    @Test
    public void remapGivesLinkedCellsTheSameNewUuid() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        JSONObject first = new JSONObject().put("uuid", a.toString()).put("right", b.toString());
        JSONObject second = new JSONObject().put("uuid", b.toString()).put("left", a.toString());
        // The map is shared across both calls. That lets b, first met as first's right link, get
        // the same new UUID when second's own uuid is remapped.
        Map<UUID, UUID> map = new HashMap<>();
        LayoutCell.remapUuid(first, map);
        LayoutCell.remapUuid(second, map);
        assertNotEquals(a.toString(), first.getString("uuid"));
        assertEquals(first.getString("right"), second.getString("uuid"));
        assertEquals(second.getString("left"), first.getString("uuid"));
    }
}
