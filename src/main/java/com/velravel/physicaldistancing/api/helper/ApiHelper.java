/*
 * Routes a RequestModel to the matching ApiRequest call and returns the response as an RxJava 2
 * Observable of raw ResponseBody. The constructor takes the base URL from the Environment and
 * builds an ApiGenerator once, and each call then picks a method from the model's request type
 * string.
 */
package com.velravel.physicaldistancing.api.helper;

import android.content.Context;

import com.velravel.physicaldistancing.api.generator.ApiGenerator;
import com.velravel.physicaldistancing.model.RequestModel;
import com.velravel.physicaldistancing.model.enums.Environment;
import com.velravel.physicaldistancing.model.enums.RequestType;
import com.google.gson.Gson;

import io.reactivex.Observable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class ApiHelper {

    private ApiGenerator apiGenerator;
    private Environment environment;

    public ApiHelper(Context context, Environment environment) {
        this.environment = environment;
        this.apiGenerator = new ApiGenerator(context, new Gson(), this.environment.getBaseUrl());
    }

    public Observable<ResponseBody> handleApiCall(RequestModel requestModel) {
        // valueOf needs the exact constant name, such as "POST"; any other string throws
        // IllegalArgumentException before a request is made.
        RequestType requestType = RequestType.valueOf(requestModel.getRequestType());
        switch (requestType) {
            case GET:
                return apiGenerator.getApiRequest().requestGet(requestModel.getUrl());

            case PUT:
                if(requestModel.getBody() != null) {
                    // The body is wrapped as-is with a JSON UTF-8 content type; the Gson instance
                    // is not used to serialise it.
                    RequestBody putBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestModel.getBody());
                    return apiGenerator.getApiRequest().requestPut(requestModel.getUrl(), putBody);
                } else {
                    // PUT with no body uses the overload that sends none, as POST does.
                    return apiGenerator.getApiRequest().requestPut(requestModel.getUrl());
                }

            case POST:
                if(requestModel.getBody() != null) {
                    RequestBody postBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestModel.getBody());
                    return apiGenerator.getApiRequest().requestPost(requestModel.getUrl(), postBody);
                } else {
                    return apiGenerator.getApiRequest().requestPost(requestModel.getUrl());
                }

            case DELETE:
                // The DELETE call is converted with toObservable so that every branch returns the
                // same Observable type.
                return apiGenerator.getApiRequest().requestDelete(requestModel.getUrl()).toObservable();

            // Reached only by RequestType constants not listed above; the Observable completes
            // without emitting anything.
            default:
                return Observable.empty();
        }
    }
}
