/*
 * Declares the three middleware endpoints as Retrofit POST methods that carry all their arguments
 * as URL query parameters rather than a request body. Each returns a Call for MiddlewareResponse,
 * which MiddlewareFacade creates and enqueues.
 */
package net.solveza.termin3.middleware;

import retrofit.Call;
import retrofit.http.POST;
import retrofit.http.Query;

@SuppressWarnings("unused")
public interface MiddlewareInterface {

    /**
     * Arguments arrive already URL-encoded from MiddlewareFacade. An argument passed as null
     * leaves that parameter out of the request.
     */
    @POST("/org_create")
    Call<MiddlewareResponse> createOrganization(
            @Query("username") String username,
            @Query("user_id") String userId,
            @Query("name") String organizationName,
            @Query("business") String business,
            @Query("working_hours_from") String workingHoursFrom,
            @Query("working_hours_to") String workingHoursTo,
            @Query("locale") String locale);

    @POST("/register")
    Call<MiddlewareResponse> registerUser(
            @Query("email_primary") String emailPrimary,
            @Query("pass") String pass,
            @Query("name") String name);

    @POST("/login")
    Call<MiddlewareResponse> login(
            @Query("user") String user,
            @Query("pass") String pass);

}
