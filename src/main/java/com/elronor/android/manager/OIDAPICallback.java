/*
 * Turns each HTTP response into either onSuccess(SimpleJSON) or onError(APIException). The static
 * pending set holds a strong reference from construction until the first response method calls
 * release. releaseAll drops the callbacks whose context field matches, so it relies on that field
 * being set by whoever issues the request.
 */
package com.elronor.android.manager;

import android.content.Context;

import com.elronor.android.exception.APIException;
import com.elronor.android.util.SimpleJSON;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.log4j.Logger;

/**
 * Response handler for every OIDAPIManager call. A body holding "errorcode", a failed request or
 * an unreadable body goes to onError; any other body to onSuccess.
 * The HTTP library holds its handler only weakly until the main thread takes the answer, so each
 * callback is held here from its creation until it has handed the answer on.
 */
public abstract class OIDAPICallback extends AsyncHttpResponseHandler {
	private static final Logger logger = Logger.getLogger(OIDAPICallback.class);
	/** Errors that the server did not send itself: no answer, or an answer that is not JSON. */
	public static final int ERROR_REQUEST_FAILED = -1;

	/**
	 * Touched from several threads, so every access locks on the set itself.
	 */
	private static final Set<OIDAPICallback> pending = new HashSet<OIDAPICallback>();

	public Context context;

	public OIDAPICallback() {
		synchronized (pending) {
			pending.add(this);
		}
	}

	private void release() {
		synchronized (pending) {
			pending.remove(this);
		}
	}

	/** Lets go of the callbacks of the context's requests, once they are cancelled and so get no answer. */
	static void releaseAll(Context context) {
		synchronized (pending) {
			// Compares by identity; a callback whose context was never set stays here until it
			// gets an answer.
			pending.removeIf(callback -> callback.context == context);
		}
	}

	public abstract void onSuccess(SimpleJSON result);

	public abstract void onError(APIException error);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// Released first, so the callback is no longer pinned even if the handling below throws.
		release();
		SimpleJSON result = new SimpleJSON(responseBody == null ? "" : new String(responseBody));
		// Only a body that parses to a JSON object reaches the errorcode check.
		if (result.getJSONObject() == null) {
			onError(new APIException(ERROR_REQUEST_FAILED, "The server's answer could not be read."));
		} else if (result.has("errorcode")) {
			// The server's own negative code and message are passed on unchanged.
			onError(new APIException(result.getInt("errorcode"), result.getString("error")));
		} else {
			onSuccess(result);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		release();
		logger.debug("Request failed: " + statusCode, error);
		onError(new APIException(ERROR_REQUEST_FAILED, "The server could not be reached."));
	}
}
