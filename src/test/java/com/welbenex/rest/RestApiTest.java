package com.welbenex.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.database.MatrixCursor;

import com.welbenex.sprinter.ApiKeyExplanation;
import com.welbenex.sprinter.StandInTest;
import com.welbenex.sprinter.libraries.SprinterApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RestApiTest extends StandInTest {
    private final List<String> answers = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();

    private SprinterApi api() {
        Activity activity = Robolectric.setupActivity(ApiKeyExplanation.class);
        SprinterApi api = new SprinterApi(activity);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                answers.add(((JSONObject) obj).optString("title"));
            }
        });
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String message) {
                errors.add(message);
            }
        });
        return api;
    }

    /** Gets item 2 with the policy and waits until `count` answers or an error came. */
    private void getItem(int policy, int count) {
        answers.clear();
        SprinterApi api = api();
        api.setCachePolicy(policy);
        api.getItem(10L, 2L);
        waitFor(() -> answers.size() >= count || !errors.isEmpty());
    }

    private void retitle(String title) {
        SprinterApi api = api();
        api.addParameter("title", title);
        api.editItem(10L, 2L);
        waitFor(() -> answers.contains(title));
    }

    @Test
    public void cachePolicies() {
        signIn("jane@example.com", "jane-key");
        getItem(RestCache.NETWORK_ONLY, 1);
        retitle("Second");

        getItem(RestCache.CACHE_ELSE_NETWORK, 1);
        assertEquals("[Write the API client]", answers.toString());
        getItem(RestCache.CACHE_THEN_NETWORK, 2);
        assertEquals("[Write the API client, Second]", answers.toString());
        retitle("Third");
        getItem(RestCache.NETWORK_ELSE_CACHE, 1);
        assertEquals("[Third]", answers.toString());
        retitle("Fourth");
        getItem(RestCache.NETWORK_ONLY, 1);
        assertEquals("[Fourth]", answers.toString());

        server.stop();
        getItem(RestCache.NETWORK_ELSE_CACHE, 1);
        assertEquals("[Fourth]", answers.toString());
        getItem(RestCache.NETWORK_ONLY, 1);
        assertEquals("[]", answers.toString());
        assertEquals(1, errors.size());
    }

    @Test
    public void cancelledCallIsDropped() throws Exception {
        signIn("jane@example.com", "jane-key");
        SprinterApi api = api();
        api.getItem(10L, 2L);
        api.cancelRequest();
        api.getItem(10L, 1L);
        waitFor(() -> answers.size() == 1);
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(1, answers.size());
        assertEquals("As a user, I want to see my items so that I know what to do", answers.get(0));
    }

    @Test
    public void errorBodyReachesErrorCallback() throws Exception {
        signIn("amy@example.com", "amy-key");
        api().getItem(10L, 2L);
        waitFor(() -> !errors.isEmpty());
        assertEquals(403, new JSONObject(errors.get(0)).getInt("code"));
        api().getItem(12L, 99L);
        waitFor(() -> errors.size() == 2);
        assertEquals(404, new JSONObject(errors.get(1)).getInt("code"));
    }

    @Test
    public void cursorFilterAndLookup() throws Exception {
        JSONArray items = new JSONArray("[{number:1,status:'backlog',tags:['ui','api'],assigned_to:{email:'jane@example.com'}},"
                + "{number:2,status:'backlog',tags:['api'],assigned_to:null},{number:3,status:'accepted',tags:[]}]");
        RestApi api = api();
        String[] columns = {"status", "tags"};
        assertEquals(2, api.jsonArrayToMatrixCursor(items, columns, "number", new JSONObject("{status:'backlog'}")).getCount());
        assertEquals(3, api.jsonArrayToMatrixCursor(items, columns, "number", null).getCount());
        MatrixCursor tagged = api.jsonArrayToMatrixCursor(items, columns, "number", new JSONObject("{tags:'ui'}"));
        tagged.moveToFirst();
        assertEquals(1, tagged.getCount());
        assertEquals(1, tagged.getLong(0));
        assertEquals("[\"ui\",\"api\"]", tagged.getString(2));
        assertEquals(1, api.jsonArrayToMatrixCursor(items, columns, "number",
                new JSONObject("{status:'backlog',assigned_to:{email:'jane@example.com'}}")).getCount());

        assertEquals(2, api.getObjectFromCursor(items, "number", 2).getInt("number"));
        assertNull(api.getObjectFromCursor(items, "number", 9));
    }
}
