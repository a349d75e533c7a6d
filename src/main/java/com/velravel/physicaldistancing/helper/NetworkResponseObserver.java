/*
 * Relays one ApiHelper response to a Flutter Result: the last body received is sent as a string on
 * completion, and errors go to NetworkHelper.handleError.
 */
package com.velravel.physicaldistancing.helper;

import io.flutter.plugin.common.MethodChannel;
import io.reactivex.observers.DisposableObserver;

import okhttp3.ResponseBody;

class NetworkResponseObserver extends DisposableObserver<ResponseBody> {

    final NetworkHelper networkHelper;
    final MethodChannel.Result resultCallback;
    ResponseBody responseBody;

    NetworkResponseObserver(NetworkHelper networkHelper, MethodChannel.Result resultCallback) {
        this.networkHelper = networkHelper;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onNext(ResponseBody responseBody) {
        this.responseBody = responseBody;
    }

    @Override
    public void onError(Throwable e) {
        networkHelper.handleError(e, resultCallback);
    }

    @Override
    public void onComplete() {
        // If no body arrived or reading it fails, the call still succeeds with an empty string, so
        // Flutter always gets exactly one reply.
        try {
            String body = responseBody.string();
            resultCallback.success(body);
        } catch (Exception e) {
            resultCallback.success("");
        }
    }
}
