package com.welbenex.sprinter.libraries;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the ISO 8601 times the API sends, e.g. 2026-12-01T10:00:00+00:00 or
 * 2026-12-01T10:00:00.5Z.
 */
public class ISO8601DateParser {
    public static Date parse(String text) throws ParseException {
        String s = text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(s, position);
        if (date == null || position.getIndex() != s.length()) {
            throw new ParseException("Not an ISO 8601 time: " + text, position.getErrorIndex());
        }
        return date;
    }
}
