/*
 * Lets the user create a backlog item for a product or edit an existing one. Edit mode is chosen
 * only when the intent carries an item id, type and data bundle. A code-built ViewPager holds one
 * page per type in add mode (story, task, defect, test, minus story for sub-items) or a single
 * page when editing, and each page's fields are kept in maps keyed by page position. Saving reads
 * the current page, sends it through the inherited api and hands the returned JSON back as the
 * "item" extra, while a shared change flag makes leaving ask first.
 */
package com.welbenex.sprinter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbenex.rest.RestCache;
import com.welbenex.rest.RestCallback;
import com.welbenex.sprinter.libraries.IndefiniteArticle;
import com.welbenex.sprinter.libraries.SprinterActivity;
import com.welbenex.sprinter.libraries.SprinterApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the add item view
 */
public class AddEditItem extends SprinterActivity {
    
    /**
     * Created here rather than inflated from a layout, then appended to the addItemLayout
     * container at the end of onCreate.
     */
    private ViewPager viewPager;
    /**
     * In add mode tabs and types share indices with the pager pages, so tabs.get(i), types.get(i)
     * and page i all describe one item type; neither list is filled in edit mode.
     */
    private List<TextView> tabs;
    private List<String> types;
    /**
     * Required: a missing extra reads as 0, which makes onCreate show a toast and finish.
     */
    private long productId;
    /**
     * Zero means a top-level item; any other value hides the story tab and adds a "parent"
     * parameter when creating.
     */
    private long parentId;

    // Editing values
    private long itemId;
    /**
     * Must be present together with itemId and editData for editMode() to be true; it also picks
     * the single edit page's layout.
     */
    private String itemType;
    private Bundle editData;

    private TextView storyTab, taskTab, defectTab, testTab, whoLabel;
    /**
     * Set only when a story page is instantiated; the story branches of save_item and
     * add_to_backlog read them directly instead of through the position maps.
     */
    private EditText who, what, why;

    /**
     * Keyed by pager position; the story page stores a null title because its text comes from who,
     * what and why instead.
     */
    private HashMap<Integer, EditText> titles, descriptions, tags;
    private HashMap<Integer, LinearLayout> loadingPeople;
    /**
     * Filled only in add mode; add_to_backlog reads the spinner of the current page from here.
     */
    private HashMap<Integer, Spinner> assignTo;
    private HashMap<Integer, ArrayAdapter<String>> adapter;
    /**
     * Shared by every page: each page's people request overwrites it, and add_to_backlog maps a
     * spinner position back to an entry in it.
     */
    private JSONArray people = null;

    /**
     * Set by the detectChanges watcher; confirmClose prompts only while it is true.
     */
    private boolean changedMade = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Get the data
        productId = getIntent().getLongExtra("productId", 0);
        // A missing productId extra defaults to 0 and ends up here.
        if (productId == 0) {
            showToast("Invalid product ID (" + productId + ")");
            finish();
        }

        // Parent and editing values
        parentId = getIntent().getLongExtra("parentId", 0);
        itemId = getIntent().getLongExtra("itemId", 0);
        itemType = getIntent().getStringExtra("itemType");
        editData = getIntent().getBundleExtra("data");

        // If any of itemId, itemType or data is missing, the screen falls back to the add layout.
        if (!editMode()) {
            setContentView(R.layout.activity_add_item);
        } else {
            setContentView(R.layout.activity_edit_item);
        }

        // Hashed map for everything
        titles = new HashMap<Integer, EditText>();
        descriptions = new HashMap<Integer, EditText>();
        tags = new HashMap<Integer, EditText>();
        loadingPeople = new HashMap<Integer, LinearLayout>();
        assignTo = new HashMap<Integer, Spinner>();
        adapter = new HashMap<Integer, ArrayAdapter<String>>();

