package com.welbenex.sprinter.libraries;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Chooses "a" or "an" for a word by how it sounds, e.g. "a user", "an admin", "an hour".
 */
public class IndefiniteArticle {
    /** Vowel letters that sound like a consonant: "a user", "a unit", "a euro", "a one". */
    private static final Pattern CONSONANT_SOUND = Pattern.compile("^(eu|ewe|one\\b|once|uni|u[bcfgklmprstvz][aeiou])");
    /** A silent h: "an hour", "an honest", "an heir". */
    private static final Pattern VOWEL_SOUND = Pattern.compile("^(hour|honest|honou?r|heir)");

    public static String get(String word) {
        String w = word.trim().toLowerCase(Locale.US);
        if (VOWEL_SOUND.matcher(w).find()) {
            return "an";
        }
        if (w.length() == 0 || CONSONANT_SOUND.matcher(w).find() || "aeiou".indexOf(w.charAt(0)) < 0) {
            return "a";
        }
        return "an";
    }
}
