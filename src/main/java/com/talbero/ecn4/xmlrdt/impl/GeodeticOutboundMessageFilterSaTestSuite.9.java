package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.impl.LocalGeodeticMessenger;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Groups under "xmlrdt" so TestNG runs it with the other XML RDT command tests; it builds on the
 * form id test base.
 */
@Test(groups = {"xmlrdt"})
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Seeds the local messenger with three bins, each registered from two coordinate sets plus a
	// reverse lookup entry whose eighth argument is null, so a ref id resolves back to one
	// position.
	private static void prepareGeometryDataWithCartesianPoints(@NotNull final IEcn4Context inContext) {
		IGeodeticManager geodeticManager = inContext.getGeodeticManager();
		// The cast assumes the context supplies a LocalGeodeticMessenger; any other messenger
		// fails here with ClassCastException.
		LocalGeodeticMessenger messenger = (LocalGeodeticMessenger)geodeticManager.getGeodeticMessenger();

		// The "rail" and "ABB" entries for the same bin differ only in coordinates and the eighth
		// argument, so each bin can be matched from either point set.
		messenger.addBinPositionAndRefIdMapping("128.3352","48.1234","260","245.5",
												"44.4","55.5","66.6","rail","MYCAR1.AB2",
												null,"R.MYTRAIN2:MYCAR1.A.2.B","Straddle",false);
		messenger.addBinPositionAndRefIdMapping("20.20","30.30","260","250",
												"11.1","22.2","33.3","ABB","MYCAR1.AB2",
												null,"R.MYTRAIN2:MYCAR1.A.2.B","Straddle",false);
		// prepare reverse lookup
		messenger.addBinPositionAndRefIdMapping("128.3352","48.1234","260","245.5",
												"44.4","55.5","66.6",null,"MYCAR1.AB2",
												null,"R.MYTRAIN2:MYCAR1.A.2.B","Straddle",false);

		messenger.addBinPositionAndRefIdMapping("100.0","101.0","290","240.0",
												"11.3","22.3","294.0","rail","MYCAR1.AB1",
												null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
		messenger.addBinPositionAndRefIdMapping("1","2","260","250",
												"3","4","5","ABB","MYCAR1.AB1",
												null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
		// prepare reverse lookup
		messenger.addBinPositionAndRefIdMapping("100.0","101.0","290","240.0",
												"11.3","22.3","294.0",null,"MYCAR1.AB1",
												null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);

		messenger.addBinPositionAndRefIdMapping("131.0","131.1","290","240.0",
												"82.1","92.1","290.0","rail","R0173",
												null,"Y.MAIN:R01.001.73.","Wheeled",false);
		messenger.addBinPositionAndRefIdMapping("10","20","290","240.0",
												"30","40","50","ABB","R0173",
												null,"Y.MAIN:R01.001.73.","Wheeled",false);
		// prepare reverse lookup
		messenger.addBinPositionAndRefIdMapping("131.0","131.1","290","240.0",
												"82.1","92.1","290.0",null,"R0173",
												null,"Y.MAIN:R01.001.73.","Wheeled",false);
	}

	// Alternate layout: the same car slots appear under two trains, MYTRAIN1 and MYTRAIN2, offset
	// in position, so a lookup must tell the trains apart by coordinates and not by slot alone.
	private static void prepareGeometryAltDataWithCartesianPoints(@NotNull final IEcn4Context inContext) {
		IGeodeticManager geodeticManager = inContext.getGeodeticManager();
		LocalGeodeticMessenger messenger = (LocalGeodeticMessenger)geodeticManager.getGeodeticMessenger();

		messenger.addBinPositionAndRefIdMapping("100.0","101.0","290","240.0",
												"11.3","22.3","294.0",null,"MYCAR1.AB1",
												null,"R.MYTRAIN1:MYCAR1.A.1.B","Rail",false);
		messenger.addBinPositionAndRefIdMapping("100.5","101.5","290","240.5",
												"11.5","22.5","294.5",null,"MYCAR1.AB2",
												null,"R.MYTRAIN1:MYCAR1.A.2.B","Rail",false);

		// Unlike the other entries, this one fills the tenth argument with "MYCAR1.AB1", giving a
		// second AB1 position on the same train.
		messenger.addBinPositionAndRefIdMapping("100.9","101.9","290","240.9",
												"11.9","22.9","294.9",null,"MYCAR1.AB1",
			   "MYCAR1.AB1","R.MYTRAIN1:MYCAR1.A.1.B","Rail",false);


		messenger.addBinPositionAndRefIdMapping("116.0","116.0","290","240.0",
															"61.3","62.3","294.0",null,"MYCAR1.AB1",
													null,"R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
		messenger.addBinPositionAndRefIdMapping("116.5","117.5","290","240.5",
															"61.5","62.5","294.5",null,"MYCAR1.AB2",
													null,"R.MYTRAIN2:MYCAR1.A.2.B","Rail",false);

		messenger.addBinPositionAndRefIdMapping("116.9","117.9","290","240.9",
															"61.9","62.9","294.9",null,"MYCAR1.AB1",
			   "MYCAR1.AB1","R.MYTRAIN2:MYCAR1.A.1.B","Rail",false);
	}

	// OriginId is inserted into the XML without escaping, so it must not contain a single quote or
	// angle bracket.
	private static String getClientPingMsg720YardOrigin(@NotNull final String OriginId) {
		String clientPing = 	"<message type='2609'  MSID='8'>" +
			"  <che CHID='720' OriginID='" + OriginId + "'/>"
			+ "</message>";
		return clientPing;
	}

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

	// Fixed negative keys keep these work instruction holders the same on every run, so
	// expectations can refer to them.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

}
