/*
 * Shows one tracker item (story, task, defect or test) and lets the user change its status, score,
 * assignee and favourite, and add or delete comments, open attachments and open sub-items.
 * onCreate takes the item in one of three ways: as a full JSON extra, as product and item ids, or
 * as a URI. With ids or a URI it fetches the item through loadItem before rendering. setup binds
 * the views from the item JSON, draws it with populate, then starts separate requests for
 * children, comments, people, favourites and attachments, and each callback draws its own section.
 * All requests share the item, productId, itemId and people fields. statusSetup shows no
 * transition buttons until people has loaded. Every successful edit replaces item and passes it
 * back to the caller as the "editedItem" result.
 */
package com.welbenex.sprinter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.welbenex.rest.RestCache;
import com.welbenex.rest.RestCallback;
import com.welbenex.rest.RestErrorCallback;
import com.welbenex.sprinter.libraries.ISO8601DateParser;
import com.welbenex.sprinter.libraries.SprinterActivity;
import com.welbenex.sprinter.libraries.SprinterApi;
import com.welbenex.sprinter.libraries.Utilities;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on SprinterActivity helpers such as showToast, track, showTip, isLoggedIn,
 * getCurrentEmail and getNameFromPerson, which are called throughout but not defined here.
 */
public class ViewItem extends SprinterActivity
{
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. Sub-item codes reload
	 * the children, EDIT_ITEM replaces the item, and PREFERENCES and LOGIN reload the item on
	 * success or close the activity otherwise.
	 */
	public static final int ADD_SUB_ITEM = 1;
	public static final int VIEW_SUB_ITEM = 2;
	public static final int EDIT_ITEM = 3;
	public static final int PREFERENCES = 4;
	public static final int LOGIN = 5;
	/**
	 * Replaced by the response of every successful edit, so views built from it must be refreshed
	 * (populate, statusSetup, showPeople) after each change.
	 */
	private JSONObject item; // current item being viewed (JSON)
	/**
	 * After setup this holds the item's "number" field, which the API calls use as the item key,
	 * not the JSON "id".
	 */
	private Long itemId; // current repository item being viewed (id)
	private Long productId; // current product item being viewed
	private Intent intent;
	private Spinner assignTo; // spinner for who to assign to
	/**
	 * Stays null until loadPeople's callback runs. While it is null, statusSetup shows no
	 * transition buttons, which keeps start() from reaching getOwnUserId before the list exists.
	 */
	private JSONArray people = null; // array of people
	private ArrayAdapter<String> adapter; // adapter for assignTo
	private LinearLayout loadingPeople; // loading people message i.e. please wait
	private String score;
	private TextView scoreTextView; // textview holding the score
	private TextView title; // title of item
	private TextView description; // description of item (text)
	private TextView tags; // tags for this item (text)
	private TextView number; // shows the story number (i.e. #2222)
	private EditText dialogComment; // comment edit text in `add comment dialog`
	private EditText inlineComment; // comment edit text for inline add comment
	private AlertDialog addCommentDialog; // dialog to add comment
	private LinearLayout children; // layout holding the children items
	private LinearLayout comments; // layout holding the comments
	private boolean showAccepted; // whether or not to show accepted children
	/**
	 * Paired by index with scoreValues: scores holds the label shown and scoreValues the value
	 * stored or sent. The unscored value "~" is shown as "?", so a stored "~" matches index 0.
	 */
	private final CharSequence[] scores = { "?", "S", "M", "L", "XL" }; // array of possible scores
	private final CharSequence[] scoreValues = { "~", "S", "M", "L", "XL" }; // array of CORRESPONDING possible scores
	/**
	 * Worked out again on each statusSetup call; start() reads it to decide whether starting the
	 * item should also assign it to the current user.
	 */
	private boolean isAssigned = false; // whether the current user is assigned to this
	private String itemType; // whether it's a story|defect|test|task
	/**
	 * Null means the current user has no favourite on this item; toggleFavourite uses this to
	 * choose between adding and removing one.
	 */
	private Long favouriteId = null; // the id of the favourite for the current user

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get the intent
		intent = getIntent();
		// Accepted children start hidden; the show/hide links in showChildren flip this flag.
		showAccepted = false;

