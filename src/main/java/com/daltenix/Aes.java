package com.daltenix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES used for the device login MAC: AES/ECB/NoPadding over the data zero-padded
 * to a multiple of 16 bytes. A 32-byte key gives AES-256.
 */
public class Aes {

	public static byte[] Encrypt(byte[] Data, byte[] Key) throws Exception {
		byte[] Data1 = new byte[(Data.length + 15) / 16 * 16];
		System.arraycopy(Data, 0, Data1, 0, Data.length);
		Cipher mCipher = Cipher.getInstance("AES/ECB/NoPadding");
		mCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "AES"));
		return mCipher.doFinal(Data1);
	}
}
