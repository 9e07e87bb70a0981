/*
 * Holds one shared Jackson ObjectMapper, built once at class load. It skips JSON properties that
 * have no matching field and reads Kotlin classes through KotlinModule.
 */
package io.talbevo.sdk.core.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

public final class JsonUtils {
    public static final JsonUtils INSTANCE = new JsonUtils();
    public static final ObjectMapper objectMapper;

    static {
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.registerModule(new KotlinModule.Builder().build());
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
