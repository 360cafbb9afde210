/*
 * Runs one HTTP request off the main thread as a support-library loader and returns the status
 * code and body as a RESTResponse. loadInBackground splits the action Uri into a path and a query,
 * resolves the path against base_url and writes the query as the request body. deliverResult keeps
 * the last response, and onStartLoading hands that kept response back instead of asking again.
 */
package de.obretia.getsmart.base;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * posts a request to the customer server (relative to the setting base_url) and returns status code and body;
 * its query (phone number, password, order) goes in the form body, not in the address;
 * a failed connection gives code 0 with the text msg_connection_failed
 */
public class RequestLoader extends AsyncTaskLoader<RequestLoader.RESTResponse> {

    public enum HTTPVerb {
        POST
    }

    public static class RESTResponse {
        private final int code;
        private final String data;

        public RESTResponse(int code, String data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public String getData() {
            return data;
        }
    }

    private final HTTPVerb verb;
    private final Uri action;
    private final Bundle params;
    /**
     * Set only by deliverResult; once it is filled, later starts of this loader reuse it, so only
     * forceLoad or a new loader sends the request again.
     */
    private RESTResponse response;

    public RequestLoader(Context context, HTTPVerb verb, Uri action, Bundle params) {
        super(context);
        this.verb = verb;
        this.action = action;
        this.params = params;
    }

    @Override
    protected void onStartLoading() {
        if (response != null)
            deliverResult(response);
        else
            forceLoad();
    }

    @Override
    public RESTResponse loadInBackground() {
        // Extra params join any query already in action, so they end up in the same body as nr and
        // pw.
        Uri.Builder uri = action.buildUpon();
        if (params != null) {
            for (String key : params.keySet())
                uri.appendQueryParameter(key, params.getString(key));
        }
        Uri request = uri.build();
        HttpURLConnection con = null;
        try {
            // java.net.URL resolves the encoded path against base_url: a base ending in a slash
            // keeps its last segment, while a base without one has that segment replaced by the
            // path.
            URL url = new URL(new URL(getContext().getString(R.string.base_url)), request.getEncodedPath());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(verb.name());
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            out.write(request.getEncodedQuery().getBytes("UTF-8"));
            out.close();
            int code = con.getResponseCode();
            // Codes of 400 and above are read from the error stream so the server's error text
            // reaches the caller; with no stream at all the body is empty.
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; )
                    body.write(buf, 0, n);
                in.close();
            }
            return new RESTResponse(code, body.toString("UTF-8"));
        } catch (IOException e) {
            return new RESTResponse(0, getContext().getString(R.string.msg_connection_failed));
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    @Override
    public void deliverResult(RESTResponse data) {
        response = data;
        super.deliverResult(data);
    }
}
