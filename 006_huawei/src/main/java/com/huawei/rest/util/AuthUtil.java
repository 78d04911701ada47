package com.huawei.rest.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.kmc.crypto.KmcCryptoBuilder;
import com.huawei.kmc.crypto.KmcCryptoInterface;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.exception.RestConvertException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key-management encryption of stored secrets and the HMAC-SHA1 request signature
 * ("METHOD&version=4.0&date=..&storagekeyid=..&key=value..." signed with the storage key).
 */
public class AuthUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthUtil.class);

    private static final String HMAC_SHA1 = "HmacSHA1";

    private static final String DATA_FROM = "datafrom";

    private static KmcCryptoInterface kmcCrypto;

    private AuthUtil() {
    }

    /**
     * The key-management library is loaded and initialised once, with the primary and standby key
     * files and the log file of Constant.
     */
    private static synchronized KmcCryptoInterface getKmcCrypto() {
        // The lock is on the class, so concurrent first calls initialise the library only once.
        if (kmcCrypto == null) {
            KmcCryptoInterface crypto = KmcCryptoBuilder.buildInterface();
            long ret = crypto.init("", "", Constant.PRIMARY_KS_PATH, Constant.STANDBY_KS_PATH,
                Constant.KMC_LOG_PATH, "");
            // Any nonzero code is a failure. The field is set only after a success, so after a
            // failed init the next call tries again.
            if (ret != 0) {
                LOGGER.error("kmc init failed {}", ret);
                throw new RestConvertException("-1", "kmc init failed");
            }
            kmcCrypto = crypto;
        }
        return kmcCrypto;
    }

    /**
     * A blank value (nothing stored) is returned as it is.
     */
    public static String kmcEncrypt(String plainText) {
        // Null or blank text comes back unchanged, and the key library is not loaded for it.
        if (StringUtils.isBlank(plainText)) {
            return plainText;
        }
        return getKmcCrypto().encrypt(Constant.ALGORITHM_AES128_CBC, Constant.KMC_ID, plainText);
    }

    public static String kmcDecrypt(String cipherText) {
        // Null or blank cipher text comes back unchanged, as in kmcEncrypt.
        if (StringUtils.isBlank(cipherText)) {
            return cipherText;
        }
        return getKmcCrypto().decrypt(Constant.KMC_ID, cipherText);
    }

    /**
     * HMAC-SHA1 of the text with the key, Base64 encoded.
     */
    public static String hmacSha1Encrypt(String encryptText, String encryptKey)
        throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(HMAC_SHA1);
        // String.valueOf turns a null key into the text "null" instead of throwing. A null text
        // throws at getBytes.
        mac.init(new SecretKeySpec(String.valueOf(encryptKey).getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
        return Base64.getEncoder().encodeToString(mac.doFinal(encryptText.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * "datafrom=<url-encoded json>" gives the json.
     */
    public static String getDataFromFromBeanString(String queryString) throws UnsupportedEncodingException {
        // The text must start with "datafrom". Its first eight characters are dropped without
        // being compared, and the '=' after them is optional. For example,
        // "datafrom=%7B%22a%22%3A1%7D" gives {"a":1}.
        String value = queryString.substring(DATA_FROM.length());
        if (value.startsWith("=")) {
            value = value.substring(1);
        }
        // URLDecoder also turns '+' into a space.
        return URLDecoder.decode(value, "UTF-8");
    }

    /**
     * Parses the json with its fields in the order received and writes it again, so the signed
     * pairs follow the order the client sent.
     */
    public static String reSerializeJsonString(ProceedingJoinPoint joinPoint, String jsonString) {
        LOGGER.debug("re-serialize json for {}", joinPoint.getSignature().getName());
        // OrderedField keeps the keys in the order received. Without it the output could list them
        // in another order, and the signed text would differ.
        return JSON.toJSONString(JSON.parseObject(jsonString, Feature.OrderedField));
    }

    /**
     * Flattens the json into "&key=value" pairs, nested objects in place, e.g. {a:{b:1},c:2} gives
     * "&b=1&c=2".
     */
    public static String formatJsonStr2EncryptString(String jsonString) {
        StringBuilder sb = new StringBuilder();
        appendKeyValues(sb, JSON.parseObject(jsonString, Feature.OrderedField));
        return sb.toString();
    }

    private static void appendKeyValues(StringBuilder sb, JSONObject jsonObject) {
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            // A nested object's keys are added without their parent's name, so the same key at two
            // levels appears twice. Arrays and other values are added as their toString text.
            if (entry.getValue() instanceof JSONObject) {
                appendKeyValues(sb, (JSONObject) entry.getValue());
            } else {
                sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
    }

    /**
     * The path variables to sign for a controller method, in order, comma separated: the setting
     * "<controller class>.<method>" of the running application.
     */
    public static String getParamFromEnvProperties(String className, String methodName) {
        // This gives null when the property is not set. ContextHolder must already hold the
        // context, or getEnvironment is called on null.
        return ContextHolder.getInstance().getApplicationContext().getEnvironment()
            .getProperty(className + "." + methodName);
    }
}
