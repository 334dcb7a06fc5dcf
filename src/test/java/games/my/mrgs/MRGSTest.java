/*
 * Checks MRGS's byte codec and form encoding. encode and decode round-trip under one key, empty
 * input included, and the three-argument decode returns null for another key, a changed last byte,
 * or three zero bytes. formatForHTTP flattens a nested map into bracketed keys that fromHTTP reads
 * back, and fromHTTP also reads parameters after a # fragment.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MRGSTest {

    private static final byte[] KEY = "key-one".getBytes(StandardCharsets.UTF_8);

    @Test
    public void decodeReturnsWhatEncodeWasGivenUnderTheSameKeyOnly() {
        byte[] data = "{\"userId\":\"42\"}".getBytes(StandardCharsets.UTF_8);

        byte[] encoded = MRGS.encode(data, KEY);

        assertArrayEquals(data, MRGS.decode(encoded, KEY));
        assertArrayEquals(new byte[0], MRGS.decode(MRGS.encode(new byte[0], KEY), KEY));
        assertNull(MRGS.decode(encoded, "key-two".getBytes(StandardCharsets.UTF_8), false));
        // One bit changed in the last byte has to be rejected, not decoded to altered bytes.
        encoded[encoded.length - 1] ^= 1;
        assertNull(MRGS.decode(encoded, KEY, false));
        assertNull(MRGS.decode(new byte[3], KEY, false));
    }

    @Test
    public void formatForHttpWritesNestedMapsAsBracketKeysThatFromHttpReadsBack() {
        // The value holds a space and an ampersand, so the round trip also covers escaping.
        MRGSMap params = new MRGSMap("client_id", "a b&c")
                .addObject("user", new MRGSMap("id", 7));

        String form = MRGS.formatForHTTP(params, null);
        Map<String, String> parsed = MRGS.fromHTTP("https://host/path?" + form);

        assertEquals(2, parsed.size());
        assertEquals("a b&c", parsed.get("client_id"));
        assertEquals("7", parsed.get("user[id]"));
        assertEquals("T", MRGS.fromHTTP("https://host/cb#access_token=T&expires_in=5").get("access_token"));
    }
}
