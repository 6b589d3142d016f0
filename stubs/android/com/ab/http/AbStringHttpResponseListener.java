// Stand-in for the com.ab.http library (not served by any registry): written from its callers in this app.
package com.ab.http;

/** Callbacks of one request, each called on the main thread. */
public abstract class AbStringHttpResponseListener {

	public void onStart() {
	}

	public void onSuccess(int statusCode, String content) {
	}

	public void onFailure(int statusCode, String content, Throwable error) {
	}

	public void onProgress(int bytesWritten, int totalSize) {
	}
}
