package ru.alleno.mdm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Hasher
{
    /**
     * A 128 KiB buffer (131072 = 128 * 1024) keeps memory use fixed regardless of file size.
     */
    private static final int SEGMENT_SIZE = 131072;

    public static class HashAlgorithm
    {
        public static final String MD5 =  "MD5";
    }

    /**
     * Метод получения Хеша из файла (указанного в @file).
     * @param hashAlgorithm алгоритм хеширования (используйте константы из {@link HashAlgorithm})
     * @param file File - файл для хеширования
     * @return Хеш, или null при ошибке.
     */
    public static String getHash(String hashAlgorithm, File file) throws FileNotFoundException
    {
        String returnVal;
        try
        {
            InputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[SEGMENT_SIZE];
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
            int numRead = 0;
            // read returns -1 at end of stream, and a zero-length read adds nothing to the digest.
            while (numRead != -1)
            {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] hashBytes = digest.digest();
            inputStream.close();
            returnVal = toHexString(hashBytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * Метод получения Хеша из строки (указанной в @data).
     * @param hashAlgorithm алгоритм хеширования (используйте константы из {@link HashAlgorithm})
     * @param data Данные для хеширования в виде строки.
     * @return Хеш
     */
    public static String getHash(String hashAlgorithm, String data)
    {
        String returnVal;
        try
        {
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
            // getBytes() uses the platform default charset, so the same text hashes by that
            // encoding.
            byte[] buffer = data.getBytes();
            digest.update(buffer);
            byte[] hashBytes = digest.digest();
            returnVal = toHexString(hashBytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * Метод получения Хеша из массива байтов.
     * @param hashAlgorithm алгоритм хеширования (используйте константы из {@link HashAlgorithm})
     * @param buffer Массив байтов для хеширования.
     * @return Хеш
     */
    public static String getHash(String hashAlgorithm, byte[] buffer)
    {
        String returnVal;
        try
        {
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
            digest.update(buffer);
            byte[] hashBytes = digest.digest();
            returnVal = toHexString(hashBytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * Hex-encodes each byte as two lowercase digits. Adding 0x100 keeps the leading zero: 0x0a
     * gives "10a", which becomes "0a". An MD5 result is 32 characters.
     */
    private static String toHexString(byte[] hashBytes)
    {
        StringBuilder returnVal = new StringBuilder();
        for (byte hashByte : hashBytes)
        {
            returnVal.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
        }
        return returnVal.toString();
    }
}
