package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Play licence client's AES obfuscator (outside code): AES with a key derived
 * from the application id and device id, salted; the value is written behind its key, so it only
 * reads back on the device and under the key it was written with.
 */
public class AESObfuscator implements Obfuscator
{
	private final SecretKeySpec mKey;
	private final IvParameterSpec mIv;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			mKey = new SecretKeySpec(key, "AES");
			byte[] iv = new byte[16];
			System.arraycopy(salt, 0, iv, 0, Math.min(salt.length, iv.length));
			mIv = new IvParameterSpec(iv);
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String obfuscate(String original, String key)
	{
		if (original == null)
			return null;
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
			byte[] plain = (key + "\n" + original).getBytes(StandardCharsets.UTF_8);
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}
}