        // Only for add mode
        if (!editMode()) {
            // Add and edit screens report separate tracking events.
            track("addItem", null);

            // Get a reference to our tabs
            tabs = new ArrayList<TextView>();
            types = new ArrayList<String>();
            storyTab = (TextView) findViewById(R.id.addItemStory);
            // For a sub-item the story tab is hidden and left out of tabs and types, so index 0
            // becomes task, matching the adapter's three item pages.
            if (!isSubItem()) {
                tabs.add(storyTab);
                types.add("story");
            }
            if (isSubItem()) {
                storyTab.setVisibility(View.GONE);
            }
            taskTab = (TextView) findViewById(R.id.addItemTask);
            tabs.add(taskTab);
            types.add("task");
            defectTab = (TextView) findViewById(R.id.addItemDefect);
            tabs.add(defectTab);
            types.add("defect");
            testTab = (TextView) findViewById(R.id.addItemTest);
            tabs.add(testTab);
            types.add("test");

            // Trigger changing the view pager on tap
            for (int i = 0; i < tabs.size(); i++) {
                // Every tab shares one listener, which finds the tab's index by reference in tabs.
                tabs.get(i).setOnClickListener(tabListener);
            }

            showTip("tip_add_item_swipe");
        } else {
            track("editItem", null);
        }

        // No matter which mode we are in, let's use a ViewPager
        // Since the pages will be similar, regardless of edit or add mode
        viewPager = new ViewPager(this);
        // The adapter fixes its page count at construction from editMode() and isSubItem(), so the
        // intent extras must already be read by this point.
        viewPager.setAdapter(new AddEditItemPagerAdapter(this));

        // For add mode
        if (!editMode()) {
            // Keeps the title and tab highlight in step with swipes; page 0 is set up by hand
            // below, since onPageSelected does not fire for the initial page.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    changeTitle(position);
                    highlightTab(position);
                    track("addItemSwipe", null);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Highlight the first tab at first
            highlightTab(0);
            changeTitle(0);
        } else {
            // Change the title
            setTitle(getResources().getString(R.string.edit) + " " + getResources().getString(SprinterActivity.getTypeString(itemType)));
        }

        // Also for subitems, change button text
        if (isSubItem()) {
            Button addItemButton = (Button) findViewById(R.id.addItemButton);
            addItemButton.setText(R.string.add_to_story);
        }

