package com.priritor.atlasplugins.samlsso.configuration;

/**
 * Selects the IdP idpId for users whose e-mail address is in emailDomain.
 */
public class EmailDomainIdpId {
    public String emailDomain;
    public String idpId;

    public EmailDomainIdpId() {
    }

    /**
     * Only strings, so the copy shares nothing that can change.
     */
    public EmailDomainIdpId(EmailDomainIdpId other) {
        this.emailDomain = other.emailDomain;
        this.idpId = other.idpId;
    }
}
