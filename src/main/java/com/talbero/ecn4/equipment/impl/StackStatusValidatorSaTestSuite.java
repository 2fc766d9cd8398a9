/*
 * Exercises four checks of DefaultStackStatusValidator against a yard model and domain objects
 * held by a CacheTemplate: impediment, men working, stack height, and equipment length per stack.
 * Each test method builds an anonymous CacheTemplate. Its execute body fetches a container,
 * usually creates and edits a StackStatus record, and asserts the boolean each check returns for a
 * yard position string. The checks go through four private helpers of the same shape: inside an
 * AbstractWriteAction they resolve the position to an XpsYardStack, call the validator, and turn
 * the ActionResult back into a plain boolean or a rethrown exception. Within a test, edits to
 * status characters and equipment type accumulate, so each assertion depends on every update made
 * before it.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test Suite for {@code DefaultStackStatusValidator}.
 */
@Test(groups = "core")
public class StackStatusValidatorSaTestSuite extends Ecn4TestCase {
  /**
   * Natural key of the container that every test fetches and asserts is present, so the cached
   * data must contain a container with this key.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  /**
   * Second container key, read only by testEquipmentLengthStack, which needs two containers with
   * different equipment types at the same time.
   */
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

  /**
   * Varies the first of the stack's six status characters and, for two of the values, the
   * container's equipment type. Per the assertions, ' ', 'R', 'H' and 'A' pass and 'B', 'P', 'X'
   * and 'T' fail. '2' fails for 40DR but passes for 2200, and '5' fails for 40DR but passes for
   * 45HC.
   */
  @Test
  public void testImpediment() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        DefaultStackStatusValidator validator = new DefaultStackStatusValidator();
        final IEcn4Context context = inBootstrap.getContext();
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);
        // createStackStatus is called with key 100 and the name "331A04 " (trailing space kept),
        // and the record is read back by that key. The updates to stackStatus below are expected
        // to change what the validator reports for position 331A04.A.
        createStackStatus(100L, "331A04 ", context);
        StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, context);
        TestCase.assertNotNull(stackStatus);
        // Each update replaces STATUS_CHARS as a whole through a single-entry map; across this
        // method only the first character changes and the other five stay 'X'.
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, " XXXXX"), context);
        TestCase.assertTrue(validateImpediment(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "RXXXXX"), context);
        TestCase.assertTrue(validateImpediment(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "HXXXXX"), context);
        TestCase.assertTrue(validateImpediment(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "AXXXXX"), context);
        TestCase.assertTrue(validateImpediment(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "BXXXXX"), context);
        TestCase.assertFalse(validateImpediment(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "PXXXXX"), context);
        TestCase.assertFalse(validateImpediment(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XXXXXX"), context);
        // 'X', the filler used in the other five positions, is expected to fail when it is the
        // first character.
        TestCase.assertFalse(validateImpediment(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "TXXXXX"), context);
        TestCase.assertFalse(validateImpediment(validator, "331A04.A", container, context));
        // The type switches to 40DR before the '2' case, so the failure asserted next is read
        // against 40DR rather than the container's loaded type.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40DR"), context);
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "2XXXXX"), context);
        TestCase.assertFalse(validateImpediment(validator, "331A04.A", container, context));
        // Status chars are still "2XXXXX" here; only the equipment type differs from the previous
        // assertion, so the flip from false to true comes from the type alone.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), context);
        TestCase.assertTrue(validateImpediment(validator, "331A04.A", container, context));
        // Restores 40DR before moving to '5', so the '5' failure below is checked against the same
        // type as the '2' failure.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40DR"), context);
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "5XXXXX"), context);
        TestCase.assertFalse(validateImpediment(validator, "331A04.A", container, context));
        // With "5XXXXX" still set, 45HC is expected to pass where 40DR failed on the same
        // characters.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "45HC"), context);
        TestCase.assertTrue(validateImpediment(validator, "331A04.A", container, context));
      }
    };
    template.initAndExecute();
  }

  /**
   * Toggles the fourth status character: 'M' there makes validateMenWorking return false, and 'X'
   * makes it return true. The container is fetched and asserted present even though the
   * men-working helper takes no container.
   */
  @Test
  public void testMenWorking() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        DefaultStackStatusValidator validator = new DefaultStackStatusValidator();
        final IEcn4Context context = inBootstrap.getContext();
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);
        createStackStatus(100L, "331A04 ", context);
        StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, context);
        TestCase.assertNotNull(stackStatus);
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX"), context);
        TestCase.assertFalse(validateMenWorking(validator, "331A04.A", context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XXXXXX"), context);
        TestCase.assertTrue(validateMenWorking(validator, "331A04.A", context));
      }
    };
    template.initAndExecute();
  }

  /**
   * Varies the second status character for the container's loaded type. A blank passes at suffix
   * A; '1' fails at B but passes at A; '2' passes at B but fails at C; '3' passes at C. In these
   * cases each digit is accepted at one suffix letter and rejected at the next.
   */
  @Test
  public void testStackHeightRestriction() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        DefaultStackStatusValidator validator = new DefaultStackStatusValidator();
        final IEcn4Context context = inBootstrap.getContext();
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);
        createStackStatus(100L, "331A04 ", context);
        StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, context);
        TestCase.assertNotNull(stackStatus);
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X1XXXX"), context);
        // Same "X1XXXX" status at two positions: only the suffix after the dot moves the result,
        // from false at B to true at A.
        TestCase.assertFalse(validateStackHeight(validator, "331A04.B", container, context));
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X2XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.B", container, context));
        TestCase.assertFalse(validateStackHeight(validator, "331A04.C", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X3XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.C", container, context));
      }
    };
    template.initAndExecute();
  }


  @Test
  public void testStackHeightRestrictionHighCube() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        DefaultStackStatusValidator validator = new DefaultStackStatusValidator();
        final IEcn4Context context = inBootstrap.getContext();
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);
        createStackStatus(100L, "331A04 ", context);
        StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, context);
        TestCase.assertNotNull(stackStatus);
        // The type must be set before the first assertion, because every height result in this
        // method is read against 45HC.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "45HC"), context);
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X1XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X2XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X3XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X4XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X5XXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X6XXXX"), context);
        // '6' is the first digit expected to fail for 45HC at suffix A.
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X7XXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X8XXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "X9XXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XAXXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XBXXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XCXXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XDXXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XEXXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XFXXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XGXXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XHXXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XIXXXX"), context);
        TestCase.assertTrue(validateStackHeight(validator, "331A04.A", container, context));
        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XJXXXX"), context);
        TestCase.assertFalse(validateStackHeight(validator, "331A04.A", container, context));
      }
    };
    template.initAndExecute();
  }

  /**
   * Unlike the other tests, this one passes TestConfiguration.DEFAULT, and its yard model must
   * contain stacks 300A01, 310A01, 320A01 and 330A01. container20ft is expected to pass on 300 and
   * 320 and fail on 310 and 330. container40ft is expected to pass on 310 and 320 and fail on 300
   * and 330. Only 320 accepts both containers, and only 330 rejects both.
   */
  @Test
  public void testEquipmentLengthStack() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        final DefaultStackStatusValidator validator = new DefaultStackStatusValidator();
        IEcn4Context context = inBootstrap.getContext();
        Container container20ft = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container20ft);
        // Sets the field named _equipmentType by name, with a trailing space in the value, instead
        // of going through DomainModelTestUtil.update as the other tests do.
        Ecn4Util.setValue(container20ft, "_equipmentType", "2200 ");
        Container container40ft = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
        TestCase.assertNotNull(container40ft);
        Ecn4Util.setValue(container40ft, "_equipmentType", "4200 ");
        // Every position here uses suffix A, so only the stack part of the position string differs
        // between assertions.
        TestCase.assertTrue(validateEquipmentLengthStack(validator, "300A01.A", container20ft, context));
        TestCase.assertFalse(validateEquipmentLengthStack(validator, "310A01.A", container20ft, context));
        TestCase.assertTrue(validateEquipmentLengthStack(validator, "320A01.A", container20ft, context));
        TestCase.assertFalse(validateEquipmentLengthStack(validator, "330A01.A", container20ft, context));
        TestCase.assertFalse(validateEquipmentLengthStack(validator, "300A01.A", container40ft, context));
        TestCase.assertTrue(validateEquipmentLengthStack(validator, "310A01.A", container40ft, context));
        TestCase.assertTrue(validateEquipmentLengthStack(validator, "320A01.A", container40ft, context));
        TestCase.assertFalse(validateEquipmentLengthStack(validator, "330A01.A", container40ft, context));
      }
    };
    template.initAndExecute();
  }

  /**
   * Resolves inPosition to a yard stack and returns what validateStackHeight reports for it,
   * running inside a write action on inContext. A null result value maps to false, and a
   * RuntimeException recorded by the action is rethrown unchanged.
   */
  private boolean validateStackHeight(@NotNull final DefaultStackStatusValidator inValidator,
                                      @NotNull final String inPosition,
                                      @NotNull final Container inContainer,
                                      @NotNull final IEcn4Context inContext) {
    // The work runs in run(), which fills the ActionResult that this method reads back after
    // execute().
    AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(inContext) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        // These asserts only fire when Java assertions are enabled; without them, a missing yard
        // model fails with a NullPointerException at getBinFromSlot.
        final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        assert theYard != null;
        final IXpsYardBin bin = theYard.getBinFromSlot(inPosition);
        assert bin != null;
        // The cast assumes the slot maps to a stack; any other IXpsYardBin type throws
        // ClassCastException here.
        final XpsYardStack yardStack = (XpsYardStack) bin;
        // Looks the method up by name and makes it accessible, so the reflective call below can
        // reach it whatever its visibility.
        Method validateStackHeight = Ecn4Util.findMethod(DefaultStackStatusValidator.class, "validateStackHeight");
        validateStackHeight.setAccessible(true);
        // The value of this direct call is what the helper returns; it is stored before the
        // reflective call runs.
        inResult.setResultValue(inValidator.validateStackHeight(yardStack, inPosition, inContainer, inContext));
        try {
          // Calls the same method again by reflection with the same arguments and discards its
          // return value. A failure thrown inside the validator arrives as
          // InvocationTargetException and is rethrown as IllegalStateException carrying the
          // original cause.
          validateStackHeight.invoke(inValidator, yardStack, inPosition, inContainer, inContext);
        } catch (IllegalAccessException e) {
          // With assertions enabled, an access failure must mention "illegal access"; either way
          // it is swallowed and the direct result stands.
          assert e.getMessage().contains("illegal access");
        } catch (InvocationTargetException e) {
          throw new IllegalStateException(e.getTargetException());
        }
      }
    };
    // Any failure the action recorded is read from the ActionResult once execute() returns.
    ActionResult<Boolean> actionResult = action.execute();
    Throwable throwable = actionResult.getException();
    // Runtime exceptions, including the IllegalStateException wrapper, are rethrown with their own
    // type and stack trace. Other recorded throwables are left to throwExceptionIfExists.
    if (throwable instanceof RuntimeException) {
      throw (RuntimeException) throwable;
    } else {
      actionResult.throwExceptionIfExists();
      // Mapping null to false keeps the unboxing below from throwing when no result value was
      // stored.
      if (actionResult.getResultValue() == null) {
        return false;
      } else {
        return actionResult.getResultValue();
      }
    }
  }


  /**
   * Same action pattern as the stack-height helper, but this check takes only the stack and the
   * context, so no container is passed.
   */
  private boolean validateMenWorking(@NotNull final DefaultStackStatusValidator inValidator,
                                     @NotNull final String inPosition,
                                     @NotNull final IEcn4Context inContext) {
    AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(inContext) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        assert theYard != null;
        final IXpsYardBin bin = theYard.getBinFromSlot(inPosition);
        assert bin != null;
        final XpsYardStack yardStack = (XpsYardStack) bin;
        Method validateMenWorking = Ecn4Util.findMethod(DefaultStackStatusValidator.class, "validateMenWorking");
        validateMenWorking.setAccessible(true);
        // The result of this direct call becomes the helper's boolean; the reflective call after
        // it only contributes exceptions.
        inResult.setResultValue(inValidator.validateMenWorking(yardStack, inContext));
        try {
          validateMenWorking.invoke(inValidator, yardStack, inContext);
        } catch (IllegalAccessException e) {
          assert e.getMessage().contains("illegal access");
        } catch (InvocationTargetException e) {
          throw new IllegalStateException(e.getTargetException());
        }
      }
    };
    // Exception handling and the null-to-false mapping match the stack-height helper.
    ActionResult<Boolean> actionResult = action.execute();
    Throwable throwable = actionResult.getException();
    if (throwable instanceof RuntimeException) {
      throw (RuntimeException) throwable;
    } else {
      actionResult.throwExceptionIfExists();
      if (actionResult.getResultValue() == null) {
        return false;
      } else {
        return actionResult.getResultValue();
      }
    }
  }

  /**
   * Same pattern for validateImpediment, which receives both the stack and the container. That is
   * why the tests can flip its outcome through either the status characters or the equipment type.
   */
  private boolean validateImpediment(@NotNull final DefaultStackStatusValidator inValidator,
                                     @NotNull final String inPosition,
                                     @NotNull final Container inContainer,
                                     @NotNull final IEcn4Context inContext) {
    AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(inContext) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        assert theYard != null;
        final IXpsYardBin bin = theYard.getBinFromSlot(inPosition);
        assert bin != null;
        final XpsYardStack yardStack = (XpsYardStack) bin;
        Method validateImpediment = Ecn4Util.findMethod(DefaultStackStatusValidator.class, "validateImpediment");
        validateImpediment.setAccessible(true);
        // Stored before the reflective repeat, so this value is the one returned when that repeat
        // completes without throwing.
        inResult.setResultValue(inValidator.validateImpediment(yardStack, inContainer, inContext));
        try {
          validateImpediment.invoke(inValidator, yardStack, inContainer, inContext);
        } catch (IllegalAccessException e) {
          assert e.getMessage().contains("illegal access");
        } catch (InvocationTargetException e) {
          throw new IllegalStateException(e.getTargetException());
        }
      }
    };
    // Recorded runtime failures are rethrown as they are; anything else goes through
    // throwExceptionIfExists before the value is read.
    ActionResult<Boolean> actionResult = action.execute();
    Throwable throwable = actionResult.getException();
    if (throwable instanceof RuntimeException) {
      throw (RuntimeException) throwable;
    } else {
      actionResult.throwExceptionIfExists();
      if (actionResult.getResultValue() == null) {
        return false;
      } else {
        return actionResult.getResultValue();
      }
    }
  }

  /**
   * Same pattern for validateEquipmentLengthStack: the position string selects the stack, and the
   * container supplies the equipment type checked against it.
   */
  private boolean validateEquipmentLengthStack(@NotNull final DefaultStackStatusValidator inValidator,
                                               @NotNull final String inPosition,
                                               @NotNull final Container inContainer,
                                               @NotNull final IEcn4Context inContext) {
    AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(inContext) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        assert theYard != null;
        final IXpsYardBin bin = theYard.getBinFromSlot(inPosition);
        assert bin != null;
        final XpsYardStack yardStack = (XpsYardStack) bin;
        Method validateEquipmentLengthStack = Ecn4Util.findMethod(DefaultStackStatusValidator.class, "validateEquipmentLengthStack");
        validateEquipmentLengthStack.setAccessible(true);
        // The direct call supplies the returned value; the reflective call below repeats it with
        // the same arguments.
        inResult.setResultValue(inValidator.validateEquipmentLengthStack(yardStack, inContainer, inContext));
        try {
          validateEquipmentLengthStack.invoke(inValidator, yardStack, inContainer, inContext);
        } catch (IllegalAccessException e) {
          assert e.getMessage().contains("illegal access");
        } catch (InvocationTargetException e) {
          throw new IllegalStateException(e.getTargetException());
        }
      }
    };
    ActionResult<Boolean> actionResult = action.execute();
    Throwable throwable = actionResult.getException();
    if (throwable instanceof RuntimeException) {
      throw (RuntimeException) throwable;
    } else {
      actionResult.throwExceptionIfExists();
      // A missing result value counts as a failed check rather than an error.
      if (actionResult.getResultValue() == null) {
        return false;
      } else {
        return actionResult.getResultValue();
      }
    }
  }

}