        // Replace the layout in the root view
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.addItemLayout);
        mainLayout.addView(viewPager);

        // Disable the progress bar
        this.setSupportProgressBarIndeterminateVisibility(false);
	}

    /**
     * Uses the type at the page index; for example, page 0 of a sub-item gives "Add a task". It is
     * only called in add mode, where types is filled.
     */
    private void changeTitle(int index) {
        setTitle("Add a " + types.get(index));
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_edit_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Home and save are consumed here; any other item goes to the superclass, and its result
        // is returned.
        boolean result = true;
		switch (item.getItemId()) {
        case android.R.id.home:
            confirmClose();
            break;
        case R.id.save:
            // Edit mode updates the existing item; otherwise a new item is created from the page
            // currently shown.
            if (editMode()) {
                save_item();
            } else {
                add_to_backlog();
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
		}
        return result;
	}

    @Override
    public void cancel( View v ) {
        confirmClose();
    }

    /**
     * Confirms whether or not to close the view
     */
    private void confirmClose() {
        // If the user has made changes
        if (changedMade) {
            // prompt to make sure
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.are_you_sure);
            builder.setMessage(R.string.confirm_close_view);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            // Choosing no only dismisses the dialog and keeps the screen open.
            builder.setNegativeButton(R.string.no, null);
            AlertDialog d = builder.create();
            d.show();
        } else {
            // With no edits recorded, the screen closes without asking.
            finish();
        }
    }

    /**
     * On key down, intercept the back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first back event is handled here, so repeats from holding the key go to the
        // superclass. Returning true stops the default finish.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            confirmClose();
            result = true;
        } else {
            // Let the framework handle all other keys
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Checks if editing
     */
    public boolean editMode() {
        // For example, an itemId with no data bundle is treated as add mode.
        return ((itemId != 0) && (itemType != null) && (editData != null));
    }

    /**
     * Checks if it's a subitem
     */
    public boolean isSubItem() {
        return parentId != 0;
    }

    /**
     * Reads a static int field with the given name from class c by reflection; getInt ignores its
     * argument for a static field. Any failure, such as no field of that name, gives -1.
     */
    public int getResourceId(String variableName, Context context, Class<?> c) {
        int id;
        try {
            Field idField = c.getDeclaredField(variableName);
            id = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            id = -1;
        }
        return id;
    }

    /**
     * Loads the people of the product
     */
    private void loadPeople(final LinearLayout loadingPeople, final Spinner assignTo, final ArrayAdapter<String> adapter) {
        // The loading row stays visible and the spinner hidden until the people callback fills it.
        loadingPeople.setVisibility(View.VISIBLE);
        assignTo.setVisibility(View.GONE);

        SprinterApi api = new SprinterApi(this);

        // Setup a callback to show the people
        api.setCallback(new RestCallback() {
                @Override
                public void success(Object result) {
                    people = (JSONArray) result;
                    showPeople(loadingPeople, assignTo, adapter);
                }
            });

        // Load up the people
        api.setLoadingMessage(null);
        api.setCachePolicy(RestCache.CACHE_ELSE_NETWORK);
        api.getPeople(productId);
    }

    /**
     * Shows the people in the view
     */
    private void showPeople(LinearLayout loadingPeople, Spinner assignTo, ArrayAdapter<String> adapter) {
        // Entry 0 is always "Nobody", so person i appears at spinner position i + 1, and the
        // selection starts on nobody.
        int selectedId = 0;

        adapter.clear();
        adapter.add("Nobody");

        // A malformed entry stops the loop, leaving only the names added before it.
        try {
            for (int i = 0; i < people.length(); i++) {
                // Add the person
                String name = getNameFromPerson(people.getJSONObject(i));
                adapter.add(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.notifyDataSetChanged();
        assignTo.setSelection(selectedId);

        // Toggle
        loadingPeople.setVisibility(View.GONE);
        assignTo.setVisibility(View.VISIBLE);
    }

    /*
     * Save changes
     */
    public void save_item(View v) {
        save_item();
    }
    /**
     * Edit mode has exactly one page, so position 0 holds its fields. A failed check returns with
     * a toast before any request is sent.
     */
    public void save_item() {
        // What type it is
        int position = 0;
        String type = itemType;
        // The comparison ignores case, so an itemType of "Story" also sends who, what and why
        // instead of a title.
        if (type.equalsIgnoreCase("story")) {
            // Get it out of the fields
            String who = this.who.getText().toString().trim();
            String what = this.what.getText().toString().trim();
            String why = this.why.getText().toString().trim();

            // throw error if any are empty
            if ((who.length() == 0) || (what.length() == 0) || (why.length() == 0)) {
                // A story needs all three parts; any blank part, after trimming, stops the save.
                showToast(R.string.warning_story_empty);
                return;
            }

            this.api.addParameter("who", who);
            this.api.addParameter("what", what);
            this.api.addParameter("why", why);
        } else {
            // Get the title
            String title = titles.get(position).getText().toString().trim();

            // Validate it
            if (title.length() == 0) {
                // The title is trimmed first, so a title of only spaces is rejected too.
                showToast(R.string.warning_item_title_empty);
                return;
            }

            this.api.addParameter("title", title);
        }

        // Apply the description
        this.api.addParameter("description", descriptions.get(position).getText().toString());

        // Tags too
        this.api.addParameter("tags", tags.get(position).getText().toString() + ",");

        // On success the updated item's JSON is returned to the caller as the "item" extra with
        // RESULT_OK, and then the screen closes.
        this.api.setCallback(new RestCallback() {
            @Override
            public void success(Object result) {
                JSONObject json = (JSONObject)result;

                showToast("Updated");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("item", json.toString());
                setResult(RESULT_OK, returnIntent);

                finish();
            }
        });
        this.api.setLoadingMessage("Updating " + type + "...");
        // The request goes out only after every parameter and the callback have been set.
        this.api.editItem(productId, itemId);
    }

    /*
     * Add item
     */
    public void add_to_backlog(View v) {
        add_to_backlog();
    }
    /**
     * Add item
     */
    public void add_to_backlog() {
        // Drop what an earlier, refused attempt set, such as an assignee changed since
        this.api.reset();

        // What type it is
        int position = viewPager.getCurrentItem();
        // types is index-aligned with the pages; for example, page 0 is "story" for a top-level
        // item and "task" for a sub-item.
        String type = types.get(position);
        this.api.addParameter("type", type);

        // Apply the parent, if applicable
        if (isSubItem()) {
            this.api.addParameter("parent", parentId);
        }

        // Apply assigned to
        int assignPosition = assignTo.get(position).getSelectedItemPosition();
        // Position 0 is "Nobody", so no assigned_to is sent; position 2 maps to people entry 1.
        if (assignPosition > 0) {
            try {
                long id = people.getJSONObject(assignPosition - 1).getLong("id");
                this.api.addParameter("assigned_to", id);
            } catch (JSONException e) {
                // If the entry can't be read, it is skipped and the item is created unassigned.
                e.printStackTrace();
            }
        }

        // if it's a story, apply those fields
        if (type.equalsIgnoreCase("story")) {
            // Get it out of the fields
            String who = this.who.getText().toString().trim();
            String what = this.what.getText().toString().trim();
            String why = this.why.getText().toString().trim();

            // throw error if any are empty
            if ((who.length() == 0) || (what.length() == 0) || (why.length() == 0)) {
                showToast(R.string.warning_story_empty);
                return;
            }

            this.api.addParameter("who", who);
            this.api.addParameter("what", what);
            this.api.addParameter("why", why);
        } else {
            // Get the title
            String title = titles.get(position).getText().toString().trim();

            // Validate it
            if (title.length() == 0) {
                showToast(R.string.warning_item_title_empty);
                return;
            }

            this.api.addParameter("title", title);
        }

        // Apply the description
        this.api.addParameter("description", descriptions.get(position).getText().toString());

        // Tags too
        this.api.addParameter("tags", tags.get(position).getText().toString() + ",");

        // Same hand-off as save_item: the created item's JSON goes back as the "item" extra before
        // the screen closes.
        this.api.setCallback(new RestCallback() {
                @Override
                public void success(Object result) {
                    JSONObject json = (JSONObject)result;

                    showToast("Added");

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("item", json.toString());
                    setResult(RESULT_OK, returnIntent);

                    finish();
                }
            });
        // The message names the type, for example "Creating defect...".
        this.api.setLoadingMessage("Creating " + type + "...");
        this.api.createItem(productId);
    }

    /**
     * A listener class to handle changing the tabs highlighted
     */
    private View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v;

            // The tapped tab is highlighted at once, and the pager then scrolls smoothly; when the
            // page changes, the page-change listener also updates the title.
            highlightTab(tv);

            viewPager.setCurrentItem(getTabIndexFromView(tv), true);

            track("addItemTabClicked", null);
        }
    };

    /**
     * Highlights a tab based on the view
     */
    private void highlightTab(TextView v) {
        // Clearing every tab first leaves exactly one tab highlighted.
        resetTabs();

        v.setBackgroundResource(R.color.add_item_background);
        v.setTextColor(getResources().getColor(android.R.color.black));
    }

    /**
     * Highlights a tab based on index
     */
    private void highlightTab(int index) {
        highlightTab(tabs.get(index));
    }

    /**
     * Gets the tab index from the tab
     */
    private int getTabIndexFromView(TextView v) {
        for (int i = 0; i < tabs.size(); i++) {
            // Tabs are compared by reference, since each is a distinct view; a view that isn't
            // found falls back to index 0.
            if (tabs.get(i) == v) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Resets all the tabs to back to normal
     */
    private void resetTabs() {
        // Reset the backgrounds and text colors
        if (!isSubItem()) storyTab.setBackgroundResource(R.color.story_tab);
        taskTab.setBackgroundResource(R.color.task_tab);
        defectTab.setBackgroundResource(R.color.defect_tab);
        testTab.setBackgroundResource(R.color.test_tab);
        // Text colour is reset only for tabs in the list, which leaves out a sub-item's hidden
        // story tab.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * An adapter
     */
    private class AddEditItemPagerAdapter extends PagerAdapter {
        /**
         * One layout per page: its length is the page count, and the page position indexes into
         * it.
         */
        private int[] layouts;

        /**
         * Add mode gives four pages with story first, or three item pages for a sub-item; edit
         * mode gives a single page matching itemType.
         */
        public AddEditItemPagerAdapter(Context ctx) {
            // If we are adding
            if (!editMode()) {
                // And it's not a subitem
                if (!isSubItem()) {
                    this.layouts = new int[4];
                    this.layouts[0] = R.layout.add_edit_story;
                    this.layouts[1] = R.layout.add_edit_item;
                    this.layouts[2] = R.layout.add_edit_item;
                    this.layouts[3] = R.layout.add_edit_item;
                } else {
                    this.layouts = new int[3];
                    this.layouts[0] = R.layout.add_edit_item;
                    this.layouts[1] = R.layout.add_edit_item;
                    this.layouts[2] = R.layout.add_edit_item;
                }
            } else{
                this.layouts = new int[1];

                // If it's a story, use the add edit story
                if (itemType.equalsIgnoreCase("story")) {
                    this.layouts[0] = R.layout.add_edit_story;
                } else {
                    this.layouts[0] = R.layout.add_edit_item;
                }
            }
        }

        @Override
        public int getCount() {
            return this.layouts.length;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Inflated without a parent; the view is added to the pager below and returned as the
            // key for this page.
            View view = getLayoutInflater().inflate(this.layouts[position], null);

            // Fetch references to some fields for both add item and add story
            TextView assignToLabel = (TextView) view.findViewById(R.id.addEditAssignToLabel);
            // Both branches assign these before the shared description and tags handling that
            // follows them.
            EditText description;
            EditText tags;

            // Story and not in edit mode, or edit mode and editing a story
            if ((position == 0 && this.layouts.length == 4 && !editMode()) || (editMode() && itemType.equalsIgnoreCase("story"))) {
                // Fields
                LinearLayout loadingPeople = (LinearLayout) view.findViewById(R.id.addEditStoryLoadingPeople);
                Spinner assignTo = (Spinner) view.findViewById(R.id.addEditStoryAssignTo);

                // If adding
                if (!editMode()) {
                    // In add mode, this page's loading row, adapter and spinner are stored by
                    // position, and its people request starts at once.
                    AddEditItem.this.loadingPeople.put(position, loadingPeople);

                    // People to assign to
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddEditItem.this, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    AddEditItem.this.adapter.put(position, adapter);
                    assignTo.setAdapter(adapter);
                    AddEditItem.this.assignTo.put(position, assignTo);
                    loadPeople(loadingPeople, assignTo, adapter);
                } else {
                    // Edit mode hides assignment entirely; only add_to_backlog sends assigned_to.
                    assignToLabel.setVisibility(View.GONE);
                    loadingPeople.setVisibility(View.GONE);
                    assignTo.setVisibility(View.GONE);
                }

                // Load up all the views
                who = (EditText) view.findViewById(R.id.storyWho);
                what = (EditText) view.findViewById(R.id.storyWhat);
                why = (EditText) view.findViewById(R.id.storyWhy);
                whoLabel = (TextView) view.findViewById(R.id.storyWhoLabel);
                description = (EditText) view.findViewById(R.id.storyDescription);
                tags = (EditText) view.findViewById(R.id.storyTags);

                // Keep them by position
                AddEditItem.this.titles.put(position, null);
                AddEditItem.this.descriptions.put(position, description);
                AddEditItem.this.tags.put(position, tags);

                // Focus the first editbox
                who.requestFocus();

                // Change the label
                who.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        int resourceId;
                        // "a" selects story_who_a and any other result selects story_who_an. This
                        // watcher is attached before the edit values load, so a pre-filled who
                        // also sets the label.
                        if (IndefiniteArticle.get(s.toString()).equalsIgnoreCase("a")) {
                            resourceId = R.string.story_who_a;
                        } else {
                            resourceId = R.string.story_who_an;
                        }
                        whoLabel.setText(resourceId);
                    }
                });

                // If in edit mode
                if (editMode()) {
                    // Load up the data
                    who.setText(editData.getString("who"));
                    what.setText(editData.getString("what"));
                    why.setText(editData.getString("why"));
                }

                // Add the text change listener
                who.addTextChangedListener(detectChanges);
                // detectChanges is attached only after the edit values are loaded, so filling the
                // fields in code does not count as a user change.
                what.addTextChangedListener(detectChanges);
                why.addTextChangedListener(detectChanges);
            } else {
                // Fields
                LinearLayout loadingPeople = (LinearLayout) view.findViewById(R.id.addEditItemLoadingPeople);
                Spinner assignTo = (Spinner) view.findViewById(R.id.addEditItemAssignTo);

                // If adding
                if (!editMode()) {
                    // Same add-mode wiring as the story page, using the item layout's view ids.
                    AddEditItem.this.loadingPeople.put(position, loadingPeople);

                    // People to assign to
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddEditItem.this, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    AddEditItem.this.adapter.put(position, adapter);
                    assignTo.setAdapter(adapter);
                    AddEditItem.this.assignTo.put(position, assignTo);
                    loadPeople(loadingPeople, assignTo, adapter);
                } else {
                    assignToLabel.setVisibility(View.GONE);
                    loadingPeople.setVisibility(View.GONE);
                    assignTo.setVisibility(View.GONE);
                }

                // Stored by position because each item page has its own title field; saving picks
                // the one for the page being saved.
                EditText title = (EditText) view.findViewById(R.id.itemTitle);
                AddEditItem.this.titles.put(position, title);

                description = (EditText) view.findViewById(R.id.itemDescription);
                AddEditItem.this.descriptions.put(position, description);

                tags = (EditText) view.findViewById(R.id.itemTags);
                AddEditItem.this.tags.put(position, tags);

                // If in edit mode
                if (editMode()) {
                    // Load up the data
                    title.setText(editData.getString("title"));
                }

                // Add the text change listener
                title.addTextChangedListener(detectChanges);
            }

            // if the description is not null
            if (editMode() && editData.getString("description") != null) {
                // put the description in
                description.setText(editData.getString("description"));
            }

            // if the tags are not null
            if (editMode() && editData.getString("tags") != null) {
                // get the tags
                String tagsStr = editData.getString("tags");

                // The tags extra is a JSON array joined with commas; for example ["ui","bug"]
                // becomes "ui,bug," and then "ui,bug". The length check stops an empty array from
                // calling substring(0, -1).
                try {
                    JSONArray tagsArray = new JSONArray(tagsStr);
                    String tagsConcat = "";
                    for (int i = 0; i < tagsArray.length(); i++) {
                        tagsConcat += tagsArray.getString(i) + ",";
                    }
                    if (tagsConcat.length() > 0) {
                        tagsConcat = tagsConcat.substring(0, tagsConcat.length() - 1);
                    }

                    tags.setText(tagsConcat);
                } catch (JSONException e) {
                    // If the tags can't be parsed, the tags field keeps its inflated contents.
                    e.printStackTrace();
                }
            }

            // Listen for changes on descriptions
            description.addTextChangedListener(detectChanges);

            // Tags too
            tags.addTextChangedListener(detectChanges);

            // Add it to the collection
            ((ViewPager) collection).addView(view);

            // The view itself is returned, which is what isViewFromObject compares against.
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager every page has changed, so a notifyDataSetChanged on
            // this adapter would rebuild all pages.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Marks that the user has made changes
     */
    private TextWatcher detectChanges = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        // Any edit after this watcher is attached sets the flag that makes confirmClose ask first.
        @Override
        public void afterTextChanged(Editable s) { changedMade = true; }
    };
}
