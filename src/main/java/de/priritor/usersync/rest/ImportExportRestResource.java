/*
 * Exports connector configurations as JSON and imports them back under /usersync/importexport.
 * Each endpoint first requires a system administrator and lets InsufficientUserPrivilegeException
 * propagate out of the method. Export serializes the configuration of every connector, or of one
 * connector chosen by id. Import accepts one JSON object or an array of objects and first checks
 * that each has non-null uniqueId, connectorClass and name. Each element is then either applied to
 * the existing connector with that id, keeping its directory id, or used to create a new
 * connector. The import posts a notification and builds one ValidationResultWithId per element;
 * the response is that list serialized without null or empty fields.
 */
package de.priritor.usersync.rest;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.ValidationResultWithId;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorServiceWithJsonNodeMethods;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("importExportRestResource")
@Path("/usersync/importexport")
public class ImportExportRestResource {

	private static final Logger logger = LoggerFactory.getLogger(ImportExportRestResource.class);
	/**
	 * A shared CacheControl value that the successful export and import responses attach, so
	 * results reflect current state.
	 */
	private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");
	private final PrivilegeChecker privilegeChecker;
	private final ConnectorServiceWithJsonNodeMethods connectorService;
	private final NotificationService notificationService;

	@Inject
	public ImportExportRestResource(@Nonnull PrivilegeChecker privilegeChecker,
	                                @Nonnull ConnectorServiceWithJsonNodeMethods connectorService,
	                                @Nonnull NotificationService notificationService) {
		this.privilegeChecker = privilegeChecker;
		this.connectorService = connectorService;
		this.notificationService = notificationService;
	}

	/**
	 * Exports all connector configurations as JSONArray
	 *
	 * @param request request
	 * @return  Response
	 * @throws InsufficientUserPrivilegeException  if current user doesnt have sysadmin privileges
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Nonnull
	public Response exportAll(@Nonnull @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
		this.privilegeChecker.checkSysAdmin(request);
		// Each element's connector configuration is serialized, not its validation result. The
		// order follows whatever getConnectors returns.
		List<ConnectorConfiguration> configs = connectorService.getConnectors().stream().map(ConnectorAndValidationResult::getConnector).map(Connector::getConfiguration).collect(Collectors.toList());
		String configsAsJson = JSONUtil.asJson(configs);
		return Response.ok().entity(configsAsJson).cacheControl(ccNoCache).build();
	}


	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}")
	@Nonnull
	public Response exportSingle(@Nonnull @PathParam("id") String id, @Nonnull @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConfigurationFailedException, ConnectorFactoryNotAvailableException {
		this.privilegeChecker.checkSysAdmin(request);
		try {
			// An unknown id yields 404 with no body. The factory and configuration exceptions are
			// not caught here; they leave the method as declared.
			ConnectorAndValidationResult<?, ?> conn = connectorService.getConnectorByUniqueId(id);
			String configAsJson = JSONUtil.asJson(conn.getConnector().getConfiguration());
			return Response.ok().entity(configAsJson).cacheControl(ccNoCache).build();
		} catch (ConnectorNotFoundException e) {
			return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
		}
	}

	/**
	 * Checks if jsonNode looks like a connector or a JSONArray of connectors
	 *
	 * @param jsonNode the json node
	 * @return true if it looks like a connector or an JSONArray of connectors
	 */
	boolean jsonLooksOk(@Nonnull JsonNode jsonNode) {
		// Every array element must pass. An empty array passes because the loop never runs, and
		// importConnectors then returns an empty result list.
		if (jsonNode.isArray()) {
			for (JsonNode current : jsonNode) {
				if (!connectorJsonLooksOk(current)) {
					return false;
				}
			}
			return true;
		} else {
			return connectorJsonLooksOk(jsonNode);
		}

	}

	boolean connectorJsonLooksOk(@Nonnull JsonNode jsonNode) {
		// hasNonNull only rules out a missing field or JSON null. An empty uniqueId such as
		// {"uniqueId":"","connectorClass":"x","name":"n"} passes here and is turned away later in
		// importSingleConnector under the id "unknown".
		return jsonNode.hasNonNull("uniqueId") && jsonNode.hasNonNull("connectorClass") && jsonNode.hasNonNull("name");
	}


