/*
 * Holds the JSON fields the middleware returns and turns a response into a message for the user.
 * Gson fills the five fields by their serialized names. handleResponse then reads info_code and
 * error_code, looks up a matching string resource, and falls back to the raw code or to generic
 * messages. The getters and setters are plain accessors.
 */
package net.solveza.termin3.middleware;

import android.app.Activity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.solveza.termin3.R;

import retrofit.Response;

@SuppressWarnings("WeakerAccess")
public class MiddlewareResponse {

    @SerializedName("db")
    @Expose
    private String db;
    @SerializedName("ok")
    @Expose
    private Boolean ok;
    @SerializedName("info")
    @Expose
    private String info;
    @SerializedName("info_code")
    @Expose
    private String infoCode;
    @SerializedName("error_code")
    @Expose
    private String errorCode;

    /**
     * Builds the message in three cases. A non-200 status or a missing body gives the
     * connection/timeout text. A 200 body without info_code gives the bad-response text. Otherwise
     * the result is the resolved info text, prefixed with the error code in brackets when one is
     * present.
     */
    public static String handleResponse(Activity activity, Response<MiddlewareResponse> response) {
        String responseText;
        int statusCode  = response.code();
        MiddlewareResponse mRes = response.body();

        if (statusCode == 200 && mRes != null) {
            if (mRes.getInfoCode() == null) {
                responseText = activity.getString(R.string.message_middleware_bad_response);
            } else {
                // For example, error_code E42 with an info code whose resource reads Saved gives
                // "[E42] Saved"; without an error code the result is just "Saved".
                String errorPrefix = "";
                if (mRes.getErrorCode() != null) {
                    errorPrefix = "[" + mRes.getErrorCode() + "] ";
                }
                // info codes name string resources, with their underscores read as dots
                int resId =
                        activity.getResources().getIdentifier(mRes.getInfoCode().replace("_", "."),
                                "string", activity.getPackageName());
                // getIdentifier returns 0 when no string resource has that name, so the raw info
                // code is shown instead, still after any error prefix.
                if (resId == 0) {
                    responseText = errorPrefix + mRes.getInfoCode();
                } else {
                    responseText = errorPrefix + activity.getString(resId);
                }
            }
        } else {
            // This branch covers any status other than 200, and also a 200 response with no parsed
            // body.
            responseText = activity.getString(R.string.message_connection_problem_timeout);
        }

        return responseText;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public Boolean getOk() {
        return ok;
    }

    public void setOk(Boolean ok) {
        this.ok = ok;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
