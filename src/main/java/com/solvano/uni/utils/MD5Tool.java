/*
 * Computes the MD5 digest of a string and renders it as 32 uppercase hex characters, returning
 * null if MD5 is unavailable.
 */
package com.solvano.uni.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Tool {

    private static final int BYTE_BLOCK = 256; //byte字节块
    private static final int MAX_HEX = 16; //小于此值时转成16进制需在前面补0

    /**
     * getBytes() uses the platform default charset, so the digest of non-ASCII text depends on it.
     * A null string throws.
     */
    public static String md5(String string) {
        try {
            //MessageDigest信息摘要
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //计算整个字符串摘要
            digest.update(string.getBytes());
            //生成摘要数组
            byte[] bt = digest.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte widens to a signed int, so negatives get 256 added: -1 becomes 255, which
            // prints "ff". Values under 16 get a leading zero: 10 becomes "0a". This keeps every
            // byte at two characters.
            for (int b : bt) {
                //b<0时，在256的基础上再加上b
                if (b < 0) {
                    b = BYTE_BLOCK + b;
                }
                if (b < MAX_HEX) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(b));
            }
            //注意那里转大写
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

}
