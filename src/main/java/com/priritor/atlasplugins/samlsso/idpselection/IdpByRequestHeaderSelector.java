/*
 * Maps a request to an IdP id by testing the configured header and regex entries in their
 * configured order against the request's headers. Each regex match is bounded by the configured
 * timeout. The configuration is read from RunningConfiguration on every call. A timeout reaches
 * the caller as TimeoutExceededException; it is not treated as "no match".
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Picks the IdP from the configured request headers; each value regex gets regexTimeout ms.
 */
@Component
public class IdpByRequestHeaderSelector {
    private final RunningConfiguration runningConfiguration;

    @Inject
    public IdpByRequestHeaderSelector(RunningConfiguration runningConfiguration) {
        this.runningConfiguration = runningConfiguration;
    }

    /**
     * @return the idpId of the first entry whose header matches, null if none does
     */
    @Nullable
    public String getIdpId(HttpServletRequest request) throws TimeoutExceededException {
        // The entries and the timeout both come from this one ConfigurationData object for the
        // whole lookup.
        ConfigurationData config = runningConfiguration.getConfigurationData();
        // The first match wins. Example: with X-Dept ~ "sales.*" → A listed before X-Dept ~ ".*" →
        // B, a value "sales-eu" gives A.
        for (HeaderValueIdpId entry : config.requestHeadersForIdpSelection) {
            // An absent header gives null and the entry is skipped. If the header occurs several
            // times, only its first value is tested.
            String value = request.getHeader(entry.headerName);
            // A timeout here ends the whole lookup, and the remaining entries are not tried.
            if (value != null && BoundedRegex.matches(entry.headerValueRegex, value, config.regexTimeout)) {
                return entry.idpId;
            }
        }
        return null;
    }
}
