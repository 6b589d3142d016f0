// Stand-in for the com.ab.http library (not served by any registry): written from its callers in this app.
package com.ab.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form fields, plus files that turn the request into multipart/form-data. */
public class AbRequestParams {

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, File> files = new LinkedHashMap<String, File>();
	final Map<String, String> fileTypes = new LinkedHashMap<String, String>();

	public AbRequestParams(Map<String, String> params) {
		fields.putAll(params);
	}

	public void put(String name, File file, String contentType) {
		files.put(name, file);
		fileTypes.put(name, contentType);
	}
}
