package com.syratec.clients.versioning.cloud;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * UI configurations API.
 */
public interface UiConfigurationsApi {

    /**
     * Retrieve currently built ui-configuration for an application.
     *
     * @param domainId domain identifier.
     * @param appId    appId
     * @return json representation of UI configuration.
     */
    @Headers("Content-Type: application/json")
    @GET("v2/domains/{domainId}/applications/{appId}/ui-configuration")
    Call<UiConfiguration> getUiConfiguration(@Path("domainId") String domainId,
                                             @Path("appId") String appId);

    /**
     * Retrieve currently built consumer for an application.
     *
     * @param domainId domain identifier.
     * @param appId    appId
     * @return json representation of consumer.
     */
    @Headers("Content-Type: application/json")
    @GET("v2/domains/{domainId}/applications/{appId}/consumer")
    Call<Consumer> getConsumer(@Path("domainId") String domainId,
                               @Path("appId") String appId);
}
