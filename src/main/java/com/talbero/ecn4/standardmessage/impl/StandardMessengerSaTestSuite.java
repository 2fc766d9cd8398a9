/*
 * Tests the static message builders of StandardMessenger. The stack-status test needs no cache. It
 * builds messages from zero, one and two StackStatusArea entries and checks the name, the block,
 * the clearFirst flag, and one "area" child per entry, in list order. The swap-position test loads
 * two WorkInstructions from the default test data by fixed keys. It then checks that the built
 * message carries their keys as wiPKey1 and wiPKey2, in argument order.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings("ALL")
@Test(groups = {"core"})
public class StandardMessengerSaTestSuite extends TestCase {

    @Test
    public void testConvertToStackStatusBentoMessage() {
        // An empty list must still yield a complete message, with zero child nodes.
        final List<StackStatusArea> stackStatusAreas = Collections.emptyList();
        BentoNode bentoNode = StandardMessenger.createStackStatusBentoMessage("b1", stackStatusAreas, true);
        assertEquals("setStackStatus", bentoNode.getName());
        assertEquals("b1", bentoNode.getString("block"));
        assertEquals(true, bentoNode.getBoolean("clearFirst"));
        assertEquals(stackStatusAreas.size(), bentoNode.getNodesCount());

        // The constructor arguments map, in order, to the from, to, category and categorySetting
        // fields, as read back below.
        final List<StackStatusArea> stackStatusAreas1 = Arrays.asList(new StackStatusArea("0", "1", "cat", "cat set"));
        bentoNode = StandardMessenger.createStackStatusBentoMessage("b1", stackStatusAreas1, true);
        assertEquals("setStackStatus", bentoNode.getName());
        assertEquals("b1", bentoNode.getString("block"));
        assertEquals(true, bentoNode.getBoolean("clearFirst"));
        assertEquals(stackStatusAreas1.size(), bentoNode.getNodesCount());
        // With a single area, findNode is enough to reach the only child.
        BentoNode requestNode = bentoNode.findNode("area");
        assertNotNull(requestNode);
        assertEquals("0", requestNode.getString("from"));
        assertEquals("1", requestNode.getString("to"));
        assertEquals("cat", requestNode.getString("category"));
        assertEquals("cat set", requestNode.getString("categorySetting"));

        final List<StackStatusArea> stackStatusAreas2 = Arrays.asList(new StackStatusArea("0", "1", "x", "y"),
                new StackStatusArea("2", "4", "z", "t"));
        // clearFirst is passed as false here, so the flag is shown to be copied rather than fixed
        // to true.
        bentoNode = StandardMessenger.createStackStatusBentoMessage("b1", stackStatusAreas2, false);
        assertEquals("setStackStatus", bentoNode.getName());
        assertEquals("b1", bentoNode.getString("block"));
        assertEquals(false, bentoNode.getBoolean("clearFirst"));
        assertEquals(stackStatusAreas2.size(), bentoNode.getNodesCount());
        // i walks the input list in step with the child iterator, so each child must appear in the
        // same order as its area.
        int i = 0;
        for (Iterator<BentoNode> iter = bentoNode.getNodesIterator(); iter.hasNext(); ) {
            BentoNode requestNode1 = iter.next();
            assertEquals("area", requestNode1.getName());
            final StackStatusArea area = stackStatusAreas2.get(i++);
            assertEquals(area.getFrom(), requestNode1.getString("from"));
            assertEquals(area.getTo(), requestNode1.getString("to"));
            assertEquals(area.getCategory(), requestNode1.getString("category"));
            assertEquals(area.getCategorySetting(), requestNode1.getString("categorySetting"));

        }
    }

    @Test
    public void testConvertToSwapPositionBentoMessage() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // These fixed keys must exist in the DEFAULT test data; otherwise the not-null
                // checks fail before the builder is called.
                IKeyHolder<WorkInstruction> wi1NaturalKey = WorkInstructionKeyHolder.get(-1599022048L);
                IKeyHolder<WorkInstruction> wi2NaturalKey = WorkInstructionKeyHolder.get(-203975136L);
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wi1NaturalKey.getKey(),
                        inBootstrap.getContext());
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wi2NaturalKey.getKey(),
                        inBootstrap.getContext());
                assertNotNull(workInstruction2);

                // Argument order matters: workInstruction1 fills wiPKey1 and workInstruction2
                // fills wiPKey2.
                BentoNode bentoNode = StandardMessenger.createSwapPositionBentoMessage(workInstruction1, workInstruction2);
                assertEquals("swapPosition", bentoNode.getName());
                // The expected value is getKey().longValue(), so the message's primary key field
                // must equal the instruction's key.
                assertEquals(workInstruction1.getKey().longValue(), bentoNode.getLong("wiPKey1"));
                assertEquals(workInstruction2.getKey().longValue(), bentoNode.getLong("wiPKey2"));
            }
        };
        template.initAndExecute();
    }
}
