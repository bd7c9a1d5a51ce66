/*
 * Shows a product's items in a swipeable pager with one page per status, and keeps each status's
 * item list as a JSON array in `data` under its status string. Selecting a page calls the API only
 * when that status is not yet cached; otherwise it just refreshes the page. Every load goes
 * through `loadItems`, whose callback stores the response under the requested status and then
 * calls `changedData`, which sets the title for the tag filter and asks the current fragment to
 * redraw. Results from the add, edit, view and my-items screens patch `data` in place and then
 * reload the current status.
 */
package com.welbenex.sprinter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.welbenex.rest.RestCache;
import com.welbenex.rest.RestCallback;
import com.welbenex.sprinter.libraries.SprinterActivity;
import com.welbenex.sprinter.libraries.SprinterApi;
import com.welbenex.sprinter.libraries.ViewProductItemsFragment;
import com.welbenex.sprinter.libraries.ViewProductItemsPagerAdapter;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProductItems extends SprinterActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * how to merge the returned item into the cache.
	 */
	public static final int ADD_ITEM = 1;
	public static final int EDIT_ITEM = 2;
	public static final int VIEW_ITEM = 3;
	public static final int VIEW_MY_ITEMS = 4;

	public SprinterApi api;
	/**
	 * `data` maps a status string such as "backlog" to that status's JSONArray of items; a missing
	 * key means the status has not been loaded, which onPageSelected checks with optJSONArray.
	 */
	public JSONObject data, cursorFilter = null;
	/**
	 * The order of this list is the pager's page order, so a page index is turned into a status
	 * with filters.get(index), and page 1 is "backlog".
	 */
	public List<String> filters;
	/**
	 * Null means no tag filter; the tag dialog turns an empty entry into null rather than storing
	 * "".
	 */
	public String tagFilter = null;

	/**
	 * Sent as the "order_by" request parameter; only the order-by dialog changes it, and that
	 * dialog also clears the cache.
	 */
	protected String orderBy = "priority";
	protected long productId;
	protected String productName;
	protected ViewPager viewPager;
	/**
	 * Set when a context menu is built and read later by getId, getType and onContextItemSelected,
	 * so those only work after onCreateContextMenu has run for the list.
	 */
	protected ListView contextMenuListView;
	private ViewProductItemsPagerAdapter mAdapter;
	private PageIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before the content view is set, which is why it
		// comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setupActionBar(getSupportActionBar(), true);
		setContentView(R.layout.activity_view_product_items);

		api = new SprinterApi(this);
		data = new JSONObject();
		filters = new ArrayList<String>();
		filters.add("someday");
		filters.add("backlog");
		filters.add("in-progress");
		filters.add("completed");
		filters.add("accepted");

		// Filter heading strings
		HashMap<String, Integer> filterHeadings = new HashMap<String, Integer>();
		filterHeadings.put("someday", R.string.someday);
		filterHeadings.put("backlog", R.string.backlog);
		filterHeadings.put("in-progress", R.string.in_progress);
		filterHeadings.put("completed", R.string.completed);
		filterHeadings.put("accepted", R.string.accepted);

		viewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new ViewProductItemsPagerAdapter(getSupportFragmentManager());

		mAdapter.init(this, filters, filterHeadings);
		viewPager.setAdapter(mAdapter);

		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				String typeToLoad = filters.get(index);
				// This local shadows the `data` field; it is null when the selected status has
				// never been fetched, which triggers a network load instead of a redraw.
				JSONArray data = ViewProductItems.this.data.optJSONArray(typeToLoad);
				if (data == null) {
					loadItems(typeToLoad);
				} else {
					changedData();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		mIndicator.setViewPager(viewPager);

		// Go to Backlog item
		mIndicator.setCurrentItem(1);

		// A missing "id" extra gives 0, which the check below treats as invalid and closes the
		// activity.
		productId = getIntent().getLongExtra("id", 0);
		productName = getIntent().getStringExtra("name");
		tagFilter = getIntent().getStringExtra("tag");

		resetTitle();

		if (productId == 0) {
			SprinterActivity.showToast(this, "Invalid product ID (" + productId + ")");
			this.finish();
			return;
		}

		// Fetches the backlog page that was selected above, so it has data when the screen first
		// appears.
		loadItems("backlog");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to this activity reloads whatever status page is showing, using the default
		// cache-then-network policy.
		loadItems(getCurrentStatusString());
	}

	protected void resetTitle() {
		if (productName != null) {
			setTitle(productName);
		}
	}

	public void leftArrowClicked(View v) {
		// On the first page this gives -1; ViewPager clamps out-of-range indexes, so the pager
		// stays where it is.
		int index = viewPager.getCurrentItem() - 1;
		viewPager.setCurrentItem(index, true);
	}

	public void rightArrowClicked(View v) {
		int index = viewPager.getCurrentItem() + 1;
		viewPager.setCurrentItem(index, true);
	}

	public void showTagDialog() {
		final EditText tag = new EditText(this);
		tag.setHint("Name");
		tag.setInputType(InputType.TYPE_CLASS_TEXT);

		if (tagFilter != null) {
			tag.setText(tagFilter);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.filter_by_tag);
		builder.setView(tag);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tagFilter = tag.getText().toString();

				// An empty entry has the same effect as Clear tag.
				if (tagFilter.length() == 0) {
					tagFilter = null;
				}

				// Only redraws from cached data, with no request, so the new tag takes effect
				// immediately.
				changedData();
			}
		});

		// The Clear tag button is offered only while a filter is set.
		if (tagFilter != null) {
			builder.setNeutralButton(R.string.clear_tag, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					tagFilter = null;
					changedData();
				}
			});
		}

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	public String getCurrentStatusString() {
		int index = viewPager.getCurrentItem();
		return filters.get(index);
	}

	public void loadItems(String type) {
		loadItems(type, RestCache.CACHE_THEN_NETWORK);
	}

	public void loadItems(final String type, int cachePolicy) {
		api.cancelRequest();

		// The callback captures `type`, so each response is stored under the status it was
		// requested for, even if the user has changed pages since.
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				// Shows the swipe tip on every successful load.
				showTip(ViewProductItems.this, "tip_view_items_swipe");
				try {
					data.put(type, (JSONArray) obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				changedData();
			}
		});

		api.addParameter("status", type);
		api.addParameter("order_by", orderBy);
		api.setCachePolicy(cachePolicy);
		api.getItems(productId);
	}

	private void showOrderByDialog() {
		final CharSequence[] options = { "priority", "favorites" };
		final CharSequence[] optionTexts = { "Priority", "Most favorited" };
		// Stays 0 (priority) if `orderBy` matches neither option.
		int selected = 0;

		// Find the default
		if (orderBy.equalsIgnoreCase(options[0].toString())) {
			selected = 0;
		} else if (orderBy.equalsIgnoreCase(options[1].toString())) {
			selected = 1;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.order_by);
		builder.setSingleChoiceItems(optionTexts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				orderBy = options[which].toString();

				// Every cached list was fetched with the old ordering, so all of them are dropped;
				// other pages reload through onPageSelected when they are next shown.
				data = new JSONObject();
				loadItems(getCurrentStatusString());

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_product_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.new_item: {
			Intent intent = new Intent(this, AddEditItem.class);
			intent.putExtra("productId", productId);
			startActivityForResult(intent, ADD_ITEM);
		}
		break;

		case R.id.open_item: {
			final EditText itemNumber = new EditText(this);
			itemNumber.setHint(R.string.open_item_number_hint);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.open_item);
			builder.setView(itemNumber);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Keeps only digits, so "#123" becomes "123"; input with no digits is rejected
					// with a toast.
					String number = itemNumber.getText().toString().replaceAll("[^\\d]", "");
					if (number.length() == 0) {
						showToast(ViewProductItems.this, "You must enter an item number");
					} else {
						// The item is passed to ViewItem as a URL built from the product ID and
						// item number, not as extras.
						String url = "http://sprint.ly/product/" + productId + "/item/" + number;
						Intent i = new Intent(ViewProductItems.this, ViewItem.class);
						i.setData(Uri.parse(url));

						startActivity(i);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
		break;

		case R.id.refresh:
			// Refresh skips the cache and always fetches from the network.
			loadItems(getCurrentStatusString(), RestCache.NETWORK_ONLY);
			break;

		case R.id.my_items: {
			Intent myItemsIntent = new Intent(this, ViewMyProductItems.class);
			myItemsIntent.putExtra("id", productId);
			myItemsIntent.putExtra("name", productName);

			startActivityForResult(myItemsIntent, VIEW_MY_ITEMS);
		}
		break;

		case R.id.filter_by_tag: {
			showTagDialog();
		}
		break;

		case R.id.order_by: {
			showOrderByDialog();
		}
		break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	protected Long getId(int position) {
		// Adapter rows are MatrixCursor objects positioned on the row, so the value is read from
		// the "_id" column.
		MatrixCursor c = (MatrixCursor) contextMenuListView.getAdapter().getItem(position);
		return c.getLong(c.getColumnIndex("_id"));
	}

	protected String getType(int position) {
		MatrixCursor c = (MatrixCursor) contextMenuListView.getAdapter().getItem(position);
		return c.getString(c.getColumnIndex("type"));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuListView = (ListView) v;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header shows the label that getTypeString gives for the row's "type" column.
		menu.setHeaderTitle(getTypeString(getType(info.position)).intValue());
		String[] menuItems = getResources().getStringArray(R.array.items_context_menu);

		for (int i = 0; i < menuItems.length; i++) {
			// Each item's ID is its index in the string array; onContextItemSelected acts only on
			// ID 0, which opens the edit screen.
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		long id = getId(info.position);

		if (menuItemIndex == 0) {
			Intent intent = new Intent(this, AddEditItem.class);
			intent.putExtra("productId", productId);
			intent.putExtra("itemId", id);
			intent.putExtra("itemType", getType(info.position));

			Bundle bundle = new Bundle();
			MatrixCursor c = (MatrixCursor) contextMenuListView.getAdapter().getItem(info.position);
			// Every non-null column of the row is copied as a string into the bundle, so
			// AddEditItem gets the row's current values.
			for (String column : c.getColumnNames()) {
				if (!c.isNull(c.getColumnIndex(column))) {
					bundle.putString(column, c.getString(c.getColumnIndex(column)));
				}
			}

			intent.putExtra("data", bundle);

			startActivityForResult(intent, EDIT_ITEM);
		}

		return true;
	}

	protected void changedData() {
		if (tagFilter != null) {
			// For example, tag "ui" in product "App" gives the title: Tagged with "ui" in App.
			String title = "Tagged with \"" + tagFilter + "\"";
			if (productName != null) {
				title += " in " + productName;
			}
			setTitle(title);
		} else {
			resetTitle();
		}

		int position = viewPager.getCurrentItem();
		// Redraws only the page on screen; other pages pick up changes when they are selected.
		ViewProductItemsFragment fragment = (ViewProductItemsFragment) mAdapter.getItem(position);
		fragment.refreshData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Add an item
			case ADD_ITEM: {
				String itemString = data.getStringExtra("item");

				try {
					JSONObject item = new JSONObject(itemString);
					// New items go into the backlog array; if backlog is not cached, getJSONArray
					// throws and the catch only logs, so no redraw or reload happens.
					JSONArray currentData = ViewProductItems.this.data.getJSONArray("backlog");
					currentData.put(item);

					ViewProductItems.this.data.put("backlog", currentData);

					changedData();

					// Switches to the backlog page (index 1), where the new item was appended.
					viewPager.setCurrentItem(1);

					// Scroll to the bottom
					ViewProductItemsFragment fragment = (ViewProductItemsFragment) ((ViewProductItemsPagerAdapter) viewPager.getAdapter()).getItem(1);
					if (fragment.listview != null) {
						// Selects the last row, count − 1, which is where the appended item is.
						fragment.listview.setSelection(fragment.listview.getAdapter().getCount() - 1);
					}

					// Reload some items
					loadItems(getCurrentStatusString(), RestCache.NETWORK_ELSE_CACHE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

			// Update an item
			case EDIT_ITEM: {
				String itemString = data.getStringExtra("item");
				replaceEditedItem(itemString);
				loadItems(getCurrentStatusString(), RestCache.NETWORK_ELSE_CACHE);
			}
			break;

			// View/Edit an item
			case VIEW_ITEM: {
				// The item's status changed: it is replaced in the current list, then every other
				// cached status is dropped so that those pages refetch when visited.
				if (data != null && data.hasExtra("changedStatus")) {
					try {
						replaceEditedItem(data.getStringExtra("editedItem"));

						JSONArray tempCurrent = ViewProductItems.this.data.getJSONArray(getCurrentStatusString());
						ViewProductItems.this.data = new JSONObject();
						ViewProductItems.this.data.put(getCurrentStatusString(), tempCurrent);
						loadItems(getCurrentStatusString(), RestCache.NETWORK_ELSE_CACHE);
					} catch (JSONException e) {
						e.printStackTrace();

						// If the current list cannot be read, the whole cache is cleared and the
						// current status is fetched from the network only.
						ViewProductItems.this.data = new JSONObject();
						loadItems(getCurrentStatusString(), RestCache.NETWORK_ONLY);
					}

					changedData();
				} else if (data != null && data.hasExtra("editedItem")) {
					replaceEditedItem(data.getStringExtra("editedItem"));
					changedData();

					loadItems(getCurrentStatusString(), RestCache.NETWORK_ELSE_CACHE);
				} else {
					loadItems(getCurrentStatusString(), RestCache.NETWORK_ONLY);
				}
			}
			break;

			// View my product items
			case VIEW_MY_ITEMS: {
				// ViewMyProductItems returns the whole cache as a JSON string, which replaces
				// `data` completely before a reload.
				if (data != null && data.hasExtra("data")) {
					try {
						ViewProductItems.this.data = new JSONObject(data.getStringExtra("data"));
						changedData();

						loadItems(getCurrentStatusString(), RestCache.NETWORK_ELSE_CACHE);
					} catch (JSONException e) {
						e.printStackTrace();

						ViewProductItems.this.data = new JSONObject();
						loadItems(getCurrentStatusString(), RestCache.NETWORK_ONLY);
					}
				} else {
					// No data came back, so the cache is cleared and the current page is fetched
					// from the network.
					ViewProductItems.this.data = new JSONObject();
					loadItems(getCurrentStatusString(), RestCache.NETWORK_ONLY);
				}
			}
			break;
			}
		}
	}

	/**
	 * Rebuilds the current status's array in order, swapping in the edited item wherever "number"
	 * matches and keeping every other element. If nothing matches, the copy equals the original.
	 * Any JSONException aborts before the array is stored, leaving the cache unchanged: for
	 * example, unparseable input, the current status not being cached, or an element without
	 * "number".
	 */
	protected void replaceEditedItem(String item) {
		JSONArray newData = new JSONArray();

		try {
			JSONObject editedItem = new JSONObject(item);

			String status = getCurrentStatusString();
			JSONArray currentData = data.getJSONArray(status);

			for (int i = 0; i < currentData.length(); i++) {
				JSONObject o = currentData.getJSONObject(i);
				if (o.getLong("number") != editedItem.getLong("number")) {
					newData.put(o);
				} else {
					newData.put(editedItem);
				}
			}

			data.put(status, newData);
			changedData();

			// Logs an "itemEdited" event only after the new array has been stored and redrawn.
			track(this, "itemEdited", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The clicked row's ID is used as the item number to find the full item in the current
	 * status's cached array. If it is found, its JSON goes to ViewItem as "item"; otherwise only
	 * the item and product IDs are passed. A JSONException, such as the current status not being
	 * cached, only logs, and no screen opens.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent viewItem = new Intent(ViewProductItems.this, ViewItem.class);
			String status = getCurrentStatusString();

			try {
				JSONArray currentData = ViewProductItems.this.data.getJSONArray(status);
				JSONObject item = api.getObjectFromCursor(currentData, "number", id);

				// Pass the item to the view item, if we are able to pull it from memory
				if (item != null) {
					viewItem.putExtra("item", item.toString());
				} else {
					viewItem.putExtra("itemId", id);
					viewItem.putExtra("productId", productId);
				}

				startActivityForResult(viewItem, VIEW_ITEM);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
