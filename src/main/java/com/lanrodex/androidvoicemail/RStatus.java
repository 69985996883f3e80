/*
 * Base of every service answer; callers treat a non-null error as failure and show its text.
 */
package com.lanrodex.androidvoicemail;

/**
 * A service answer: error is set when the call failed.
 */
public class RStatus {

	String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
