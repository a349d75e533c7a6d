/*
 * Declares generic Retrofit calls where the caller passes the full URL, so one interface serves
 * every endpoint. GET, POST and PUT emit the raw response body through an RxJava Observable, while
 * DELETE yields a Completable that signals only completion or error.
 */
package com.velravel.physicaldistancing.api;

import io.reactivex.Completable;
import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface ApiRequest {

    @GET
    Observable<ResponseBody> requestGet(@Url String url);

    @POST
    Observable<ResponseBody> requestPost(@Url String url);

    @POST
    Observable<ResponseBody> requestPost(@Url String url, @Body RequestBody body);

    @PUT
    Observable<ResponseBody> requestPut(@Url String url);

    @PUT
    Observable<ResponseBody> requestPut(@Url String url, @Body RequestBody body);

    @DELETE
    Completable requestDelete(@Url String url);
}
