/*
 * Drives the ViewProductItems and ViewMyProductItems screens under Robolectric after signing in,
 * and checks what the current page lists by reducing it to a comma string of item ids. open builds
 * and sets up a screen for product 10, named "Sprinter", then waits until the first page shows its
 * items, so every test starts from loaded lists. list and rows read the current page through the
 * pager adapter's fragment. menu and answerDialog idle the main looper after each action, so the
 * screen's response is in place before the test asserts.
 */
package com.welbenex.sprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welbenex.sprinter.libraries.ViewProductItemsFragment;
import com.welbenex.sprinter.libraries.ViewProductItemsPagerAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ViewProductItemsTest extends StandInTest {

    /**
     * Either screen type can be opened. The wait accepts "1,2,7" for the full list and "1,7" for
     * ViewMyProductItems, whose first page lists fewer items.
     */
    private <T extends ViewProductItems> ActivityController<T> open(Class<T> screen) {
        signIn("jane@example.com", "jane-key");
        Intent intent = new Intent(context, screen).putExtra("id", 10L).putExtra("name", "Sprinter");
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The rows are polled rather than read straight after setup(), since the lists only fill
        // some time later.
        waitFor(() -> rows(controller.get()).equals("1,2,7") || rows(controller.get()).equals("1,7"));
        return controller;
    }

    private static ListView list(ViewProductItems activity) {
        // Reaches the fragment for the pager's current position through the adapter's getItem. Its
        // listview field can still be null, which rows handles.
        ViewProductItemsPagerAdapter pages = (ViewProductItemsPagerAdapter) activity.viewPager.getAdapter();
        return ((ViewProductItemsFragment) pages.getItem(activity.viewPager.getCurrentItem())).listview;
    }

    /** The item numbers the current page lists. */
    private static String rows(ViewProductItems activity) {
        ListView list = list(activity);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        String numbers = "";
        // If the list or its adapter is missing the loop never runs and gives "", so waitFor
        // conditions stay false until data arrives. For ids 1, 2 and 7 it builds "1,2,7".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            numbers += (i > 0 ? "," : "") + adapter.getItemId(i);
        }
        return numbers;
    }

    private static void menu(Activity activity, int id) {
        // Hands the handler a fake item that carries only the id. Idling the main looper
        // afterwards runs posted work, such as showing a dialog, before the caller looks for it.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Types the text into the latest dialog and presses its button. */
    static void answerDialog(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text presses the button without typing, as the neutral button does in
        // orderFilterAndOpen. Otherwise the dialog's view is assumed to be an EditText.
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagesListTheirStatus() {
        // Clearing this flag makes the swipe tip show on opening, so the latest alert dialog is
        // that tip.
        context.getSharedPreferences("tips", 0).edit().remove("tip_view_items_swipe").commit();
        ViewProductItems activity = open(ViewProductItems.class).get();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.tip_view_items_swipe), shadowOf(tip).getMessage());
        assertEquals("Sprinter", activity.getTitle().toString());
        assertEquals("As a user, I want to see my items so that I know what to do",
                ((android.widget.TextView) list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.listitemItemTitle)).getText());

        // The next page lists only item 3.
        activity.rightArrowClicked(null);
        waitFor(() -> rows(activity).equals("3"));

        menu(activity, R.id.refresh);
        waitFor(() -> rows(activity).equals("3"));
        // The tip is still the latest dialog after a refresh, so refreshing does not show it
        // again.
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pagesKeepTheirStatusWhenRecreated() {
        ActivityController<ViewProductItems> screen = open(ViewProductItems.class);
        // After the activity is destroyed and rebuilt, the first page must come back with the same
        // three items.
        screen.recreate();
        waitFor(() -> rows(screen.get()).equals("1,2,7"));
    }

    @Test
    public void orderFilterAndOpen() {
        ViewProductItems activity = open(ViewProductItems.class).get();
        menu(activity, R.id.order_by);
        // The second ordering option reverses 1 and 2, giving "2,1,7".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> rows(activity).equals("2,1,7"));

        menu(activity, R.id.filter_by_tag);
        answerDialog("api", DialogInterface.BUTTON_POSITIVE);
        // This is checked without waitFor, so the tag filter has applied by the time the looper
        // has idled. Only item 2 carries "api".
        assertEquals("2", rows(activity));
        menu(activity, R.id.filter_by_tag);
        // The neutral button drops the filter and restores the ordered list "2,1,7".
        answerDialog(null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("2,1,7", rows(activity));

        menu(activity, R.id.open_item);
        answerDialog("abc", DialogInterface.BUTTON_POSITIVE);
        // Text without digits is refused with a toast and starts nothing.
        assertEquals("You must enter an item number", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.open_item);
        // A leading "#" is accepted: the ViewItem intent's data ends in "12".
        answerDialog("#12", DialogInterface.BUTTON_POSITIVE);
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewItem.class.getName(), item.getComponent().getClassName());
        assertEquals("12", item.getData().getLastPathSegment());
    }

    @Test
    public void rowOpensAndEditsItsItem() throws Exception {
        ViewProductItems activity = open(ViewProductItems.class).get();
        ListView list = list(activity);
        // Position 1 holds item 2, because the ids are 1, 2 and 7. The started intent carries the
        // item as a JSON string extra.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("Write the API client", new JSONObject(view.getStringExtra("item")).getString("title"));

        // Under Robolectric the row's context menu shows as an alert dialog. Option 0 starts
        // AddEditItem with the id, type and a bundle of fields, where tags is a JSON array string.
        list.showContextMenuForChild(list.getChildAt(1));
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditItem.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getLongExtra("itemId", 0));
        assertEquals("task", edit.getStringExtra("itemType"));
        assertEquals("Write the API client", edit.getBundleExtra("data").getString("title"));
        assertEquals("[\"api\"]", edit.getBundleExtra("data").getString("tags"));
    }

    @Test
    public void myItemsListOnlyMineAndGoBack() {
        ViewMyProductItems mine = open(ViewMyProductItems.class).get();
        assertEquals("1,7", rows(mine));
        mine.rightArrowClicked(null);
        waitFor(() -> rows(mine).equals("3"));
        // Finishing sets RESULT_OK and a result intent, which is then handed to a fresh full
        // screen.
        mine.finish();
        Intent result = shadowOf(mine).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());

        ViewProductItems all = open(ViewProductItems.class).get();
        // The call is made directly with the VIEW_MY_ITEMS request code. Afterwards data's
        // "in-progress" array holds one entry, while the page still lists "1,2,7".
        all.onActivityResult(ViewProductItems.VIEW_MY_ITEMS, Activity.RESULT_OK, result);
        assertEquals(1, all.data.optJSONArray("in-progress").length());
        waitFor(() -> rows(all).equals("1,2,7"));
    }
}
