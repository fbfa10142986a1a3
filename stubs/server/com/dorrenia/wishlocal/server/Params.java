package com.dorrenia.wishlocal.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's API server (and Google web services): the parameters of one request,
 * read from the query string, a form-encoded body (repeated keys give lists) or a multipart body
 * (file parts keep their bytes and content type).
 */
public class Params {
	private final Map<String, List<String>> mValues = new HashMap<String, List<String>>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final Map<String, String> mFileTypes = new HashMap<String, String>();

	public static Params parse(String query, byte[] body, String contentType) {
		Params params = new Params();
		params.addUrlEncoded(query);
		if (body != null && body.length > 0) {
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
				params.addMultipart(body, contentType);
			} else {
				params.addUrlEncoded(new String(body, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private void addUrlEncoded(String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			add(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private void add(String key, String value) {
		List<String> list = mValues.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			mValues.put(key, list);
		}
		list.add(value);
	}

	private void addMultipart(byte[] body, String contentType) {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return;
		}
		String boundaryText = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
		byte[] boundary = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int headerStart = pos + boundary.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, boundary, headerStart);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = Math.max(dataStart, next - 2);
			String name = headerValue(headers, "name");
			String type = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-type:")) {
					type = line.substring(13).trim();
				}
			}
			if (name != null) {
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				if (headerValue(headers, "filename") != null || (type != null && !type.startsWith("text/"))) {
					mFiles.put(name, data);
					mFileTypes.put(name, type);
				} else {
					add(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerValue(String headers, String attribute) {
		String marker = " " + attribute + "=\"";
		int at = headers.indexOf(marker);
		if (at < 0) {
			marker = ";" + attribute + "=\"";
			at = headers.indexOf(marker);
		}
		if (at < 0) {
			return null;
		}
		int start = at + marker.length();
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** The first value of key, or null; an empty value counts as absent. */
	public String get(String key) {
		List<String> list = mValues.get(key);
		if (list == null || list.isEmpty() || list.get(0).isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	/** Every value sent under key or key[]. */
	public List<String> getList(String key) {
		List<String> list = new ArrayList<String>();
		if (mValues.containsKey(key)) {
			list.addAll(mValues.get(key));
		}
		if (mValues.containsKey(key + "[]")) {
			list.addAll(mValues.get(key + "[]"));
		}
		list.removeAll(Collections.singleton(""));
		return list;
	}

	public boolean has(String key) {
		return get(key) != null;
	}

	public double getDouble(String key, double fallback) {
		try {
			return has(key) ? Double.parseDouble(get(key)) : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public int getInt(String key, int fallback) {
		return (int) getDouble(key, fallback);
	}

	public boolean getBoolean(String key) {
		return "true".equalsIgnoreCase(get(key)) || "1".equals(get(key));
	}

	/** The bytes of the first file part, or null. */
	public byte[] getFirstFile() {
		return mFiles.isEmpty() ? null : mFiles.values().iterator().next();
	}

	public String getFirstFileType() {
		return mFileTypes.isEmpty() ? null : mFileTypes.values().iterator().next();
	}
}
