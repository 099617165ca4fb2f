/*
 * Static helpers that read a version's leading major number and write objects as JSON through one
 * shared Jackson ObjectMapper.
 */
package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\d+");

    private Utils() {
    }

    /**
     * "10.2.1" gives 10; a version without a leading number gives 0.
     */
    public static int readMajorVersionNumber(String version) {
        Matcher matcher = LEADING_NUMBER.matcher(version);
        // Only digits at the very start count, so "v10" gives 0.
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    public static String asJson(Object object) throws JsonProcessingException {
        // Pretty-printed, unlike asJsonString, and it passes the checked exception on.
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
    }

    public static String asJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Wrapped so that callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
