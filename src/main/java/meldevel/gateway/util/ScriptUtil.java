/*
 * Static helpers that write a short string to a file, read a password from the first line of a
 * file with a fallback, and build a random password from a prefix and six digits.
 */
package meldevel.gateway.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

public final class ScriptUtil {
    public static void writeSmallFile(File fl, String strContent) throws Exception {
        // The limit counts characters, not the bytes written with the default charset.
        if (strContent.length() > 8192)
            throw new Exception("Content too large");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(fl);
            os.write(strContent.getBytes());
        } finally {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }

    public static void writeSmallFile(String strFileName, String strContent) throws Exception {
        writeSmallFile(new File(strFileName), strContent);
    }

    public static String getPassword(String strPasswordFile, String strDefaultPassword) {
        FileInputStream is = null;
        String strReturn = "";

        try {
            is = new FileInputStream(strPasswordFile);

            BufferedReader bis = new BufferedReader(new InputStreamReader(is));

            // Only the first line is returned; an empty file gives null, and a read failure gives
            // the default.
            strReturn = bis.readLine();
        } catch (Exception e) {
            strReturn = strDefaultPassword;
        }
        finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return strReturn;
    }

    public static String generatePassword(String strPrefix) {
        // The number is zero-padded to six digits, e.g. prefix "ab" and 42 give "ab000042".
        return strPrefix + String.format("%06d", new SecureRandom().nextInt(1000000));
    }

}
