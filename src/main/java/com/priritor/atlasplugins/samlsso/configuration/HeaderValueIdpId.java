package com.priritor.atlasplugins.samlsso.configuration;

/**
 * Selects the IdP idpId when the request header headerName matches headerValueRegex.
 */
public class HeaderValueIdpId {
    public String headerName;
    public String headerValueRegex;
    public String idpId;

    public HeaderValueIdpId() {
    }

    /**
     * Copies all three fields. They are strings, so the copy stands on its own.
     */
    public HeaderValueIdpId(HeaderValueIdpId other) {
        this.headerName = other.headerName;
        this.headerValueRegex = other.headerValueRegex;
        this.idpId = other.idpId;
    }
}
