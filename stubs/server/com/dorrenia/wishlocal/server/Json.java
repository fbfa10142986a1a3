package com.dorrenia.wishlocal.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's API server (and the Google web services): the minimal JSON writer and
 * reader it uses, so it runs on the plain JDK. Objects are LinkedHashMap, arrays are List, numbers
 * are Double (or any Number when writing), plus String, Boolean and null.
 */
public final class Json {
	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	/** A new ordered object built from key, value pairs. */
	public static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	public static String write(Object value) {
		StringBuilder builder = new StringBuilder();
		write(builder, value);
		return builder.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof String) {
			quote(out, (String) value);
		} else if (value instanceof Boolean) {
			out.append(value.toString());
		} else if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			if (Double.isNaN(number) || Double.isInfinite(number)) {
				out.append("null");
			} else if (number == Math.rint(number) && Math.abs(number) < 1e15) {
				out.append((long) number);
			} else {
				out.append(number);
			}
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				quote(out, entry.getKey());
				out.append(':');
				write(out, entry.getValue());
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<Object>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(out, item);
			}
			out.append(']');
		} else {
			quote(out, value.toString());
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		out.append('"');
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	public static Object parse(String text) {
		Json parser = new Json(text);
		Object value = parser.readValue();
		parser.skipSpace();
		if (parser.mPos != text.length()) {
			throw parser.error();
		}
		return value;
	}

	private Object readValue() {
		skipSpace();
		if (mPos >= mText.length()) {
			throw error();
		}
		char c = mText.charAt(mPos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			skipSpace();
			if (peek() == '}') {
				mPos++;
				return map;
			}
			while (true) {
				skipSpace();
				if (peek() != '"') {
					throw error();
				}
				String key = readString();
				skipSpace();
				expect(':');
				map.put(key, readValue());
				skipSpace();
				if (peek() == ',') {
					mPos++;
				} else {
					expect('}');
					return map;
				}
			}
		} else if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			mPos++;
			skipSpace();
			if (peek() == ']') {
				mPos++;
				return list;
			}
			while (true) {
				list.add(readValue());
				skipSpace();
				if (peek() == ',') {
					mPos++;
				} else {
					expect(']');
					return list;
				}
			}
		} else if (c == '"') {
			return readString();
		} else if (mText.startsWith("true", mPos)) {
			mPos += 4;
			return Boolean.TRUE;
		} else if (mText.startsWith("false", mPos)) {
			mPos += 5;
			return Boolean.FALSE;
		} else if (mText.startsWith("null", mPos)) {
			mPos += 4;
			return null;
		}
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
			mPos++;
		}
		try {
			return Double.valueOf(mText.substring(start, mPos));
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private String readString() {
		StringBuilder out = new StringBuilder();
		mPos++;
		while (mPos < mText.length()) {
			char c = mText.charAt(mPos++);
			if (c == '"') {
				return out.toString();
			}
			if (c == '\\' && mPos < mText.length()) {
				char e = mText.charAt(mPos++);
				switch (e) {
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u':
						out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
						mPos += 4;
						break;
					default: out.append(e);
				}
			} else {
				out.append(c);
			}
		}
		throw error();
	}

	private char peek() {
		return mPos < mText.length() ? mText.charAt(mPos) : 0;
	}

	private void expect(char c) {
		if (peek() != c) {
			throw error();
		}
		mPos++;
	}

	private void skipSpace() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad JSON at " + mPos);
	}
}
