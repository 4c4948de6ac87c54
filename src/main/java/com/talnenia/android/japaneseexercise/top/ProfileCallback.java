/*
 * Retrofit callback for the profile request that turns every outcome into one call of the wrapped
 * two-argument function. A successful reply yields a UserProfile and a ProfileData, both built
 * from the same result record; anything else yields two nulls.
 */
package com.talnenia.android.japaneseexercise.top;

import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

import app.settings.ProfileData;
import app.settings.UserProfile;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ProfileCallback implements Callback<WebServiceResponse.ProfileResponse> {

    final Function2<UserProfile, ProfileData, Unit> callback;

    ProfileCallback(Function2<? super UserProfile, ? super ProfileData, Unit> callback) {
        this.callback = (Function2<UserProfile, ProfileData, Unit>) callback;
    }

    @Override
    public void onResponse(Call<WebServiceResponse.ProfileResponse> call,
            Response<WebServiceResponse.ProfileResponse> response) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        // For a non-2xx response the callback gets (null, null).
        if (response.isSuccessful()) {
            WebServiceResponse.ProfileResponse webResp = response.body();
            WebServiceResponse.ProfileResponse.Profile original =
                    webResp != null ? webResp.result : null;
            // A 2xx reply with no body or no result throws here, so the wrapped function is not
            // called at all in that case.
            Intrinsics.checkNotNull(original);
            this.callback.invoke(new UserProfile(original), new ProfileData(original));
        } else {
            this.callback.invoke(null, null);
        }
    }

    @Override
    public void onFailure(Call<WebServiceResponse.ProfileResponse> call, Throwable error) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(error, "error");
        // Network and conversion failures end like a non-2xx reply, so the receiver cannot tell
        // the causes apart.
        this.callback.invoke(null, null);
    }
}
