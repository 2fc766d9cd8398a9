/*
 * Builds and runs a simulated order-status transition for an ASC. The static create method accepts
 * two to five string parameters: two required order statuses, then an optional container position,
 * order info text and numeric order code. Parameters that are absent become null, or 0 for the
 * code. execute turns the ASC id into its full name and the position into the AEMS form, passes
 * them with the stored values to LocalTosAemsOperations.setExceptionalStateTransition, and returns
 * a summary of the transition. An unknown status name or a non-integer code fails in create, so no
 * command is built from bad input.
 */
package com.talbero.ecn4.staf.command.simulated;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.AemsDataConverter;
import com.talbero.ecn4.esb.aems.LocalTosAemsOperations;
import com.talbero.ecn4.staf.command.SimulateExternalResponseStafCommand;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.List;

import nl.obbedor.aems.types.Wstype_TEOrderStatus;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are made only through create, which parses and validates the parameters first.
 */
public final class SimulatedOrderStatusResponseStafCommand extends SimulateExternalResponseStafCommand {

  /**
   * Creates a new instance of this command. Throws an exception if the parameters are invalid.
   *
   * @param inAscId                the logical id of the ASC.
   * @param inOperation            the operation these parameters are for.
   * @param inLocalTosAemsOperations LocalTosAemsOperations
   * @param inParameters           the additional parameters as a List.
   * @param inContext              IEcn4Context
   * @return a command with these parameters.
   */
  @NotNull
  public static SimulateExternalResponseStafCommand create(@NotNull String inAscId,
                                                           @NotNull Operation inOperation,
                                                           @NotNull LocalTosAemsOperations inLocalTosAemsOperations,
                                                           @NotNull List<String> inParameters,
                                                           @NotNull IEcn4Context inContext) {
    // Two parameters are the minimum, because both statuses are required; more than five are
    // rejected, since nothing reads past the order code.
    if (inParameters.size() < 2 || inParameters.size() > 5) {
      throw new IllegalArgumentException(String.format("Argument(s) missing. "
                                                               + "Syntax is: SimulateExternalResponse(AscId, %s, onOrderStatus, nextErrorStatus , containerPosition , orderStatus, orderCode)\n"
                                                               + "If set, containerPosition is either a real position, or the empty string to leave the container in an unknown position.",
                                                       inOperation.name()));
    }
    Wstype_TEOrderStatus onOrderStatus = getOrderStatus(inParameters.get(0));
    Wstype_TEOrderStatus nextOrderStatus = getOrderStatus(inParameters.get(1));
    // A missing position becomes null, but an empty string is kept as given; the syntax message
    // says an empty string leaves the container in an unknown position.
    String containerPosition = inParameters.size() > 2 ? inParameters.get(2) : null;
    // The fourth parameter is stored as the order info text and is not parsed as a status, so any
    // string is accepted.
    String orderStatus = inParameters.size() > 3 ? inParameters.get(3) : null;
    // Integer.parseInt throws NumberFormatException for non-numeric text. For example,
    // ["A","B","","msg","12"] gives position "", info "msg" and code 12, while ["A","B"] gives
    // null, null and 0.
    int orderCode = inParameters.size() > 4 ? Integer.parseInt(inParameters.get(4)) : 0;

    // The constructor takes the order code before the order info, which is the reverse of their
    // parameter order.
    SimulatedOrderStatusResponseStafCommand command = new SimulatedOrderStatusResponseStafCommand(inAscId,
                                                                                                  inOperation,
                                                                                                  inLocalTosAemsOperations,
                                                                                                  onOrderStatus,
                                                                                                  nextOrderStatus,
                                                                                                  containerPosition,
                                                                                                  orderCode,
                                                                                                  orderStatus,
                                                                                                  inContext);
    return command;
  }

