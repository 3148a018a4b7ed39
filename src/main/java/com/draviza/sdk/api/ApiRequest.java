package com.draviza.sdk.api;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import retrofit2.Call;

/**
 * One server call and what to do with its answer: onSuccess with the body, onFailed with the
 * error code and message, then onComplete after either. CommonApiManager.retrofit runs it.
 */
public class ApiRequest<T> {
    /**
     * Must be set before the request is run.
     */
    private Call<T> api;
    /**
     * Package-private so ApiManager can call the callbacks. Each may stay null and is then
     * skipped.
     */
    Function1<? super T, Unit> success;
    Function2<? super Integer, ? super String, Unit> failed;
    Function0<Unit> complete;

    public Call<T> getApi() {
        return api;
    }

    public void setApi(Call<T> api) {
        this.api = api;
    }

    /**
     * Each setter replaces the earlier callback of its kind; only one of each is kept.
     */
    public void onSuccess(Function1<? super T, Unit> callback) {
        success = callback;
    }

    public void onFailed(Function2<? super Integer, ? super String, Unit> callback) {
        failed = callback;
    }

    public void onComplete(Function0<Unit> callback) {
        complete = callback;
    }
}
