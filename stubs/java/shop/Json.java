/*
 * Part of the stand-in for the shop's server (in-process, for this project's start and tests):
 * a small JSON reader (objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double)
 * and writer.
 */
package shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses by recursive descent over one cursor, mPos: skip() passes whitespace and returns the next
 * character or 0 at the end, and value() uses that character to pick an object, array, string,
 * literal or number. parse() accepts only whitespace after the value and otherwise throws
 * IllegalArgumentException naming the cursor position. Digits with an optional leading minus give
 * a Long, and any other run of number characters gives a Double. write() adds no spaces.
 */
final class Json {
    private final String mText;
    private int mPos;

    private Json(String text) {
        mText = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        if (json.skip() != 0) {
            throw json.error();
        }
        return value;
    }

    private char skip() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
        return mPos < mText.length() ? mText.charAt(mPos) : 0;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad JSON at " + mPos);
    }

    private Object value() {
        char c = skip();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            mPos++;
            if (skip() == '}') {
                mPos++;
                return map;
            }
            do {
                if (skip() != '"') {
                    throw error();
                }
                String key = string();
                if (skip() != ':') {
                    throw error();
                }
                mPos++;
                map.put(key, value());
            } while (next(','));
            if (!next('}')) {
                throw error();
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            mPos++;
            if (skip() == ']') {
                mPos++;
                return list;
            }
            do {
                list.add(value());
            } while (next(','));
            if (!next(']')) {
                throw error();
            }
            return list;
        }
        if (c == '"') {
            return string();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (mText.startsWith(word, mPos)) {
                mPos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = mPos;
        while (mPos < mText.length() && "+-.eE0123456789".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
        String number = mText.substring(start, mPos);
        if (number.isEmpty()) {
            throw error();
        }
        if (number.matches("-?\\d+")) {
            return Long.valueOf(number);
        }
        return Double.valueOf(number);
    }

    private boolean next(char c) {
        if (skip() == c) {
            mPos++;
            return true;
        }
        return false;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        mPos++;
        while (true) {
            char c = mText.charAt(mPos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                c = mText.charAt(mPos++);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                        mPos += 4;
                        break;
                    default: break;
                }
            }
            sb.append(c);
        }
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            String comma = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(comma);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                comma = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String comma = "";
            for (Object o : (List<?>) value) {
                sb.append(comma);
                write(sb, o);
                comma = ",";
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }
}
