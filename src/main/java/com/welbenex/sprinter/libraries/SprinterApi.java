/*
 * Wraps the generic REST client with this service's endpoints. Each method names one path under
 * the base URL and issues a GET, POST or DELETE through the base class, with parameters and a
 * loading message set before the call. Credentials come from SprinterActivity's stored account and
 * are applied at construction when logged in, or later through authorize(). Error responses are
 * parsed here and passed to a registered error callback if there is one; otherwise they are shown
 * as a toast, and a rejected login clears all accounts and returns to the main screen.
 */
package com.welbenex.sprinter.libraries;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.welbenex.rest.RestApi;
import com.welbenex.rest.RestCache;
import com.welbenex.sprinter.R;
import com.welbenex.sprinter.main;

import org.json.JSONException;
import org.json.JSONObject;

public class SprinterApi extends RestApi {
    public SprinterApi(Activity activity) {
        super(activity);

        // A sprinter.api system property overrides the default base URL, for example to point at
        // another server.
        this.BASE_URL = System.getProperty("sprinter.api", "https://sprint.ly/api/");
        this.urlSuffix = ".json";

        rest.setHost("sprint.ly");
        setUserAgent("Sprinter (Android)");

        // If we are already logged in, go ahead and use credentials
        if (SprinterActivity.isLoggedIn(activity)) {
            // Built in every SprinterActivity.onCreate, so a stored account authorizes each new
            // helper without any call from the activity.
            authorize();
        }
    }

    @Override
    protected void setProgressBarIndeterminateVisibility(boolean visible) {
        // ActionBarActivity shows the progress indicator through its support call, matching the
        // feature SprinterActivity requests in onCreate.
        if (activity instanceof ActionBarActivity) {
            ((ActionBarActivity)activity).setSupportProgressBarIndeterminateVisibility(visible);
        } else {
            super.setProgressBarIndeterminateVisibility(visible);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Every reset sets cachePolicy back to NETWORK_ONLY, so a policy changed for one request
        // does not carry over to the next.
        cachePolicy = RestCache.NETWORK_ONLY;
    }

    public SprinterApi authorize() {
        String username = SprinterActivity.getCurrentEmail(activity);
        // Uses the current email as username and its stored API key as password; both are null
        // when no account is current.
        String password = SprinterActivity.getApiKey(activity, username);
        authorize(username, password);
        return this;
    }

    public SprinterApi authorize(String username, String password) {
        rest.authorize(username, password);
        return this;
    }

    //region Loading Errors
    @Override
    public void onStatusCodeError(int code, String data) {
        // Parse error message
        String message;
        int errorCode;
        JSONObject obj;
        try {
            // Expects a JSON body with message and code fields. On any parse failure the exception
            // text becomes the message and the code is -1, which never matches the 403 check
            // below.
            obj = new JSONObject(data);
            message = obj.getString("message");
            errorCode = obj.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
            message = e.getMessage();
            errorCode = -1;
        }

        // A registered error callback gets the raw body and replaces all of the default handling
        // below.
        if (errorCallback != null) {
            errorCallback.error(data);
        } else {

            // Only a body with code 403 and this message, in any letter case, is treated as a
            // rejected login. It clears stored accounts and the cache before returning to main.
            if (message.equalsIgnoreCase("invalid or unknown user.") && errorCode == 403) {
                // Account Error
                Toast.makeText(activity, "We could not authenticate you on Sprintly. Please try again.",Toast.LENGTH_LONG).show();

                SprinterActivity.removeAllAccounts(activity);

                // Go back to main
                Intent mainIntent = new Intent(activity, main.class);
                activity.startActivity(mainIntent);
                activity.finish();

            } else {
                // Show otherwise unhandled error message
                Toast.makeText(activity,message, Toast.LENGTH_LONG).show();
            }
        }
    }
    //endregion

    //region Products
    public void getProducts() {
        get("products");
    }

    public void getPeople(Long id) {
        get("products/" + id.toString() + "/people");
    }
    //endregion

    //region Items
    public void getItems(Long id) {
        // Requests up to 100 items per call.
        addParameter("limit", 100);
        get("products/" + id.toString() + "/items");
    }

    public void getItem(Long productId, Long itemId) {
        get("products/" + productId.toString() + "/items/" + itemId.toString());
    }

    public void createItem(Long productId) {
        // Keeps a loading message the caller set beforehand and falls back to the default only
        // when none was set.
        if (loadingMessage == null) {
            setLoadingMessage("Creating item...");
        }
        post("products/" + productId.toString() + "/items");
    }

    public void createProduct(String name) {
        setLoadingMessage("Creating...");
        // The name parameter is added before post, as the other writes here do with theirs.
        addParameter("name", name);
        post("products");
    }

    public void archiveProduct(Long productId) {
        setLoadingMessage("Archiving...");
        delete("products/" + productId.toString());
    }

    public void editProduct(Long productId) {
        setLoadingMessage("Updating...");
        post("products/" + productId.toString());
    }

    public void editItem(Long productId, Long itemId) {
        post("products/" + productId.toString() + "/items/" + itemId.toString());
    }

    public void archiveItem(Long productId, Long itemId) {
        setLoadingMessage("Archiving...");
        delete("products/" + productId.toString() + "/items/" + itemId.toString());
    }
    //endregion

    //region - Children
    public void loadChildren(Long productId, Long itemId) {
        // Background reads like this one pass a null loading message, while writes set text
        // describing the action.
        setLoadingMessage(null);
        get("products/" + productId.toString() + "/items/" + itemId.toString() + "/children");
    }
    //endregion - Children

    //region - Comments
    public void loadComments(Long productId, Long itemId) {
        setLoadingMessage(null);
        get("products/" + productId.toString() + "/items/" + itemId.toString() + "/comments");
    }

    public void addComment(Long productId, Long itemId, String message) {
        setLoadingMessage("Posting comment...");
        addParameter("body", message);
        post("products/" + productId.toString() + "/items/" + itemId.toString() + "/comments");
    }

    public void deleteComment(Long productId, Long itemId, Long commentId) {
        setLoadingMessage("Deleting comment...");
        delete("products/" + productId.toString() + "/items/" + itemId.toString() + "/comments/" + commentId.toString());
    }
    //endregion - Comments

    //region - Favourites
    public void loadFavourites(Long productId, Long itemId) {
        setLoadingMessage(null);
        get("products/" + productId.toString() + "/items/" + itemId.toString() + "/favorites");
    }

    public void favourite(Long productId, Long itemId) {
        setLoadingMessage(activity.getString(R.string.favourite));
        post("products/" + productId.toString() + "/items/" + itemId.toString() + "/favorites");
    }

    public void unfavourite(Long productId, Long itemId, Long userId) {
        setLoadingMessage(activity.getString(R.string.unfavourite));
        // The last path segment names the user whose favourite is removed.
        delete("products/" + productId.toString() + "/items/" + itemId.toString() + "/favorites/" + userId.toString());
    }
    //endregion - Favourites

    //region - Attachments
    public void loadAttachments(Long productId, Long itemId) {
        setLoadingMessage(null);
        get("products/" + productId.toString() + "/items/" + itemId.toString() + "/attachments");
    }
    //endregion - Attachments
}
