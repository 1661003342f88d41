/*
 * Wraps one shared ObjectMapper that ignores unknown JSON keys. Writing logs and returns null on
 * failure, while reading throws.
 */
package com.fenvabex.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

public class JacksonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String beanAsString(Object bean) {
        try {
            return MAPPER.writeValueAsString(bean);
        } catch (JsonProcessingException e) {
            LogUtils.E("bean as string failed. " + e);
            return null;
        }
    }

    public static <T> T stringAsBean(String json, Type type) throws IOException {
        // constructType keeps generic parameters, so a Type such as a List of PromoMgmGameInfo
        // reads into a typed list.
        return MAPPER.readValue(json, MAPPER.constructType(type));
    }
}
