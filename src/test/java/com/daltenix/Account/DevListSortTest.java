/*
 * Eight device rows of mixed kinds are fed to both singletons, and the test checks that UserInfo
 * files each device under its kind in input order and that AuthorizeInfo's rights lists line up
 * with those device lists entry for entry. A product id decides the kind when it is known. An
 * empty product id falls back to DevType. An unknown non-empty id drops the row from both stores.
 */
package com.daltenix.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.daltenix.DeviceProto;
import com.google.protobuf.Message;
import com.zennevex.activity.IFishTankApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GetDevList rows: UserInfo sorts the devices into kinds, AuthorizeInfo keeps each row's rights at the same position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IFishTankApp.class)
public class DevListSortTest {
    /**
     * These three lists are parallel, one entry per row() call, in the form StoreUser takes them;
     * attrOf lets a check find a uid's own rights map by identity.
     */
    List<UserApi.DevItem> devs = new ArrayList<>();
    List<Map<String, Integer>> attrs = new ArrayList<>();
    List<Map<String, String>> pids = new ArrayList<>();
    Map<String, Map<String, Integer>> attrOf = new HashMap<>();

    // As UserApi.GetDevList builds them. Every *Dev message keeps uid in field 1.
    void row(String pid, int type, String uid, int privilege, int shareStatus) {
        UserApi.DevItem d = new UserApi.DevItem();
        d.Pid = pid;
        d.Type = type;
        // Any *Dev message keeps uid in field 1, so a HeaterDev that sets only uid gives the same
        // bytes for every device kind.
        d.Data = DeviceProto.HeaterDev.newBuilder().setUid(uid).build().toByteArray();
        devs.add(d);
        Map<String, Integer> a = new HashMap<>();
        a.put("DevType", type);
        a.put("Privilege", privilege);
        a.put("ShareStatus", shareStatus);
        attrs.add(a);
        attrOf.put(uid, a);
        Map<String, String> p = new HashMap<>();
        p.put("ProductId", pid);
        pids.add(p);
    }

    static List<String> uids(List<? extends Message> list) {
        List<String> out = new ArrayList<>();
        for (Message m : list) {
            // The uid field is looked up by name on each message's descriptor, so one helper reads
            // uids from lists of different message types.
            out.add((String) m.getField(m.getDescriptorForType().findFieldByName("uid")));
        }
        return out;
    }

    void assertParallel(List<String> devUids, List<Map<String, Integer>> rows) {
        assertEquals(devUids.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // assertSame demands the very map built by row() for that uid, not an equal copy. A
            // rights row that ends up beside the wrong device fails even if its values match.
            assertSame(attrOf.get(devUids.get(i)), rows.get(i));
        }
    }

    @Test
    public void kindsAndRightsStayInStep() {
        // X1 has type 8 like the oxygen pumps, yet it must appear in neither store: the assertion
        // below expects only O1 and O2 there.
        row("OxygenPump", 8, "X1", 0, 0);   // unknown product id: dropped by both, not routed by type
        row("HeaterSg", 5, "H1", 1, 1);
        row("", 8, "O1", 0, 0);             // no product id: routed by DevType
        row("Aquarium", 1, "A1", 1, 0);
        row("", 3, "G1", 0, 0);             // gateway: a UserInfo kind without rights list
        row("OxygenPumpHj", 8, "O2", 1, 0);
        row("Heater", 5, "H2", 0, 0);
        row("IpCameraHx", 2, "C1", 0, 0);
        UserInfo.getInstance().StoreUser(devs);
        AuthorizeInfo.getInstance().StoreUser(attrs, pids);

        UserInfo u = UserInfo.getInstance();
        AuthorizeInfo a = AuthorizeInfo.getInstance();
        assertEquals(Arrays.asList("H1", "H2"), uids(u.mHeaterDevList));
        assertParallel(uids(u.mHeaterDevList), a.heaterList);
        // Product ids are kept in the same order as the heater list: H1 came from HeaterSg and H2
        // from Heater.
        assertEquals(Arrays.asList("HeaterSg", "Heater"), a.pidheaterList);
        assertEquals(Arrays.asList("O1", "O2"), uids(u.mOxygenPumpDevList));
        assertParallel(uids(u.mOxygenPumpDevList), a.oxygenList);
        // O1 had no product id, so its pid entry stays the empty string while DevType 8 alone
        // placed it among the oxygen pumps.
        assertEquals(Arrays.asList("", "OxygenPumpHj"), a.pidoxygenList);
        assertParallel(uids(u.mIFishTankDevList), a.iFishList);
        assertParallel(uids(u.mIpCameraDevList), a.cameraList);
        assertEquals(Arrays.asList("G1"), uids(u.mGwDlDevList));
        // No row was of these four kinds, so all their rights lists must be empty rather than
        // holding the gateway or dropped rows.
        assertEquals(0, a.waterList.size() + a.waveList.size() + a.lightList.size() + a.outletList.size());
    }
}