	/**
	 * Import single or multiple connectors
	 *
	 * @param jsonString the json string representing a connector as json object or multiple connectors as json array
	 * @param request request
	 * @return  Response
	 * @throws InsufficientUserPrivilegeException if the user doesnt have sysadmin privileges
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	@Nonnull
	public Response importConnectors(@Nonnull String jsonString, @Nonnull @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
		this.privilegeChecker.checkSysAdmin(request);

		JsonNode jsonNode = JSONUtil.asJsonNode(jsonString);

		if (!jsonLooksOk(jsonNode)) {
			return Response.status(Response.Status.BAD_REQUEST).entity(" {\"message\": \"JSON does not look like a connector or a list of connectors\"}").build();
		}

		// Elements are imported one after another, each yielding one result in input order.
		// Nothing here undoes earlier elements when a later one reports errors.
		List<ValidationResultWithId> validationResults = new ArrayList<>();
		if (jsonNode.isArray()) {
			for (JsonNode currentNode : jsonNode) {
				validationResults.add(importSingleConnector(currentNode));
			}
			return Response.ok().entity(createResponseEntityString(validationResults)).cacheControl(ccNoCache).build();
		} else {
			ValidationResultWithId result = importSingleConnector(jsonNode);
			// A single object is still wrapped in a one-element list, so both success paths return
			// a JSON array of results.
			return Response.ok().entity(createResponseEntityString(Collections.singletonList(result))).cacheControl(ccNoCache).build();
		}


	}

	@Nonnull
	public static String createResponseEntityString(@Nonnull List<ValidationResultWithId> validationResultWithIds) {
		// Null and empty values are left out, so a fully valid result may serialize with little
		// more than its id.
		return JSONUtil.asJsonWithoutNullOrEmpty(validationResultWithIds);
	}


	@Nonnull
	public ValidationResultWithId importSingleConnector(@Nonnull JsonNode configurationNode) {

		// Records whether a warning or error notification was already posted. The closing INFO
		// notification is sent only when this stays false.
		boolean addedNotification = false;
		String uniqueId = JSONUtil.readString(configurationNode, "uniqueId");
		// A missing or empty id means nothing is created or changed. The result is keyed "unknown"
		// and the notification is filed under the fixed placeholder "UNKNOWN_UID".
		if (StringUtil.isNullOrEmpty(uniqueId)) {
			ValidationResult result = ValidationResult.create();
			result.add("uniqueId", "uniqueId must be set");

			Notification notification = Notification.createForConnector("Unique ID must be set", Notification.Level.ERROR, "UNKNOWN_UID");
			notificationService.add(notification);

			return ValidationResultWithId.create(result, "unknown");
		}

		String connectorClass = JSONUtil.readString(configurationNode, "connectorClass");
		// This method is public and may be reached without jsonLooksOk, so connectorClass is
		// checked again. Only null is rejected; an empty string continues.
		if (connectorClass == null) {
			ValidationResult result = ValidationResult.create();
			result.add("connectorClass", "connectorClass must be set");

			Notification notification = Notification.createForConnector(uniqueId + ": connectorClass must be set", Notification.Level.ERROR, uniqueId);
			notificationService.add(notification);

			return ValidationResultWithId.create(result, uniqueId);
		}
		logger.debug("Connector class is {}", connectorClass);


		// Update path for an id that already exists. Any exception inside the try becomes an error
		// result and an ERROR notification instead of propagating.
		if (connectorService.connectorExists(uniqueId)) {
			logger.debug("Connector {} exists already, applying configuration", uniqueId);
			try {
				ConnectorConfiguration existingConfig = connectorService.getConnectorByUniqueId(uniqueId).getConnector().getConfiguration();
				long existingDirectory = existingConfig.getDirectoryId();
				long newDirectory = JSONUtil.readLong(configurationNode, "directoryId");

				String directoryMessage = null;

				// The existing directory id always wins. With an existing id of 10000 and 20000 in
				// the JSON, the node is rewritten to 10000 in place, so the caller's node changes
				// too. The warning then reads "Kept existing directory id 10000 instead of
				// updating it to 20000".
				if (newDirectory != existingDirectory) {
					JSONUtil.updateValue(configurationNode, "directoryId", existingDirectory);
					directoryMessage = "Kept existing directory id " + existingDirectory + " instead of updating it to " + newDirectory;
				}

				// configure receives the node after the directory id was rewritten, so the
				// existing directory is kept.
				ConnectorAndValidationResult<?, ?> cvr = connectorService.configure(uniqueId, configurationNode);
				ValidationResultWithId validationResult = ValidationResultWithId.create(cvr.getValidationResult());
				// Empty children are pruned before the directory note is added, so that note is
				// not pruned away.
				validationResult.removeEmptyChildren();

				if (directoryMessage != null) {
					validationResult.add("directoryId", null, directoryMessage);
					Notification notification = Notification.createForConnector(cvr.getConnector().getName() + ": " + directoryMessage, Notification.Level.WARNING, uniqueId);
					notificationService.add(notification);
					addedNotification = true;
				}


				if (!validationResult.isValid()) {
					// The generated message id appears in both the notification and the log line,
					// so an admin can match the two.
					String msgId = Notification.generateMessageId();
					Notification notification = Notification.createForConnector(cvr.getConnector().getName() + ": Connector configuration is not valid and has not been applied. Search logs for " + msgId + " for details.", Notification.Level.ERROR, msgId, uniqueId);
					notificationService.add(notification);

					if (logger.isErrorEnabled()) {
						logger.warn(" {}: Imported configuration is invalid and was not applied to existing connector: {}", msgId, JSONUtil.asJson(validationResult));
					}
					addedNotification = true;
				}

				// Reached with false only when neither a directory warning nor a validation error
				// was posted. In that case one INFO notification reports the update.
				if (!addedNotification) {
					Notification notification = Notification.createForConnector(cvr.getConnector().getName() + " has been updated.", Notification.Level.INFO, uniqueId);
					notificationService.add(notification);
				}

				return validationResult;
			} catch (Exception e) {
				ValidationResult result = ValidationResult.create();
				result.addError(e.getClass().getName() + ": " + e.getMessage());
				Notification notification = Notification.createForConnector(e.getClass().getName() + ": " + e.getMessage(), Notification.Level.ERROR, uniqueId);
				notificationService.add(notification);
				return ValidationResultWithId.create(result, uniqueId);
			}

		}

		// if we get here, this seems to be a new import
		logger.debug("Connector {} seems to be an new connector", uniqueId);
		// Reached only when connectorExists returned false, so addedNotification is always false
		// at this call.
		return importNewConnector(configurationNode, addedNotification);
	}

	@Nonnull
	private ValidationResultWithId importNewConnector(@Nonnull JsonNode configurationNode, boolean addedNotification) {

		String uniqueId = JSONUtil.readString(configurationNode, "uniqueId");
		if (StringUtil.isNullOrEmpty(uniqueId)) {
			uniqueId = "unknown";
		}


		// Read before creation, because creation may assign a different directory. For example,
		// 20000 in the JSON and 30000 after creation leads to the warning "Using newly created
		// directory 30000 instead of 20000".
		long directoryIdInJson = JSONUtil.readLong(configurationNode, "directoryId");

		try {
			Connector<?> connector = connectorService.createWithConfiguration(configurationNode);
			// Configured with the id of the connector just created, using the same node that was
			// passed in.
			ConnectorAndValidationResult<?, ?> connectorAndValidationResult = connectorService.configure(connector.getUniqueId(), configurationNode);
			long createdDirectoryId = connectorAndValidationResult.getConnector().getConfiguration().getDirectoryId();
			ValidationResultWithId validationResult = ValidationResultWithId.create(connectorAndValidationResult.getValidationResult());

			if (directoryIdInJson != createdDirectoryId) {
				String message = "Using newly created directory " + createdDirectoryId + " instead of " + directoryIdInJson;
				validationResult.add("directoryId", null, message);
				Notification notification = Notification.createForConnector(connector.getName() + ": " + message, Notification.Level.WARNING, uniqueId);
				notificationService.add(notification);
				addedNotification = true;
			}

			// Unlike the update path, pruning happens here after the directory note has been
			// added.
			validationResult.removeEmptyChildren();

			// An invalid configuration does not remove the created connector; the notification
			// asks the user to edit it.
			if (!validationResult.isValid()) {
				Notification notification = Notification.createForConnector(connector.getName() + ": Connector configuration is not valid, edit the configuration to fix.", Notification.Level.ERROR, uniqueId);
				notificationService.add(notification);
				addedNotification = true;
			}

			if (!addedNotification) {
				Notification notification = Notification.createForConnector(connector.getName() + " has been created.", Notification.Level.INFO, uniqueId);
				notificationService.add(notification);
			}

			return validationResult;
		} catch (Exception e) {
			logger.warn("Importing new connector failed", e);
			ValidationResult validationResult = ValidationResult.create();
			validationResult.addError(e.getMessage());

			Notification notification = Notification.createForConnector("Failed to create Connector " + uniqueId + ": " + e.getMessage(), Notification.Level.ERROR, uniqueId);
			notificationService.add(notification);

			return ValidationResultWithId.create(validationResult, uniqueId);
		}
	}
}
