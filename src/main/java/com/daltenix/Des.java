package com.daltenix;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES, ECB, no padding: the data must be a multiple of 8 bytes, the key is 8 bytes.
 * Used by the door lock MAC and key exchange.
 */
public class Des {

	public static byte[] Encrypt(byte[] Data, byte[] Key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Cipher mCipher = Cipher.getInstance("DES/ECB/NoPadding");
		mCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "DES"));
		return mCipher.doFinal(Data);
	}
}
