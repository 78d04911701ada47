/*
 * Builds a fixed-size byte array from a text file of comma-separated decimal byte values, followed
 * by the constant bytes in PART_BYTE. getCertificationBytes parses the file line by line into a
 * 1500-byte array and then writes PART_BYTE right after the last parsed byte, so the file data
 * comes first and the constant part last. The result is always HARD_CODE_LENGTH long, and any
 * positions not reached stay zero.
 */
package com.huawei.dm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class BuildHardCode {
    /**
     * Constant tail copied unchanged after the file's bytes; its length counts against
     * HARD_CODE_LENGTH together with the parsed values.
     */
    private static final byte[] PART_BYTE = new byte[] {
        90, 113, 32, 119, -106, 83, 18, -91, -44, 125, 5, 122,
        -127, 9, -57, -93, -53, -48, -86, 28, -2, 34, 126, 120,
        -60, -77, -93, 17, -15, -32, -98, 66, -55, 54, 32, 23,
        -33, 115, -91, -12, -69, -99, -123, -20, 70, 26, -4, -53,
        86, -84, 93, -54, 123, -71, -78, -24, 35, -52, -117, -112,
        -58, -63, 98, -72, 62, 92, 82, -12, -34, 3, -121, -102, 75, 109,
        117, 126, -69, -60, -87, -62, -59, -54, 88, 21, 85, -84,
        -6, 115, -16, -54, -13, -126, -101, -51, 82, 31, 86, 24,
        -100, -103, -58, 63, -105, 44, -116, 127, 33, 31, 108, 91, 102,
        -109, 41, -62, -80, -103, -97, -87, 89, 127, -69, 115, 105,
        -7, -98, -52, 88, 9, -23, -1, -64, -16, -42, 79, -101, 56,
        87, 123, -30, -41, -127, -11, -102, -120, 77, -35, 5, 51,
        -59, -53, -85, -101, -52, 18, -91, 89, 62, 119, 5, 10, 79, -30,
        -19, 117, 98, -9, 85, -60, -36, 82, -62, -78, -95, 19,
        -123, 2, 3, 1, 0, 1, -93, 93, 48, 91, 48, 31, 6, 3, 85, 29, 35, 4, 24, 48, 22, -128, 20, 114, 118, -106, -61, 15, -112, -100, -44, 85, -72,
        -82, -101, 73, -18, -9, -33, 92, -55, 2, -76, 48, 12, 6, 3, 85, 29, 19, 4, 5, 48,
        3, 1, 1, -1, 48, 11, 6, 3, 85, 29, 15, 4, 4, 3, 2, 1, 6, 48, 29, 6, 3, 85, 29, 14,
        4, 22, 4, 20, 114, 118, -106, -61, 15, -112, -100, -44, 85, -72, -82, -101, 73, -18, -9,
        -33, 92, -55, 2, -76, 48, 13, 6, 9, 42, -122, 72, -122,
        -9, 13, 1, 1, 11, 5, 0, 3, -126, 2, 1, 0,
        112, 87, 81, 4, -80, -54, -60, 106, -80, -60, -46, 17, 42, 19, 32, 63, 55, 70, 41, 5, -59, 35, 53, 99, -68, 82, 98, -40, 89, 44, -63, -90, -2,
        30, 61, 115, 109, 87, -93, -48, -15, 26, -58, 54, -40, 92, -118, -58, -71, -22, 118, -37, -8,
        -25, -16, 114, 83, -23, -118, 45, 53, -113, -49, 80, 84, -114, 18, -107, 79, 1, 20,
        -107, 50, 83, -15, 72, 68, -117, -99, -107, 37, -42, 39, 48, 21, 37, -56,
        -57, 106, -43, 58, 74, -88, -69, 57, -47, -125, -95, -109, -120, -109, 29, 35, -101,
        34, 121, -84, -86, 24, -96, 40, -8, -124, -24, -40, 29, -26,
        9, 32, 95, -62, 16, -127, 126, 58, 118, 102, -113, -109, -6, 123, -13,
        49, -60, 45, 5, -68, 76, 96, 38, -78, 114, -86, 2, 6, -103, 20, 81, -110, -123,
        68, 59, 24, -23, 32, 114, 45, -100, -127, 90, 17, -82, -14, -15, -59, -3, -62,
        123, -29, -123, -126, 2, 71, -96, -111, -102, 109, 35, -52, -37, 31, 119, 73,
        112, 118, -45, -98, 118, 88, 119, 23, -71, -56, -109, -61, -83, -42, -99, -16,
        80, -62, -96, -44, 119, 12, 115, 28, -14, -127, 107, -8, 10, 53, 83, 103,
        46, -124, -41, -1, -84, -24, -92, -60, 27, 5, -12, -89, -3, -120, 72, -104, 95, -114, -39,
        81, 19, 59, -48, -22, 103, -16, 4, -10, -56, -24, -42, 102, 15, 76, -90, 70, -52, -69, -102,
        81, 4, 62, 121, 48, 122, -127, 5, 55, -36, -68, 63, -63, -120, 78, -22, 101, -37,
        73, -7, 11, -12, 67, -16, -97, -120, -36, 0, 114, -79, 110, 9, -25, -79, 88, -22,
        106, 9, 107, 8, -40, -66, -102, -122, 66, 47, -111, -30, -8, -119, -35, 5, -78, 91,
        -32, 50, 48, -17, 33, 66, 41, -67, -37, -117, -122, 54, -20, 98, -113, -64, 47, -99,
        -83, -118, -28, -57, 56, 77, -65, -57, -115, 32, 76, 39, -40, 37, -79, -12, -53,
        54, -93, 116, -60, 52, -5, 111, -65, -8, -93, 97, 100, -109, -108, -77, -73, -6,
        -54, 78, 36, -107, 85, -79, -10, -39, 68, -74, -82, 46, 82, 87, -64, 62,
        -127, -79, -1, -29, 83, 99, 20, -42, 101, 3, 27, 49, 45, 35, 116, -128,
        119, -110, -76, 56, -95, -112, 91, 61, -106, 38, -112, 32, 34, -104, -92, -108, -24,
        100, -95, -46, -22, 19, -12, -91, -90, 20, -21, 92, 18, -85, 46, 37, 80,
        76, -92, 107, -110, -77, 65, -110, 43, -18, 31, -63, 103, -57, -91, 84, -114, -79,
        24, -95, -32, -65, 101, 82, -90, 6, 10, -69, 16, -71, -12, -113, -84, -55,
        116, 108, 55, -96, 44, -107, 84, 106, -13, -3, -103, -93, 82, 15, 113, 77,
        -28, -45, 85, 108, 100, 9, 111, 1, 26, -15, 75, -23, 88, 127, 59, 93, -118,
        -53, 52, -127, -45, 104, -116, 9, -125, 103, 9, 59, -35, 92, 45, -53, -126,
        -85, 61, -87, -60, -121
    };

    /**
     * Size of the array that getCertificationBytes returns. The file values plus PART_BYTE must
     * fit in it, otherwise writing past the end throws ArrayIndexOutOfBoundsException; whatever
     * the two parts do not fill stays zero.
     */
    private static final int HARD_CODE_LENGTH = 1500;

    /**
     * Reads comma-separated byte values from the given file and appends the built-in trailing bytes.
     */
    public static byte[] getCertificationBytes(String filePath) throws IOException, URISyntaxException {
        byte[] hardCode;
        String value;
        int index;
        // The file is read as UTF-8 text, and try-with-resources closes the whole reader chain
        // before the tail is appended.
        File file = new File(filePath);
        try (FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader bfr = new BufferedReader(isr)) {
            hardCode = new byte[HARD_CODE_LENGTH];
            // index is the next free slot and is shared by the parse loop and the PART_BYTE loop,
            // so the tail starts exactly where the file data ends.
            index = 0;
            while ((value = bfr.readLine())!= null) {
                // Empty lines add no bytes, but a line holding only spaces is not empty here: its
                // single token trims to "" and parseByte throws NumberFormatException.
                if (value == null || value.length() == 0) {
                    continue;
                }
                // split drops trailing empty strings, so "1, 2,3," yields three tokens, while an
                // inner gap as in "1,,2" yields an empty token that fails to parse.
                String[] findArray = value.split(",");

                for (String s : findArray) {
                    // After trimming, each token must be a signed decimal in -128..127; "200" or
                    // "0x1F" throws NumberFormatException and aborts the whole read. Example: the
                    // line " -5, 12" stores -5 and then 12 and advances index by two.
                    hardCode[index++] = Byte.parseByte(s.trim());
                }
            }
        }
        // Appends the constant tail; this runs only after the file has been fully read and closed.
        for (byte b : PART_BYTE) {
            hardCode[index++] = b;
        }
        // The whole HARD_CODE_LENGTH array is returned, not cut at index, so callers see trailing
        // zeros when the data is shorter.
        return hardCode;
    }

}
