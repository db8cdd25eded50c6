/*
 * Wraps a single AsyncHttpClient held in static fields and shared by every caller, with a
 * persistent cookie store and a default 40-second timeout. getInstance lazily creates the wrapper,
 * client and cookie store, attaching the store only when one of them was just created. Each call
 * resets retries to zero and the timeout to 40 s. setPaymentTimeout and setCustomTimeout change
 * the timeout on that shared client. Most get/post methods reset it to 40 s before sending, but
 * the Context-taking posts keep whatever was last set.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.galvevik.sdk.R;
import com.galvevik.sdk.util.Utils;

import cz.msebera.android.httpclient.entity.StringEntity;

public class MposRestClient {
	static String tag = "MposRestClient";

    /**
     * Constructor arguments: no NoHttpResponseException workaround, port 80 for HTTP and 443 for
     * HTTPS.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    private static PersistentCookieStore cookie;
    private static MposRestClient myClient;
    /**
     * Zero means a failed request is never retried automatically.
     */
    private static final int MAX_RETRY_REQUEST = 0;
    private static final int TIME_OUT = 40000;
    private static final int TIME_OUT_PAYMENT = 60000;

    public static MposRestClient getInstance(Context context) {
        if (myClient == null) {
            myClient = new MposRestClient();
        }
        boolean createCookie = false;
        // Recreating a client also forces the cookie store to be reattached, since a new client
        // starts without it.
        if (client == null) {
            client = new AsyncHttpClient(false, 80, 443);
            Utils.LOGD(tag, "null client-->create new client");
            createCookie = true;
        }
        if (cookie == null) {
            cookie = new PersistentCookieStore(context);

            Utils.LOGD(tag, "null cookie-->create new cookie");
            createCookie = true;
        }
        if (createCookie) {
            setCookieStore(cookie);
        }
        client.setMaxRetriesAndTimeout(MAX_RETRY_REQUEST, TIME_OUT);
        client.setTimeout(TIME_OUT);
        return myClient;
    }

    public static AsyncHttpClient getClient() {
        return client;
    }

    public static void cancelRQ() {
        // true interrupts requests already in progress as well as queued ones.
        client.cancelAllRequests(true);
    }

    public MposRestClient setPaymentTimeout() {
        // Lasts until the next call that resets the timeout. For example,
        // setPaymentTimeout().post(ctx, url, entity, type, handler) runs with 60 s, while a later
        // get(url, handler) goes back to 40 s.
        client.setTimeout(TIME_OUT_PAYMENT);
        return myClient;
    }

    public MposRestClient setCustomTimeout(int timeout) {
        // Values of 20000 ms or less are ignored. For example, 15000 leaves the previous timeout
        // in place, and only a message is printed.
        if (timeout <= 20000) {
            System.out.println("*** timeout need more than 20s ***");
        } else {
            client.setTimeout(timeout);
        }
        return myClient;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(TIME_OUT);
        client.get(url, params, responseHandler);
    }

   public void get(String url, AsyncHttpResponseHandler responseHandler) {
		client.setTimeout(TIME_OUT);
		client.get(url, responseHandler);
	}

    public void post(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	// When GetData.CheckInternet returns false, nothing is sent and responseHandler receives
    	// no callback. This overload does not reset the timeout.
    	boolean connect = GetData.CheckInternet(ctx, ctx.getString(R.string.check_internet));
		if (connect) {
			client.post(url, params, responseHandler);
		}
	}

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	client.setTimeout(TIME_OUT);
		client.post(url, params, responseHandler);
	}

    public static void post(String url, AsyncHttpResponseHandler responseHandler) {
    	client.setTimeout(TIME_OUT);
    	client.post(url, responseHandler);
	}

	public void post(Context ctx, String url, StringEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		// Defaults to sending without any connectivity check.
		post(ctx, url, entity, contentType, responseHandler, false);
	}

	public void post(Context ctx, String url, StringEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler, boolean isCheckInternet) {
		if (isCheckInternet) {
			boolean connect = GetData.CheckInternet(ctx, ctx.getString(R.string.check_internet));
			if (connect) {
				client.post(ctx, url, entity, contentType, responseHandler);
			}
		} else {
			client.post(ctx, url, entity, contentType, responseHandler);
		}
	}

	public static void setCookieStore(PersistentCookieStore store){
        client.setCookieStore(store);
    }

    /**
     * Returns the shared wrapper, which is null if getInstance has not yet been called.
     */
    public static MposRestClient setUserAgent() {
    	client.setUserAgent( "android-async-http-1.4.9");
    	return myClient;
    }
}
