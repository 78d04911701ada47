/*
 * Turns a password into a stored ciphertext in three steps. createPkg makes a random 24-character
 * key string, firstEncriptInfo masks it by XOR with the fixed PKG and Base64-encodes the result,
 * and encry derives an AES key from that masked string with PBKDF2 and seals the password with
 * AES-GCM. The output carries its own iteration count, salt, IV and tag. The class also loads a
 * weak-password dictionary from the classpath config directory.
 */
package com.huawei.dm.tools.common;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 实现用户密码加密功能
 */
public class DeployEncry {
	private static final Logger LOGGER = LogManager.getLogger(DeployEncry.class);
	
	/**
	 * Lengths are in bytes; the 16 tag bytes match the 128-bit tag length passed to
	 * GCMParameterSpec.
	 */
	public static final int GCM_TAG_LENGTH = 16;
	public static final int GCM_IV_LENGTH = 12;
	public static final int SALT_LENGTH = 16;
	/**
	 * Serves as both the lower bound and the width of the random iteration range in encry, giving
	 * counts from 1000 to 1999.
	 */
	public static final int RANDOM_BOND = 1000;
	public static final int SK_HASH_CNT = 10000;
	public static final String PKG = "_fMZ88MzCLH_QdRvDRwu3w==";
	public static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";



	/**
	 * 生成本地加密密钥
	 * 
	 * @return String
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static String createPkg() throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecureRandom random = new SecureRandom();
		byte salt[] = new byte[16];
		random.nextBytes(salt);

		// The Base64 of the salt serves as the PBKDF2 password, with the same bytes as the salt,
		// so the key depends only on the 16 random bytes.
		String SniffPkg = Base64.encodeBase64URLSafeString(salt);
		PBEKeySpec spec = new PBEKeySpec(SniffPkg.toCharArray(), salt, SK_HASH_CNT, 128);
		SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
		byte[] hash = skf.generateSecret(spec).getEncoded();

		// The 16 hash bytes encode to 22 unpadded URL-safe characters; appending "==" gives 24,
		// the same length as PKG, which firstEncriptInfo relies on.
		String Pkg = Base64.encodeBase64URLSafeString(hash);
		Pkg = Pkg + "==";

		return Pkg;
	}

	/**
	 * 密钥第一次加密处理
	 * 
	 * @param pkg
	 * @return String
	 */
	public static String firstEncriptInfo(String pkg) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < pkg.length(); i++) {
			// XOR is applied position by position with PKG, so a pkg longer than PKG throws
			// StringIndexOutOfBoundsException. Applying the same XOR again restores the input.
			int tmp = pkg.charAt(i) ^ PKG.charAt(i);
			stringBuffer.append((char) tmp);
		}

		String encryKey = Base64.encodeBase64URLSafeString(stringBuffer.toString().getBytes());
		return encryKey;
	}

	/**
	 *连接加密处理后的密钥，生成最终密文
	 * 
	 * @param encryKey
	 * @param pw
	 * @return String
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static String encry(String encryKey,String pw) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		SecureRandom random = new SecureRandom();
		// The count is random for each call and is written into the header so it can be read back.
		int itercnt = random.nextInt(RANDOM_BOND) + RANDOM_BOND;
		String headerTxt = "sha256." + itercnt;
		byte[] saltEncry = new byte[SALT_LENGTH];
		random.nextBytes(saltEncry);

		PBEKeySpec specEncry = new PBEKeySpec(encryKey.toCharArray(), saltEncry, itercnt, 128);
		SecretKeyFactory skfEncry = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
		byte[] hashEncry = skfEncry.generateSecret(specEncry).getEncoded();

		SecretKeySpec skeySpec = new SecretKeySpec(hashEncry, "AES");

		byte[] iv = new byte[GCM_IV_LENGTH];
		random.nextBytes(iv);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, parameterSpec);

		// The header is bound as additional authenticated data, so changing the stored iteration
		// count makes tag verification fail.
		cipher.updateAAD(headerTxt.getBytes());
		byte[] cipherText = cipher.doFinal(pw.getBytes());
		byte[] tag = new byte[GCM_TAG_LENGTH];

		// doFinal returns the ciphertext followed by the 16-byte tag, and this split reorders it
		// as salt, IV, tag, ciphertext. Example: an 8-byte password gives 24 output bytes and a
		// buffer of 16+12+16+8 = 52 bytes.
		byte[] tmp = new byte[cipherText.length-GCM_TAG_LENGTH];
		System.arraycopy(cipherText, cipherText.length-GCM_TAG_LENGTH, tag, 0, GCM_TAG_LENGTH);
		System.arraycopy(cipherText, 0, tmp, 0, cipherText.length-GCM_TAG_LENGTH);

		ByteBuffer byteBuffer = ByteBuffer.allocate(SALT_LENGTH+GCM_IV_LENGTH+GCM_TAG_LENGTH+cipherText.length - GCM_TAG_LENGTH);
		byteBuffer.put(saltEncry);
		byteBuffer.put(iv);
		byteBuffer.put(tag);
		byteBuffer.put(tmp);

		// Result format: "sha256.<count>." followed by unpadded URL-safe Base64, then the padding
		// added by calLength.
		String encryTxt = headerTxt + "." + Base64.encodeBase64URLSafeString(byteBuffer.array());

		return calLength(encryTxt);
	}

	/**
	 * B64加密后字符添加说明补齐长度
	 * 
	 * @param str
	 * @return String
	 */
	private static String calLength(String str) {
		// missingPadding is always between 1 and 4, never 0, so a length already divisible by 4
		// still gets four "=". Example: length 10 gets two, length 12 gets four.
		int missingPadding = 4 - str.length() % 4;
		if (missingPadding != 0) {
			for (int i = 0; i < missingPadding; i++) {
				str = str + "=";
			}
		}
		return str;
	}

	/**
	 * 读取弱口令字典 config/weak_password_dictionary.txt（每行一个口令）
	 * 
	 * @return the weak passwords; empty when the dictionary is missing or unreadable
	 */
	public static Set<String> readWeakPasswordFile() {
		Set<String> weakPasswords = new HashSet<>();
		try {
			File file = new File(DeployEncry.class.getResource("/").toURI().getPath()
				+ "config/weak_password_dictionary.txt");
			if (!file.isFile()) {
				LOGGER.warn("weak password dictionary not found");
				return weakPasswords;
			}
			// readAllLines reads the whole file before any entry is added, so no partial set
			// results. Entries are trimmed, blank lines are dropped, and duplicates collapse in
			// the set.
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					weakPasswords.add(line.trim());
				}
			}
		} catch (IOException | URISyntaxException e) {
			LOGGER.error("read weak password dictionary error", e);
		}
		return weakPasswords;
	}
}
