package com.google.android.vending.licensing;

/**
 * Stand-in (outside code): cached data that does not unobfuscate.
 */
public class ValidationException extends Exception
{
	public ValidationException(String message)
	{
		super(message);
	}
}
