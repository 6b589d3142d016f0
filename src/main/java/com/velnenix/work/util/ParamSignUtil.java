/*
 * Builds signed request parameters. GET parameters become an encoded query string ending in sign.
 * POST parameters get a sign entry added to their map.
 */
package com.velnenix.work.util;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs request parameters: sign is the MD5 of all parameters sorted by name, joined as name=value with "&".
 */
public class ParamSignUtil {

	/** 返回已编码的查询串（不带前导 "?"），名字与值按位置配对，末尾附签名 */
	public static String prepareGetParam(String[] names, String... values) {
		// This sorted copy is used only for the signature, so a repeated name keeps its last value
		// here but appears twice in the query.
		Map<String, String> params = new TreeMap<String, String>();
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			// Null values are sent and signed as empty strings, and values needs at least as many
			// entries as names.
			String value = values[i] == null ? "" : values[i];
			params.put(names[i], value);
			query.append(names[i]).append('=').append(encode(value)).append('&');
		}
		return query.append("sign=").append(sign(params)).toString();
	}

	public static Map<String, String> preparePostParam(Map<String, String> params) {
		// Changes and returns the caller's own map; any existing sign entry is left out of the
		// signature and then replaced.
		params.put("sign", sign(params));
		return params;
	}

	private static String sign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Sorting uses String order, so {timestamp=9, client_id=x} is signed as
		// "client_id=x&timestamp=9", and null values are signed as "".
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (!e.getKey().equals("sign")) {
				sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=')
						.append(e.getValue() == null ? "" : e.getValue());
			}
		}
		return StringUtil.md5(sb.toString());
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
