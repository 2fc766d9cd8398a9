package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddlePdsJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Creates a container position at the given slot and a container on it, both under the given key,
	 * then checks that the stored position has that slot.
	 */
	private void createContainerIfNotInDatabase(ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey, IEcn4Context inContext) {
		// The same key is used as the primary key of both the position and the container, and the
		// container's position gkey points back to it, so each call needs a key not already used
		// by another test object.
		DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));
		Map<MetafieldId, Object> values = new HashMap<>();
		values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
		values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
		DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
		// Reads the position back by key to confirm the slot value passed in was stored as given.
		ContainerPosition containerPosition = DomainObjectHandlerTestUtil.getDomainObjectByKey(ContainerPosition.class, inPkey, inContext);
		// A Java assert only runs with assertions enabled; without them a missing position fails
		// on the next line with a NullPointerException instead.
		assert containerPosition != null;
		assertEquals(containerPosition.getLocSlot(), inLocStr);
	}

	/**
	 * These keys are fixed values, so every test in this suite refers to the same straddle,
	 * containers and work instructions.
	 */
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

}
