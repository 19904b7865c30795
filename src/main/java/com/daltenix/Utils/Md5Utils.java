/*
 * Computes MD5 digests of strings and files as hex text, and also holds a list swap helper and an
 * in-place ascending bubble sort for int arrays. The three string methods share one byte-to-hex
 * loop that yields 32 lowercase characters: md5 and md5ToStr give the same output, and md5ToBigStr
 * upper-cases it. ApiAttestUtils builds its signatures with md5. The file digest goes through
 * BigInteger, so its hex can be shorter than 32 characters.
 */
package com.daltenix.Utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Md5Utils {
    /**
     * md5加密
     * @param strSrc 要进行加密的字符串
     * @return
     */
    public static String md5(String strSrc){
        // TextUtils.isEmpty is true for null as well as "", and both return "" instead of the
        // digest of an empty string.
        if(TextUtils.isEmpty(strSrc)){
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the same
            // text must be encoded the same way on both ends to match.
            byte[] digest = md.digest(strSrc.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // 拿到的是int类型的数据
                int i = b & 0xff;
                // Masking first turns negative bytes into 0 to 255, so byte -1 gives "ff" instead
                // of a sign-extended value.
                String hexString = Integer.toHexString(i);
                // Padding keeps two characters per byte, so 0x0a becomes "0a" and the result is
                // always 32 characters long.
                if (hexString.length() == 1) {
                    // 补0
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when no MD5 implementation is available.
        return "";
    }

    /**
     * 直接返回结果 例如：ae6dfbeba89adc87521a0e16807b2004
     * @param strSrc
     * @return
     */
    public static String md5ToStr(String strSrc){
        if(TextUtils.isEmpty(strSrc)){
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(strSrc.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // 拿到的是int类型的数据
                int i = b & 0xff;
                String hexString = Integer.toHexString(i);
                if (hexString.length() == 1) {
                    // 补0
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 直接返回全大写处理结果 例如：AE6DFBEBA89ADC87521A0E16807B2004
     */
    public static String md5ToBigStr(String strSrc){
        if(TextUtils.isEmpty(strSrc)){
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(strSrc.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // 拿到的是int类型的数据
                int i = b & 0xff;
                String hexString = Integer.toHexString(i);
                if (hexString.length() == 1) {
                    // 补0
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            String value = sb.toString();
            // Upper-cases the same 32-character hex, so "ae6d…" becomes "AE6D…".
            return value.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the file in 8 KB chunks, so memory use does not grow with file size. Returns "" for an
     * empty name and null when the file does not exist or cannot be read.
     */
    public static String nativeFileMd5(String filename) {

        BigInteger bi = null;

        if(TextUtils.isEmpty(filename)){
            return "";
        }
        File file = new File(filename);
        // A missing file gives null, which differs from the "" returned for an empty name.
        if(!file.exists())
            return null;
        try {
            byte[] buffer = new byte[8192];
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try {
                int len;
                while ((len=bis.read(buffer)) != -1) {
                    // Only the len bytes actually read are hashed, so a short final chunk adds no
                    // stale buffer bytes.
                    md5.update(buffer, 0, len);
                }
            } finally {
                // The finally block closes both streams even when a read throws.
                bis.close();
                fis.close();
            }
            byte[] b = md5.digest();
            // Signum 1 makes the digest positive, but toString(16) drops leading zeros, so a
            // digest starting with 0x0f gives 31 characters beginning with "f".
            bi = new BigInteger(1, b);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null also signals an I/O error or a missing MD5 implementation.
        return bi == null ? null : bi.toString(16);
    }

    /**
     * 交换List两个位置的值
     */

    private static <E> void swap(List<E> list,int fromIndex,int toIndex) {

        // Both indices must be valid for the list, and the temporary variable keeps the first
        // value while the slot is overwritten.
        E temp = list.get(fromIndex);

        list.set(fromIndex, list.get(toIndex));

        list.set(toIndex, temp);

    }

    /**
     * 冒泡排序 ，原理就是两两比较，小的放前面。第一次比较完后最小的在最前，第二次比较完第二小的在第二位
     */
    public static void BubbleSort1(int[] a)
    {
        //冒泡排序1：
        for(int i=0;i<a.length-1;i++)
        {
            // If a pass makes no swap the array is already sorted, so already-sorted input
            // finishes after one pass.
            boolean swapped = false;
            // Each pass walks from the end toward i and carries the smallest remaining value to
            // index i. For {3,1,2}, pass 0 gives {1,3,2} and pass 1 gives {1,2,3}. Arrays of
            // length 0 or 1 skip the outer loop.
            for(int j=a.length-1;j>i;j--)
            {
                if(a[j] < a[j-1])
                {
                    int temp = a[j];
                    a[j] = a[j-1];
                    a[j-1] = temp;
                    swapped = true;
                }
            }
            if(!swapped)
            {
                break;
            }
        }
    }

}
