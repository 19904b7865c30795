/*
 * Encode writes each item as a one-byte tag, a two-byte little-endian length and then the value.
 * Decode reverses this and rejects malformed input as a whole. GetTlvItem picks an item by tag and
 * gives null when the tag is absent or the list is null.
 */
package com.daltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daltenix.Tlv.TlvItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TlvTest {
    private static TlvItem item(int tag, byte[] value) {
        TlvItem t = new TlvItem();
        t.Tag = tag;
        t.Value = value;
        return t;
    }

    @Test
    public void roundTripKeepsOrderTagsAndLongValues() {
        List<TlvItem> items = new ArrayList<TlvItem>();
        items.add(item(0x01, new byte[] {0x12}));
        items.add(item(0xF0, new byte[300]));
        items.add(item(0x05, new byte[] {1, 2, 3, 4, 5}));
        byte[] data = Tlv.Encode(items);
        // The first item takes four bytes: tag 0x01, length 1 as 01 00, and then the value 0x12.
        assertArrayEquals(new byte[] {0x01, 1, 0, 0x12}, java.util.Arrays.copyOf(data, 4));
        // The second item's tag is at index 4, so its length bytes sit at 5 and 6.
        assertEquals(0x2C, data[5] & 0xFF);      // 300 = 0x012C, little-endian
        assertEquals(1, data[6]);

        List<TlvItem> back = Tlv.Decode(data);
        assertEquals(3, back.size());
        assertEquals(0xF0, back.get(1).Tag);
        assertEquals(300, back.get(1).Value.length);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Tlv.GetTlvItem(back, 0x05).Value);
        assertNull(Tlv.GetTlvItem(back, 0x02));
        assertNull(Tlv.GetTlvItem(null, 0x01));
    }

    @Test
    public void malformedInputGivesNull() {
        assertNull(Tlv.Decode(null));
        assertNull(Tlv.Decode(new byte[] {0x01, 0x02, 0x00, 0x11}));   // value shorter than its length
        // The first item here is complete, but one leftover byte cannot hold a three-byte header,
        // and the whole decode gives null rather than a shorter list.
        assertNull(Tlv.Decode(new byte[] {0x01, 0x01, 0x00, 0x11, 0x02}));   // truncated header
    }
}
