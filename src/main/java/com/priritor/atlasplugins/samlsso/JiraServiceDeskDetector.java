package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

@JiraComponent
public class JiraServiceDeskDetector {

    /**
     * Service Desk is installed when its API is there.
     */
    public boolean isJiraServiceDesk() {
        try {
            // Resolved through this class's own class loader, so the API must be visible to the
            // plug-in, not only installed.
            Class.forName("com.atlassian.servicedesk.api.ServiceDeskManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
