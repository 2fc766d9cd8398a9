/*
 * Tests PositionHandler's two conversions between a position reference ID and a slot name, using a
 * context from a local cache setup. In each test an anonymous CacheTemplate holds the checks in
 * execute, which takes the bootstrap, gets its context and builds a fresh PositionHandler, while
 * the test method itself only builds the template and calls initAndExecute. A reference ID here is
 * a type letter, a dot, a name, a colon, then four dot-separated nodes. The parsing tests fix
 * which empty or missing parts must give null, and the building tests fix how short or empty slot
 * names are spread over, or padded into, the four nodes.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class PositionHandlerSaTestSuite extends TestCase {

    @Test
    public void testGetVesselSlotNameByRefID() {
        // Nothing in execute runs when the template is built; the assertions take effect through
        // the initAndExecute call at the end of the method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // With nodes A, 01, 03 and 82 the expected slot name is the last three nodes
                // joined with no separator, 01+03+82 = 010382, so the first node does not appear
                // in the result.
                String vesselSlotName = posHandler.getSlotNameByRefID("V.VSSL01:A.01.03.82");
                assertEquals("010382", vesselSlotName);
                // An empty name between the dot and the colon must give null even though all four
                // nodes are present.
                vesselSlotName = posHandler.getSlotNameByRefID("V.:A.01.03.82");
                assertNull(vesselSlotName);
                // This and the following cases blank one node in turn, from first to fourth; any
                // empty node must give null, including the first node, which the result never
                // shows.
                vesselSlotName = posHandler.getSlotNameByRefID("V.VSSL01:.01.03.82");
                assertNull(vesselSlotName);
                vesselSlotName = posHandler.getSlotNameByRefID("V.VSSL01:A..03.82");
                assertNull(vesselSlotName);
                vesselSlotName = posHandler.getSlotNameByRefID("V.VSSL01:A.01..82");
                assertNull(vesselSlotName);
                vesselSlotName = posHandler.getSlotNameByRefID("V.VSSL01:A.01.03.");
                assertNull(vesselSlotName);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testGetRailSlotNameByRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // Nodes CAR001, 1, 1 and B become CAR001.1B1: the first node, a dot, then the
                // other three with the B placed between the two 1s.
                String railSlotName = posHandler.getSlotNameByRefID("R.CAR001:CAR001.1.1.B");
                assertEquals("CAR001.1B1", railSlotName);
                // Empty name gives null here too; the cases after it blank each node in turn, and
                // each must give null.
                railSlotName = posHandler.getSlotNameByRefID("R.:CAR001.1.1.B");
                assertNull(railSlotName);
                railSlotName = posHandler.getSlotNameByRefID("R.CAR001:.1.1.B");
                assertNull(railSlotName);
                railSlotName = posHandler.getSlotNameByRefID("R.CAR001:CAR001..1.B");
                assertNull(railSlotName);
                railSlotName = posHandler.getSlotNameByRefID("R.CAR001:CAR001.1..B");
                assertNull(railSlotName);
                railSlotName = posHandler.getSlotNameByRefID("R.CAR001:CAR001.1.1.");
                assertNull(railSlotName);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testGetTruckSlotNameByRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // Nodes LIC01234, empty, empty, 1 become LIC01234.1, the first and fourth nodes
                // joined by a dot, with both middle nodes empty.
                String truckSlotName = posHandler.getSlotNameByRefID("T.MAIN:LIC01234...1");
                assertEquals("LIC01234.1", truckSlotName);
                // Empty name together with an empty last node gives null.
                truckSlotName = posHandler.getSlotNameByRefID("T.:LIC01234...");
                assertNull(truckSlotName);
                // Moving the 1 into the second or third node and leaving the fourth empty must
                // give null, so a value in a middle node does not take the place of the last one.
                truckSlotName = posHandler.getSlotNameByRefID("T.MAIN:LIC01234.1..");
                assertNull(truckSlotName);
                truckSlotName = posHandler.getSlotNameByRefID("T.MAIN:LIC01234..1.");
                assertNull(truckSlotName);
                // All four nodes empty gives null.
                truckSlotName = posHandler.getSlotNameByRefID("T.MAIN:...");
                assertNull(truckSlotName);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testGetCheSlotNameByRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // Same shape as the truck case: 724 from the first node and 1 from the fourth give
                // 724.1.
                String cheSlotName = posHandler.getSlotNameByRefID("E.MAIN:724...1");
                assertEquals("724.1", cheSlotName);
                cheSlotName = posHandler.getSlotNameByRefID("E.:724...");
                assertNull(cheSlotName);
                // As for trucks, a value in the second or third node with the fourth empty must
                // give null.
                cheSlotName = posHandler.getSlotNameByRefID("E.MAIN:724.1..");
                assertNull(cheSlotName);
                cheSlotName = posHandler.getSlotNameByRefID("E.MAIN:724..1.");
                assertNull(cheSlotName);
                cheSlotName = posHandler.getSlotNameByRefID("E.MAIN:...");
                assertNull(cheSlotName);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testGetYardSlotNameByRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // Nodes AG, 301, 01 and A give 301A01.A: the second node, an A, the third node,
                // then a dot and the fourth node.
                String yardSlotName = posHandler.getSlotNameByRefID("Y.MAIN:AG.301.01.A");
                assertEquals("301A01.A", yardSlotName);
                // With the third node empty the fourth is dropped as well, so 301..A gives 301A,
                // the same as 301.. below; the A after 301 appears in all four AG cases whatever
                // the fourth node holds.
                yardSlotName = posHandler.getSlotNameByRefID("Y.MAIN:AG.301..A");
                assertEquals("301A", yardSlotName);
                yardSlotName = posHandler.getSlotNameByRefID("Y.MAIN:AG.301.01.");
                assertEquals("301A01", yardSlotName);
                yardSlotName = posHandler.getSlotNameByRefID("Y.MAIN:AG.301..");
                assertEquals("301A", yardSlotName);
                // A first node with the other three empty is returned unchanged, so SCAN... gives
                // SCAN rather than null.
                yardSlotName = posHandler.getSlotNameByRefID("Y.MAIN:SCAN...");
                assertEquals("SCAN", yardSlotName);
                // Empty name, empty first node or empty second node each give null, even though
                // empty third and fourth nodes are accepted above.
                yardSlotName = posHandler.getSlotNameByRefID("Y.:AG.301.01.A");
                assertNull(yardSlotName);
                yardSlotName = posHandler.getSlotNameByRefID("Y.MAIN:.301.01.A");
                assertNull(yardSlotName);
                yardSlotName = posHandler.getSlotNameByRefID("Y.MAIN:AG..01.A");
                assertNull(yardSlotName);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testInvalidRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // None of these inputs may throw; each must come back as null.
                String slotName = posHandler.getSlotNameByRefID("9.MAIN:AG.301.01.A"); // Invalid position type 9.
                assertNull(slotName);
                slotName = posHandler.getSlotNameByRefID("Y.MAIN:AG.301.01"); // Missing last node.
                assertNull(slotName);
                slotName = posHandler.getSlotNameByRefID("Y.MAIN:AG.301.01.A.9"); // Too many nodes.
                assertNull(slotName);
                slotName = posHandler.getSlotNameByRefID(""); // Empty string.
                assertNull(slotName);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testVesselSlotNameToRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // The six-character slot 010382 is cut into pairs 01, 03, 82 for nodes two to four
                // and the first node is set to A, giving V.VSSL01:A.01.03.82, which the parsing
                // test reads back to 010382.
                String vesselSlotRefID = posHandler.getPositionRefId('V', "VSSL01", "010382",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("V.VSSL01:A.01.03.82", vesselSlotRefID);
                // Unlike parsing, building keeps an empty name and still produces a reference ID;
                // the same holds for every type below.
                vesselSlotRefID = posHandler.getPositionRefId('V', "", "010382",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("V.:A.01.03.82", vesselSlotRefID);
                // A four-character slot fills only two nodes: its pairs land in the second and
                // third nodes with the first and fourth left empty, so 0382 gives .03.82. and the
                // two cases after it follow the same pattern.
                vesselSlotRefID = posHandler.getPositionRefId('V', "VSSL01", "0382",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("V.VSSL01:.03.82.", vesselSlotRefID);
                vesselSlotRefID = posHandler.getPositionRefId('V', "VSSL01", "0182",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("V.VSSL01:.01.82.", vesselSlotRefID);
                vesselSlotRefID = posHandler.getPositionRefId('V', "VSSL01", "0103",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("V.VSSL01:.01.03.", vesselSlotRefID);
                // An empty slot name puts ??? in the first node with the other three empty.
                vesselSlotRefID = posHandler.getPositionRefId('V', "VSSL01", "", EquipBasicLengthEnum.BASIC20);
                assertEquals("V.VSSL01:???...", vesselSlotRefID);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRailSlotToRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // CAR001.1B1 is split at the dot into CAR001 and 1B1, and 1B1 becomes the nodes 1,
                // 1, B, the reverse of the parsing test.
                String railSlotRefID = posHandler.getPositionRefId('R', "CAR001", "CAR001.1B1",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("R.CAR001:CAR001.1.1.B", railSlotRefID);
                railSlotRefID = posHandler.getPositionRefId('R', "", "CAR001.1B1",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("R.:CAR001.1.1.B", railSlotRefID);
                // An empty part before the dot is kept as an empty first node.
                railSlotRefID = posHandler.getPositionRefId('R', "CAR001", ".1B1",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("R.CAR001:.1.1.B", railSlotRefID);
                // When the part after the dot is shorter than three characters it is not split up:
                // CAR001.1B gives nodes CAR001, 1B, 1, 1 and CAR001.1 gives CAR001, 1, 1, 1, so
                // the third and fourth nodes default to 1.
                railSlotRefID = posHandler.getPositionRefId('R', "CAR001", "CAR001.1B",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("R.CAR001:CAR001.1B.1.1", railSlotRefID);
                railSlotRefID = posHandler.getPositionRefId('R', "CAR001", "CAR001.1",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("R.CAR001:CAR001.1.1.1", railSlotRefID);
                // With nothing after the dot the second node is empty and the last two still
                // default to 1.
                railSlotRefID = posHandler.getPositionRefId('R', "CAR001", "CAR001.",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("R.CAR001:CAR001..1.1", railSlotRefID);
                // An empty slot name gives four empty nodes with no ??? marker, unlike the vessel
                // case.
                railSlotRefID = posHandler.getPositionRefId('R', "CAR001", "", EquipBasicLengthEnum.BASIC20);
                assertEquals("R.CAR001:...", railSlotRefID);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckSlotToRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // The slot name is split at its dot into the first and fourth nodes with the
                // middle two left empty, so LIC01234.1 gives LIC01234...1.
                String truckSlotRefID = posHandler.getPositionRefId('T', "MAIN", "LIC01234.1",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("T.MAIN:LIC01234...1", truckSlotRefID);
                truckSlotRefID = posHandler.getPositionRefId('T', "", "LIC01234.1",
                        EquipBasicLengthEnum.BASIC20);
                assertEquals("T.:LIC01234...1", truckSlotRefID);
                // An empty slot name gives ??? in the first node, as for vessels.
                truckSlotRefID = posHandler.getPositionRefId('T', "MAIN", "", EquipBasicLengthEnum.BASIC20);
                assertEquals("T.MAIN:???...", truckSlotRefID);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testCheSlotToRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // 724.1 splits into a first node 724 and a fourth node 1.
                String cheSlotName = posHandler.getPositionRefId('E', "MAIN", "724.1", EquipBasicLengthEnum.BASIC20);
                assertEquals("E.MAIN:724...1", cheSlotName);
                // A slot name with no dot goes wholly into the first node and leaves the fourth
                // empty, whether or not the name is empty.
                cheSlotName = posHandler.getPositionRefId('E', "MAIN", "724", EquipBasicLengthEnum.BASIC20);
                assertEquals("E.MAIN:724...", cheSlotName);
                cheSlotName = posHandler.getPositionRefId('E', "", "724", EquipBasicLengthEnum.BASIC20);
                assertEquals("E.:724...", cheSlotName);
                // An empty slot name again gives the ??? marker in the first node.
                cheSlotName = posHandler.getPositionRefId('E', "MAIN", "", EquipBasicLengthEnum.BASIC20);
                assertEquals("E.MAIN:???...", cheSlotName);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testYardSlotToRefID() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                PositionHandler posHandler = new PositionHandler(context);
                // 301A01.A gives the nodes 301, 01 and A after a first node of AG, so the result
                // is AG.301.01.A, which the parsing test turns back into 301A01.A.
                String yardSlotName = posHandler.getPositionRefId('Y', "MAIN", "301A01.A", EquipBasicLengthEnum.BASIC20);
                assertEquals("Y.MAIN:AG.301.01.A", yardSlotName);
                // Regardless of basicLength (even when basicLength is BASIC40),
                // getPositionRefId is expected to create a BASIC20 reference ID
                // and put the 'A' at the 3rd position.
                yardSlotName = posHandler.getPositionRefId('Y', "MAIN", "301A01.A", EquipBasicLengthEnum.BASIC40);
                assertEquals("Y.MAIN:AG.301.01.A", yardSlotName);
                // 301A gives AG.301.. with empty third and fourth nodes; parsing AG.301..A also
                // gives 301A, so a fourth node is not restored when the third is empty.
                yardSlotName = posHandler.getPositionRefId('Y', "MAIN", "301A", EquipBasicLengthEnum.BASIC20);
                assertEquals("Y.MAIN:AG.301..", yardSlotName);
                // 301A01 fills the third node and leaves the fourth empty.
                yardSlotName = posHandler.getPositionRefId('Y', "MAIN", "301A01", EquipBasicLengthEnum.BASIC20);
                assertEquals("Y.MAIN:AG.301.01.", yardSlotName);
                // SCAN goes into the first node unchanged with the other three empty, the reverse
                // of the parsing case.
                yardSlotName = posHandler.getPositionRefId('Y', "MAIN", "SCAN", EquipBasicLengthEnum.BASIC20);
                assertEquals("Y.MAIN:SCAN...", yardSlotName);
                yardSlotName = posHandler.getPositionRefId('Y', "", "301A01.A", EquipBasicLengthEnum.BASIC20);
                assertEquals("Y.:AG.301.01.A", yardSlotName);
                // An empty slot name gives four empty nodes with no ??? marker, as for rail.
                yardSlotName = posHandler.getPositionRefId('Y', "MAIN", "", EquipBasicLengthEnum.BASIC20);
                assertEquals("Y.MAIN:...", yardSlotName);
            }
        };
        template.initAndExecute();
    }

}
