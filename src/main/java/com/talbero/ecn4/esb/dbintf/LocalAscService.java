/*
 * Runs the ASC service against a local test setup. Before the base service initialises, it marks
 * the N4 REST node as started and active, starts the test database and generates reference data.
 * Afterwards it registers its chassis map and itself in the Mule registry under fixed names, so
 * other components can look them up by name. Shutdown stops the base service and then the test
 * database. getChassisXml answers from the in-memory chassis map, keyed by a comma-joined
 * transaction key and chassis id list, or returns an error XML. The overridden getters swap in the
 * test data source and endpoint configurations.
 */
package com.talbero.ecn4.esb.dbintf;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IStatusManager;
import com.talbero.ecn4.StatusManager;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NetworkNodeCacheManager;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mule.api.registry.RegistrationException;

/**
 * Local implementation of the ASC service.
 * <p/>
 * Starts the test database, generates reference data and registers the chassis map
 * and the service itself in the Mule registry.
 */
public class LocalAscService extends AscService {


    public LocalAscService(@NotNull IEcn4Context inContext,
                           @NotNull final ICheOperationsFactory inCheOperationsFactory,
                           @NotNull final AscDomainModelEventListener inDomainModelEventListener,
                           @NotNull final AscOrderProcessor inNotifier,
                           @NotNull IAscServiceBuilder inBuilder) {
        super(inContext, inCheOperationsFactory, inDomainModelEventListener, inNotifier, inBuilder);
    }

    @Override
    protected void initService() {
            // The N4 REST node status, the test database and the reference data are all set up
            // before super.initService(); the registry entries are added after it.
            initRestWebServiceApiNode();
            AscDbTestHelper.start();
            new RefDataGenerator(_appSettings, _ecn4Context).generate();
        super.initService();
        try {
            // MockN4RestEndpoint looks up 'ascService' and casts it to LocalAscService, so this
            // name and this object type must stay in step with it.
            _serviceContext.getRegistry().registerObject("chassisMap", getChassisMap());
            _serviceContext.getRegistry().registerObject("ascService",this);
        } catch (RegistrationException e) {
            // A registration failure aborts initialisation as an unchecked exception that wraps
            // the RegistrationException.
            throw new RuntimeException(String.format("Problem registering chassisMap %s",getChassisMap()),e);
        }


    }

    @Override
    protected void destroyService() {
        // Shuts down in the reverse of the start order used in initService: the base service
        // first, then the test database.
        super.destroyService();
        AscDbTestHelper.stop();
    }

    /**
     * Protected so subclasses can skip it; LocalN4StafAscService overrides it with an empty body.
     */
    protected void initRestWebServiceApiNode() {
        final NetworkNode networkNode = createN4RestNode();
        final IStatusManager statusManager = (_ecn4Context).getStatusManager();

            statusManager.started(networkNode);
        // Uses the same name 'N4RestWebService' and scope '/' that createN4RestNode gives the
        // node.
        statusManager.setStatus("N4RestWebService", NodeStatus.ACTIVE, "/", null);
    }

    public static NetworkNode createN4RestNode() {
        // Built for the fixed name 'N4RestWebService' and path '/' on the current execution node.
        // The info field is then set to the REST path, and the tests read the node's address and
        // port from it.
        NetworkNode networkNode = StatusManager.createNonUniqueNodeNetworkNode("N4RestWebService","/",NetworkNodeCacheManager.getExecutionNodeName(),0, true);
        networkNode._info="/apex/rest";
        return networkNode;
    }

    @Override
    public ImmutableList<String> getDataSourceConfig() {
        return MULE_DBINTF_TEST_DATA_SOURCE;
    }

    @Override
    protected ImmutableList<String> getDbintfAreaStatusEndpointsConfig() {
        return DBINTF_AREA_STATUS_ENDPOINTS_TEST_CONFIG;
    }

    @Override
    protected ImmutableList<String> getDbintfTransferPointStatusEndpointsConfig() {
        return DBINTF_TRANSFER_POINT_STATUS_ENDPOINTS_TEST_CONFIG;
    }

    public Map<String,String> getChassisMap(){
        return _chassisDetailsMap;
    }

    /**
     * The key is the transaction key followed by the chassis ids, joined by commas. For example,
     * "0" with ["1","2"] gives "0,1,2". A transaction key of "null" in any case is left out, so
     * "null" with ["1","2"] gives "1,2". Null chassis ids are skipped by skipNulls, and a null
     * list adds nothing.
     */
    public String getChassisXml(String inTranGkey, List<String> inChassisIds){
        List<String> keys = new ArrayList<>();
        if(!NULL.equalsIgnoreCase(inTranGkey)) {
            keys.add(inTranGkey);
        }
        if(inChassisIds != null) {
            keys.addAll(inChassisIds);
        }
        String key= Joiner.on(",").skipNulls().join(keys);
        String value = _chassisDetailsMap.get(key);
        // A missing or blank entry returns the error XML, which carries the key that was looked
        // up.
        return StringUtils.isNotBlank(value)?value:getErrorResponse(key);
    }

    private String getErrorResponse(@NotNull String inKey){
        return String.format("<chassisDetails>" +
                "  <displayMsg msgID='InvalidRequest'>tvGkey,tranGkey and chsNbr parameter is null or Chassis Details not found for '%s' </displayMsg>" +
                "</chassisDetails>", inKey);
    }

    /**
     * Nothing in this class adds entries. getChassisMap returns this same object and it is
     * registered as 'chassisMap', so entries added through either reference are visible to
     * getChassisXml.
     */
    private final Map<String, String> _chassisDetailsMap = new HashMap<String, String>();
    private static final ImmutableList<String> MULE_DBINTF_TEST_DATA_SOURCE = ImmutableList.of(
            "mule/dbintf/test-ds.xml");

    private static final ImmutableList<String> DBINTF_AREA_STATUS_ENDPOINTS_TEST_CONFIG = ImmutableList.of(
            "mule/dbintf/area-status-endpoints-test.xml");

    private static final ImmutableList<String> DBINTF_TRANSFER_POINT_STATUS_ENDPOINTS_TEST_CONFIG = ImmutableList.of(
        "mule/dbintf/transfer-point-endpoints-test.xml");

    private static final String GLOBAL_SCOPE = "/";
    /**
     * Compared case-insensitively with the transaction key text; callers passing String.valueOf of
     * a null value produce exactly this string.
     */
    private static final String NULL = "null";
}
