package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorvero.urbanbiker.ui.Speedometer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Rules the meter layout rests on: UUID remapping of imported layouts, the speedo's scale and saved state. */
@RunWith(RobolectricTestRunner.class)
public class MeterLayoutRulesTest {
    @Test
    public void remapGivesLinkedCellsTheSameNewUuid() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        JSONObject first = new JSONObject().put("uuid", a.toString()).put("right", b.toString());
        JSONObject second = new JSONObject().put("uuid", b.toString()).put("left", a.toString());
        Map<UUID, UUID> map = new HashMap<>();
        LayoutCell.remapUuid(first, map);
        LayoutCell.remapUuid(second, map);
        assertNotEquals(a.toString(), first.getString("uuid"));
        assertEquals(first.getString("right"), second.getString("uuid"));
        assertEquals(second.getString("left"), first.getString("uuid"));
    }

    @Test
    public void speedoStepsAndSettingsRoundTrip() {
        assertEquals(7.0, Speedometer.getNiceStep(7.4), 0);
        assertEquals(45.0, Speedometer.getNiceStep(43.0), 0);
        Speedometer speedo = new Speedometer(null);
        speedo.cycleDisplayMode();
        assertTrue(speedo.isScaleShown());
        assertFalse(speedo.isValueShown());
        speedo.toggleIndicatorNeedle();
        speedo.setSpeedLimit(null, 20);
        Speedometer other = new Speedometer(null);
        assertTrue(other.loadState(speedo.saveState(new JSONObject())));
        assertFalse(other.isValueShown());
        assertFalse(other.isIndicatorNeedleEnabled());
        assertEquals(20, other.getSpeedLimit(), 0);
    }
}
