/*
 * Tests for the DB update command that run against a cache built by CacheTemplate, each exercising
 * it through its public factory and execute method. Three tests call execute from inside an outer
 * write action and check both the returned message and the changed state in memory: the stored
 * object, the storage index, or the work instruction. One test calls execute with no action around
 * it. The expected messages are built with the same format and key-joining helper that the command
 * uses, so any change to that format must be made in both places.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcUser;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DomainObjectNaturalKeyComparator;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class DBUpdateStafCommandSaTestSuite extends Ecn4TestCase {

    /**
     * Updates the password of all users
     */
    @Test
    public void testUpdateAllEntities() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();

                        // The list must hold at least two users, so that the expected message
                        // really joins several natural keys.
                        List<EcUser> allUsers = DomainObjectHandlerTestUtil.getAllDomainObjects(EcUser.class, context);
                        TestCase.assertTrue(allUsers.size() > 1);
                        // The expected message joins the keys in this sorted order, so the test
                        // passes only if the command also reports the users in natural-key order.
                        Collections.sort(allUsers, DomainObjectNaturalKeyComparator.INSTANCE);

                        // "ALL" is the entity key here; the assertion below expects the command to
                        // select every user, the same set that getAllDomainObjects returned.
                        DBUpdateStafCommand command = DBUpdateStafCommand.createCommand(
                                "ec.users", "ALL", "_password", "A BIG SECRET", context);
                        // execute opens its own write action even though this code already runs
                        // inside one, so the test also covers that nesting.
                        String commandResult = command.execute();
                        TestCase.assertEquals("Attribute >_password< set to >A BIG SECRET< in " + Ecn4Util.concatenateNaturalKeys(allUsers), commandResult);

                        // These are the instances loaded before the command ran, so the check
                        // passes only if the update is visible through the same cached objects.
                        for (final EcUser user : allUsers) {
                            TestCase.assertEquals("A BIG SECRET", user.getPassword());
                        }

                        // The attribute name matches nothing on the table, so setValueForAttribute
                        // returns null for the first user. The command then returns its "isn't
                        // defined" message without calling any mapper update, and its finally
                        // block still removes the listener.
                        DBUpdateStafCommand command1 = DBUpdateStafCommand.createCommand(
                                "ec.users", "ALL", "missing field", "", context);
                        String commandResult1 = command1.execute();
                        TestCase.assertEquals("Attribute >missing field< isn't defined for ec.users", commandResult1);

                    }
                };
                // Any exception thrown inside the action, including a failed assertion, is held in
                // the result and thrown here; without this call the test could pass silently.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }

        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testUpdateContainerCommand() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // This value must stay equal to the slot literal passed to the command,
                        // because the storage lookup below uses it.
                        String locSlot = "331A01.A";
                        IEcn4Context context = inBootstrap.getContext();
                        DBUpdateStafCommand command = DBUpdateStafCommand.createCommand(
                                "containers", "TEST0000001", "_locSlot", "331A01.A", context);
                        String commandResult = command.execute();
                        // A single matching entity is reported by its natural key alone, here the
                        // bare container id.
                        TestCase.assertEquals("Attribute >_locSlot< set to >331A01.A< in TEST0000001", commandResult);

                        // check (indirectly) storage of container
                        IStorageIndex storageIndex = context.getStorageIndexManager().getStorageIndex();
                        // This checks the effect indirectly: finding a storage for the new slot
                        // shows that the update through the mapper reached the storage index.
                        IStorage storage = storageIndex.getStorage(locSlot);
                        TestCase.assertNotNull(String.format("No storage found for loc slot >%s<", locSlot), storage);
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }

        };
        cacheTemplate.initAndExecute();
    }

    /**
     * Updates WI Entity with new Twin attribute Value
     */
    @Test
    public void testWorkInstuctionCommand() {
        // Unlike the two tests above, this one uses the default CacheTemplate configuration.
        CacheTemplate cacheTemplate = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();

                        IWorkInstructionMapper workInstructionMapper = context.getWorkInstructionMapper();
                        // This needs at least one work instruction in the cache; if there is none,
                        // get(0) throws.
                        WorkInstruction workInstruction = workInstructionMapper.getAll().get(0);

                        // Work instruction key as entity key
                        String tableName = "work.instructions";
                        IKeyHolder<WorkInstruction> entityKey = workInstruction.getKeyHolder();
                        String entityAttribute = "_twinWith";
                        String twinValue = "N";
                        // The work instruction's own key holder, in its string form, is used as
                        // the entity key.
                        DBUpdateStafCommand command = DBUpdateStafCommand.createCommand(
                                "work.instructions", entityKey.toString(), "_twinWith", "N", inBootstrap.getContext());

                        String commandResult = command.execute();
                        // For work instructions, the key-joining helper is expected to produce the
                        // instruction's summary string, not a raw key.
                        String expectedCommandResult = String.format("Attribute >%s< set to >%s< in %s", entityAttribute, twinValue, workInstruction.toSummaryString());

                        TestCase.assertEquals(expectedCommandResult, commandResult);
                        // The string "N" must end up stored as the Character 'N', so the attribute
                        // resolver has to convert the value to the field's type.
                        TestCase.assertEquals(Character.valueOf('N'), workInstruction.getTwinWith());

                        // Container key as entity key for the work instruction table
                        Container container = context.getContainerMapper().getFirstByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                return inCandidate.getActiveWorkInstruction(context) != null;
                            }
                        });
                        TestCase.assertNotNull("Can't locate container with an active WI", container);
                        WorkInstruction workInstruction1 = container.getActiveWorkInstruction(context);
                        TestCase.assertNotNull("Can't locate WI for the container", workInstruction1);

                        tableName = "work.instructions";
                        ContainerNaturalKey entityKey1 = container.getNaturalKey();

                        entityAttribute = "_twinWith";
                        twinValue = "N";
                        // A container natural key is passed as the entity key for the work
                        // instruction table. The expected message below names that container's
                        // active instruction, so the test requires the key to resolve through the
                        // container.
                        DBUpdateStafCommand command1 = DBUpdateStafCommand.createCommand(
                                "work.instructions", entityKey1.value(), "_twinWith", "N", inBootstrap.getContext());

                        commandResult = command1.execute();
                        expectedCommandResult = String.format("Attribute >%s< set to >%s< in %s", entityAttribute, twinValue, workInstruction1.toSummaryString());
                        TestCase.assertEquals(expectedCommandResult, commandResult);
                    }

                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * Verifies that the command acquires write access itself when run outside of a write action.
     */
    @Test
    public void testWriteAccessAcquiredByCommand() {
        // No write action surrounds this command, so it must acquire write access itself; the test
        // passes if execute throws nothing.
        CacheTemplate cacheTemplate = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                String tableName = "ec.users";
                AbstractNaturalKey entityKey = DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(EcUser.class, inBootstrap.getContext());

                DBUpdateStafCommand command = DBUpdateStafCommand.createCommand(
                        "ec.users", entityKey.value(), "_password", "new pw", inBootstrap.getContext());
                // The returned message is not checked here; only the absence of an exception
                // counts.
                command.execute();
            }

        };
        cacheTemplate.initAndExecute();
    }
}
