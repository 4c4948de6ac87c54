package com.talnenia.android.japaneseexercise.support.client.webservice;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The profile endpoints, relative to a base URL ending in "/api/v1/". Each sends the stored API
 * key in the "apikey" header, as the hand-written requests do.
 */
public interface JEWebService {

    @GET("profile")
    Call<WebServiceResponse.ProfileResponse> getProfile(@Header("apikey") String apikey);

    @FormUrlEncoded
    @POST("profile/avatar")
    Call<WebServiceResponse.RequestResponse> updateAvatar(@Header("apikey") String apikey,
            @Field("avatar_name") String avatarName);

    @FormUrlEncoded
    @POST("profile")
    Call<WebServiceResponse.RequestResponse> updateProfile(@Header("apikey") String apikey,
            @Field("username") String username, @Field("firstname") String firstname,
            @Field("lastname") String lastname, @Field("nickname") String nickname);

    @FormUrlEncoded
    @POST("profile/password")
    Call<WebServiceResponse.RequestResponse> changePassword(@Header("apikey") String apikey,
            @Field("current_password") String currentPassword,
            @Field("new_password") String newPassword);
}
