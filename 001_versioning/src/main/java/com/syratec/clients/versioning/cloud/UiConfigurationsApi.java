package com.syratec.clients.versioning.cloud;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface UiConfigurationsApi {
    @Headers({
            "Content-Type: application/json"
    })
    @GET("v2/domains/{domainId}/applications/{appId}/ui-configuration")
    Call<UiConfiguration> getUiConfiguration(@Path("domainId") String domainId, @Path("appId") String applicationId);
}
