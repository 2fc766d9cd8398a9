/*
 * Checks how replicate on a Che copies its dependency chain at each depth, with the checks running
 * inside a CacheTemplate against a bootstrapped context. The test first finds a Che whose point of
 * work and owner pool are both set. It then calls replicate with depths -1 through 2, comparing
 * object identity, keys and replicate flags at each level. A second lookup picks a Che with no
 * point of work, to show that a depth-0 copy keeps that dependency null.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IAbstractChe;
import com.talbero.ecn4.model.api.IDomainObject;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class AbstractCheSaTestSuite extends Ecn4TestCase {

    @Test
    public void testReplicate() {

        // The assertions sit in execute, which receives the bootstrap whose context both lookups
        // below query.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // The filter accepts a Che only when both its point of work and that point's owner
                // pool are non-null, so every level inspected at depth 2 exists.
                IAbstractChe expected = DomainObjectHandlerTestUtil
                        .getFirstDomainObjectByFilter(Che.class, new IDomainObjectFilter() {

                            @Override
                            public boolean accept(IDomainObject inCandidate) {

                                // The cast relies on the lookup being restricted to Che.class, so
                                // every candidate implements IAbstractChe.
                                PointOfWork pointOfWork = ((IAbstractChe) inCandidate).getPow();

                                if (pointOfWork == null) {
                                    return false;
                                }

                                Pool pool = pointOfWork.getOwnerPool();

                                return pool != null;
                            }
                        }, inBootstrap.getContext());

                // Fails with a readable message, instead of a NullPointerException further down,
                // when the data holds no matching Che.
                TestCase.assertNotNull("No che with deep non-null dependencies available for testing", expected);
                TestCase.assertFalse(expected.isReplicate());

                IAbstractChe result = (IAbstractChe) expected.replicate(-1);

                // no replication = same instance returned
                TestCase.assertSame(expected, result);
                TestCase.assertFalse(result.isReplicate());

                // Depth 0 copies only the Che itself: the copy keeps the key but shares the very
                // same CheECState instance, and that state stays unreplicated.
                result = (IAbstractChe) expected.replicate(0);

                TestCase.assertNotSame(expected, result);
                TestCase.assertEquals(expected.getKey(), result.getKey());
                TestCase.assertSame(expected.getCheECState(), result.getCheECState());

                TestCase.assertTrue(result.isReplicate());
                TestCase.assertFalse(result.getCheECState().isReplicate());

                // Depth 1 reaches one level further: the CheECState becomes a separate copy with
                // the same key and the replicate flag, while the owner pool reached through the
                // point of work is still the original instance.
                result = (IAbstractChe) expected.replicate(1);

                TestCase.assertNotSame(expected, result);
                TestCase.assertEquals(expected.getKey(), result.getKey());
                TestCase.assertNotSame(expected.getCheECState(), result.getCheECState());
                TestCase.assertEquals(expected.getCheECState().getKey(), result.getCheECState().getKey());
                TestCase.assertSame(expected.getPow().getOwnerPool(), result.getPow().getOwnerPool());

                TestCase.assertTrue(result.isReplicate());
                TestCase.assertTrue(result.getCheECState().isReplicate());
                TestCase.assertFalse(result.getPow().getOwnerPool().isReplicate());

                // Depth 2 also copies the owner pool, yet the pool's name must be the same object
                // in both pools, so copying stops at the pool's own values.
                result = (IAbstractChe) expected.replicate(2);

                TestCase.assertNotSame(expected, result);
                TestCase.assertEquals(expected.getKey(), result.getKey());
                TestCase.assertNotSame(expected.getCheECState(), result.getCheECState());
                TestCase.assertEquals(expected.getCheECState().getKey(), result.getCheECState().getKey());
                TestCase.assertNotSame(expected.getPow().getOwnerPool(), result.getPow().getOwnerPool());
                TestCase.assertEquals(expected.getPow().getKey(), result.getPow().getKey());
                TestCase.assertSame(expected.getPow().getOwnerPool().getName(), result.getPow().getOwnerPool().getName());

                TestCase.assertTrue(result.isReplicate());
                TestCase.assertTrue(result.getCheECState().isReplicate());
                TestCase.assertTrue(result.getPow().getOwnerPool().isReplicate());


                //below is for null dependencies


                expected = DomainObjectHandlerTestUtil
                        .getFirstDomainObjectByFilter(Che.class, new IDomainObjectFilter() {

                            @Override
                            public boolean accept(IDomainObject inCandidate) {

                                // Selects the opposite case: a Che with no point of work at all.
                                PointOfWork pointOfWork = ((IAbstractChe) inCandidate).getPow();

                                return pointOfWork == null;
                            }
                        }, inBootstrap.getContext());

                // The message says che ec state, but the object found and checked is a Che with a
                // null point of work.
                TestCase.assertNotNull("No che ec state with null dependencies available for testing", expected);

                // Replicating this Che at depth 0 must still give a distinct, flagged copy whose
                // point of work remains null.
                result = (IAbstractChe) expected.replicate(0);

                TestCase.assertNotSame(expected, result);
                TestCase.assertEquals(expected.getKey(), result.getKey());
                TestCase.assertNull(expected.getPow());
                TestCase.assertNull(result.getPow());

                TestCase.assertTrue(result.isReplicate());
            }
        };

        template.initAndExecute();
    }
}
