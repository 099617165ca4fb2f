/*
 * Checks RedirectChecker.getRedirectURL with a fixed base URL, context path /app and fallback
 * /app/home. Each CSV row pairs a raw target with its expected result: relative paths gain the
 * context path and a same-host absolute URL passes. Other hosts, user info, semicolons, encoded
 * slashes, an empty value and some other rows fall back to /app/home.
 */
package com.priritor.atlasplugins.samlsso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RedirectCheckerTest {
    private static String check(List<String> illegal, boolean skip, String raw) {
        return RedirectChecker.getRedirectURL(illegal, skip, "http://localhost:8080/app", "/app", raw, "/app/home", new AuthenticationTracker("t"));
    }

    @ParameterizedTest
    @CsvSource({
        "/browse/TST-1, /app/browse/TST-1",
        "http://localhost:8080/app/x, http://localhost:8080/app/x",
        "'', /app/home",
        "http://evil.example/x, /app/home",
        "http://user@localhost:8080/app/x, /app/home",
        "/a;b, /app/home",
        "%2F%2Fevil.example, /app/home",
        "s/app.js, /app/home",
        "/b r/x, /app/br/x"})
    void rules(String raw, String expected) {
        assertEquals(expected, check(Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS, false, raw));
    }

    @Test
    void skippedCheckAndEmptyEntries() {
        assertEquals("http://evil.example/x", check(Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS, true, "http://evil.example/x"));
        // A blocked list holding only an empty string blocks nothing: /ok still becomes /app/ok.
        assertEquals("/app/ok", check(List.of(""), false, "/ok"));
    }
}
