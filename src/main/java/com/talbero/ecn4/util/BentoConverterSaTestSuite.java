package com.talbero.ecn4.util;

import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.xpscache.IBentoConverter;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.BerthAllocationBentoConverter;
import com.talbero.xpscache.util.GroupBentoConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Unit test for assuring symmetrical bento conversions.
 * <p/>
 *
 */
@Test(groups = "core")
public class BentoConverterSaTestSuite extends Ecn4TestCase {
  /**
   * Test the symmetrical behavior of the BerthAllocationBentoConverter
   *
   * @throws IOException
   */
  @Test
  public void testBerthAllocationBentoConverter() throws IOException {
    BentoNode bentoNode = new BentoNode();
    bentoNode.addLong("gkey", 25L);
    bentoNode.addInteger("tableId", -11);
    bentoNode.addLong("pkey", Long.MAX_VALUE);
    bentoNode.addString("name", "a name");
    bentoNode.addInteger("objectVersion", 0);
    bentoNode.addString("originator", Originator.UNKNOWN.getName());
    bentoNode.addString("originatorId", "");
    bentoNode.addString("userName", "");
    bentoNode.addString("_berthName", "Berth name");
    bentoNode.addStringArray("_lineOperators", Arrays.asList("first_lineOperators", "second_lineOperators"));
    bentoNode.addStringArray("_vesselClasses", Arrays.asList("first_vesselClasses", "second_vesselClasses"));

    // The node must carry the attributes the converter writes back, in the same order, because the
    // node comparison walks both iterators in step.
    convertAndCompare(bentoNode, BerthAllocationBentoConverter.getInstance());
  }

  /**
   * Test the symmetrical behavior of the GroupBentoConverter
   *
   * @throws java.io.IOException
   */
  @Test
  public void testGroupBentoConverter() throws IOException {
    BentoNode bentoNode = new BentoNode();
    bentoNode.addLong("gkey", 25L);
    bentoNode.addInteger("tableId", -11);
    bentoNode.addLong("pkey", Long.MAX_VALUE);
    bentoNode.addString("name", "a name");
    bentoNode.addInteger("objectVersion", 0);
    bentoNode.addString("originator", Originator.UNKNOWN.getName());
    bentoNode.addString("originatorId", "");
    bentoNode.addString("userName", "");
    bentoNode.addInteger("_type", 42);
    bentoNode.addString("_name", "Object name");

    BentoNode arrayNode = bentoNode.addNewChildNode("_privileges");
    // Privileges are stored as nested child nodes keyed "0", "1", "2" so the converter can rebuild
    // an array of arrays.
    BentoNode subArrayNode = arrayNode.addNewChildNode("0");
    subArrayNode.addString("0", "chmod");
    subArrayNode.addInteger("1", 755);
    subArrayNode.addBoolean("2", true);

    // A live timestamp still round-trips, as the same value is read back in both directions.
    bentoNode.addInstant("_lastChange", new Date());
    bentoNode.addString("_stevedoreName", "Object stevedore name");
    bentoNode.addString("_lineOperators", "Object line operators");

    convertAndCompare(bentoNode, GroupBentoConverter.getInstance());
  }


  /**
   * Convert the given {@link BentoNode} to an {@link XpsObject} (using the given {@link IBentoConverter}) and back,
   * and compare the original object to the result
   *
   * @param inBentoNode  - a BentoNode
   * @param inConverter  - the converter to use
   * @throws IOException - thrown in case of serialization failure
   */
  private void convertAndCompare(@NotNull BentoNode inBentoNode, @NotNull IBentoConverter inConverter) throws IOException {
    // Converting node to object, back to node, then to object again checks both directions: node
    // against node and object against object.
    XpsObject xpsObject = inConverter.toXpsObject(inBentoNode);
    BentoNode bentoNodeResult = inConverter.toBento(xpsObject);
    XpsObject xpsObjectResult = inConverter.toXpsObject(bentoNodeResult);
    assertEquals(inBentoNode, bentoNodeResult);
    assertEquals(xpsObject, xpsObjectResult);
  }

  /**
   * asserts the two given {@link XpsObject}s are equal. The two objects are
   * serialized to binary format and compared on a bit level.
   *
   * @param expected - the expected {@link XpsObject}
   * @param result   - the actual result {@link XpsObject}
   * @throws IOException - thrown when the serialization fails
   */
  private void assertEquals(@NotNull XpsObject expected, @NotNull XpsObject result) throws IOException {
    Assert.assertEquals(serializeXpsObject(expected), serializeXpsObject(result));
  }

  /**
   * Serializes the given {@link XpsObject} to a byte-array. The 8 bytes starting
   * at offset 1 of the written array are zero'ed before they are compared.
   *
   * @param xpsObject XpsObject to serialize
   * @return byte[] containing serialized version of xpsObject
   * @throws IOException when the serialization fails
   */
  private static byte[] serializeXpsObject(@NotNull XpsObject xpsObject) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);
    // Closing flushes the data stream so toByteArray holds the complete serialized form.
    xpsObject.writeExternal(dataOutput);
    dataOutput.close();
    byte[] bytes = byteArrayOutputStream.toByteArray();
    // Overwrites bytes 1 to 8 with zeros before comparing, so the result equals the expected
    // object even when those eight bytes differ; the array must be at least 9 bytes long.
    System.arraycopy(LONG_ZERO, 0, bytes, 1, LONG_ZERO.length);
    return bytes;
  }

  /**
   * Asserts the two given {@link BentoNode}s are equal. They are compared attribute for attribute, in the order these
   * were given.
   *
   * @param expected - the expected {@link BentoNode}
   * @param result   - the actual result {@link BentoNode}
   */
  private void assertEquals(@NotNull BentoNode expected, @NotNull BentoNode result) {
    Iterator resultAttributesIterator = result.getAttributesIterator();
    for (Iterator iterator = expected.getAttributesIterator(); iterator.hasNext();) {
      // Checked before next() so a shorter result fails with a message instead of
      // NoSuchElementException.
      Assert.assertTrue(resultAttributesIterator.hasNext(), "1 or more attributes missing from result");
      BentoAttribute expectedAttribute = (BentoAttribute)iterator.next();
      BentoAttribute resultAttribute = (BentoAttribute)resultAttributesIterator.next();
      Assert.assertEquals(expectedAttribute.getName(), resultAttribute.getName());
      Assert.assertEquals(expectedAttribute.getDataType(), resultAttribute.getDataType());
      Assert.assertEquals(expectedAttribute.getValueAsObject(), resultAttribute.getValueAsObject());
    }
    // After the loop, any leftover result attribute means the converter added extra ones.
    Assert.assertFalse(resultAttributesIterator.hasNext(), "1 or more attributes added to result");
  }

  private static final byte[] LONG_ZERO = {0, 0, 0, 0, 0, 0, 0, 0};

}
