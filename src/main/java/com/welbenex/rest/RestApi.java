package com.welbenex.rest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes REST calls off the main thread and hands their answers to callbacks on it. Subclasses set
 * BASE_URL and urlSuffix; each call goes to BASE_URL + path + urlSuffix with the parameters added
 * since the last call.
 */
public class RestApi {
    protected Activity activity;
    protected String BASE_URL = "";
    protected String urlSuffix = "";
    protected RestClient rest = new RestClient();
    protected int cachePolicy = RestCache.NETWORK_ONLY;
    protected String loadingMessage = null;
    protected RestErrorCallback errorCallback;

    private RestCallback callback;
    private String userAgent;
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private ProgressDialog progressDialog;
    private Call currentCall;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public RestApi(Activity activity) {
        this.activity = activity;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setCallback(RestCallback callback) {
        this.callback = callback;
    }

    public void setErrorCallback(RestErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    public void setCachePolicy(int cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, String.valueOf(value));
    }

    public void get(String path) {
        request("GET", path);
    }

    public void post(String path) {
        request("POST", path);
    }

    public void delete(String path) {
        request("DELETE", path);
    }

    /**
     * Readies the object for its next call. The loading message is kept.
     */
    public void reset() {
        parameters.clear();
    }

    /**
     * The running call's answer is dropped.
     */
    public void cancelRequest() {
        if (currentCall != null) {
            currentCall.cancelled = true;
            currentCall.end();
        }
    }

    public void removeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void setProgressBarIndeterminateVisibility(boolean visible) {
        activity.setProgressBarIndeterminateVisibility(visible);
    }

    /**
     * A status other than 2xx: the body goes to the error callback, else it is shown.
     */
    public void onStatusCodeError(int code, String body) {
        if (errorCallback != null) {
            errorCallback.error(body);
        } else {
            Toast.makeText(activity, body, Toast.LENGTH_LONG).show();
        }
    }

    private void request(String method, String path) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(Uri.encode(p.getKey())).append('=').append(Uri.encode(p.getValue()));
        }
        String url = BASE_URL + path + urlSuffix;
        boolean inBody = method.equals("POST");
        if (!inBody && form.length() > 0) {
            url += "?" + form;
        }
        Call call = new Call(method, url, inBody ? form.toString() : null);
        currentCall = call;
        reset();
        call.start();
    }

    /**
     * One call, with the callbacks and cache policy in force when it was made.
     */
    private class Call implements Runnable {
        final String method, url, form;
        final RestCallback callback = RestApi.this.callback;
        final RestErrorCallback errorCallback = RestApi.this.errorCallback;
        final int policy;
        volatile boolean cancelled = false;
        boolean ended = false;

        Call(String method, String url, String form) {
            this.method = method;
            this.url = url;
            this.form = form;
            this.policy = method.equals("GET") ? cachePolicy : RestCache.NETWORK_ONLY;
        }

        void start() {
            String cached = policy == RestCache.NETWORK_ONLY ? null : RestCache.get(activity, url);
            if (cached != null && policy != RestCache.NETWORK_ELSE_CACHE) {
                final Object answer = parse(cached);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(answer);
                    }
                });
                if (policy == RestCache.CACHE_ELSE_NETWORK) {
                    return;
                }
            }
            if (loadingMessage != null) {
                removeProgressDialog();
                progressDialog = ProgressDialog.show(activity, null, loadingMessage, true);
            } else {
                setProgressBarIndeterminateVisibility(true);
            }
            new Thread(this).start();
        }

        @Override
        public void run() {
            RestClient.Response response = null;
            try {
                response = rest.execute(method, url, form, userAgent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final RestClient.Response answer = response;
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    end();
                    if (!cancelled) {
                        answered(answer);
                    }
                }
            });
        }

        private void answered(RestClient.Response response) {
            if (response == null) {
                String cached = policy == RestCache.NETWORK_ELSE_CACHE ? RestCache.get(activity, url) : null;
                if (cached != null) {
                    deliver(parse(cached));
                } else {
                    String message = "Could not connect to " + rest.getHost();
                    if (errorCallback != null) {
                        errorCallback.error(message);
                    } else {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (response.status / 100 != 2) {
                onStatusCodeError(response.status, response.body);
            } else {
                if (method.equals("GET")) {
                    RestCache.put(activity, url, response.body);
                }
                deliver(parse(response.body));
            }
        }

        private void deliver(Object answer) {
            if (!cancelled && callback != null) {
                callback.success(answer);
            }
        }

        void end() {
            if (ended) {
                return;
            }
            ended = true;
            if (currentCall == this) {
                currentCall = null;
            }
            removeProgressDialog();
            setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * A JSON object or array, whichever the text holds, or the text itself.
     */
    private static Object parse(String body) {
        try {
            return new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            return body;
        }
    }

    /**
     * A cursor with _id (the idColumn's value) and the columns as text, holding only the objects
     * that match every key of the filter (null for all).
     */
    public MatrixCursor jsonArrayToMatrixCursor(JSONArray array, String[] columns, String idColumn, JSONObject filter) throws JSONException {
        String[] names = new String[columns.length + 1];
        names[0] = "_id";
        System.arraycopy(columns, 0, names, 1, columns.length);
        MatrixCursor cursor = new MatrixCursor(names);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (!matches(o, filter)) {
                continue;
            }
            Object[] row = new Object[names.length];
            row[0] = o.optLong(idColumn);
            for (int c = 0; c < columns.length; c++) {
                Object value = o.opt(columns[c]);
                row[c + 1] = (value == null || value == JSONObject.NULL) ? null : value.toString();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Text matches equal text, an array any element equal to it, and an object every key of the
     * filter's object.
     */
    private static boolean matches(JSONObject o, JSONObject filter) {
        if (filter == null) {
            return true;
        }
        Iterator<String> keys = filter.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object wanted = filter.opt(key);
            Object value = o.opt(key);
            if (wanted instanceof JSONObject) {
                if (!(value instanceof JSONObject) || !matches((JSONObject) value, (JSONObject) wanted)) {
                    return false;
                }
            } else if (value instanceof JSONArray) {
                JSONArray values = (JSONArray) value;
                boolean found = false;
                for (int i = 0; i < values.length() && !found; i++) {
                    found = String.valueOf(values.opt(i)).equalsIgnoreCase(String.valueOf(wanted));
                }
                if (!found) {
                    return false;
                }
            } else if (!String.valueOf(value).equalsIgnoreCase(String.valueOf(wanted))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The object whose key equals id, else null.
     */
    public JSONObject getObjectFromCursor(JSONArray array, String key, long id) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optLong(key) == id) {
                return o;
            }
        }
        return null;
    }
}
