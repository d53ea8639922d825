/*
 * Sends registration, organization-creation and login requests to the middleware service as
 * asynchronous POST calls, and hands the outcome to a caller-supplied
 * Callback<MiddlewareResponse>. Each public method first calls initRetrofit, so one shared
 * Retrofit instance is built lazily. It then creates the MiddlewareInterface proxy from that
 * instance and fills the query parameters. Every argument follows the same rule: input that
 * CodeUtil.isEmpty reports as empty becomes null, and anything else is URL-encoded as UTF-8, some
 * fields after trimming. An encoding failure goes to callback.onFailure and nothing is sent;
 * otherwise call.enqueue runs the request and delivers the result to the callback.
 */
package net.solveza.termin3.middleware;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import net.solveza.termin3.utils.CodeUtil;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class MiddlewareFacade {

    /**
     * Shared by all request methods and left null until the first initRetrofit call builds it.
     */
    private static Retrofit retrofit;

    /**
     * The base URL comes from the system property termin3.middleware.url when it is set, otherwise
     * from the default shown. Gson parses dates in ISO form with a numeric zone offset such as
     * +0100.
     */
    private static void initRetrofit() {
        if (retrofit == null) {

            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();

            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("termin3.middleware.url", "https://api.middleware.example"))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

        }
    }

    public static void sendRegistration(String emailPrimary, String pass, String name,
                                 Callback<MiddlewareResponse> callback) {

        initRetrofit();
        MiddlewareInterface apiService =
                retrofit.create(MiddlewareInterface.class);

        Call<MiddlewareResponse> call;

        try {
            // The e-mail and name are trimmed but the password is not, so surrounding spaces are
            // sent as part of it. Retrofit leaves a query parameter out of the URL when its value
            // is null.
            call = apiService.registerUser(
                    (CodeUtil.isEmpty(emailPrimary))? null : URLEncoder.encode(emailPrimary.trim(), "UTF-8"),
                    (CodeUtil.isEmpty(pass))? null : URLEncoder.encode(pass, "UTF-8"),
                    (CodeUtil.isEmpty(name))? null : URLEncoder.encode(name.trim(), "UTF-8")
            );
        } catch (UnsupportedEncodingException e) {
            // Returning here keeps an unassigned call from being enqueued after the failure has
            // been reported.
            callback.onFailure(e);
            return;
        }

        call.enqueue(callback);

    }

    public static void createOrganization(String username, String userId, String organizationName,
                                          String business, String workingHoursFrom, String workingHoursTo,
                                          Callback<MiddlewareResponse> callback) {

        initRetrofit();
        MiddlewareInterface apiService =
                retrofit.create(MiddlewareInterface.class);
        // The device's default locale, for example de_DE, is sent as the locale parameter.
        String locale = Locale.getDefault().toString();

        Call<MiddlewareResponse> call;

        try {
            call = apiService.createOrganization(
                    (CodeUtil.isEmpty(username))? null : URLEncoder.encode(username.trim(), "UTF-8"),
                    (CodeUtil.isEmpty(userId))? null : URLEncoder.encode(userId, "UTF-8"),
                    (CodeUtil.isEmpty(organizationName))? null : URLEncoder.encode(organizationName.trim(), "UTF-8"),
                    (CodeUtil.isEmpty(business))? null : URLEncoder.encode(business.trim(), "UTF-8"),
                    (CodeUtil.isEmpty(workingHoursFrom))? null : URLEncoder.encode(workingHoursFrom, "UTF-8"),
                    (CodeUtil.isEmpty(workingHoursTo))? null : URLEncoder.encode(workingHoursTo, "UTF-8"),
                    (CodeUtil.isEmpty(locale))? null : URLEncoder.encode(locale, "UTF-8")
            );
        } catch (UnsupportedEncodingException e) {
            callback.onFailure(e);
            return;
        }

        call.enqueue(callback);

    }

    public static void login(String user, String pass, Callback<MiddlewareResponse> callback) {

        initRetrofit();
        MiddlewareInterface apiService =
                retrofit.create(MiddlewareInterface.class);

        Call<MiddlewareResponse> call;

        try {
            // Uses the same empty-to-null and encoding rule as registration, but only the user
            // name is trimmed.
            call = apiService.login(
                    (CodeUtil.isEmpty(user))? null : URLEncoder.encode(user.trim(), "UTF-8"),
                    (CodeUtil.isEmpty(pass))? null : URLEncoder.encode(pass, "UTF-8")
            );
        } catch (UnsupportedEncodingException e) {
            callback.onFailure(e);
            return;
        }

        call.enqueue(callback);

    }

}
