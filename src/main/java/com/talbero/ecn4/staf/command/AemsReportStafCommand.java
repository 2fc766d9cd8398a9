/*
 * Answers a STAF report query about a position through the context's AEMS-backed ASC service. The
 * command holds an ASC id, an object type, an object id and a list of requested attributes.
 * execute supports only the CPOS object type: it treats the id as a position and asks the
 * inventory synchronizer which container sits there. Each requested attribute adds one name/value
 * entry to a string builder, and the trailing separator is cut before the text is returned.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.impl.AscContainer;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fields are set once in the private constructor; the attribute list is kept as passed, not
 * copied.
 */
public final class AemsReportStafCommand implements IStafCommand {
  @NotNull
  private final IEcn4Context _context;
  @NotNull
  private final CheNaturalKey _ascId;
  @NotNull
  private final ObjectType _objectType;
  @NotNull
  private final String _objectId;
  @NotNull
  private final List<ObjectType> _attributes;

  /**
   * Entry point for callers that already hold the enum values rather than raw strings.
   */
  @NotNull
  public static AemsReportStafCommand createCommand(@NotNull String inAscId,
                                                    @NotNull ObjectType inObjectType,
                                                    @NotNull String inObjectId,
                                                    @NotNull List<ObjectType> inAttributes,
                                                    @NotNull IEcn4Context inContext) {
    AemsReportStafCommand command = new AemsReportStafCommand(inContext, inAscId, inObjectType, inObjectId, inAttributes);
    return command;
  }
  /**
   * Takes AscId, ObjectType and ObjectId, then one or more attribute names. Everything from index
   * 3 on becomes the attribute list, so exactly four parameters request a single attribute.
   */
  @NotNull
  public static AemsReportStafCommand createCommand(@NotNull List<String> inParameters,
                                                @NotNull IEcn4Context inContext) {
    if (inParameters.size() < 4) {
      throw new IllegalArgumentException("Argument(s) missing. Syntax is: AscReport(AscId, ObjectType, ObjectId, { Attribute } )");
    }
    // Object type and attribute names go through the same enum, so an unknown name such as "eqid"
    // throws IllegalArgumentException while the command is built.
    AemsReportStafCommand command = new AemsReportStafCommand(inContext,
                                                           inParameters.get(0), ObjectType.valueOf(inParameters.get(1)),
                                                           inParameters.get(2), ObjectType.valueOf(inParameters.subList(3, inParameters.size())));
    return command;
  }

  private AemsReportStafCommand(@NotNull IEcn4Context inContext, @NotNull String inAscId, @NotNull ObjectType inObjectType,
                             @NotNull String inObjectId, @NotNull List<ObjectType> inAttributes) {
    _context = inContext;
    // The ASC id string is wrapped as a CheNaturalKey at construction time.
    _ascId = CheNaturalKey.get(inAscId);
    _objectType = inObjectType;
    _objectId = inObjectId;
    _attributes = inAttributes;
  }


  @Override
  @Nullable
  public String execute() {

    // EQID is accepted when parsing but rejected here as an object type; only CPOS reaches the
    // report.
    switch (_objectType) {
      case CPOS:
        return getAscReportForPosition(_objectId);
      default:
        throw new IllegalArgumentException(String.format("Object type %s is not supported", _objectType));
    }

  }

  private String getAscReportForPosition(@NotNull String inPosition) {
    final StringBuilder sb = new StringBuilder();
    // Attributes are handled in list order and may repeat; each one yields its own entry.
    for (ObjectType attribute : _attributes) {
      switch (attribute) {
        case EQID:
          // The context's ASC service must be an AemsManager, otherwise this cast throws
          // ClassCastException.
          final IInventorySynchronizer inventorySynchronizer = ((AemsManager)(_context.getAscService())).getInventorySynchronizer();
          AscContainer container;
          try {
            container = inventorySynchronizer.getContainerAtPosition(inPosition);
          } catch (Ecn4Exception ecn4e) {
            // The checked exception is wrapped because execute declares none.
            throw new RuntimeException(ecn4e);
          }
          // With no container at the position the value is null, and String.valueOf renders it as
          // the text "null", so an empty slot reports the id as "null".
          ContainerNaturalKey containerId = (container != null) ? container.getContainerId() : null;
          StafCommandUtil.appendNameAndValue(sb, attribute.name(), String.valueOf(containerId));
          break;
        default:
          // CPOS used as an attribute has no lookup and reports "UNKNOWN ATTRIBUTE".
          StafCommandUtil.appendNameAndValue(sb, attribute.name(), "UNKNOWN ATTRIBUTE");
      }
    }
    sb.setLength(sb.length() - 1);  // trim trailing separator
    return sb.toString();
  }

  @NotNull
  public CheNaturalKey getAscId() {
    return _ascId;
  }

  @NotNull
  public ObjectType getObjectType() {
    return _objectType;
  }

  @NotNull
  public String getObjectId() {
    return _objectId;
  }

  @NotNull
  public List<ObjectType> getAttributes() {
    // Returns a read-only view over the same list, so changes made through the original list still
    // show.
    return Collections.unmodifiableList(_attributes);
  }

  public enum ObjectType {
    EQID, CPOS;

    /**
     * Converts each name with the single-name valueOf, keeping order and duplicates.
     */
    public static List<ObjectType> valueOf(final List<String> inParameters) {
      final List<ObjectType> result = new ArrayList<ObjectType>(inParameters.size());
      for (String parameter : inParameters) {
        result.add(valueOf(parameter));
      }
      return result;
    }
  }
}
