/*
 * Callback whose result is the response body string, unchanged.
 */
package com.fenvabex.network.callback;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String convert(String body) {
        return body;
    }
}
