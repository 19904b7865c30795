/*
 * A login to DEV1 is started, and then two device replies are pushed straight into DataInCb. The
 * first reply is a challenge. The test works out the expected answer itself with AES and compares
 * it with the token stored for DEV1. The login result only changes when the second reply arrives.
 */
package com.daltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.daltenix.Tlv.TlvItem;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device login as LSIotApi runs it (no native library needed: nothing is published without a domain). */
@RunWith(RobolectricTestRunner.class)
public class LoginMacTest {
    private static TlvItem item(int tag, byte... value) {
        TlvItem t = new TlvItem();
        t.Tag = tag;
        t.Value = value;
        return t;
    }

    private static byte[] reply(TlvItem... items) {
        List<TlvItem> list = new ArrayList<TlvItem>();
        for (TlvItem t : items) list.add(t);
        return Tlv.Encode(list);
    }

    @Test
    public void challengeIsAnsweredWithAesMacOfTheRandom() throws Exception {
        // mUid is static and is set before anything else, so the topic used below matches this
        // client.
        LSIotApi.mUid = "GTEST";
        LSIotApi api = new LSIotApi();
        final int[] result = {99};
        api.Login("DEV1", "admin", "12345678", new LSIotApi.LoginRsp() {
            public void OnResult(String uid, int status) {
                result[0] = status;
            }
        }, 0);
        // Right after Login the stored token is five zero bytes, before any challenge has arrived.
        assertArrayEquals(new byte[5], api.mDevCfgMap.get("DEV1").Token);

        byte[] rand = {0x11, 0x22, 0x33, (byte) 0x99};
        // The challenge reply carries tag 0x05: a leading byte 7 and then the four random bytes.
        api.DataInCb("Light/GTEST/I", "DEV1", reply(item(0x01, (byte) 0x11), item(0x02, (byte) 1),
                item(0x05, (byte) 7, rand[0], rand[1], rand[2], rand[3])));

        // Device side: key = password zero-padded to 16 bytes, twice (AES-256); block = random, zero-padded.
        byte[] key = new byte[32];
        System.arraycopy("12345678".getBytes(), 0, key, 0, 8);
        System.arraycopy("12345678".getBytes(), 0, key, 16, 8);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] block = new byte[16];
        System.arraycopy(rand, 0, block, 0, 4);
        byte[] mac = aes.doFinal(block);
        // The token becomes the challenge's leading byte followed by the first four bytes of the
        // AES block. With the password 12345678 the key is those 8 bytes, 8 zeros, the same 8
        // bytes again and 8 more zeros.
        assertArrayEquals(new byte[] {7, mac[0], mac[1], mac[2], mac[3]}, api.mDevCfgMap.get("DEV1").Token);
        // Answering the challenge does not finish the login, so the callback has not run and
        // result still holds the 99 it started with.
        assertEquals(99, result[0]);

        api.DataInCb("Light/GTEST/I", "DEV1", reply(item(0x01, (byte) 0x11), item(0x02, (byte) 0)));
        // A second reply with 0x02 set to 0 completes the login and passes status 0 to the
        // callback.
        assertEquals(0, result[0]);
    }
}
