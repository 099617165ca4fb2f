/*
 * Serves GET /additionalauth/status/{id} as JSON. It asks AdditionalAuthenticationService for the
 * status of the id and answers 200 with that status serialized by Utils.asJsonString.
 */
package com.priritor.atlasplugins.samlsso.rest;

import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * The status URL that requestAuthentication hands out.
 */
@Component
@Path("/additionalauth")
public class AdditionalAuthenticationRestResource {
    private final AdditionalAuthenticationService additionalAuthenticationService;

    @Inject
    public AdditionalAuthenticationRestResource(AdditionalAuthenticationService additionalAuthenticationService) {
        this.additionalAuthenticationService = additionalAuthenticationService;
    }

    @GET
    @Path("/status/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus(@PathParam("id") String id) {
        AdditionalAuthenticationStatus status = additionalAuthenticationService.getStatus(id);
        // A null status from the service gives 404 with no body. The client learns nothing else
        // about why the id has no status.
        return status == null ? Response.status(Response.Status.NOT_FOUND).build() : Response.ok(Utils.asJsonString(status)).build();
    }
}
