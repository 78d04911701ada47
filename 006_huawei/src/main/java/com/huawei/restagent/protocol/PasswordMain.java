/*
 * Command-line helper that reads whitespace-separated key:value tokens from standard input and
 * keeps the last strSrc and encType values it sees. When encType is encrypt, it prints the KMCA
 * ciphertext of strSrc in the PMS domain; any other or absent encType prints nothing.
 */
package com.huawei.restagent.protocol;

import java.util.Scanner;

/**
 * password tool
 *
 */
public class PasswordMain {

    private static final int SPLIT_ARRAY_SIZE = 2;

    private static final String ENCRYPT_TYPE = "encType";

    private static final String KEY_SRC = "strSrc";

    public static void main(String[] args) {
        String strArg = null;
        String[] splitArray = new String[SPLIT_ARRAY_SIZE];

        Scanner sc = new Scanner(System.in, "UTF-8");
        if(sc.hasNext()){
            strArg = sc.next();
        }

        String strSrc = null;
        String encType = null;
        while (strArg != null) {
            // The limit of two splits at the first colon only, so "strSrc:a:b" gives the value
            // "a:b"; a token with no colon yields one element and is ignored.
            splitArray = strArg.split(":", SPLIT_ARRAY_SIZE);
            if (splitArray != null && splitArray.length == SPLIT_ARRAY_SIZE
                    && KEY_SRC.equals(splitArray[0])) {
                strSrc = splitArray[1];
            }
            if (splitArray != null && splitArray.length == SPLIT_ARRAY_SIZE  
                    && ENCRYPT_TYPE.equals(splitArray[0])) {
                encType = splitArray[1];
            }
            strArg = null;
            if(sc.hasNext()){
                strArg = sc.next();
            }
        }

        if ("encrypt".equals(encType)) {
            String enc = new KmcaCryptProvider().encrypt(strSrc, KmcaConstant.KMCA_DOMAIN_ID_PMS_ENCRYPT);
            System.out.println(enc);
        }
    }
}
