/*
 * Checks that AemsReportStafCommand reports the container at a position, using a strict EasyMock
 * inventory synchronizer placed in the context's AemsManager. The test takes the first CHE key and
 * the first container that has a slot. It expects exactly one getContainerAtPosition call for that
 * slot, returning the converted container, then runs a CPOS/EQID report and compares the reply
 * with the container's equipment id. Afterwards it installs an initialised
 * EmptyInventorySynchronizer so the mock is no longer set on the manager.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.AemsDataConverter;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.impl.AscContainer;
import com.talbero.ecn4.esb.impl.EmptyInventorySynchronizer;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import java.util.Arrays;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class AscReportStafCommandSaTestSuite extends Ecn4TestCase {

  @Test
  public void testCheCommand() {
    CacheTemplate template = new CacheTemplate() {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        final AemsDataConverter aemsDataConverter = new AemsDataConverter(context);

        // Any CHE key works here, since the command only stores it.
        final CheNaturalKey cheKey = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
        // The filter keeps only containers with a slot, because the slot string is the position
        // the command queries.
        final Container container = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(Container.class,
                                                                                             new IDomainObjectFilter() {
                                                                                               @Override
                                                                                               public boolean accept(IDomainObject inCandidate) {
                                                                                                 return ((Container)inCandidate).getLocSlot() != null;
                                                                                               }
                                                                                             }, context);
        TestCase.assertNotNull(container);
        // Converted with AemsDataConverter so the mock returns an AscContainer built from the
        // chosen container.
        final AscContainer ascContainer = aemsDataConverter.convertToAscContainer(container);
        final String containerPosition = container.getLocSlot();
        TestCase.assertNotNull(containerPosition);

        // A strict mock fails on any call other than the one recorded below.
        final IInventorySynchronizer synchronizer = EasyMock.createStrictMock(IInventorySynchronizer.class);

        try {
          // Recording the expectation calls a method that declares Ecn4Exception, so the catch is
          // still needed even though nothing runs in record state.
          EasyMock.expect(synchronizer.getContainerAtPosition(containerPosition)).andReturn(ascContainer);
        } catch (Ecn4Exception ecn4) {
          throw new RuntimeException(ecn4);
        }
        // Switches the mock from recording to replay before it is handed to the manager.
        EasyMock.replay(synchronizer);

        final AemsManager aemsManager = (AemsManager) context.getAscService();
        aemsManager.setInventorySynchronizer(synchronizer);

        final AemsReportStafCommand command = AemsReportStafCommand.createCommand(cheKey.value(),
                                                                               AemsReportStafCommand.ObjectType.CPOS,
                                                                               containerPosition,
                                                                               Arrays.asList(AemsReportStafCommand.ObjectType.EQID),
                                                                               context);
        final String commandResult = command.execute();
        // The reply is one entry: two spaces, the attribute name, a colon and the value, with no
        // trailing separator. It only matches if the converted container's id prints as the
        // equipment id.
        final String expectedCommandResult = "  EQID: " + container.getEquipmentId();
        TestCase.assertEquals(expectedCommandResult, commandResult);

        // Confirms that the expected lookup was actually made.
        EasyMock.verify(synchronizer);

        // The replacement synchronizer is initialised before it is installed.
        final EmptyInventorySynchronizer emptySynchronizer = new EmptyInventorySynchronizer();
        emptySynchronizer.init();
        aemsManager.setInventorySynchronizer(emptySynchronizer);
      }
    };
    template.initAndExecute();
  }

}
