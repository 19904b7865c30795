// Stand-in for the HiChip camera SDK LAN search com.hichip.tools.HiSearchSDK (not served by any registry). The app
// only declares fields of these types, so both classes are empty.
package com.hichip.tools;

public class HiSearchSDK {
    public static class HiSearchResult {
    }
}
