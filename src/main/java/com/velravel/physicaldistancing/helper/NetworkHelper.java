/*
 * Bridges Flutter to the native HTTP layer over a method channel, and posts beacon exposure
 * batches. Flutter calls pass either a JSON request or a token. Requests run through ApiHelper on
 * the io scheduler, and results come back on the main thread to a NetworkResponseObserver, which
 * replies to Flutter and routes failures back to handleError. Exposure batches take the same
 * ApiHelper path, but their outcomes are only logged. The environment is fixed to production at
 * construction and is shared by ApiHelper and the batch URL.
 */
package com.velravel.physicaldistancing.helper;

import android.content.Context;
import android.util.Log;

import com.velravel.physicaldistancing.R;
import com.velravel.physicaldistancing.api.helper.ApiHelper;
import com.velravel.physicaldistancing.api.storage.SessionSharedPreferences;
import com.velravel.physicaldistancing.model.ErrorModel;
import com.velravel.physicaldistancing.model.Exposure;
import com.velravel.physicaldistancing.model.RequestModel;
import com.velravel.physicaldistancing.model.enums.Environment;
import com.google.gson.Gson;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class NetworkHelper {

    private Context context;
    private MethodChannel channel;
    private Environment environment;
    private SessionSharedPreferences sessionPreferences;

    private ApiHelper apiHelper;

    public NetworkHelper(Context context) {
        this.context = context;
        this.sessionPreferences = SessionSharedPreferences.getInstance(context);
        this.environment = Environment.PRODUCTION;
        this.apiHelper = new ApiHelper(context, environment);
    }

    public void initMethodChannel(FlutterEngine engine) {
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velravel.physicaldistancing/network");
        // Each branch answers the Result once: token calls answer straight away, "handle" answers
        // later through the observer, and unknown method names get notImplemented.
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "handle":
                    String arg = call.arguments();
                    // The argument is a JSON string shaped like RequestModel, which Gson turns
                    // into the request to send.
                    RequestModel requestModel = new Gson().fromJson(arg, RequestModel.class);

                    apiHelper.handleApiCall(requestModel)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new NetworkResponseObserver(this, result));
                    break;
                case "saveToken":
                    String token = call.arguments();
                    sessionPreferences.save(token);
                    // Token calls reply with an empty string as success.
                    result.success("");
                    break;
                case "clearToken":
                    sessionPreferences.clear();
                    result.success("");
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    /**
     * Gson serializes the list into a JSON array body, so an empty list posts "[]". The outcome
     * goes only to the log, so a failed batch is neither retried nor reported to the caller.
     */
    public void submitBatchExposure(List<Exposure> exposures) {
        RequestModel requestModel = new RequestModel();
        String payload = new Gson().toJson(exposures);
        requestModel.setBody(payload);
        requestModel.setRequestType("POST");
        // Exposures are posted as a JSON array to base URL (which ends in "/") plus "me/exposures/batch".
        requestModel.setUrl(environment.getBaseUrl().concat("me/exposures/batch"));

        apiHelper.handleApiCall(requestModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody responseBody) {
                        Log.d("network_helper", "submitBatchExposure onNext " + responseBody.toString());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("network_helper", "submitBatchExposure onError " + e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        Log.d("network_helper", "submitBatchExposure onComplete");
                    }
                });
    }

    /**
     * Turns a failure into a Flutter error. For an HTTP error, the error body is parsed as
     * ErrorModel and its code and message (or an empty message if null) are sent. If reading or
     * parsing fails, for example on a non-JSON body, the exception's localized message becomes
     * both code and message. An unknown host yields code "1" with the connection_timeout string.
     */
    final void handleError(Throwable e, MethodChannel.Result result) {
        if (e instanceof HttpException) {
            try {
                // catch http exception
                HttpException httpException = (HttpException) e;
                String body = httpException.response().errorBody().string();

                ErrorModel errorModel = new Gson().fromJson(body, ErrorModel.class);
                result.error(errorModel.getCode(), errorModel.getMessage() != null ? errorModel.getMessage() : "", null);

            } catch (Exception ex) {
                result.error(e.getLocalizedMessage(), e.getLocalizedMessage(), null);
            }
        } else if (e instanceof UnknownHostException) {
            //sent when there is no internet connection
            result.error("1", context.getString(R.string.connection_timeout), null);
        } else {
            // route any other exception
            result.error(e.getLocalizedMessage(), e.getLocalizedMessage(), null);
        }
    }
}
