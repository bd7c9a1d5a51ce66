/*
 * Turns user-written Markdown into a styled Spanned. The text is HTML-escaped, :name: emoji codes
 * become img tags, MarkdownJ renders HTML, and Html.fromHtml builds spans, with emoji images
 * resolved from drawable resources by name.
 */
package com.welbenex.sprinter.libraries;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.markdownj.MarkdownProcessor;

public class Utilities {

    public static Spanned textToMarkdown(final Context c, String md) {
        Html.ImageGetter emojiGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Log.d("Emoji","getDrawable: " + source);
                Drawable drawable = null;
                int id = Utilities.getIdOfEmojiDrawable(c, source);
                if(id != 0) {
                    drawable = c.getResources().getDrawable(id);
                    // Emoji are drawn at half their intrinsic size, so a 64x64 drawable gets 32x32
                    // bounds. An id of 0 means there is no such drawable, and null is returned.
                    int w = (int) (drawable.getIntrinsicWidth()*0.5);
                    int h = (int) (drawable.getIntrinsicHeight()*0.5);
                    drawable.setBounds(0, 0, w, h);
                }
                return drawable;
            }
        };

        // Escaping first keeps any raw HTML in the text literal; the img tags are added after
        // escaping so they survive.
        md = TextUtils.htmlEncode(md);

        // Convert any emoji
        ArrayList<String> found = Emoji.findEmoji(c, md);
        for(int i = 0; i < found.size(); i++) {
            String e = found.get(i);
            md = md.replaceAll(":" + e + ":", "<img src=\"" + e + "\" />");
        }

        MarkdownProcessor m = new MarkdownProcessor();
        Spanned t = Html.fromHtml(m.markdown(md).trim().
                replace("<strong>", "<b>").
                replace("</strong>", "</b>").
                replace("<em>", "<i>").
                replace("</em>", "</i>"), emojiGetter, null);
        // Keeps only the first trimmed-length characters, dropping trailing whitespace such as the
        // breaks fromHtml leaves after paragraphs.
        return new SpannableStringBuilder(t, 0, TextUtils.getTrimmedLength(t));
    }

    public static int getIdOfEmojiDrawable(Context c, String e) {
        // Maps an emoji code to a resource name: +1 gives emoji_add1 and smiley-cat gives
        // emoji_smiley_cat. -1 is replaced before the general dash rule so it doesn't become _1.
        String s = "emoji_" + e.replaceAll("\\\\", "").replaceAll("-1", "subtract1").replaceAll("\\+1", "add1").replaceAll("-", "_");
        return c.getResources().getIdentifier(s , "drawable", c.getPackageName());
    }


}
