package com.talbero.ecn4.tbdunit.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IAbstractContainer;
import com.talbero.ecn4.model.api.IAbstractTbdUnit;
import com.talbero.ecn4.model.api.IAbstractWorkInstruction;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.AbstractTbdUnit;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.BentoHelper;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.SharedMessageIds;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * SaTestSuite framework test suite for component/tbd-unit stream provider.
 */
@Test(groups = "core")
public class LocalTbdUnitStreamProviderSaTestSuite extends Ecn4TestCase {

	/**
	 * Exercises the IFT move message in order: wrong stream id, missing fields, unknown eqid,
	 * unknown truck license, then a request that should succeed.
	 */
	@Test
	public void testNotifyIFTMove() {
		// The cache template supplies the bootstrap and context, and initAndExecute runs execute
		// against it.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // The success case depends on this license number being known to the provider, while
            // "ERROR-TRUCK-LICENSE" below must not be.
            private static final String TRUCK_LICENSE_NBR = "LICTRK039";

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException {
				AbstractLocalStreamProvider localTbdUnitStreamProvider = new LocalN4TbdUnitStreamProvider(inBootstrap);
				// The helper maps message ids through the default mapper and sends each request
				// straight to this provider, so no transport is involved.
				BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, localTbdUnitStreamProvider);
				// Suppress logging statements from AbstractLocalStreamProvider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(AbstractLocalStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						// Read from TBD unit stream
						BentoNode request = new BentoNode("ift-request");
						// Id 21101 is used here as the id that does not belong to the IFT request,
						// so the provider rejects the message rather than handling it.
						BentoNode response = bentoHelper.sendAndReceive(request, 21101);
						// We expect an error response as we have requested a message from the TBD unit stream instead of from the
						// component/tbd-unit stream
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				// From here on, 21104 is the id expected for IFT requests, so any failures come
				// from the request content.
				new LoggingSuppressor(LocalN4TbdUnitStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						BentoNode request = new BentoNode("ift-request");
						BentoNode response = bentoHelper.sendAndReceive(request, 21104);
						// We expect an error response as we have not provided the the minimum required fields (i.e. the eqid is missing)
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				new LoggingSuppressor(LocalN4TbdUnitStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						BentoNode request = new BentoNode("ift-request");
                        request.addString("truck-license-nbr", TRUCK_LICENSE_NBR);
						// The text of this eqid is arbitrary; it only has to miss every container
						// in the cache.
						request.addString("unit-id", "This is the eqid for a container that is not in the cache");
						BentoNode response = bentoHelper.sendAndReceive(request, 21104);
						// We expect an error response as the eqid provided is not for a container in our cache
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				new LoggingSuppressor(LocalN4TbdUnitStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						// The first container in the cache is used so that only the truck license
						// is wrong in this request.
						IAbstractContainer container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inBootstrap.getContext());

						BentoNode request = new BentoNode("ift-request");
						request.addString("truck-license-nbr", "ERROR-TRUCK-LICENSE");
						request.addString("unit-id", container.getEquipmentId());
						BentoNode response = bentoHelper.sendAndReceive(request, 21104);
						// We expect an error response as the truck license nbr is not in the database
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

                // Finally: no errors!
				IAbstractContainer container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inBootstrap.getContext());
				// Guards the success case, because getEquipmentId below would throw on a null
				// container.
				TestCase.assertNotNull("There are no container", container);

				BentoNode request = new BentoNode("ift-request");
                request.addString("truck-license-nbr", TRUCK_LICENSE_NBR);
				request.addString("unit-id", container.getEquipmentId());
				// This succeeds only if both the license and the eqid resolve, which pins down
				// what the earlier error cases lack.
				BentoNode response = bentoHelper.sendAndReceive(request, 21104);
				BentoMessageAssert.assertSuccessResponse(response);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Checks TBD unit validation on id 21100: wrong id, missing fields, mismatched line operator,
	 * then a match.
	 */
	@Test
	public void testValidation() {
		// Each test builds its own template, so the line operator change below stays inside this
		// test's cache.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException {
				IEcn4Context context = inBootstrap.getContext();
				ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, context);
				TestCase.assertNotNull(container);
				// Modify the specified container for the match tests
				Map<MetafieldId,?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC");
				// Sets the container's line operator so that it matches the known TBD unit used in
				// the final success case.
				DomainModelTestUtil.update(container, updateLineOp, inBootstrap.getContext());
				AbstractLocalStreamProvider localTbdUnitStreamProvider = new LocalN4TbdUnitStreamProvider(inBootstrap);
				BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, localTbdUnitStreamProvider);
				// Suppress logging statements from AbstractLocalStreamProvider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(AbstractLocalStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						// Read from TBD unit stream
						BentoNode request = new BentoNode("tdbunit-validate-request");
						// 21101 belongs to another message here, so an error response is expected.
						BentoNode response = bentoHelper.sendAndReceive(request, 21101);
						// We expect an error response as we have requested a message from the TBD unit stream instead of from the
						// component/tbd-unit stream
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				// Suppress logging statements from LocalN4TbdUnitStreamProvider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(LocalN4TbdUnitStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						BentoNode request = new BentoNode("tdbunit-validate-request");
						BentoNode response = bentoHelper.sendAndReceive(request, 21100);
						// We expect an error response as we have not provided the the minimum required fields (i.e. the eqid is missing)
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				// Suppress logging statements from the stream provider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(AbstractLocalTbdUnitStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						// The first TBD unit sets the line operator that the filter below must
						// avoid.
						AbstractTbdUnit tbdUnit = DomainObjectHandlerTestUtil.getFirstDomainObject(TbdUnit.class, inBootstrap.getContext());
						final String tbdUnitLineOperator = tbdUnit.getLineOperator();
						IAbstractContainer container = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(Container.class, new IContainerFilter() {
							@Override
							public boolean accept(Container inCandidate) {
								// Throws if a container has a null line operator; the test data is
								// assumed to always have one.
								return !inCandidate.getLineOperator().equals(tbdUnitLineOperator);
							}
						}, inBootstrap.getContext());

						// With no container whose line operator differs, the mismatch case could
						// not be built.
						TestCase.assertNotNull("There is no container with another line operator than " + tbdUnitLineOperator, container);

						BentoNode request = new BentoNode("tdbunit-validate-request");
						// getKey casts the G_KEY value to Long, so a missing key throws during
						// unboxing instead of sending 0.
						request.addLong("tdbunit-gkey", getKey(tbdUnit, XpsObjectSharedBizMetafield.G_KEY));
						request.addLong("uyv-gkey", getKey(container, XpsObjectSharedBizMetafield.G_KEY));
						request.addString("unit-id", container.getEquipmentId());
						BentoNode response = bentoHelper.sendAndReceive(request, 21100);

						// We expect an error response as the line operator codes do not match
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				// Finally: no errors!

				// Use a known TBD unit whose line operator matches the modified container
				AbstractTbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByKey(TbdUnit.class, 15186851L, inBootstrap.getContext());
				String tbdUnitLineOperator = tbdUnit.getLineOperator();
				// Confirms the update earlier in this test took effect; otherwise the success
				// assert below would fail for an unrelated reason.
				TestCase.assertEquals(tbdUnitLineOperator, container.getLineOperator());

				BentoNode request = new BentoNode("tdbunit-validate-request");
				request.addLong("tdbunit-gkey", getKey(tbdUnit, XpsObjectSharedBizMetafield.G_KEY));
				request.addLong("uyv-gkey", getKey(container, XpsObjectSharedBizMetafield.G_KEY));
				request.addString("unit-id", container.getEquipmentId());
				BentoNode response = bentoHelper.sendAndReceive(request, 21100);
				BentoMessageAssert.assertSuccessResponse(response);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testSubstitution() {
		// The Mule test configuration is used here, as in testWorkInstructionMove.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			private String _tbdUnitKey;

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException {
				AbstractLocalStreamProvider localTbdUnitStreamProvider = new LocalN4TbdUnitStreamProvider(inBootstrap);
				BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, localTbdUnitStreamProvider);
				// The same fixed work instruction key is used by testWorkInstructionMove, which
				// applies the same setup.
				IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder.getKey(), inBootstrap.getContext());
				TestCase.assertNotNull(workInstruction);
				long TBD51 = 14515801L;
				long containerGkey = 0L;
				// Assign TBD 51 to the specified work instruction and clear its container
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TBD_GKEY, TBD51), inBootstrap.getContext());
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerGkey), inBootstrap.getContext());
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, containerGkey), inBootstrap.getContext());
				// Suppress logging statements from AbstractLocalStreamProvider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(AbstractLocalStreamProvider.class) {
				@Override
						protected void execute() throws IOException {
							// Read from Substitute stream
							BentoNode request = new BentoNode("tdbunit-substitute-request");
							// On this stream 21100 is the wrong id for a substitute request.
							BentoNode response = bentoHelper.sendAndReceive(request, 21100);
							// We expect an error response as we have requested a message on the substitution stream instead of
							// on the component/tbd-unit stream
							BentoMessageAssert.assertErrorResponse(response);
						}
				}.initAndExecute();

				// Suppress logging statements from LocalN4TbdUnitStreamProvider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(LocalN4TbdUnitStreamProvider.class) {
				@Override
						protected void execute() throws IOException {
							BentoNode request = new BentoNode("tdbunit-substitute-request");
							// 21101 is the substitute id, so this error comes only from the
							// missing fields.
							BentoNode response = bentoHelper.sendAndReceive(request, 21101);
							// We expect an error response as we have not provided the the minimum required fields (i.e. the eqid is missing)
							BentoMessageAssert.assertErrorResponse(response);
						}
				}.initAndExecute();

                // Finally: no errors!
				IAbstractTbdUnit tbdUnit = DomainObjectHandlerTestUtil.getFirstDomainObject(TbdUnit.class, inBootstrap.getContext());
				IAbstractContainer container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inBootstrap.getContext());
				BentoNode request = new BentoNode("tdbunit-substitute-request");
				request.addLong("tdbunit-gkey", getKey(tbdUnit, XpsObjectSharedBizMetafield.G_KEY));
				request.addLong("uyv-gkey", getKey(container, XpsObjectSharedBizMetafield.G_KEY));
				request.addString("unit-id", container.getEquipmentId());
				// The TBD unit is checked before and after the request, so the final assert only
				// fails if the substitution removed it.
				TestCase.assertNotNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(TbdUnit.class, tbdUnit.getKey().longValue(), inBootstrap.getContext()));
				BentoNode response = bentoHelper.sendAndReceive(request, 21101);
				BentoMessageAssert.assertSuccessResponse(response);
				TestCase.assertNotNull("tbdUnit must not have been deleted from the domain model", DomainObjectHandlerTestUtil.getDomainObjectByKey(TbdUnit.class, tbdUnit.getKey().longValue(), inBootstrap.getContext()));
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testWorkInstructionMove() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException {
				// Uses the Xps provider, which handles only message id 21000 and answers every
				// other id with an error.
				AbstractLocalStreamProvider localTbdUnitStreamProvider = new LocalXpsTbdUnitStreamProvider(inBootstrap);
				BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, localTbdUnitStreamProvider);
				IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder.getKey(), inBootstrap.getContext());
				TestCase.assertNotNull(workInstruction);
				long TBD51 = 14515801L;
				long containerGkey = 0L;
				// Assign TBD 51 to the specified work instruction and clear its container
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TBD_GKEY, TBD51), inBootstrap.getContext());
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerGkey), inBootstrap.getContext());
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, containerGkey), inBootstrap.getContext());
				// Suppress logging statements from AbstractLocalTbdUnitStreamProvider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(AbstractLocalTbdUnitStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						BentoNode request = new BentoNode("request");
						// Id 1 hits the default branch of handleMessage.
						BentoNode response = bentoHelper.sendAndReceive(request, 1);
						// We expect an error response as the message id is unknown
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				// Suppress logging statements from LocalXpsTbdUnitStreamProvider as we'll probably see an exception but it's expected in this test method
				new LoggingSuppressor(LocalXpsTbdUnitStreamProvider.class) {
					@Override
					protected void execute() throws IOException {
						BentoNode request = new BentoNode("request");
						// The node name "request" passes the name check, so the error here comes
						// from the missing gkey fields.
						BentoNode response = bentoHelper.sendAndReceive(request, 21000);
						// We expect an error response as we have not provided the the minimum required fields (i.e. the gkeys are missing)
						BentoMessageAssert.assertErrorResponse(response);
					}
				}.initAndExecute();

				// The container that should end up on the instruction once the move is done.
				IAbstractContainer container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inBootstrap.getContext());
				TestCase.assertNotNull(container);

				// Finally: no errors!
				AbstractTbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), inBootstrap.getContext());
				TestCase.assertNotNull(tbdUnit);

				IAbstractWorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkInstruction.class, new IWorkInstructionFilter() {
					@Override
					public boolean accept(WorkInstruction inCandidate) {
						// Checks getTbd for null first, because most instructions have no TBD
						// assigned.
						return inCandidate.getTbd() != null && "TBD_000051".equals(inCandidate.getTbd().getEquipmentId());
					}
				}, inBootstrap.getContext());
				TestCase.assertNotNull("There is no workInstruction that references the specified tbdUnit", workInstruction2);
				// Before the move, the instruction must have no container, as the setup above
				// arranged.
				TestCase.assertNull(workInstruction2.getContainer());
				BentoNode request = new BentoNode("request");
				request.addLong("tbdUnitGKey", getKey(tbdUnit, XpsObjectSharedBizMetafield.G_KEY));
				request.addString("tbdUnitEqid", tbdUnit.getEquipmentId());
				request.addLong("containerGKey", getKey(container, XpsObjectSharedBizMetafield.G_KEY));
				request.addString("containerEqId", container.getEquipmentId());
				// The provider pushes a mocked Xps update and waits briefly, so the cache should
				// already reflect the move when this returns.
				BentoNode response = bentoHelper.sendAndReceive(request, 21000);
				BentoMessageAssert.assertSuccessResponse(response);
				// The key returned for the instruction is unchanged: the move updates the
				// instruction in place.
				TestCase.assertEquals(workInstruction2.getKey().longValue(), response.getLong("newWorkInstructionPKey"));
				// Reload the work instruction to get the latest version
				WorkInstruction updatedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder.getKey(), inBootstrap.getContext());
				TestCase.assertNotNull(updatedWorkInstruction);
				// After the move, the TBD is cleared and the container is set to the one that was
				// requested.
				TestCase.assertNull(updatedWorkInstruction.getTbd());
				TestCase.assertNotNull(updatedWorkInstruction.getContainer());
				TestCase.assertEquals(container.getKey(), updatedWorkInstruction.getContainer().getKey());
			}
		};
		template.initAndExecute();
	}

	/**
	 * Unboxing the cast Long throws NullPointerException when the key field is absent.
	 */
	private static long getKey(@NotNull final IDomainObject inDomainObject, @NotNull final MetafieldId inKey) {
		return (Long)inDomainObject.getValue(inKey);
	}
}
