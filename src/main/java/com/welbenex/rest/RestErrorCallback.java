/*
 * Receives the message of a failed REST call as a string.
 */
package com.welbenex.rest;

public abstract interface RestErrorCallback {
	abstract void error(String message);
}
