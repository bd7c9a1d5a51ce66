package com.welbenex.rest;

/**
 * Callback for a successful REST call
 */
public abstract interface RestCallback {
	/**
	 * Callers cast the result to the JSON type their request returns.
	 */
	abstract void success(Object obj);
}
