// Stand-in for the com.ab.http library (not served by any registry): written from its callers in this app.
package com.ab.http;

import android.content.Context;

public class AbHttpUtil {

	private final AbHttpClient client;

	private AbHttpUtil(Context context) {
		client = new AbHttpClient(context);
	}

	public static AbHttpUtil getInstance(Context context) {
		return new AbHttpUtil(context);
	}

	public void post(String url, AbRequestParams params, AbStringHttpResponseListener listener) {
		client.post(url, params, listener);
	}
}
