package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    /**
     * Method will resolve containers from geoPosition.
     * Container is resolved properly if there is only one container for the resolved positionId.
     */
    @Test
    public void testResolveContainerFromPos() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData runs before the geodetic container data is set up, so the CHE, pool
                // and point of work are already in place when the containers are created.
                prepareData(context);
                prepareGeodeticContainerData(context);
                final ContainerHandler handler = new ContainerHandler(context);
                // This string matches liftXMLMessage exactly, and only liftXMLMessage is parsed
                // below.
                String containerIdFromPos ="<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // PPOS is empty, so the position can only be resolved from the geodeticData
                // coordinates and heading.
                String liftXMLMessage = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                XmlRdtMessage xmlMessageLift = XmlRdtMessage.create(liftXMLMessage);
                XmlRdtMessageWrapper wrapperLift = new XmlRdtMessageWrapper(xmlMessageLift);
                XmlRdtChe che = xmlMessageLift.getChe();

                List<XmlRdtPosition> chePositions = wrapperLift.getChePositions();
                List<Container> containers = new ArrayList<>(0);
                for (final XmlRdtPosition position : chePositions) {
                    AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(context) {
                        @Override
                        protected void run(ActionResult<List<Container>> inResult) {
                            // The geodetic lookup has to run inside a read action so that it sees
                            // the cache state that prepareData and prepareGeodeticContainerData
                            // set up. The final argument, 1000, is handed to the handler
                            // unchanged.
                            List<Container> lstContainers = handler.resolveContainersFromGeoPosition(context,position, che,1000);
                            inResult.setResultValue(lstContainers);
                        }
                    };
                    ActionResult<List<Container>> containerResults = action.execute();
                    List<Container> objectsFromXml = containerResults.getResultValue();
                    // A null result from an action is skipped rather than counted, so a position
                    // that resolves nothing adds zero containers.
                    if (objectsFromXml != null) {
                        containers.addAll(objectsFromXml);
                    }
                }
                // Every position returned by the wrapper is resolved, and the results are pooled
                // into one list, so this checks the total across all positions. Two positions that
                // each resolve one container would also fail it.
                TestCase.assertTrue("Container Resolved", containers.size() == 1);
            }

            private void prepareData(IEcn4Context inContext) {
                //Update che pool to unassigned pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is moved into the UNASSIGNED pool before the message is processed. The
                // assertNotNull calls above stop the test early if either natural key is missing
                // from the default test configuration.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, which means
                // reordering PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
            }
        };

        // The cache is initialised first, and only then does execute run against its bootstrap.
        cacheTemplate.initAndExecute();
    }
}
