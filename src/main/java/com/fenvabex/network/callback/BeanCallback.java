package com.fenvabex.network.callback;

import com.fenvabex.utils.JacksonUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Parses the JSON body into T, read from the subclass: new BeanCallback&lt;Bean&gt;() {...}.
 */
public abstract class BeanCallback<T> extends Callback<T> {

    @Override
    public T convert(String body) throws Exception {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return JacksonUtils.stringAsBean(body, type);
    }
}
