// Stand-in for the HiChip camera SDK structs com.hichip.content.HiChipDefines (not served by any registry). Each
// struct reads and writes the bytes of one IO control; every int is 4 bytes little-endian, strings are fixed
// 64-byte zero-padded UTF-8. HiCamera's simulated camera uses the same classes on its side.
package com.hichip.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class HiChipDefines {

    private static ByteBuffer in(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer out(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putString(ByteBuffer b, String s) {
        byte[] field = new byte[64];
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, field, 0, Math.min(text.length, 63));
        b.put(field);
    }

    private static String getString(ByteBuffer b) {
        byte[] field = new byte[64];
        b.get(field);
        int len = 0;
        while (len < field.length && field[len] != 0) {
            len++;
        }
        return new String(field, 0, len, StandardCharsets.UTF_8);
    }

    /** Channel, user name, password: 132 bytes. */
    public static class HI_P2P_S_AUTH {
        public int u32Channel;
        public String strUsername;
        public String strPassword;

        public HI_P2P_S_AUTH(byte[] data) {
            ByteBuffer b = in(data);
            u32Channel = b.getInt();
            strUsername = getString(b);
            strPassword = getString(b);
        }

        public static byte[] parseContent(int channel, String user, String pwd) {
            ByteBuffer b = out(132);
            b.putInt(channel);
            putString(b, user);
            putString(b, pwd);
            return b.array();
        }
    }

    /** The new HI_P2P_S_AUTH followed by the old one. */
    public static class HI_P2P_SET_AUTH {
        public HI_P2P_S_AUTH sNewAuth;
        public HI_P2P_S_AUTH sOldAuth;

        public HI_P2P_SET_AUTH(byte[] data) {
            byte[] first = new byte[132];
            byte[] second = new byte[132];
            System.arraycopy(data, 0, first, 0, 132);
            System.arraycopy(data, 132, second, 0, 132);
            sNewAuth = new HI_P2P_S_AUTH(first);
            sOldAuth = new HI_P2P_S_AUTH(second);
        }

        public static byte[] parseContent(byte[] newAuth, byte[] oldAuth) {
            return out(newAuth.length + oldAuth.length).put(newAuth).put(oldAuth).array();
        }
    }

    /** Auto-record switch and file length in seconds: 8 bytes. */
    public static class HI_P2P_S_REC_AUTO_PARAM {
        public int u32Enable;
        public int u32FileLen;

        public HI_P2P_S_REC_AUTO_PARAM(byte[] data) {
            ByteBuffer b = in(data);
            u32Enable = b.getInt();
            u32FileLen = b.getInt();
        }

        public byte[] parseContent() {
            return out(8).putInt(u32Enable).putInt(u32FileLen).array();
        }
    }

    /** Card size and free space in MB: 8 bytes. */
    public static class HI_P2P_S_SD_INFO {
        public int u32Space;
        public int u32LeftSpace;

        public HI_P2P_S_SD_INFO(byte[] data) {
            ByteBuffer b = in(data);
            u32Space = b.getInt();
            u32LeftSpace = b.getInt();
        }

        public static byte[] parseContent(int space, int leftSpace) {
            return out(8).putInt(space).putInt(leftSpace).array();
        }
    }

    /** Record schedule type and 7 days of 48 half-hour slots: 4 + 336 bytes. */
    public static class HI_P2P_QUANTUM_TIME {
        public int u32QtType;
        public byte[][] sDayData = new byte[7][48];

        public HI_P2P_QUANTUM_TIME(byte[] data) {
            ByteBuffer b = in(data);
            u32QtType = b.getInt();
            for (int i = 0; i < 7; i++) {
                b.get(sDayData[i]);
            }
        }

        public byte[] parseContent() {
            ByteBuffer b = out(4 + 7 * 48);
            b.putInt(u32QtType);
            for (int i = 0; i < 7; i++) {
                b.put(sDayData[i]);
            }
            return b.array();
        }
    }

    /** Mirror and flip switches: 8 bytes. */
    public static class HI_P2P_S_DISPLAY {
        public int u32Mirror;
        public int u32Flip;

        public HI_P2P_S_DISPLAY(byte[] data) {
            ByteBuffer b = in(data);
            u32Mirror = b.getInt();
            u32Flip = b.getInt();
        }

        public byte[] parseContent() {
            return out(8).putInt(u32Mirror).putInt(u32Flip).array();
        }
    }

    /** One motion detection area: 7 ints. */
    public static class HI_P2P_S_MD_AREA {
        public int u32Area;
        public int u32Enable;
        public int u32X;
        public int u32Y;
        public int u32Width;
        public int u32Height;
        public int u32Sensi;

        public HI_P2P_S_MD_AREA(int area, int enable, int x, int y, int width, int height, int sensi) {
            u32Area = area;
            u32Enable = enable;
            u32X = x;
            u32Y = y;
            u32Width = width;
            u32Height = height;
            u32Sensi = sensi;
        }
    }

    /** Channel and one area: 32 bytes. */
    public static class HI_P2P_S_MD_PARAM {
        public int u32Channel;
        public HI_P2P_S_MD_AREA struArea;

        public HI_P2P_S_MD_PARAM(byte[] data) {
            ByteBuffer b = in(data);
            u32Channel = b.getInt();
            struArea = new HI_P2P_S_MD_AREA(b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(),
                    b.getInt());
        }

        public HI_P2P_S_MD_PARAM(int channel, HI_P2P_S_MD_AREA area) {
            u32Channel = channel;
            struArea = area;
        }

        public byte[] parseContent() {
            return out(32).putInt(u32Channel).putInt(struArea.u32Area).putInt(struArea.u32Enable)
                    .putInt(struArea.u32X).putInt(struArea.u32Y).putInt(struArea.u32Width)
                    .putInt(struArea.u32Height).putInt(struArea.u32Sensi).array();
        }
    }

    /** Channel, control (0 stop, 1 left, 2 right, 3 up, 4 down, 9-12 zoom/focus), mode, turn time, speed: 16 bytes. */
    public static class HI_P2P_S_PTZ_CTRL {
        public int u32Channel;
        public int u32Ctrl;
        public int u32Mode;
        public short u16TurnTime;
        public short u16Speed;

        public HI_P2P_S_PTZ_CTRL(byte[] data) {
            ByteBuffer b = in(data);
            u32Channel = b.getInt();
            u32Ctrl = b.getInt();
            u32Mode = b.getInt();
            u16TurnTime = b.getShort();
            u16Speed = b.getShort();
        }

        public static byte[] parseContent(int channel, int ctrl, int mode, short turnTime, short speed) {
            return out(16).putInt(channel).putInt(ctrl).putInt(mode).putShort(turnTime).putShort(speed).array();
        }
    }

    /** Channel, action (24 set, 23 call), preset number: 12 bytes. */
    public static class HI_P2P_S_PTZ_PRESET {
        public int u32Channel;
        public int u32Action;
        public int u32Number;

        public HI_P2P_S_PTZ_PRESET(byte[] data) {
            ByteBuffer b = in(data);
            u32Channel = b.getInt();
            u32Action = b.getInt();
            u32Number = b.getInt();
        }

        public static byte[] parseContent(int channel, int action, int number) {
            return out(12).putInt(channel).putInt(action).putInt(number).array();
        }
    }

    /** Year, month (1-12), day, hour, minute, second: 24 bytes. */
    public static class HI_P2P_S_TIME_PARAM {
        public int u32Year;
        public int u32Month;
        public int u32Day;
        public int u32Hour;
        public int u32Minute;
        public int u32Second;

        public HI_P2P_S_TIME_PARAM(byte[] data) {
            ByteBuffer b = in(data);
            u32Year = b.getInt();
            u32Month = b.getInt();
            u32Day = b.getInt();
            u32Hour = b.getInt();
            u32Minute = b.getInt();
            u32Second = b.getInt();
        }

        public static byte[] parseContent(int year, int month, int day, int hour, int minute, int second) {
            return out(24).putInt(year).putInt(month).putInt(day).putInt(hour).putInt(minute).putInt(second).array();
        }
    }
}
