/*
 * Sends REST calls through a shared Volley queue and reports each outcome to a listener. A caller
 * picks an endpoint by request code. connect checks connectivity, joins the configured API base or
 * a fixed default with the path getUrl maps the code to, and queues a JSON request. Both its
 * success and error callbacks go to the ResultListener with that code. One instance, created when
 * the class loads, keeps the queue across calls.
 */
package com.dratavel.lib.restapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;

import java.util.Map;

import org.json.JSONObject;

public class NetworkController {
    private static final String mClass = "NetworkController";
    private static NetworkController controller = new NetworkController();
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    boolean showDialog = true;
    /**
     * Receives the request code, whether the call succeeded, the JSON body on success or the
     * Volley error on failure (the other being null), and the controller's progress dialog field.
     */
    public interface ResultListener {
        void onResult(int requestCode, boolean requestStatus, JSONObject response, VolleyError error, ProgressDialog progress);
    }

    public static NetworkController getInstance() {
        return controller;
    }

    public void showDialog(boolean show) {
        showDialog = show;
    }

    /**
     * Returns at once; the listener is called later from Volley's callbacks. When offline, or when
     * building or queueing the request throws, the listener is never called, so a caller waiting
     * on it gets no result.
     */
    public void connect(Context context, int requestCode, int method, Map<String
            , String> headerParams, Map<String, String> params, final ResultListener resultListener) {
        Logger logger = new Logger(mClass, "connect");
        String url;
        try {
            if (CheckNetworkState.isOnline(context)) {
                // fall back to the default server when no API base is configured
                if (StartActivity.gApiBase == null || StartActivity.gApiBase.trim().length() <= 0) {
                    url = "https://backend.example:8443/api" + getUrl(requestCode);
                } else {
                    url = StartActivity.gApiBase + getUrl(requestCode);
                }

                NetworkRequest jsonObjectRequest = new NetworkRequest(context, url, method, headerParams, params, requestCode,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                resultListener.onResult(requestCode, true, response, null, progressDialog);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        resultListener.onResult(requestCode, false, null, error, progressDialog);
                        error.printStackTrace();
                    }
                });
                // Responses are not kept in Volley's cache, so each call goes to the server.
                jsonObjectRequest.setShouldCache(false);
                // Each attempt starts with a 6000 ms timeout and up to 2 retries, so there are at
                // most three attempts. With the default backoff multiplier of 1, the timeout grows
                // 6000, 12000, 24000 ms.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        6000,
                        2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // One request queue, built on the first call, serves every later call.
                if (requestQueue == null) {
                    // Built from the application context, so the queue does not hold on to the
                    // context of the first caller.
                    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                }
                requestQueue.add(jsonObjectRequest);
            } else {
                logger.error("Network not available!");
                Toast.makeText(context, "Network not available!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Maps a request code to its server path, which connect appends to the base URL; for example,
     * GET_MSGS yields the base followed by /rest/docs/msgs.
     */
    private String getUrl(int requestCode) {
        Logger logger = new Logger(mClass, "getUrl");
        String url = "";
        switch (requestCode) {
            case UrlConstants.PUT_SAVE_PASSWORD:
                url = "/rest/docs/setPasswordQuestionAnswerDetails";
                break;
            case UrlConstants.GET_PASSWORD:
                url = "/rest/docs/loginDetails";
                break;
            case UrlConstants.GET_DOC:
                url = "/rest/docs/getdoc";
                break;
            case UrlConstants.GET_ANSWER:
                url = "/rest/docs/checkAnswer";
                break;
            case UrlConstants.PUT_OCPM_REG:
                url = "/rest/docs/ocpmRegister";
                break;
            case UrlConstants.GET_OCPM_CHECKREG:
                url = "/rest/docs/ocpmCheckReg";
                break;
            case UrlConstants.GET_ISREGISTERED:
                url = "/rest/docs/isregistered";
                break;
            case UrlConstants.GET_REGISTER:
                url = "/rest/docs/register";
                break;
            case UrlConstants.GET_MSGS:
                url = "/rest/docs/msgs";
                break;
            case UrlConstants.GET_CATS:
                url = "/rest/docs/categories";
                break;
            case UrlConstants.GET_CATCONFIRM:
                url = "/rest/docs/catconfirm";
                break;
            // An unknown code is only logged and gives an empty path, so the request still goes
            // out, to the bare base URL.
            default:
                logger.error("Unexpected URL requestCode " + requestCode);
                break;
        }
        return url;
    }
}
