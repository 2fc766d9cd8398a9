/*
 * Unit test of ContainerPosition's moved flag. After each setter call it asserts the flag is true
 * when the value differs from the previous one and false when the same value is set again. It
 * covers location type, id, slot, orientation and PDS coordinates in turn.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import org.testng.annotations.Test;

@Test(groups = "core")
public class ContainerPositionSaTestSuite extends Ecn4TestCase
{
	@Test
	public void testHasContainerMoved()
	{
		/*
		 * Test every single attribute and its update
		 */
		ContainerPosition containerPosition = new ContainerPosition();
		assertFalse(containerPosition.isContainerMoved());

		containerPosition.setLocType(AbstractXpsYardBin.LOC_TYPE_YARD);

		assertTrue(containerPosition.isContainerMoved());

		containerPosition.setLocType(AbstractXpsYardBin.LOC_TYPE_YARD);

		assertFalse(containerPosition.isContainerMoved());

		containerPosition.setLocId("TRMA");

		assertTrue(containerPosition.isContainerMoved());

		containerPosition.setLocId("TRMA");

		assertFalse(containerPosition.isContainerMoved());

		containerPosition.setLocSlot("L0101");

		assertTrue(containerPosition.isContainerMoved());

		containerPosition.setLocSlot("L0101");

		assertFalse(containerPosition.isContainerMoved());

		containerPosition.setLocOrientation(1L);

		assertTrue(containerPosition.isContainerMoved());

		containerPosition.setLocOrientation(1L);

		assertFalse(containerPosition.isContainerMoved());

		// Setting origin coordinates on a fresh position is expected to report no move, so the
		// starting coordinates must compare equal to (0, 0, 0).
		final Point3D point1 = new Point3D(0, 0, 0);
		containerPosition.setLocPdsCoordinates(point1);

		assertFalse(containerPosition.isContainerMoved());

		final Point3D point2 = new Point3D(1, 2, 3);
		containerPosition.setLocPdsCoordinates(point2);

		assertTrue(containerPosition.isContainerMoved());

		// point3 is a separate instance with the same values as point2, so the expected false
		// means coordinates are compared by value, not identity.
		final Point3D point3 = new Point3D(1, 2, 3);
		containerPosition.setLocPdsCoordinates(point3);

		assertFalse(containerPosition.isContainerMoved());

		// Changing only z from 3 to 4 is enough to count as a move.
		final Point3D point = new Point3D(1, 2, 4);
		containerPosition.setLocPdsCoordinates(point);

		assertTrue(containerPosition.isContainerMoved());
	}

}
