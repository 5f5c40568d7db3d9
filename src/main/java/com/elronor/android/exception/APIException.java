/*
 * Carries a numeric error code beside the message, so callers can tell codes the server sent from
 * failed requests.
 */
package com.elronor.android.exception;

/**
 * An error answer of the server ({"errorcode": <negative int>, "error": "<message>"}), or a
 * failed request.
 */
public class APIException extends Exception {

	private static final long serialVersionUID = 1L;

	public int errorcode;

	public APIException(int errorcode, String message) {
		super(message);
		this.errorcode = errorcode;
	}
}