		// A full JSON item (as passed by showChildren when a child is tapped) is drawn at once
		// with no network request, so the layout has to be set before setup looks up its views.
		if (  intent.hasExtra("item") ) {
			setContentView(R.layout.activity_view_item);
			try {
				item = new JSONObject( intent.getStringExtra("item") );
				Log.i("sprinter", item.toString());
				setup();
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("Invalid item");
				finish();
			}
		} else if ( intent.hasExtra("itemId") && intent.hasExtra("productId") ) {
			// The default of 0 marks a missing extra, and the check below rejects it before any
			// request is made.
			itemId = intent.getLongExtra("itemId", 0);
			productId = intent.getLongExtra("productId", 0);
			
			if ( itemId == 0 || productId == 0 ) {
				showToast("Invalid item");
				finish();
			} else {
				// On this path the layout is set only inside loadItem's success callback.
				loadItem();
			}
		} else {
			// No extras, so the activity was opened from a URI, such as the hash links built in
			// addLinks.
			track("viewItemIntentFilter", null);

			// Reads the ids from the end of the path. For ".../product/12/item/345" the last
			// segment gives itemId 345 and the third from last gives productId 12.
			String[] parts = intent.getDataString().split("/");
			itemId = Long.parseLong(parts[parts.length - 1]);
			productId = Long.parseLong(parts[parts.length - 3]);

			// Loading is deferred until login completes; the LOGIN result reloads the item on
			// success and finishes the activity otherwise.
			if (! isLoggedIn() ) {
				showToast( getString(R.string.not_logged_in_message) );
				Intent i = new Intent(this, main.class);
				i.putExtra("return", true);
				startActivityForResult(i, LOGIN);
			} else {
				loadItem();
			}
		}
	}

	/**
	 * Starts empty so viewAttachments does nothing if it is tapped before loadAttachments has
	 * returned.
	 */
	private JSONArray attachments = new JSONArray();
	/**
	 * Shows a spinner and clears the count, then the callback stores the returned array and shows
	 * its size.
	 */
	private void loadAttachments() {
		final ProgressBar loading = (ProgressBar) findViewById(R.id.viewItemAttachmentsLoading);
		loading.setVisibility(View.VISIBLE);
		final TextView attachmentCount = (TextView) findViewById(R.id.viewItemAttachments);
		attachmentCount.setText("");
		
		SprinterApi api = new SprinterApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				attachments = (JSONArray) obj; // set array of attachments
                // For example, three attachments give the text "3".
                String count = Integer.valueOf(attachments.length()).toString(); // get length
				
				loading.setVisibility(View.GONE); // get rid of loading
				attachmentCount.setText(count); // set the attachment count
			}
		});
		
		api.setCachePolicy(RestCache.CACHE_THEN_NETWORK);
		api.loadAttachments(productId, itemId);
	}
	
	/**
	 * Has the View parameter that a layout click handler needs. Lists the attachment names and
	 * opens the one tapped.
	 */
	public void viewAttachments(View v) {
		if (attachments.length() == 0) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// fill in the names array
		CharSequence[] items = new CharSequence[attachments.length()];
		// An entry that fails to parse still gets a placeholder label, so dialog positions stay
		// aligned with the attachments array that showAttachment indexes.
		for ( int i = 0; i < attachments.length(); i++ ) {
			try {
				items[i] = attachments.getJSONObject(i).getString("name");
			} catch (Exception e) {
				items[i] = "Could not be loaded";
			}
		}
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showAttachment(which);
			}
		});
		builder.setTitle(R.string.attachments);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		

		AlertDialog attachmentsDialog = builder.create();
		attachmentsDialog.show();
	}

	/**
	 * Hands the chosen attachment's JSON text to ViewAttachments as the "attachment" extra.
	 */
	private void showAttachment(int index) {
		Intent intent = new Intent(this, ViewAttachments.class);
        try {
            intent.putExtra("attachment", attachments.getJSONObject(index).toString());
            startActivity(intent);
        } catch (JSONException e) {
            showToast("Could not open the attachment");
        }
    }
	
	private void loadFavourites() {
		loadFavourites(RestCache.CACHE_THEN_NETWORK);
	}
	
	// Load favourites for this item
	private void loadFavourites(int cachePolicy) {
		SprinterApi api = new SprinterApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				findViewById(R.id.viewItemLoadingFavourite).setVisibility(View.GONE);
				
				// check if multiple favourites
				if ( obj instanceof JSONArray ) {
					showFavourites( (JSONArray) obj );
				} else if ( obj instanceof JSONObject ) { // obviously 1 favourite
					JSONArray a = new JSONArray();
					a.put( obj );
					showFavourites( a );
				} else {
					showToast("Error loading favourites");
				}
			}
		});
		api.setCachePolicy(cachePolicy);
		api.loadFavourites(productId, itemId);
	}
	
	// show the favourites
	private void showFavourites(JSONArray favourites) {
		// Reset first so that a list without the current user's entry leaves the heart grey
		// instead of keeping an old id.
		favouriteId = null; // make sure favouriteId is null
		for ( int i = 0; i < favourites.length(); i++ ) {
			try {
				// get the user object (so we can get the email)
				JSONObject f = favourites.getJSONObject(i).getJSONObject("user");
				Long id = favourites.getJSONObject(i).getLong("id"); // get the object id

				// Compares emails case-insensitively and stops at the first favourite owned by the
				// current user.
				if ( f.getString("email").equalsIgnoreCase( getCurrentEmail() ) && id != null ) {
					favouriteId = id;
					break;
				}
			} catch (JSONException e) {
				Log.e("sprinter", favourites.toString());
				e.printStackTrace();
			}
		}

		ImageView i = (ImageView) findViewById(R.id.viewItemFavourite);
		if ( favouriteId == null ) { // not favourite...
			i.setImageResource(R.drawable.ic_action_heart_grey);
		} else {
			i.setImageResource(R.drawable.ic_action_heart);
		}
		i.setVisibility(View.VISIBLE);
	}
	
	// toggle favourite for the current item/user
	public void toggleFavourite(View v) {
		SprinterApi api = new SprinterApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				JSONArray a = new JSONArray();
				a.put( (JSONObject) obj );
				showFavourites( a );

				loadFavourites(RestCache.NETWORK_ELSE_CACHE);
			}
		});

		if ( favouriteId != null ) { // we want to remove the favourite
			api.unfavourite(productId, itemId, favouriteId);
		} else { // we want to add the favourite
			api.favourite(productId, itemId);
		}
	}
	
	/**
	 * Shows only the transition buttons valid for the current status: someday gives to-backlog;
	 * backlog gives start and to-someday; in-progress gives finish and stop, but only for the
	 * assignee; completed gives accept and reject; accepted gives restart. It also writes the
	 * status line.
	 */
	private void statusSetup() {
		// get our objects
		TextView name = (TextView) findViewById(R.id.viewItemStatusName); // just shows who owns this status
		Button toBacklog = (Button) findViewById(R.id.viewItemToBacklog);
		Button start = (Button) findViewById(R.id.viewItemStart);
		Button toSomeday = (Button) findViewById(R.id.viewItemToSomeday);
		Button finish = (Button) findViewById(R.id.viewItemFinish);
		Button stop = (Button) findViewById(R.id.viewItemStop);
		Button accept = (Button) findViewById(R.id.viewItemAccept);
		Button reject = (Button) findViewById(R.id.viewItemReject);
		Button restart = (Button) findViewById(R.id.viewItemRestart);

		// hide all buttons
		toBacklog.setVisibility( View.GONE );
		start.setVisibility( View.GONE );
		toSomeday.setVisibility( View.GONE );
		finish.setVisibility( View.GONE );
		stop.setVisibility( View.GONE );
		accept.setVisibility( View.GONE );
		reject.setVisibility( View.GONE );
		restart.setVisibility( View.GONE );

		try {
			// first off, decide whether or not the user is assigned, plus we need this later
			isAssigned = false;
			// assigned_to is null for unassigned items, so it is checked before reading the email.
			if ( !item.isNull("assigned_to") ) {
				if ( item.getJSONObject("assigned_to").getString("email").equalsIgnoreCase( getCurrentEmail() ) ) {
					isAssigned = true;
				}
			}

			// only continue if the people array isn't null
			if ( people != null ) {
				// show if status is `someday`
				if ( item.getString("status").equalsIgnoreCase("someday") ) {
					toBacklog.setVisibility(View.VISIBLE);
				} else if ( item.getString("status").equalsIgnoreCase("backlog") ) { // then again, this is if status is `backlog`
					start.setVisibility(View.VISIBLE);
					toSomeday.setVisibility(View.VISIBLE);
				} else if ( isAssigned && item.getString("status").equalsIgnoreCase("in-progress") ) { // or, if the item is in-progress
					finish.setVisibility(View.VISIBLE);
					stop.setVisibility(View.VISIBLE);
				} else if ( item.getString("status").equalsIgnoreCase("completed") ) { // finally, completed status
					accept.setVisibility(View.VISIBLE);
					reject.setVisibility(View.VISIBLE);
				} else if ( item.getString("status").equalsIgnoreCase("accepted") ) { // accepted... you could restart this if you wish
					restart.setVisibility(View.VISIBLE);
				}
			}

			// A "someday" item matches none of the branches below, so its status line stays empty.
			String statusString = ""; // our status text (what we set at the end of this to)
			// change texts according to state / user
			if ( item.getString("status").equalsIgnoreCase("accepted") ) {
				statusString = "Accepted";
			} else {
				if ( item.getString("status").equalsIgnoreCase("backlog") ) {
					if ( isAssigned) {
						statusString += "You have yet to start";
					} else {
						if (! item.isNull("assigned_to") ) {
							statusString += item.getJSONObject("assigned_to").getString("first_name") + " has yet to start";
						} else {
							statusString += "This item is not assigned";
						}
					}
				} else if ( item.getString("status").equalsIgnoreCase("in-progress") ) {
					if ( isAssigned ) {
						statusString += "You started this item";
					} else {
						if (! item.isNull("assigned_to") ) {
							statusString += item.getJSONObject("assigned_to").getString("first_name") + " started this item";
						} else {
							statusString += "Item started but is not assigned";
						}
					}
				} else if ( item.getString("status").equalsIgnoreCase("completed") ) {
					if ( isAssigned ) {
						statusString += "You completed this item";
					} else {
						if ( !item.isNull("assigned_to") ) {
							statusString += item.getJSONObject("assigned_to").getString("first_name") + " completed this item";
						} else {
							statusString += "Completed";
						}
					}
				}
			}

			name.setText(statusString); // set the text
		} catch (JSONException e) {e.printStackTrace();}
	}

	// add links to textviews
	private void addLinks(TextView text) {
		Linkify.TransformFilter hashFilter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, String url) {
				return match.group(1);
			}
		};

		Pattern hashPattern = Pattern.compile("#([0-9]+)");
		String hashLink = "com.welbenex.sprinter://sprint.ly/product/" + productId + "/item/";

		Linkify.addLinks(text, Linkify.ALL);
		Linkify.addLinks(text, hashPattern, hashLink, null, hashFilter);
	}

	// load item
	private void loadItem() {
		loadItem(RestCache.CACHE_THEN_NETWORK);
	}
	/**
	 * The layout is set inside the success callback, before setup, because setup looks up views in
	 * it. The error callback reads "message" and "code" from the JSON error body.
	 */
	private void loadItem(int cachePolicy) {
		SprinterApi api = new SprinterApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				setContentView(R.layout.activity_view_item);
				item = (JSONObject) obj;
				setup();
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String data) {
				JSONObject obj;
				String message = "";
				// Stays -1 when the body is not JSON; the message then becomes the parse
				// exception's text and is shown as a toast.
				int code = -1;
				try {
					obj = new JSONObject(data);
					message = obj.getString("message");
					code = obj.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
					message = e.getMessage();
				}
				
				// 403 is taken to mean the current account cannot see the item, so the user is
				// offered the preferences screen to switch accounts.
				if ( code == 403 ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ViewItem.this);
					builder.setTitle(R.string.oops);
					builder.setMessage(R.string.view_item_switch_account_prompt);
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent i = new Intent(ViewItem.this, Preferences.class);
							// A RESULT_OK from preferences reloads the item; any other result
							// finishes the activity (see onActivityResult).
							startActivityForResult(i, PREFERENCES);
						}
					});
					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining leaves the screen, since no item could be loaded.
							finish();
						}
					});
					
					AlertDialog d = builder.create();
					d.show();
				} else {
					showToast(message);
				}
			}
		});
		
		api.setCachePolicy(cachePolicy);
		api.getItem(productId, itemId);
	}

	// assign item
	private void assignItem(int position) {
		if ( people == null || people.length() == 0 ) return;

		long id = 0;
		if ( position > 0 ) {
			try {
				JSONObject person = people.getJSONObject(position - 1);
				id = getIDFromPerson(person);
			} catch (JSONException e) {
				e.printStackTrace();
				Bugsnag.notify(e);
			}
		}

		// Null when the item is unassigned or assigned_to is JSON null.
		JSONObject current = item.optJSONObject("assigned_to");

		try {
			SprinterApi api = new SprinterApi(this);
			api.setCallback(new RestCallback() {
				@Override
				public void success(Object obj) {
					// The response replaces item and is passed back to the caller. statusSetup
					// runs again because isAssigned, and with it the in-progress buttons, may have
					// changed.
					item = (JSONObject) obj;

					Intent returnIntent = new Intent();
					returnIntent.putExtra("editedItem", item.toString());
					setResult(RESULT_OK,returnIntent);

					showToast("Assignment changed");
					statusSetup(); // make sure the correct buttons are showing
					track("itemAssigned", null);
				}
			});

			// No request is sent when the selection equals the current assignee, so selecting the
			// current assignee again does nothing.
			if ( current == null || id != current.getLong("id") ) { // changing who item is assigned to
				// For example, with the item assigned to id 7: choosing id 9 assigns 9, and
				// choosing Nobody sends 0 to unassign. If the item is unassigned and Nobody is
				// chosen, no request is sent.
				if ( id != 0 ) { // somebody is assigned to it
					api.setLoadingMessage("Assigning...");
					api.addParameter("assigned_to", id);
					api.editItem(productId, itemId);
				} else if ( current != null ) { // unassign if nobody is assigned and item was previously assigned
					api.setLoadingMessage("Unassigning...");
					api.addParameter("assigned_to", 0);
					api.editItem(productId, itemId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Bugsnag.notify(e);
		}
	}

	// setup item fields
	private void setup() {
		// setup add inline comment
		inlineComment = (EditText) findViewById(R.id.viewItemInlineComment);
		inlineComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		Button b = (Button) findViewById(R.id.viewItemAddInlineComment);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment(inlineComment, false);
			}
		});
		
		try {
			showTip("tip_copy_text");
			// get product id
			productId = item.getJSONObject("product").getLong("id");
			itemId = item.getLong("number"); // item # unique to repository

			// capitalize the item type
			String type = item.getString("type");
			itemType = type;
			// Capitalizes only the first letter, so "defect" becomes "Defect" for the screen
			// title.
			char[] stringArray = type.toCharArray();
			stringArray[0] = Character.toUpperCase(stringArray[0]);
			String typeTitle = new String(stringArray);
			setTitle(typeTitle); // set the screen title

			// Kept in its raw form, where "~" means unscored; showScore and changeScore convert
			// between this and the "?" label.
			score = item.getString("score"); // set current score

			// setup the assignment spinner
			loadingPeople = (LinearLayout) findViewById(R.id.viewItemLoadingPeople);
			assignTo = (Spinner) findViewById(R.id.viewItemAssignTo);
			// Left empty here; showPeople fills it after loadPeople returns.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			assignTo.setAdapter(adapter);

			scoreTextView = (TextView) findViewById(R.id.viewItemScore);
			showScore(score);

			number = (TextView) findViewById(R.id.viewItemNumber);
			number.setText("#" + item.getString("number"));

			// The story drawables serve as the default, so an unknown type is drawn like a story.
			int scoreBackground = R.drawable.circle_story;
			int containerBackground = R.drawable.story_rounded_edges;
			if ( type.equalsIgnoreCase("story") ) {
				scoreBackground = R.drawable.circle_story;
				containerBackground = R.drawable.story_rounded_edges;
			} else if ( type.equalsIgnoreCase("task") ) {
				scoreBackground = R.drawable.circle_task;
				containerBackground = R.drawable.task_rounded_edges;
			} else if ( type.equalsIgnoreCase("defect") ) {
				scoreBackground = R.drawable.circle_defect;
				containerBackground = R.drawable.defect_rounded_edges;
			} else if ( type.equalsIgnoreCase("test") ) {
				scoreBackground = R.drawable.circle_test;
				containerBackground = R.drawable.test_rounded_edges;
			}
			scoreTextView.setBackgroundResource(scoreBackground);
			scoreTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeScore();
				}
			});

			LinearLayout container = (LinearLayout) findViewById(R.id.viewItemContainer);
			container.setBackgroundResource(containerBackground);
			title = (TextView) findViewById(R.id.viewItemTitle);
			description= (TextView) findViewById(R.id.viewItemDescription);
			tags = (TextView) findViewById(R.id.viewItemTags);

			registerForContextMenu(number);
			registerForContextMenu(title);
			registerForContextMenu(description);

			// show basic details first
			populate();

			// find our children view
			children = (LinearLayout) findViewById(R.id.viewItemChildren);
			// Only stories load sub-items; for other types the section is hidden.
			if ( type.equalsIgnoreCase("story") ) {
				loadChildren(); // if it's a story, load children
			} else { // hide sub-items section otherwise
				children.setVisibility(View.GONE);
			}

			// load comments
			comments = (LinearLayout) findViewById(R.id.viewItemComments);
			loadComments();

			// The add-comment dialog is built once and reused by addComment and postComment.
			setupAddCommentDialog();
			loadPeople();
			
			// load favourites
			loadFavourites();
			
			loadAttachments();
		} catch (JSONException e) {e.printStackTrace();}
	}

	// get the current user id
	private Long getOwnUserId() {
		for ( int i = 0; i < people.length(); i++ ) {
			try {
				if ( people.getJSONObject(i).getString("email").equalsIgnoreCase( getCurrentEmail() ) ) {
					return getIDFromPerson( people.getJSONObject(i) );
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Bugsnag.notify(e);
			}
		}
		return null; // not found
	}

	// start item
	public void start(View v) {
		start();
	}
	/**
	 * Starting an item that is not assigned to the current user also assigns it to them in the
	 * same request.
	 */
	public void start() {
		if ( isAssigned ) { // start item normally if assigned, otherwise also assign it to the current user
			changeStatus("in-progress");
		} else {
			changeStatus( "in-progress", getOwnUserId() );
		}
	}

	// someday it might be finished
	public void toSomeday(View v) {
		changeStatus( "someday" );
	}

	// sorry, to backlog
	public void toBacklog(View v) {
		changeStatus( "backlog" );
	}

	// finished that task
	public void finish(View v) {
		changeStatus( "completed" );
	}

	// ugh, stop that task
	public void stop(View v) {
		// Stopping sends the item back to backlog rather than to a separate stopped status.
		changeStatus( "backlog" );
	}

	// accepted this task
	public void accept(View v) {
		changeStatus( "accepted" );
	}

	// task was rejected
	public void reject(View v) {
		// Rejecting a completed item, and restarting an accepted one, both return it to
		// in-progress.
		changeStatus( "in-progress" );
	}

	// this task has to be restarted
	public void restart(View v) {
		changeStatus( "in-progress" );
	}

	public void changeStatus(String status) {
		changeStatus(status, null);
	}
	/**
	 * Sends the status change, and the assignee when userId is given, in one edit request. On
	 * success the item is replaced and drawn again, and the result gets a changedStatus flag.
	 */
	public void changeStatus(String status, Long userId) {
		SprinterApi api = new SprinterApi(this);
		api.addParameter("status", status);

		if ( userId != null ) { // assign to the user if a user id is provided
			api.addParameter("assigned_to", userId);
		}

		api.setLoadingMessage( getString(R.string.updating) );
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				item = (JSONObject) obj;
				// make sure status buttons and people show up right
				populate();

				Intent returnIntent = new Intent();
				returnIntent.putExtra("editedItem", item.toString());
				returnIntent.putExtra("changedStatus", true);
				setResult(RESULT_OK, returnIntent);

				// Refreshes the spinner, since starting an unassigned item may have changed the
				// assignee.
				showPeople();
			}
		});

		api.editItem(productId, itemId);
	}

	// load everything for the item
	private void populate() {
		// make sure the correct status buttons are showing
		statusSetup();
		try {
			// set the title
			title.setText( item.getString("title") );

			// set the description, rendered as markdown
			String description = item.getString("description");
			if ( item.has("description") && !item.isNull("description") && description.length() > 0 ) {
				this.description.setText( Utilities.textToMarkdown(this, description) );
				this.description.setVisibility(View.VISIBLE);
				addLinks(this.description);
			} else {
				this.description.setVisibility( View.GONE );
			}

			// set the tags
			if ( item.has("tags") && !item.isNull("tags") && item.optString("tags").length() > 0 ) {
				String tagsStr = item.getString("tags"); // get raw json tags
				JSONArray tagsArray = new JSONArray(tagsStr); // parse into json array

				String tagsConcat = "";
				if ( tagsArray.length() > 0 ) {
					for ( int i = 0; i < tagsArray.length(); i++ ) {
						// Each tag becomes an anchor to the product's tag filter URI, with the tag
						// URL-encoded. For example, "bug fix" becomes "bug+fix" in the link but
						// keeps its original text as the label.
						String url = "com.welbenex.sprinter://sprint.ly/product/" + productId + "/#tags=" + URLEncoder.encode(tagsArray.getString(i));
						tagsConcat += "<a href=\"" + url + "\">" + tagsArray.getString(i) + "</a>, ";
					}
					// shrink to remove ", "
					tagsConcat = tagsConcat.substring(0, tagsConcat.length() - 2);

					tags.setText( Html.fromHtml( getResources().getString(R.string.tagged_as) + " " + tagsConcat) );
					tags.setVisibility( View.VISIBLE );

					// Anchors made by Html.fromHtml can only be tapped once a LinkMovementMethod
					// is set.
					MovementMethod m = tags.getMovementMethod();
					if ((m == null || !(m instanceof LinkMovementMethod)) && tags.getLinksClickable() ) {
						tags.setMovementMethod(LinkMovementMethod.getInstance());
					}
				} else { // hide because tags line is empty
					tags.setVisibility(View.GONE);
				}
			} else {
				tags.setVisibility(View.GONE);
			}
			
			// set the created line
			TextView created = (TextView) findViewById(R.id.viewItemCreated);
			try {
				Date timestamp = ISO8601DateParser.parse(item.getString("created_at"));
				long now = System.currentTimeMillis();
                long createdAt = timestamp.getTime();
                // Timestamps in the future are clamped to now, so clock skew shows as just now
                // rather than a time still to come.
                if ( createdAt > now ) {
                    createdAt = now;
                }
				
				JSONObject createdBy = item.getJSONObject("created_by");
                created.setText("Created " + DateUtils.getRelativeTimeSpanString(createdAt, now, 0) + ", by " + this.getNameFromPerson(createdBy));
				created.setVisibility(View.VISIBLE);
			} catch ( ParseException e ) {
				created.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}

	/**
	 * Preselects the current score in a single-choice dialog and sends the choice at once. For
	 * example, a score of "L" preselects index 3, and a score that matches nothing preselects "?".
	 */
	private void changeScore() {
		// find the current score id
		int i;
		int selected = 0;
		for ( i = 0; i < scoreValues.length; i++ ) {
			if ( score.equalsIgnoreCase( scoreValues[i].toString() ) ) {
				selected = i;
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Score");
		builder.setSingleChoiceItems(scores, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int index) {
				String newScore = scores[index].toString();
				// The "?" label is sent as "~", matching scoreValues.
				if ( newScore.equalsIgnoreCase("?") ) { // this is what the api wants...
					newScore = "~";
				}

				final String finalNewScore = newScore;
				dialog.dismiss();

				SprinterApi api = new SprinterApi(ViewItem.this);
				api.setCallback(new RestCallback() {
					@Override
					public void success(Object obj) {
						item = (JSONObject) obj;
						// The local score changes only after the server accepts it, so a failed
						// request leaves the display as it was.
						score = finalNewScore;
						showScore(finalNewScore);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("editedItem", item.toString());
						setResult(RESULT_OK, returnIntent);
						track("itemScore", null);
					}
				});
				api.setLoadingMessage("Changing the score...");
				api.addParameter("score", newScore);
				api.editItem(productId, itemId);
			}
		});
		builder.show();
	}
	/**
	 * Converts the stored "~" back to the "?" label; any other value is shown unchanged.
	 */
	private void showScore(String value) {
		String s = value.equalsIgnoreCase("~") ? "?" : value;
		scoreTextView.setText(s);
	}

	// setup the dialog which is shown when clicking `add comment`
	private void setupAddCommentDialog() {
		// One EditText is kept for the dialog's whole life; addComment clears it before each
		// showing.
		dialogComment = new EditText(this);
		dialogComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		dialogComment.setGravity(Gravity.TOP);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_comment);
		builder.setView( dialogComment );
		builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				postComment(dialogComment, true);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		addCommentDialog = builder.create();
	}

	// post a comment
	private void postComment(final EditText textbox, final boolean fromDialog) {
		String text = textbox.getText().toString();
		if ( text.trim().length() == 0 ) {
			showToast("You need to enter a comment");
			if ( fromDialog ) {
				addCommentDialog.show();
			}
		} else {
			SprinterApi api = new SprinterApi(this);
			api.setCallback(new RestCallback() {
				@Override
				public void success(Object obj) {
					loadComments(RestCache.NETWORK_ONLY);
					track("addComment", null);
					textbox.setText("");
				}
			});
			// Only the dialog path gets an error handler, which shows the dialog again with the
			// typed text still in it.
			if ( fromDialog ) {
				api.setErrorCallback(new RestErrorCallback() {
					@Override
					public void error(String message) {
						showToast(message);
						if ( fromDialog ) {
							addCommentDialog.show();
						}
					}
				});
			}
			api.addComment(productId, itemId, text);
		}
	}

	// load the people associated to this item
	private void loadPeople() {
		loadingPeople.setVisibility(View.VISIBLE);
		assignTo.setVisibility(View.GONE); // make sure this is hidden

		SprinterApi api = new SprinterApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				people = (JSONArray) obj;
				showPeople();
				statusSetup(); // show status
			}
		});

		api.setLoadingMessage(null);
		api.setCachePolicy(RestCache.CACHE_THEN_NETWORK);
		api.getPeople(productId);
	}

	/**
	 * Tries "id" first and then "user". optLong returns 0 when the key is missing or not a number,
	 * so 0 means no id was found.
	 */
	private long getIDFromPerson(JSONObject person) {
		// assume the user item's id
		long id = person.optLong("id");
		if ( id != 0 ) return id;

		// next, assume the key called "user"
		id = person.optLong("user");
		if ( id != 0 ) return id;

		return 0;
	}

	// load the people into the spinner
	private void showPeople() {
		adapter.clear(); // first clear the current adapter as we may be reloading this
		adapter.add("Nobody"); // add the label for nobody
		int selectedId = 0;

		try {
			for ( int i = 0; i < people.length(); i++ ) {
				JSONObject person = people.getJSONObject(i);

				// basic name
				String name = getNameFromPerson(person);

				// if this item is assigned to this person, set the index so it's part of the adapter
				JSONObject current = item.optJSONObject("assigned_to");
				if ( current != null && getIDFromPerson(person) == current.getLong("id") ) {
					selectedId = i + 1;
				}

				adapter.add( name.trim() );
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Bugsnag.notify(e);
			return;
		}

		adapter.notifyDataSetChanged();
		assignTo.setSelection(selectedId); // ONLY CALL THIS AFTER ADAPTER DATASET IS CHANGED
		loadingPeople.setVisibility(View.GONE);
		assignTo.setVisibility(View.VISIBLE);
		// The listener is attached after the selection is set and is replaced on each rebuild, so
		// each rebuild leaves one listener.
		assignTo.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				assignItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}

	// load children
	private void loadChildren() {
		loadChildren(RestCache.CACHE_THEN_NETWORK);
	}

	/**
	 * Replaces the children section with a 50x50 progress bar; showChildren clears it when the
	 * data arrives.
	 */
	private void loadChildren(int cachePolicy) {
		// clear the layout of any prior items
		children.removeAllViews();
		// add a progress bar while loading
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pb.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
		children.addView(pb);
		
		SprinterApi api = new SprinterApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				showChildren((JSONArray) obj);
			}
		});

		api.setCachePolicy(cachePolicy);
		api.loadChildren(productId, itemId);
	}

	// load comments AND activity
	private void loadComments() {
		loadComments(RestCache.CACHE_THEN_NETWORK);
	}
	/**
	 * Same pattern as loadChildren: the progress bar stays until showComments rebuilds the
	 * section.
	 */
	private void loadComments(int cachePolicy) {
		// clear the layout of any prior items
		comments.removeAllViews();
		// add a progress bar while loading
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pb.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
		comments.addView(pb);

		SprinterApi api = new SprinterApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				showComments((JSONArray) obj);
			}
		});

		api.setCachePolicy(cachePolicy);
		api.loadComments(productId, itemId);
	}

	// show children of this item
	private void showChildren(JSONArray children) {
		// make sure the layout is clear of all the prior items
		this.children.removeAllViews();

		try {
			for ( int i = 0; i < children.length(); i++ ) {
				JSONObject child = children.getJSONObject(i);
				String childStatus = child.getString("status");
				if ( childStatus.equalsIgnoreCase("backlog") || childStatus.equalsIgnoreCase("in-progress") ) {
					View v = getLayoutInflater().inflate(R.layout.view_item_child, null);
					TextView tv = (TextView) v.findViewById(R.id.viewItemChildTitle);
					tv.setText( child.getString("title") );

					// Stories and unknown child types fall back to the task colour.
					int textColor = R.drawable.child_task_text_color;
					if ( child.getString("type").equalsIgnoreCase("task")) {
						textColor = R.drawable.child_task_text_color;
					} else if ( child.getString("type").equalsIgnoreCase("defect")) {
						textColor = R.drawable.child_defect_text_color;
					} else if ( child.getString("type").equalsIgnoreCase("test")) {
						textColor = R.drawable.child_test_text_color;
					}
					tv.setTextColor(getResources().getColorStateList(textColor));

					// The child's JSON rides on the view's tag, so tapping it opens a nested
					// ViewItem through the "item" extra; its result reloads the children.
					tv.setTag(child.toString());
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent itemIntent = new Intent(ViewItem.this, ViewItem.class);
							itemIntent.putExtra("item", (String) v.getTag());
							startActivityForResult(itemIntent, VIEW_SUB_ITEM);
						}
					});

					this.children.addView(v);
				}
			}

			int accepted = 0;

			for ( int i = 0; i < children.length(); i++ ) {
				JSONObject child = children.getJSONObject(i);
				String childStatus = child.getString("status");
				if ( childStatus.equalsIgnoreCase("completed") || childStatus.equalsIgnoreCase("accepted") ) {
					View v = getLayoutInflater().inflate(R.layout.view_item_child, null);
					TextView tv = (TextView) v.findViewById(R.id.viewItemChildTitle);
					tv.setText( child.getString("title") );

					int textColor = R.drawable.child_task_text_color;
					if ( child.getString("type").equalsIgnoreCase("task")) {
						textColor = R.drawable.child_task_text_color;
					} else if ( child.getString("type").equalsIgnoreCase("defect")) {
						textColor = R.drawable.child_defect_text_color;
					} else if ( child.getString("type").equalsIgnoreCase("test")) {
						textColor = R.drawable.child_test_text_color;
					}
					tv.setTextColor(getResources().getColorStateList(textColor));

					tv.setTag(child.toString());
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent itemIntent = new Intent(ViewItem.this, ViewItem.class);
							itemIntent.putExtra("item", (String) v.getTag());
							startActivityForResult(itemIntent, VIEW_SUB_ITEM);
						}
					});

					if ( childStatus.equalsIgnoreCase("completed") || childStatus.equalsIgnoreCase("accepted") ) {
						tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}

					if ( childStatus.equalsIgnoreCase("accepted") ) {
						// Accepted children are added but hidden while showAccepted is false, and
						// each is counted for the toggle label.
						if ( !showAccepted ) v.setVisibility(View.GONE);
						accepted++;
					}

					this.children.addView(v);
				}
			}

			// some of the items were hidden as they were accepted, offer to show them
			if ( accepted > 0 ) {
				TextView showAccepted = new TextView(this);
				TextView hideAccepted = new TextView(this);
				showAccepted.setTextColor(getResources().getColorStateList(R.color.item_text_color));
				hideAccepted.setTextColor(getResources().getColorStateList(R.color.item_text_color));
				showAccepted.setClickable(true);
				hideAccepted.setClickable(true);
				showAccepted.setText( "Show " + accepted + " accepted items" );
				hideAccepted.setText( "Hide accepted items" );
				if ( !this.showAccepted ) {
					hideAccepted.setVisibility( View.GONE );
				} else {
					showAccepted.setVisibility( View.GONE );
				}

				showAccepted.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewItem.this.showAccepted = true;
						loadChildren(RestCache.CACHE_ELSE_NETWORK);
					}
				});

				hideAccepted.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewItem.this.showAccepted = false;
						loadChildren(RestCache.CACHE_ELSE_NETWORK);
					}
				});

				this.children.addView(showAccepted);
				this.children.addView(hideAccepted);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// show the comments/activity
	private void showComments(JSONArray comments) {
		// clear the comments box
		this.comments.removeAllViews();

		try {
			for ( int i = 0; i < comments.length(); i++ ) {
				final JSONObject comment = comments.getJSONObject(i);

				final View v = getLayoutInflater().inflate(R.layout.view_item_comment, null);

				TextView tvType = (TextView) v.findViewById(R.id.viewItemCommentType);
				tvType.setText( comment.getString("type") );

				// set the comment body and make sure to linkify
				final TextView tvBody = (TextView) v.findViewById(R.id.viewItemCommentBody);
				String md = comment.getString("body").trim();
				Spanned t = Utilities.textToMarkdown(this, md);
				tvBody.setText(t);
				// Keeps the raw trimmed markdown on the tag, next to the rendered text.
				tvBody.setTag( comment.getString("body").trim() );
				addLinks(tvBody);
                registerForContextMenu(tvBody);

				// who from?
				TextView tvFrom = (TextView) v.findViewById(R.id.viewItemCommentFrom);
				JSONObject from = comment.getJSONObject("created_by");
				tvFrom.setText( getNameFromPerson(from) );

				// show delete if it's your own comment
				ImageView delete = (ImageView) v.findViewById(R.id.viewItemCommentDelete);
				// Delete stays visible only for the current user's own plain comments. Its tag
				// holds the comment id, boxed as a Long to match the cast in deleteComment.
				if ( from.getString("email").equalsIgnoreCase( getCurrentEmail() ) && comment.getString("type").equalsIgnoreCase("comment") ) {
					delete.setTag( comment.getLong("id") );
				} else { // hide the delete button
					delete.setVisibility(View.GONE);
				}

				// when was it created?
				TextView tvTimestamp = (TextView) v.findViewById(R.id.viewItemCommentTimestamp);
				try {
					Date timestamp = ISO8601DateParser.parse(comment.getString("created_at"));
					long now = System.currentTimeMillis();
                    long createdAt = timestamp.getTime();
                    if ( createdAt > now ) {
                        createdAt = now;
                    }

					tvTimestamp.setText(DateUtils.getRelativeTimeSpanString(createdAt, now, 0));
					tvTimestamp.setVisibility(View.VISIBLE);
				} catch ( ParseException e ) {
					tvTimestamp.setVisibility(View.GONE);
				}

				// the following will be set if the comment type is `comment`...
				if ( comment.getString("type").equalsIgnoreCase("comment") ) {
					tvType.setVisibility( View.GONE );

					TextView tvViaType = (TextView) v.findViewById(R.id.viewItemViaCommentType);
					tvViaType.setVisibility(View.GONE);
				}

				this.comments.addView(v);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// handle results from started activities
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// reload the item or the children, according to the request code
		if ( resultCode == RESULT_OK ) {
			switch ( requestCode ) {
				// add item
				case ADD_SUB_ITEM:
					loadChildren(RestCache.NETWORK_ONLY);
					break;

				// view item
				case VIEW_SUB_ITEM:
					loadChildren(RestCache.NETWORK_ONLY);
					break;

				// edit item
				case EDIT_ITEM:
					// The editor sends back the updated item JSON. It replaces the current item,
					// is drawn again, and the same string is passed on to this activity's caller.
					String item = data.getStringExtra("item");
					try {
						this.item = new JSONObject(item);
						populate();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Intent returnIntent = new Intent();
					returnIntent.putExtra("editedItem", item);
					setResult(RESULT_OK,returnIntent);

					break;

				// preferences
				case PREFERENCES:
					loadItem();
					break;

				// login
				case LOGIN:
					loadItem();
					break;
			}
		} else if ( requestCode == PREFERENCES || requestCode == LOGIN ) {
			finish();
		}
	}

	// edit the item
	private void editItem() {
		try {
			// put all the existing fields in a bundle
			Bundle bundle = new Bundle();
			JSONArray keys = item.names();

			for ( int i = 0; i < keys.length(); i++ ) {
				if ( item.has(keys.getString(i)) && !item.isNull(keys.getString(i)) ) {
					bundle.putString( keys.getString(i), item.optString(keys.getString(i)) );
				}
			}

			// set up the intent
			Intent intent = new Intent(this, AddEditItem.class);
			intent.putExtra("productId", productId);
			intent.putExtra("itemId", itemId);
			intent.putExtra("itemType", itemType);
			intent.putExtra("data", bundle);
			startActivityForResult(intent, EDIT_ITEM);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Menus
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.view_item, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu hidden until setup has set itemType.
		if ( itemType == null ) return false;
		
		// hide the new item option if the viewed item is not a story
		if (! itemType.equalsIgnoreCase("story") ) {
			// Shows the first menu entry only for stories, matching setup, which loads sub-items
			// only for stories.
			menu.getItem(0).setVisible(false);
		} else {
			menu.getItem(0).setVisible(true);
		}

		return super.onPrepareOptionsMenu( menu );
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch ( item.getItemId() ) {
			case R.id.new_item:
				addItem();
				break;

			case R.id.new_comment:
				addComment();
				break;

			case R.id.edit_item:
				editItem();
				break;

			case R.id.refresh_item:
				// Refresh skips the cache, and its success callback redraws the whole screen
				// through setup.
				loadItem(RestCache.NETWORK_ONLY);
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	// add an item
	private void addItem() {
		try {
			// Get the item number and product id
			long productId = item.getJSONObject("product").getLong("id");
			long parentId = item.getLong("number");

			// send intent to open the add item activity
			Intent itemIntent = new Intent(this, AddEditItem.class);
			itemIntent.putExtra( "productId", productId );
			itemIntent.putExtra("parentId", parentId);
			startActivityForResult(itemIntent, ADD_SUB_ITEM);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// delete a comment
	public void deleteComment(View v) {
		// The id was put on the tag by showComments. After confirmation the comment is deleted and
		// the list is fetched again from the network only.
		final long commentId = (Long) v.getTag();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.are_you_sure);
		builder.setMessage(R.string.confirm_delete_comment);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				SprinterApi api = new SprinterApi(ViewItem.this);
				api.setCallback(new RestCallback() {
					@Override
					public void success(Object obj) {
						loadComments(RestCache.NETWORK_ONLY);
						track("deleteComment", null);
					}
				});
				api.deleteComment(productId, itemId, commentId);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		
		AlertDialog d = builder.create();
		d.show();
	}

	// comment on an item
	private void addComment() {
		// Clears any leftover text before reusing the shared dialog.
		dialogComment.setText("");
		addCommentDialog.show();
	}
}
