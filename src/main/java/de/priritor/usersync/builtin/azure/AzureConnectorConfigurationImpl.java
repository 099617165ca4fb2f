/*
 * A mutable bean with Lombok accessors that Jackson fills for the Entra ID configuration. Its
 * defaults point at the public cloud endpoints and fetch only security groups. isGroupSyncDisabled
 * is computed from the three fetch flags and not stored.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.retransform.config.AttributeTransformationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AzureConnectorConfigurationImpl implements AzureConnectorConfiguration {

	/**
	 * sets the user's active flag from accountEnabled
	 */
	public static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig("ATTR_ACTIVE", "accountEnabled");

	private String uniqueId;
	private String name;
	/**
	 * ConnectorServiceImpl chooses the factory by this class name.
	 */
	private String connectorClass = AzureConnector.class.getName();
	private long directoryId;
	private int version = 2;
	private List<Map<String, Object>> userAttributeMapping = new ArrayList<>();
	private List<AttributeTransformationConfig> attributeTransformations = new ArrayList<>();
	private String clientId;
	private String clientSecret;
	private String azureEndpoint = "https://portal.azure.com";
	private String loginEndpoint = "https://login.microsoftonline.com";
	private String graphEndpoint = "https://graph.microsoft.com";
	private String directoryTenantId;
	private boolean fetchSecurityGroups = true;
	private boolean fetchDistributionGroups;
	private boolean fetchOffice365GroupsNonSecurityEnabled;
	private boolean fetchProfilePicture;
	private boolean fetchManager;
	private List<String> requiredConnectorGroups = new ArrayList<>();

	/**
	 * The value is not written to JSON because it is derived and has no setter. With all three
	 * fetch flags false it returns true, and any single true flag makes it false.
	 */
	@JsonIgnore
	@Override
	public boolean isGroupSyncDisabled() {
		return !fetchSecurityGroups && !fetchDistributionGroups && !fetchOffice365GroupsNonSecurityEnabled;
	}
}
