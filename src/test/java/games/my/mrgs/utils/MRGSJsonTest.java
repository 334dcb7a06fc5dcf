/*
 * Checks that MRGSJson turns JSON text into MRGSMap and MRGSList values of the expected Java types
 * and back into text that parses to equal collections. It also checks that text of the wrong kind,
 * or null, gives null rather than an exception.
 */
package games.my.mrgs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSJsonTest {

    @Test
    public void nestedMapsListsAndNumbersSurviveRoundTrip() {
        String json = "{\"action\":\"ServerData\",\"count\":7,\"time\":1700000000000,\"price\":1.5,"
                + "\"ok\":true,\"none\":null,\"client\":{\"banners\":[{\"id\":1},2,\"x\"]}}";

        MRGSMap map = MRGSJson.mapWithString(json);

        // 7 is expected as an Integer, but 1700000000000, which is beyond the int range, as a
        // Long; the equality checks depend on these exact boxed types.
        assertEquals(Integer.valueOf(7), map.get("count"));
        assertEquals(Long.valueOf(1700000000000L), map.get("time"));
        assertEquals(Double.valueOf(1.5), map.get("price"));
        assertEquals(Boolean.TRUE, map.get("ok"));
        // A JSON null must stay as a key with a null value rather than being dropped.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        MRGSList<?> banners = (MRGSList<?>) ((MRGSMap) map.get("client")).get("banners");
        assertEquals(Integer.valueOf(1), ((MRGSMap) banners.get(0)).get("id"));
        assertEquals(Integer.valueOf(2), banners.get(1));

        assertEquals(map, MRGSJson.mapWithString(MRGSJson.stringWithMap(map)));
        assertEquals(banners, MRGSJson.listWithString(MRGSJson.stringWithList(banners)));
    }

    @Test
    public void textThatIsNotTheExpectedJsonGivesNull() {
        assertNull(MRGSJson.mapWithString("not json"));
        assertNull(MRGSJson.mapWithString("[1,2]"));
        assertNull(MRGSJson.listWithString("{\"a\":1}"));
        assertNull(MRGSJson.mapWithString(null));
    }
}