  /**
   * Prevent constructor invocation except through the factory method create.
   *
   * @param inAscId                the logical id of the ASC.
   * @param inOperation            the operation these parameters are for.
   * @param inLocalTosAemsOperations LocalTosAemsOperations
   * @param inOnOrderStatus        the on order status
   * @param inNextOrderStatus      the next order status
   * @param inContainerPosition    the final container position, if set.
   * @param inOrderCode            the AEMS Order Code for the failure
   * @param inOrderInfo            the failure string sent to TOS
   * @param inContext              IEcn4Context
   */
  private SimulatedOrderStatusResponseStafCommand(@NotNull String inAscId,
                                                  @NotNull Operation inOperation,
                                                  @NotNull LocalTosAemsOperations inLocalTosAemsOperations,
                                                  @NotNull Wstype_TEOrderStatus inOnOrderStatus,
                                                  @NotNull Wstype_TEOrderStatus inNextOrderStatus,
                                                  @Nullable String inContainerPosition,
                                                  int inOrderCode,
                                                  String inOrderInfo,
                                                  @NotNull IEcn4Context inContext) {
    super(inAscId, inOperation, inLocalTosAemsOperations, inContext);
    _onOrderStatus = inOnOrderStatus;
    _nextOrderStatus = inNextOrderStatus;
    _containerPosition = inContainerPosition;
    _orderInfo = inOrderInfo;
    _orderCode = inOrderCode;
  }

  @Override
  @Nullable
  public String execute() {
    LocalTosAemsOperations localTosAemsOperations = getLocalTosAemsOperations();
    String fullName = getFullNameForNaturalKey(getAscId());
    // The position is converted for AEMS using the context, and the raw value is kept for the
    // summary text.
    String positionForAems = new AemsDataConverter(getContext()).getPosition(_containerPosition);
    localTosAemsOperations.setExceptionalStateTransition(fullName,
                                                         _onOrderStatus,
                                                         _nextOrderStatus,
                                                         positionForAems, _orderCode, _orderInfo);
    // StringUtils.isEmpty is true for both null and "", so either one drops the position clause
    // from the summary.
    final String
            posString =
            StringUtils.isEmpty(_containerPosition) ? "" : ", final position is " + _containerPosition;
    // For statuses A and B and position P this gives "OrderStatus transition for <id>: A -> B,
    // final position is P".
    return String.format("OrderStatus transition for %s: %s -> %s%s",
                         getAscId(),
                         _onOrderStatus,
                         _nextOrderStatus,
                         posString);
  }

  @NotNull
  public Wstype_TEOrderStatus getOnOrderStatus() {
    return _onOrderStatus;
  }

  @NotNull
  public Wstype_TEOrderStatus getNextOrderStatus() {
    return _nextOrderStatus;
  }

  @Nullable
  public String getContainerPosition() {
    return _containerPosition;
  }

  /**
   * Returns 0 when no order code parameter was given.
   */
  @Nullable
  public int getOrderCode() {
    return _orderCode;

  }

  /**
   * Null when fewer than four parameters were given.
   */
  @Nullable
  public String getOrderInfo() {
    return _orderInfo;
  }

  @NotNull
  @SuppressWarnings({"MagicCharacter"})
  private static Wstype_TEOrderStatus getOrderStatus(@NotNull String inValue) {
    // An unknown name is rethrown with a message listing every allowed status joined by commas,
    // and the original exception is dropped.
    try {
      return Wstype_TEOrderStatus.fromString(inValue);
    } catch (IllegalArgumentException ignored) {
      throw new IllegalArgumentException(String.format("Unknown Order Status '%s'. (%s)",
                                                       inValue,
                                                       StringUtils.join(Ecn4Util.getEnumValues(Wstype_TEOrderStatus.class),
                                                                        ',')));
    }
  }

  /**
   * All five fields are final and set only in the constructor, so execute sends the same values
   * each time it runs.
   */
  @NotNull
  private final Wstype_TEOrderStatus _onOrderStatus;
  @NotNull
  private final Wstype_TEOrderStatus _nextOrderStatus;
  @Nullable
  private final String _containerPosition;
  @Nullable
  private final int _orderCode;
  @Nullable
  private final String _orderInfo;
}
