// Stand-in for the SAML message engine behind SAMLWrapper: the SSO services take one; sign-in here goes through OIDC.
package host;

import com.priritor.samlwrapper.api.SAMLWrapper;

public class SamlWrapperPlaceholder implements SAMLWrapper {
}
