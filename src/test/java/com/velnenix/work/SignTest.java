/*
 * Sends requests signed with ParamSignUtil through the app's AbHttpClient to the stub server. A
 * correct signature must be accepted, while a changed or missing one gets 403. The GET case signs
 * five fields, including a null and characters that need encoding. The POST case signs a form map
 * and then changes one value after signing. Changes on the server's users and feedback list show
 * that only accepted requests took effect.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ab.http.AbHttpClient;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.velnenix.work.common.Constant;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ParamSignUtil's GET query and POST fields as the server checks them, sent through the app's own client. */
public class SignTest extends AppTestBase {

	/**
	 * 0 means no answer yet; send waits until a listener sets it.
	 */
	private int status;

	private int send(String url, AbRequestParams form) {
		status = 0;
		AbStringHttpResponseListener listener = new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// A success whose body is not the server's JSON state reply is reported as -1, so
				// it can't pass as 200.
				status = content.startsWith("{\"response\":{\"state\"") ? statusCode : -1;
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				status = statusCode;
			}
		};
		AbHttpClient client = new AbHttpClient(RuntimeEnvironment.getApplication());
		// A null form means GET, with the signed query already in the URL.
		if (form == null) {
			client.get(url, listener);
		} else {
			client.post(url, form, listener);
		}
		idle(() -> status != 0);
		return status;
	}

	@Test
	public void aSignedRequestIsAcceptedAndATamperedOrUnsignedOneRefused() {
		startLogin();
		String token = LocalData.getInstance(RuntimeEnvironment.getApplication()).getString("access_token");
		String url = Constant.BASE_URL + Constant.GET_UPLOAD_DEVICES_ID;
		// a null value signs as ""; values with spaces, '&', '=' and Chinese are signed raw and sent encoded
		String query = ParamSignUtil.prepareGetParam(new String[] { "userid", "type", "resid", "client_id",
				"access_token" }, "1002", "android", "a b&c=中+", null, token);
		// Changing userid after signing breaks the signature and dropping the sign field leaves
		// the request unsigned; both get 403 and user 1003 gets no id.
		assertEquals(403, send(url + query.replace("userid=1002", "userid=1003"), null));
		assertEquals(403, send(url + query.substring(0, query.indexOf("&sign=")), null));
		assertNull(server.data.user("1003").regId);
		// The untouched query is accepted and stores resid, decoded back to its raw text, as user
		// 1002's regId.
		assertEquals(200, send(url + query, null));
		assertEquals("a b&c=中+", server.data.user("1002").regId);

		Map<String, String> form = new TreeMap<String, String>();
		form.put("access_token", token);
		form.put("client_id", "YOUR_CLIENT_ID");
		form.put("user_id", "1002");
		form.put("content", "好 & =?");
		// The returned map carries the signature, so a later put changes a field that was already
		// signed.
		form = ParamSignUtil.preparePostParam(form);
		String feedback = Constant.BASE_URL + Constant.POST_SEND_FEEDBACK;
		assertEquals(200, send(feedback, new AbRequestParams(form)));
		form.put("content", "改过的");
		assertEquals(403, send(feedback, new AbRequestParams(form)));
		// Only the accepted post is stored, with its content intact.
		assertEquals(1, server.data.feedback.size());
		assertEquals("好 & =?", server.data.feedback.get(0).content);
	}
}
