package com.welbenex.sprinter.libraries;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the :code: emoji in a text that the app has a drawable for.
 */
public class Emoji {
    private static final Pattern CODE = Pattern.compile(":([a-z0-9_+\\-]+):");

    /**
     * The distinct codes with a drawable, regular-expression metacharacters escaped with a
     * backslash so that each can be put into a pattern: "+1" comes back as "\+1".
     */
    public static ArrayList<String> findEmoji(Context c, String text) {
        ArrayList<String> found = new ArrayList<String>();
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            String code = m.group(1).replaceAll("([\\\\^$.|?*+()\\[\\]{}])", "\\\\$1");
            if (!found.contains(code) && Utilities.getIdOfEmojiDrawable(c, code) != 0) {
                found.add(code);
            }
        }
        return found;
    }
}
