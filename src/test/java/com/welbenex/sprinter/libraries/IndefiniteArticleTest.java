/*
 * Checks that IndefiniteArticle.get chooses by sound rather than by first letter ("user" gets "a",
 * "Hour" gets "an"), copes with a capital, and gives "a" for an empty string.
 */
package com.welbenex.sprinter.libraries;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndefiniteArticleTest {
    @Test
    public void articleFollowsTheSound() {
        assertEquals("a", IndefiniteArticle.get("user"));
        assertEquals("an", IndefiniteArticle.get("admin"));
        assertEquals("an", IndefiniteArticle.get("Hour"));
        assertEquals("a", IndefiniteArticle.get("developer"));
        assertEquals("an", IndefiniteArticle.get("unhappy user"));
        assertEquals("a", IndefiniteArticle.get(""));
    }
}
