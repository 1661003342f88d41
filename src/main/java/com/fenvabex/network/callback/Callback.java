package com.fenvabex.network.callback;

public abstract class Callback<T> {

    public abstract void onFailure(Throwable e);

    public abstract void onSuccess(T data);

    /**
     * Turns the response body into T. HttpUtils calls it off the main thread; what it throws
     * reaches onFailure.
     */
    public abstract T convert(String body) throws Exception;
}
