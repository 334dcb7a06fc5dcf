/*
 * Round-trips a nested MRGSMap through MRGSArchive's encode and decode and checks equality, that
 * an Integer stays an Integer, and that the inner MRGSList keeps its type. Bytes that are not an
 * archive, and null, decode to null instead of throwing.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSArchiveTest {

    @Test
    public void nestedMapComesBackWithItsTypes() {
        MRGSList<Object> list = new MRGSList<>();
        list.add("a");
        list.add(new MRGSMap("n", 2L));
        // 1700000000 fits in an int, so it is boxed as Integer; the check below shows decoding
        // keeps that type.
        MRGSMap user = new MRGSMap("userId", "42").addObject("loginTime", 1700000000);
        MRGSMap info = new MRGSMap("user", user).addObject("list", list);

        byte[] data = MRGSArchive.archiveWithObject(info).encodeObject();
        Object restored = MRGSArchive.archiveWithData(data).decodeObject();

        assertTrue(restored instanceof MRGSMap);
        assertEquals(info, restored);
        MRGSMap restoredUser = (MRGSMap) ((MRGSMap) restored).get("user");
        assertTrue(restoredUser.get("loginTime") instanceof Integer);
        assertTrue(((MRGSMap) restored).get("list") instanceof MRGSList);
        assertNull(MRGSArchive.unarchiveObjectWithData(new byte[]{1, 2, 3}));
        assertNull(MRGSArchive.unarchiveObjectWithData(null));
    }
}
