/*
 * Returns the MD5 digest of a string, encoded with the platform default charset, as 32 upper-case
 * hex digits, or null if MD5 is unavailable.
 */
package com.solvano.union.uniplugin_hgs.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Tool {
    private static final int BYTE_BLOCK = 256;
    private static final int MAX_HEX = 0x10;

    public static String md5(String source){
        //生成实现指定摘要算法的 MessageDigest 对象。
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要
            md.update(source.getBytes());
            //通过执行诸如填充之类的最终操作完成哈希计算。
            byte[] bytes = md.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for(int i :bytes){
                // Bytes widen as signed values, so adding 256 maps them to 0..255, and values
                // below 16 get a leading zero: byte -1 becomes 255, "ff"; byte 10 becomes "0a".
                if(i<0)
                    i+=BYTE_BLOCK;
                if(i<MAX_HEX)
                    stringBuilder.append(0);
                stringBuilder.append(Integer.toHexString(i));
            }
            return stringBuilder.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
