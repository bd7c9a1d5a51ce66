/*
 * Covers the item detail screen ViewItem. It checks rendering a story, following a link that first
 * asks for sign-in, and changing status, score, assignee and favourite. It also covers opening
 * attachments, adding and deleting comments, and the prompt for a product the account can't see.
 * The screen fills in several asynchronous parts, so show() waits for loaded() before any view is
 * read. Changes are reported back through the result intent under editedItem. show and text are
 * package-visible because AddEditItemTest reuses them.
 */
package com.welbenex.sprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ViewItemTest extends StandInTest {

    static boolean loaded(Activity v) {
        TextView attachments = (TextView) v.findViewById(R.id.viewItemAttachments);
        ViewGroup comments = (ViewGroup) v.findViewById(R.id.viewItemComments);
        // The screen counts as loaded when attachments show a count, the favourite and assign
        // controls are visible and the first comment slot is no longer a progress bar. With no
        // comments, getChildAt(0) returns null, so that part passes.
        return attachments != null && attachments.getText().length() > 0
                && v.findViewById(R.id.viewItemFavourite).getVisibility() == View.VISIBLE
                && v.findViewById(R.id.viewItemAssignTo).getVisibility() == View.VISIBLE
                && !(comments.getChildAt(0) instanceof ProgressBar);
    }

    static ViewItem show(Intent intent) {
        ViewItem v = Robolectric.buildActivity(ViewItem.class, intent).setup().get();
        waitFor(() -> loaded(v));
        return v;
    }

    private ViewItem open(long product, long number) {
        signIn("jane@example.com", "jane-key");
        return show(new Intent(context, ViewItem.class).putExtra("productId", product).putExtra("itemId", number));
    }

    static String text(Activity v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String resolve(String url) {
        // Returns the activity class that the manifest routes a view intent for url to, which is
        // used to check link targets.
        return context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0).activityInfo.name;
    }

    @Test
    public void rendersAStory() {
        // Removing the seen flag makes the copy-text tip show when the item opens.
        context.getSharedPreferences("tips", 0).edit().remove("tip_copy_text").commit();
        ViewItem v = open(10, 1);
        assertEquals(context.getString(R.string.tip_copy_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Story", v.getTitle().toString());
        assertEquals("#1", text(v, R.id.viewItemNumber));
        assertEquals("M", text(v, R.id.viewItemScore));
        assertEquals("As a user, I want to see my items so that I know what to do", text(v, R.id.viewItemTitle));

        Spanned description = (Spanned) ((TextView) v.findViewById(R.id.viewItemDescription)).getText();
        // The description is styled text: its first four characters are bold, it holds one image,
        // and its first link is an app link to item 2 that routes back to ViewItem.
        assertEquals("Soon", description.subSequence(0, 4).toString());
        assertEquals(Typeface.BOLD, description.getSpans(0, 4, StyleSpan.class)[0].getStyle());
        assertEquals(1, description.getSpans(0, description.length(), ImageSpan.class).length);
        URLSpan[] links = description.getSpans(0, description.length(), URLSpan.class);
        assertEquals("com.welbenex.sprinter://sprint.ly/product/10/item/2", links[0].getURL());
        assertEquals(ViewItem.class.getName(), resolve(links[0].getURL()));

        assertEquals("Tagged as ui, mobile", text(v, R.id.viewItemTags));
        // Each tag is its own link to the product filtered by that tag. Index 1 is the second tag,
        // mobile, and these links route to main.
        URLSpan[] tags = ((Spanned) ((TextView) v.findViewById(R.id.viewItemTags)).getText()).getSpans(0, 20, URLSpan.class);
        assertEquals("com.welbenex.sprinter://sprint.ly/product/10/#tags=mobile", tags[1].getURL());
        assertEquals(main.class.getName(), resolve(tags[1].getURL()));
        assertTrue(text(v, R.id.viewItemCreated).matches("Created .*, by Bob S\\."));

        assertEquals("You have yet to start", text(v, R.id.viewItemStatusName));
        // An item not yet started offers start and someday but not finish.
        assertTrue(shown(v, R.id.viewItemStart) && shown(v, R.id.viewItemToSomeday) && !shown(v, R.id.viewItemFinish));

        ViewGroup children = (ViewGroup) v.findViewById(R.id.viewItemChildren);
        assertNotNull(findText(children, "List items"));
        assertEquals(null, findText(children, "Wrong colours"));
        // Accepted children stay hidden until the show link is clicked. They then appear
        // asynchronously, and the link changes to hide.
        findText(children, "Show 1 accepted items").performClick();
        waitFor(() -> findText(children, "Wrong colours") != null);
        assertNotNull(findText(children, "Hide accepted items"));
    }

    @Test
    public void linkSignsInThenStatusChanges() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.welbenex.sprinter://sprint.ly/product/10/item/2"));
        ViewItem v = Robolectric.buildActivity(ViewItem.class, link).setup().get();
        // Opened by a link with no account, the screen asks for sign-in for a result with return
        // set. Delivering RESULT_OK after signing in makes it load the item.
        Intent login = shadowOf(v).getNextStartedActivityForResult().intent;
        assertTrue(login.getBooleanExtra("return", false));
        signIn("jane@example.com", "jane-key");
        shadowOf(v).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> loaded(v));
        // The status line names the assignee, and it says "You" when the assignee is the current
        // account.
        assertEquals("Bob has yet to start", text(v, R.id.viewItemStatusName));

        v.findViewById(R.id.viewItemStart).performClick();
        waitFor(() -> shown(v, R.id.viewItemFinish));
        assertEquals("You started this item", text(v, R.id.viewItemStatusName));
        assertTrue(shown(v, R.id.viewItemStop) && !shown(v, R.id.viewItemStart));
        Intent result = shadowOf(v).getResultIntent();
        // Starting sets changedStatus and puts the updated item under editedItem: now in-progress
        // and assigned to the current account.
        assertTrue(result.getBooleanExtra("changedStatus", false));
        JSONObject edited = new JSONObject(result.getStringExtra("editedItem"));
        assertEquals("in-progress", edited.getString("status"));
        assertEquals("jane@example.com", edited.getJSONObject("assigned_to").getString("email"));

        edited.put("created_at", "yesterday");
        // The screen can also be built from item JSON. With created_at set to text that is not a
        // date, the created line is hidden rather than the screen failing.
        ViewItem fromJson = show(new Intent(context, ViewItem.class).putExtra("item", edited.toString()));
        assertEquals("You started this item", text(fromJson, R.id.viewItemStatusName));
        assertTrue(!shown(fromJson, R.id.viewItemCreated));
    }

    @Test
    public void scoreAssignFavouriteAndAttachments() throws Exception {
        ViewItem v = open(10, 2);
        v.findViewById(R.id.viewItemScore).performClick();
        // Choice 4 in the score dialog is XL. The new score shows in the result and in the data
        // bundle passed to the edit screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        waitFor(() -> text(v, R.id.viewItemScore).equals("XL"));
        assertEquals("XL", new JSONObject(shadowOf(v).getResultIntent().getStringExtra("editedItem")).getString("score"));
        v.onOptionsItemSelected(new RoboMenuItem(R.id.edit_item));
        assertEquals("XL", shadowOf(v).getNextStartedActivity().getBundleExtra("data").getString("score"));

        Spinner assignTo = (Spinner) v.findViewById(R.id.viewItemAssignTo);
        assertEquals(2, assignTo.getSelectedItemPosition());
        // The spinner listener is called directly for position 1. The status that follows reads
        // "You", so that entry is the current account.
        assignTo.getOnItemSelectedListener().onItemSelected(assignTo, null, 1, 1);
        waitFor(() -> "Assignment changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("You have yet to start", text(v, R.id.viewItemStatusName));

        ImageView heart = (ImageView) v.findViewById(R.id.viewItemFavourite);
        assertEquals(R.drawable.ic_action_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        // Each click toggles the heart between the normal and grey drawables once the server has
        // answered.
        waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_heart_grey);
        heart.performClick();
        waitFor(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_heart);

        ViewItem story = open(10, 1);
        assertEquals("1", text(story, R.id.viewItemAttachments));
        // viewAttachments with a null view lists the attachments. Choosing the first opens
        // ViewAttachments, titled with the file name, whose WebView loads the attachment's href.
        story.viewAttachments(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent attachment = shadowOf(story).getNextStartedActivity();
        ViewAttachments shown = Robolectric.buildActivity(ViewAttachments.class, attachment).setup().get();
        assertEquals("spec.txt", shown.getTitle().toString());
        String href = new JSONObject(attachment.getStringExtra("attachment")).getString("href");
        WebView web = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(href, shadowOf(web).getLastLoadedUrl());
    }

    private static int commentCount(Activity v) {
        return ((ViewGroup) v.findViewById(R.id.viewItemComments)).getChildCount();
    }

    @Test
    public void comments() {
        ViewItem v = open(10, 1);
        ViewGroup comments = (ViewGroup) v.findViewById(R.id.viewItemComments);
        assertEquals(3, commentCount(v));
        // Delete shows only on some comments: the first has it, the second doesn't, and the third
        // is a commit entry.
        assertTrue(comments.getChildAt(0).findViewById(R.id.viewItemCommentDelete).getVisibility() == View.VISIBLE);
        assertTrue(comments.getChildAt(1).findViewById(R.id.viewItemCommentDelete).getVisibility() == View.GONE);
        assertEquals("commit", ((TextView) comments.getChildAt(2).findViewById(R.id.viewItemCommentType)).getText().toString());

        v.findViewById(R.id.viewItemAddInlineComment).performClick();
        assertEquals("You need to enter a comment", ShadowToast.getTextOfLatestToast());
        ((TextView) v.findViewById(R.id.viewItemInlineComment)).setText("Inline");
        v.findViewById(R.id.viewItemAddInlineComment).performClick();
        // Each added comment appends a row once the server accepts it. The count goes 3, 4, 5,
        // then back to 4 when the first comment, "Looks good", is deleted.
        waitFor(() -> commentCount(v) == 4 && findText(comments, "Inline") != null);

        v.onOptionsItemSelected(new RoboMenuItem(R.id.new_comment));
        ViewProductItemsTest.answerDialog("From the menu", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> commentCount(v) == 5 && findText(comments, "From the menu") != null);

        comments.getChildAt(0).findViewById(R.id.viewItemCommentDelete).performClick();
        ViewProductItemsTest.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> commentCount(v) == 4 && findText(comments, "Looks good") == null);
    }

    @Test
    public void hiddenProductOffersAccountSwitch() {
        signIn("jane@example.com", "jane-key");
        // In the seed, product 12 is not reachable by this account, so the screen offers to
        // switch. Accepting opens Preferences for a result.
        ViewItem v = Robolectric.buildActivity(ViewItem.class,
                new Intent(context, ViewItem.class).putExtra("productId", 12L).putExtra("itemId", 1L)).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.view_item_switch_account_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ViewProductItemsTest.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Preferences.class.getName(), shadowOf(v).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
