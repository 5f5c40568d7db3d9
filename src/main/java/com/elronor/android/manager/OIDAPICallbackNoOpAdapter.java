/*
 * Callback for requests whose answer nobody waits for; it still registers in the pending set and
 * releases itself when the answer arrives.
 */
package com.elronor.android.manager;

import com.elronor.android.exception.APIException;
import com.elronor.android.util.SimpleJSON;

/**
 * For the requests whose answer nobody waits for: both outcomes are ignored.
 */
public class OIDAPICallbackNoOpAdapter extends OIDAPICallback {

	@Override
	public void onSuccess(SimpleJSON result) {
	}

	@Override
	public void onError(APIException error) {
	}
}
