package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licence client's Obfuscator (outside code): hides cached licence data.
 */
public interface Obfuscator
{
	String obfuscate(String original, String key);
}
