package com.landarix.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.java.sanity.SanityChecker;
import com.landarix.java.sanity.SanityException;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The one ObjectMapper of the SDK. Unknown JSON properties are ignored and null fields are not
 * written. Every object read is checked by a {@link SanityChecker}, whose messages name fields by
 * their JSON names.
 */
public class HoundMapper {
    private static final HoundMapper instance = new HoundMapper();

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Not thread safe (its caches are plain maps), so it is only used while holding its lock.
     */
    private final SanityChecker sanityChecker = new SanityChecker();

    private HoundMapper() {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        sanityChecker.setFieldNameGetter(new SanityChecker.FieldNameGetter() {
            @Override
            public String getFieldName(Field field) {
                JsonProperty property = field.getAnnotation(JsonProperty.class);
                return property == null ? null : property.value();
            }
        });
    }

    public static HoundMapper get() {
        return instance;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * @throws IllegalArgumentException if value cannot be serialized
     */
    public String writeValueAsString(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * @throws IllegalArgumentException if value cannot be serialized
     */
    public ObjectNode writeValueAsNode(Object value) {
        return objectMapper.valueToTree(value);
    }

    public <T> T read(JsonNode node, Class<T> clazz) throws ParseException {
        try {
            return check(objectMapper.treeToValue(node, clazz));
        } catch (JsonProcessingException ex) {
            throw new ParseException(ex);
        }
    }

    public <T> T read(String json, Class<T> clazz) throws ParseException {
        try {
            return check(objectMapper.readValue(json, clazz));
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
    }

    private <T> T check(T value) throws ParseException {
        if (value == null) {
            throw new ParseException("No JSON content");
        }
        try {
            synchronized (sanityChecker) {
                sanityChecker.check(value);
            }
        } catch (SanityException ex) {
            throw new ParseException(ex);
        }
        return value;
    }
}
