/*
 * Drives the add and edit item screen through its pager pages, its button and its menu save
 * action, then reads the finished screen's result intent as JSON. A new item starts from a product
 * id alone, while sub-items and edits start from the intent that a loaded ViewItem launches. Each
 * test signs in before the screen is built, and the assign-to spinner is polled until members have
 * loaded. Refused saves show up as toasts while the screen stays open.
 */
package com.welbenex.sprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddEditItemTest extends StandInTest {

    /**
     * Signing in before building puts the account in place before setup() runs create, start and
     * resume.
     */
    private AddEditItem start(Intent intent) {
        signIn("jane@example.com", "jane-key");
        return Robolectric.buildActivity(AddEditItem.class, intent).setup().get();
    }

    /** The page at the pager position. */
    private static View page(Activity a, int position) {
        // Goes from addItemLayout to its first child, the pager, then to the page at position.
        // When adding to a product, 0 is the story page and 1 the task page; a sub-item or an edit
        // shows its single form at 0.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.addItemLayout)).getChildAt(0)).getChildAt(position);
    }

    private static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    /** Waits for the finished screen's result and returns its item. */
    private static JSONObject result(Activity a) throws Exception {
        // Saving may wait on the server, so the looper is run until the screen finishes. The
        // result must be RESULT_OK, with the item as a JSON string under "item".
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return new JSONObject(shadowOf(a).getResultIntent().getStringExtra("item"));
    }

    @Test
    public void addAStoryAndATask() throws Exception {
        // Removing the flag that the base class set makes the swipe tip appear when this screen
        // opens.
        context.getSharedPreferences("tips", 0).edit().remove("tip_add_item_swipe").commit();
        AddEditItem add = start(new Intent(context, AddEditItem.class).putExtra("productId", 10L));
        assertEquals(context.getString(R.string.tip_add_item_swipe), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Add a story", add.getTitle().toString());
        View story = page(add, 0);
        type(story, R.id.storyWho, "admin");
        // The label's article follows the typed word: "admin" gives "As an", and "user" later
        // gives "As a".
        assertEquals("As an", ((TextView) story.findViewById(R.id.storyWhoLabel)).getText().toString());
        type(story, R.id.storyWhat, "to add items");
        // Why is still blank, so the save is refused with the empty-story toast and the screen
        // does not finish.
        add.findViewById(R.id.addItemButton).performClick();
        assertEquals(context.getString(R.string.warning_story_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        type(story, R.id.storyWho, "user");
        assertEquals("As a", ((TextView) story.findViewById(R.id.storyWhoLabel)).getText().toString());
        type(story, R.id.storyWhy, "work is tracked");
        add.findViewById(R.id.addItemButton).performClick();
        JSONObject item = result(add);
        assertEquals("story", item.getString("type"));
        assertEquals("As a user, I want to add items so that work is tracked", item.getString("title"));

        AddEditItem task = start(new Intent(context, AddEditItem.class).putExtra("productId", 10L));
        task.findViewById(R.id.addItemTask).performClick();
        assertEquals("Add a task", task.getTitle().toString());
        View page = page(task, 1);
        Spinner assignTo = (Spinner) page.findViewById(R.id.addEditItemAssignTo);
        // Three entries are expected once members load, with "Nobody" at 0. Position 2 is the
        // member whose email the saved item carries.
        waitFor(() -> assignTo.getAdapter().getCount() == 3);
        assertEquals("Nobody", assignTo.getAdapter().getItem(0));
        task.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals(context.getString(R.string.warning_item_title_empty), ShadowToast.getTextOfLatestToast());

        type(page, R.id.itemTitle, "Write docs");
        type(page, R.id.itemTags, "docs, help");
        assignTo.setSelection(2);
        task.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        item = result(task);
        assertEquals("task", item.getString("type"));
        assertEquals("Write docs", item.getString("title"));
        // The typed "docs, help" is split on the comma and the space is dropped, giving a JSON
        // array of two tags.
        assertEquals("[\"docs\",\"help\"]", item.getJSONArray("tags").toString());
        assertEquals("bob@example.com", item.getJSONObject("assigned_to").getString("email"));
    }

    @Test
    public void addASubItemToAStory() throws Exception {
        signIn("jane@example.com", "jane-key");
        // The story screen must be fully loaded before its new-item menu entry starts AddEditItem
        // with the parent set.
        ViewItem story = ViewItemTest.show(new Intent(context, ViewItem.class).putExtra("productId", 10L).putExtra("itemId", 1L));
        story.onOptionsItemSelected(new RoboMenuItem(R.id.new_item));
        AddEditItem add = start(shadowOf(story).getNextStartedActivity());
        // For a sub-item the story option is hidden, the task form sits at page 0 and the button
        // reads add-to-story.
        assertEquals(View.GONE, add.findViewById(R.id.addItemStory).getVisibility());
        assertEquals("Add a task", add.getTitle().toString());
        assertEquals(context.getString(R.string.add_to_story), ((Button) add.findViewById(R.id.addItemButton)).getText().toString());
        Spinner assignTo = (Spinner) page(add, 0).findViewById(R.id.addEditItemAssignTo);
        waitFor(() -> assignTo.getAdapter().getCount() == 3);
        assignTo.setSelection(2);
        // Choosing a member without a title still fails the title check, so assignment alone does
        // not pass validation.
        add.findViewById(R.id.addItemButton).performClick();
        assertEquals(context.getString(R.string.warning_item_title_empty), ShadowToast.getTextOfLatestToast());
        assignTo.setSelection(0);
        type(page(add, 0), R.id.itemTitle, "Sub task");
        add.findViewById(R.id.addItemButton).performClick();
        JSONObject item = result(add);
        // Position 0 ("Nobody") saves assigned_to as JSON null, and parent holds the story's
        // number, 1.
        assertEquals(1, item.getLong("parent"));
        assertTrue(item.isNull("assigned_to"));
    }

    @Test
    public void editATaskAndAStory() throws Exception {
        signIn("jane@example.com", "jane-key");
        ViewItem view = ViewItemTest.show(new Intent(context, ViewItem.class).putExtra("productId", 10L).putExtra("itemId", 2L));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.edit_item));
        // The edit intent is kept so that the result can be delivered back to this same request.
        Intent editIntent = shadowOf(view).getNextStartedActivity();
        AddEditItem edit = start(editIntent);
        assertEquals("Edit Task", edit.getTitle().toString());
        View page = page(edit, 0);
        assertEquals("Write the API client", ((TextView) page.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("api", ((TextView) page.findViewById(R.id.itemTags)).getText().toString());
        type(page, R.id.itemTitle, "Write the REST client");
        type(page, R.id.itemTags, "api,rest");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        JSONObject item = result(edit);
        assertEquals("[\"api\",\"rest\"]", item.getJSONArray("tags").toString());
        // Handing the edit result to the viewing screen by hand makes it redraw its title from the
        // returned item.
        shadowOf(view).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Write the REST client", ViewItemTest.text(view, R.id.viewItemTitle));

        ViewItem storyView = ViewItemTest.show(new Intent(context, ViewItem.class).putExtra("productId", 10L).putExtra("itemId", 1L));
        storyView.onOptionsItemSelected(new RoboMenuItem(R.id.edit_item));
        AddEditItem story = start(shadowOf(storyView).getNextStartedActivity());
        // Stored tags appear in the edit field joined by commas without spaces, unlike the view
        // screen's "ui, mobile".
        assertEquals("ui,mobile", ((TextView) page(story, 0).findViewById(R.id.storyTags)).getText().toString());
        type(page(story, 0), R.id.storyWhy, "I plan my day");
        // save_item is called directly with a null view. Only why changes, and the stored who and
        // what are kept in the rebuilt title.
        story.save_item(null);
        assertEquals("As a user, I want to see my items so that I plan my day", result(story).getString("title"));
    }

    @Test
    public void backAsksOnceSomethingWasTyped() {
        AddEditItem untouched = start(new Intent(context, AddEditItem.class).putExtra("productId", 10L));
        // With nothing typed, back closes the screen at once.
        untouched.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(untouched.isFinishing());

        AddEditItem typed = start(new Intent(context, AddEditItem.class).putExtra("productId", 10L));
        type(page(typed, 0), R.id.storyWho, "user");
        // Once something is typed, back asks for confirmation instead, and the screen finishes
        // only after the positive answer.
        typed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(typed.isFinishing());
        assertEquals(context.getString(R.string.confirm_close_view), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ViewProductItemsTest.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(typed.isFinishing());
    }
}
