package com.ice.jni.registry;

/***
* A Registry Exception indicating that the value or value name to read was
* not valid.
* <p>
* @see RegistryKey
* @see Registry
*/
public class NoSuchValueException extends RegistryException {
	public static final String RCS_ID = "$Id: NoSuchValueException.java 252 2005-09-05 06:57:36Z jdoe $";
	public static final String RCS_REV = "$Revision: 1.1 $";
	public static final String RCS_NAME = "$Name:  $";

	/**
	* Default constructor. <b><i>not normally used</i></b>
	*/
	public NoSuchValueException()
	{
		// Passes neither a message nor an error code to RegistryException, unlike the other
		// constructors, which set the code explicitly.
		super();
	}
	
	/**
	* Detailed constructor allowing explanation of the exception.
	* @param message String explanation of the exception
	*/
	public NoSuchValueException(String message)
	{
		// Registry error code 2: value not found
		super(message, 2);
	}

	/**
	* Detailed constructor allowing explanation of the exception.
	* @param message String explanation of the exception
	*/
	public NoSuchValueException(String message, int registryError)
	{
		// For a registry call that reports a code other than 2 for a missing value, this
		// constructor keeps that code.
		super(message, registryError);
	}
}
