package com.daltenix;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag-length-value lists exchanged with the devices.
 * Each item on the wire: Tag (1 byte), Length (2 bytes, little-endian), Value (Length bytes).
 */
public class Tlv {

	public static class TlvItem {
		public int Tag;
		public byte[] Value;

		public TlvItem() {
		}
	}

	// Items in list order; a null Value is sent with length 0.
	public static byte[] Encode(List<TlvItem> mTlvItemList) {
		int Len = 0;
		for (TlvItem mTlvItem : mTlvItemList) {
			Len += 3 + (mTlvItem.Value == null ? 0 : mTlvItem.Value.length);
		}
		byte[] Data = new byte[Len];
		int Pos = 0;
		for (TlvItem mTlvItem : mTlvItemList) {
			int ValueLen = mTlvItem.Value == null ? 0 : mTlvItem.Value.length;
			Data[Pos] = (byte) (mTlvItem.Tag & 0xFF);
			Data[Pos + 1] = (byte) (ValueLen & 0xFF);
			Data[Pos + 2] = (byte) ((ValueLen >> 8) & 0xFF);
			if (ValueLen > 0) {
				System.arraycopy(mTlvItem.Value, 0, Data, Pos + 3, ValueLen);
			}
			Pos += 3 + ValueLen;
		}
		return Data;
	}

	// Returns null when the data is null or an item runs past its end.
	public static List<TlvItem> Decode(byte[] Data) {
		if (Data == null) {
			return null;
		}
		List<TlvItem> mTlvItemList = new ArrayList<TlvItem>();
		int Pos = 0;
		while (Pos < Data.length) {
			if (Pos + 3 > Data.length) {
				return null;
			}
			int ValueLen = (Data[Pos + 1] & 0xFF) + 256 * (Data[Pos + 2] & 0xFF);
			if (Pos + 3 + ValueLen > Data.length) {
				return null;
			}
			TlvItem mTlvItem = new TlvItem();
			mTlvItem.Tag = Data[Pos] & 0xFF;
			mTlvItem.Value = new byte[ValueLen];
			System.arraycopy(Data, Pos + 3, mTlvItem.Value, 0, ValueLen);
			mTlvItemList.add(mTlvItem);
			Pos += 3 + ValueLen;
		}
		return mTlvItemList;
	}

	// First item with this tag, null if there is none or the list is null.
	public static TlvItem GetTlvItem(List<TlvItem> mTlvItemList, int Tag) {
		if (mTlvItemList == null) {
			return null;
		}
		for (TlvItem mTlvItem : mTlvItemList) {
			if (mTlvItem.Tag == Tag) {
				return mTlvItem;
			}
		}
		return null;
	}
}
