/*
 * Sends HTTP requests on AsyncTasks through Apache HttpClient and hands each result back to a
 * weakly held RestObjectInterface delegate. A caller names every request with an id, and taskMap
 * keeps that id while its task is pending, so a second request with the same id is dropped.
 * doInBackground fills a four-slot array (id, status code, content, message), reads a 2xx body as
 * a Bitmap, JSON or string, and lets the delegate's onDataReceived turn it into the final content
 * on the background thread. onPostExecute then calls onSuccessfulResponse for codes 200–299 and
 * onFailedResponse for the rest. clean() must be the last call on an instance, since it nulls
 * taskMap and restReference.
 */
package com.dalnorio.book4time.utils.rest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalnorio.book4time.model.ReturnCode;
import com.dalnorio.book4time.utils.UserInteractionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestClient {
    /**
     * doInBackground compares the action with these values, and any action other than GET, PUT or
     * POST is sent as a DELETE.
     */
    public static final String GET = "GET";
    public static final String PUT = "PUT";
    public static final String POST = "POST";
    public static final String DELETE = "DELETE";

    /**
     * The type picks how a 2xx body is read; NOOP, like any unrecognised type, leaves the body
     * unread and passes null to onDataReceived.
     */
    public static final String NOOP = "NOOP";
    public static final String BITMAP = "BITMAP";
    public static final String JSON = "JSON";
    public static final String JSONARRAY = "JSONARRAY";
    public static final String STRING = "STRING";

    /**
     * These are the slot indices of the Object[4] that doInBackground returns and onPostExecute
     * unpacks.
     */
    private static final int RESPONSE_ID = 0;
    private static final int RESPONSE_CODE = 1;
    private static final int RESPONSE_CONTENT = 2;
    private static final int RESPONSE_MESSAGE = 3;

    /**
     * API_OK and API_OK + 100 bound the success range, so codes 200 to 299 count as success.
     */
    private static final int API_OK = 200;

    private static final String TAG = RestClient.class.getSimpleName();
    /**
     * The value is 20000 ms, set as the connect timeout only, so it does not limit how long a
     * response takes to read.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;

    /**
     * Maps a request id to its pending task; sendRequest adds the entry and onPostExecute removes
     * it.
     */
    private HashMap<String, RestTask> taskMap;
    /**
     * Held weakly so a pending task does not keep the delegate alive; onPostExecute checks for
     * null, but processData dereferences it directly.
     */
    protected WeakReference<RestObjectInterface> restReference;
    private HashMap<String, String> mHeaders;

    /**
     * onDataReceived runs on the background thread, and its return value becomes the content
     * passed to onSuccessfulResponse.
     */
    public interface RestObjectInterface {
        void onSuccessfulResponse(String callingId, Object content);

        void onFailedResponse(String callingId, int responseCode, String msg);

        Object onDataReceived(String id, Object content);
    }

    public RestClient(RestObjectInterface restDelegate) {
        taskMap = new HashMap<>();
        mHeaders = new HashMap<>();
        this.restReference = new WeakReference<>(restDelegate);
    }

    /**
     * If encoding throws, including for a null input, the empty string is returned; for example "a
     * b&c" becomes "a+b%26c".
     */
    protected String urlEncode(String string) {
        String str = "";
        try {
            str = URLEncoder.encode(string, "UTF-8");
        } catch (Exception e) {
        }
        return str;
    }

    protected String nullToString(String string) {
        return (string == null) ? "" : string;
    }

    /**
     * Replaces the whole map, and each task reads mHeaders only when it builds its request, so the
     * change reaches tasks that have not yet reached that point.
     */
    public void setHeaders(HashMap<String, String> headers) {
        mHeaders = headers;
    }

    /**
     * @param id      the way you identify the request
     * @param action  use RestClient.GET, RestClient.PUT, RestClient.POST or RestClient.DELETE
     * @param url     base url
     * @param path    url path
     * @param data    query string, or null for none
     * @param payload usually a JsonObject.toString()
     * @param type    the type you request.
     */
    public void sendExecutorRequest(String id, String action, String url, String path,
                                    String data, String payload, String type) {
        // If a task with this id is still pending, the call is silently ignored.
        if (!taskMap.containsKey(id)) {
            String fullUrl;
            if (data == null) {
                fullUrl = url + path;
            } else {
                fullUrl = url + path + "?" + data;
            }

            final RestTask task = new RestTask();
            // From Honeycomb on, the task runs on the executor from Tools.getExecutor(); older
            // platforms use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(Tools.getExecutor(), id, action, fullUrl, payload, type);
            } else {
                task.execute(id, action, fullUrl, payload, type);
            }
            taskMap.put(id, task);
        }
    }

    public void sendRequest(String id, String action, String url, String path,
                            String data, String payload, String type) {
        // Behaves like sendExecutorRequest, but it always uses plain execute and logs the URL.
        if (!taskMap.containsKey(id)) {
            String fullUrl;
            if (data == null) {
                fullUrl = url + path;
            } else {
                fullUrl = url + path + "?" + data;
            }

            Log.d(TAG, "Sending request to '" + fullUrl + "'");
            final RestTask task = new RestTask();
            task.execute(id, action, fullUrl, payload, type);
            taskMap.put(id, task);
        }
    }

    /**
     * @param id the way you identify the request
     */
    public void removeTask(String id) {
        // Only forgets the id and does not cancel the task; onPostExecute calls this itself once a
        // result arrives.
        taskMap.remove(id);
    }

    public void clean() {
        if (!taskMap.isEmpty()) {
            for (Map.Entry<String, RestTask> entry : taskMap.entrySet()) {
                // A cancelled AsyncTask skips onPostExecute, so no delegate callback follows for
                // these ids.
                entry.getValue().cancel(true);
            }
            taskMap.clear();
        }
        taskMap = null;
        restReference.clear();
        restReference = null;
    }

    private class RestTask extends AsyncTask<String, Void, Object[]> {

        private Object processData(String id, Object content) {
            // If the delegate has been collected, get() returns null and the call throws, and
            // doInBackground's catch turns a 2xx result into code -1.
            return restReference.get().onDataReceived(id, content);
        }

        @Override
        protected Object[] doInBackground(String... args) {
            // Reads the arguments in the order that sendRequest passes to execute: id, action,
            // url, payload, type.
            final String restId = args[0];
            final String restAction = args[1];
            final String restUrl = args[2];
            String restPayload = args[3];
            final String restType = args[4];
            HttpClient client = null;

            // For https URLs, builds a client on a SingleClientConnManager whose registry maps
            // http to port 80 and https to 443. That registry uses the browser-compatible hostname
            // verifier. The same verifier is also installed as the process-wide HttpsURLConnection
            // default.
            if (restUrl.startsWith("https")) {
                HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                DefaultHttpClient oldClient = new DefaultHttpClient();
                SchemeRegistry registry = new SchemeRegistry();
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", socketFactory, 443));
                SingleClientConnManager mgr = new SingleClientConnManager(oldClient.getParams(), registry);
                client = new DefaultHttpClient(mgr, oldClient.getParams());
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            } else {
                client = new DefaultHttpClient();
            }

            HttpResponse httpResponse;
            HttpEntity entityResponse = null;

            // These defaults make a failure before any response arrives, such as a connect
            // timeout, reach onFailedResponse with code -1.
            Object[] responseData = new Object[4];
            responseData[RESPONSE_ID] = restId;
            responseData[RESPONSE_CODE] = -1;
            responseData[RESPONSE_CONTENT] = null;
            responseData[RESPONSE_MESSAGE] = "";

            try {
                HttpParams params = client.getParams();
                HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

                // compareTo(...) == 0 is an exact, case-sensitive string match.
                if (restAction.compareTo(GET) == 0) {
                    HttpGet get = new HttpGet(restUrl);
                    if (mHeaders.size() > 0) {
                        for (String key : mHeaders.keySet()) {
                            get.addHeader(key, mHeaders.get(key));
                        }
                    }
                    httpResponse = client.execute(get);
                } else if (restAction.compareTo(PUT) == 0) {
                    HttpPut put = new HttpPut(restUrl);
                    if (mHeaders.size() > 0) {
                        for (String key : mHeaders.keySet()) {
                            put.addHeader(key, mHeaders.get(key));
                        }
                    }
                    // A non-null payload is sent as a UTF-8 body of type application/json; a null
                    // payload sends no body.
                    if (restPayload != null) {
                        StringEntity se = new StringEntity(restPayload, HTTP.UTF_8);
                        se.setContentType("application/json");
                        put.setEntity(se);
                    }
                    httpResponse = client.execute(put);
                } else if (restAction.compareTo(POST) == 0) {
                    HttpPost post = new HttpPost(restUrl);
                    if (mHeaders.size() > 0) {
                        for (String key : mHeaders.keySet()) {
                            post.addHeader(key, mHeaders.get(key));
                        }
                    }
                    if (restPayload != null) {
                        StringEntity se = new StringEntity(restPayload, HTTP.UTF_8);
                        se.setContentType("application/json");
                        post.setEntity(se);
                    }
                    httpResponse = client.execute(post);
                } else {
                    // The DELETE request carries neither the mHeaders entries nor the payload.
                    HttpDelete delete = new HttpDelete(restUrl);
                    httpResponse = client.execute(delete);
                }
                // The entity is kept outside the try so that finally can release it on every path.
                entityResponse = httpResponse.getEntity();
                int codeResponse = httpResponse.getStatusLine().getStatusCode();
                responseData[RESPONSE_CODE] = codeResponse;

                // A 500 body is read as a JSON object with a "message" field; if it isn't valid
                // JSON, the catch keeps code 500 and uses the exception text as the message.
                if (codeResponse == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    String errorMsg;
                    InputStream in = entityResponse.getContent();
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }

                    JSONObject json = new JSONObject(total.toString());
                    errorMsg = json.optString("message", "Unknown error");
                    if (errorMsg.equalsIgnoreCase("Unknown error")) {
                        responseData[RESPONSE_MESSAGE] = errorMsg;
                    } else {
                        // The server's error code is the fourth word of its message
                        String[] error = errorMsg.split(" ");
                        // If the message has fewer than four words or the fourth word is not a
                        // number, the value -999 is passed on. A number is truncated, so "12.7"
                        // gives 12.
                        int errorNumber = -999;
                        try {
                            errorNumber = (int) Float.valueOf(error[3]).floatValue();
                        } catch (Exception e1) {
                        }
                        ReturnCode returnCode = ReturnCode.getCode(errorNumber);
                        // The status 500 is replaced with the server's number, so onFailedResponse
                        // receives that number rather than 500.
                        responseData[RESPONSE_CODE] = errorNumber;
                        responseData[RESPONSE_MESSAGE] = UserInteractionUtils.getInstance().getReturnCodeMessage(returnCode);
                    }
                    return responseData;
                } else if ((codeResponse < API_OK) || (codeResponse >= API_OK + 100)) {
                    ReturnCode returnCode = ReturnCode.getCode(codeResponse);
                    responseData[RESPONSE_MESSAGE] = UserInteractionUtils.getInstance().getReturnCodeMessage(returnCode);
                    return responseData;
                } else {
                    if (restType.compareTo(BITMAP) == 0) {
                        // BITMAP content skips processData; if the stream cannot be decoded,
                        // decodeStream yields null and success is still reported with null
                        // content.
                        Bitmap bitmapResponse = BitmapFactory.decodeStream(entityResponse.getContent());
                        responseData[RESPONSE_CONTENT] = bitmapResponse;
                    } else if (restType.compareTo(JSON) == 0) {
                        BasicResponseHandler basicHandler = new BasicResponseHandler();
                        // BasicResponseHandler reads the whole body as a string; this branch is
                        // reached only for 2xx codes, for which the handler does not throw.
                        String stringResponse = basicHandler.handleResponse(httpResponse);
                        JSONObject jsonObject = new JSONObject(stringResponse);
                        responseData[RESPONSE_CONTENT] = processData((String) responseData[RESPONSE_ID], jsonObject);
                    } else if (restType.compareTo(JSONARRAY) == 0) {
                        BasicResponseHandler basicHandler = new BasicResponseHandler();
                        String stringResponse = basicHandler.handleResponse(httpResponse);
                        JSONArray jsonArray = new JSONArray(stringResponse);
                        responseData[RESPONSE_CONTENT] = processData((String) responseData[RESPONSE_ID], jsonArray);
                    } else if (restType.compareTo(STRING) == 0) {
                        BasicResponseHandler basicHandler = new BasicResponseHandler();
                        String stringResponse = basicHandler.handleResponse(httpResponse);
                        responseData[RESPONSE_CONTENT] = processData((String) responseData[RESPONSE_ID], stringResponse);
                    } else {
                        responseData[RESPONSE_CONTENT] = processData((String) responseData[RESPONSE_ID], null);
                    }
                }
            } catch (Exception e) {
                // A 2xx answer that could not be read or processed is reported as a failure.
                int code = (Integer) responseData[RESPONSE_CODE];
                // For example, a 200 answer with a malformed JSON body ends with code -1, while a
                // 500 keeps its code.
                if ((code >= API_OK) && (code < API_OK + 100)) {
                    responseData[RESPONSE_CODE] = -1;
                }
                responseData[RESPONSE_CONTENT] = null;
                // The message is the exception's localized text, which can be null.
                responseData[RESPONSE_MESSAGE] = e.getLocalizedMessage();
            } finally {
                try {
                    if (entityResponse != null) {
                        // Consuming the entity releases the underlying connection; an IOException
                        // here is ignored because the result is already set.
                        entityResponse.consumeContent();
                    }
                } catch (IOException e) {
                }
            }
            return responseData;
        }

        @Override
        protected void onPostExecute(Object[] responseData) {
            // onPostExecute runs on the main thread, so the delegate callbacks below do too.
            final String resultId = (String) responseData[RESPONSE_ID];
            Integer responseCode = (Integer) responseData[RESPONSE_CODE];
            String errorCode = (String) responseData[RESPONSE_MESSAGE];

            final RestObjectInterface restObject = restReference.get();
            // The id is removed before the callbacks run, so a callback can send a new request
            // with the same id.
            removeTask(resultId);
            if (restObject != null) {
                // The same 200–299 range as in doInBackground decides which callback runs.
                if ((responseCode >= API_OK) && (responseCode < API_OK + 100)) {
                    restObject.onSuccessfulResponse(resultId, responseData[RESPONSE_CONTENT]);
                } else {
                    restObject.onFailedResponse(resultId, responseCode, errorCode);
                }
            }
        }
    }
}
