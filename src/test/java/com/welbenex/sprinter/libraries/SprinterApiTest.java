/*
 * Exercises each SprinterApi request from end to end. call builds a fresh SprinterApi on a started
 * ApiKeyExplanation activity, stores whatever success receives and waits until it arrives.
 * everyCallReachesTheServer chains calls so that later ones check the effects of earlier ones:
 * created products, items, comments and favourites show up in the lists and disappear again once
 * archived or deleted. refusedCredentialsSignOut checks that a refused key signs the user out,
 * forgets the key, empties RestCache and starts main.
 */
package com.welbenex.sprinter.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welbenex.rest.RestCache;
import com.welbenex.rest.RestCallback;
import com.welbenex.sprinter.ApiKeyExplanation;
import com.welbenex.sprinter.StandInTest;
import com.welbenex.sprinter.main;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SprinterApiTest extends StandInTest {

    /** Makes one call through a fresh SprinterApi and returns its answer. */
    private Object call(Consumer<SprinterApi> request) {
        Activity activity = Robolectric.setupActivity(ApiKeyExplanation.class);
        SprinterApi api = new SprinterApi(activity);
        // The anonymous callback can only capture effectively final locals, hence the one-slot
        // array. Only success is overridden, so a failure, or a null success value, leaves the
        // wait condition false.
        final Object[] answer = new Object[1];
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                answer[0] = obj;
            }
        });
        // Each call gets its own instance, so the lambda runs addParameter on that instance before
        // the request method.
        request.accept(api);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void everyCallReachesTheServer() throws Exception {
        signIn("jane@example.com", "jane-key");
        assertEquals(2, ((JSONArray) call(api -> api.getProducts())).length());

        JSONObject product = (JSONObject) call(api -> api.createProduct("Mobile"));
        final long id = product.getLong("id");
        assertEquals("Mobile", product.getString("name"));
        JSONObject renamed = (JSONObject) call(api -> { api.addParameter("name", "Phone"); api.editProduct(id); });
        assertEquals("Phone", renamed.getString("name"));
        assertTrue(((JSONObject) call(api -> api.archiveProduct(id))).getBoolean("archived"));
        // Still 2: the new product adds one and archiving hides it again (2 + 1 - 1).
        assertEquals(2, ((JSONArray) call(api -> api.getProducts())).length());

        assertEquals("Bob", ((JSONArray) call(api -> api.getPeople(10L))).getJSONObject(1).getString("first_name"));
        JSONArray backlog = (JSONArray) call(api -> { api.addParameter("status", "backlog"); api.getItems(10L); });
        assertEquals(3, backlog.length());
        assertEquals("Write the API client", ((JSONObject) call(api -> api.getItem(10L, 2L))).getString("title"));

        JSONObject created = (JSONObject) call(api -> {
            api.addParameter("type", "task");
            api.addParameter("title", "Ship it");
            // The trailing comma and the space are meant to be dropped, giving ["a","b"].
            api.addParameter("tags", "a, b,");
            api.createItem(10L);
        });
        final long number = created.getLong("number");
        assertEquals("[\"a\",\"b\"]", created.getJSONArray("tags").toString());
        JSONObject edited = (JSONObject) call(api -> { api.addParameter("status", "in-progress"); api.editItem(10L, number); });
        assertEquals("in-progress", edited.getString("status"));
        call(api -> api.archiveItem(10L, number));
        // Backlog is back to 3: the new item raised it to 4, and the status edit moved it out
        // before it was archived.
        assertEquals(3, ((JSONArray) call(api -> { api.addParameter("status", "backlog"); api.getItems(10L); })).length());

        assertEquals(2, ((JSONArray) call(api -> api.loadChildren(10L, 1L))).length());
        JSONObject comment = (JSONObject) call(api -> api.addComment(10L, 1L, "Nice"));
        final long commentId = comment.getLong("id");
        assertEquals("Nice", comment.getString("body"));
        // 3 existing comments plus the new one make 4, and deleting it returns to 3.
        assertEquals(4, ((JSONArray) call(api -> api.loadComments(10L, 1L))).length());
        call(api -> api.deleteComment(10L, 1L, commentId));
        assertEquals(3, ((JSONArray) call(api -> api.loadComments(10L, 1L))).length());

        JSONObject favourite = (JSONObject) call(api -> api.favourite(10L, 1L));
        final long favouriteId = favourite.getLong("id");
        // The favourite's user comes back as an object with an email, not as a bare id.
        assertEquals("jane@example.com", favourite.getJSONObject("user").getString("email"));
        assertEquals(1, ((JSONArray) call(api -> api.loadFavourites(10L, 1L))).length());
        call(api -> api.unfavourite(10L, 1L, favouriteId));
        assertEquals(0, ((JSONArray) call(api -> api.loadFavourites(10L, 1L))).length());

        assertEquals("spec.txt", ((JSONArray) call(api -> api.loadAttachments(10L, 1L))).getJSONObject(0).getString("name"));
    }

    @Test
    public void refusedCredentialsSignOut() {
        signIn("jane@example.com", "wrong-key");
        // Seeds a cache entry so the test can check that signing out clears RestCache.
        RestCache.put(context, "cached", "[]");
        Activity activity = Robolectric.setupActivity(ApiKeyExplanation.class);
        new SprinterApi(activity).getProducts();
        // The activity finishes once the refused key is handled. Only then are the sign-out
        // effects checked.
        waitFor(activity::isFinishing);

        assertTrue(!SprinterActivity.isLoggedIn(context));
        assertNull(SprinterActivity.getApiKey(context, "jane@example.com"));
        assertNull(RestCache.get(context, "cached"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(main.class.getName(), next.getComponent().getClassName());
    }
}
