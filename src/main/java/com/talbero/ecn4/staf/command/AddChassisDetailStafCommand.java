/*
 * Stores an XML chassis description in the chassis map of the local ASC service, under a key built
 * from up to three identifiers. createCommand checks the parameter count and turns blank
 * identifiers into null. The constructor joins the remaining identifiers into the key and rejects
 * the command if none is left. execute validates the payload against the chassis schema and then
 * reports whether the entry was added or replaced.
 */
package com.talbero.ecn4.staf.command;

import com.google.common.base.Joiner;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.LocalAscService;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AddChassisDetailStafCommand implements IStafCommand {
  @NotNull
  private final String _key;

  @NotNull
  private final String _xmlPayload;

  /**
   * This is the service's own map, not a copy, so execute changes the service's chassis data.
   */
  @NotNull
  private Map<String, String> _chassisMap;

  private static final String CHASSIS_XSD = "classpath:/ChassisProfile.xsd";

  /**
   * @param inParameters is a command string, input by the user when running the command in STAF AutoTest, delimited by commas.
   * Expected is (TRANSGKEY,CHASSISID,CHASSISID2,XML_PAYLOAD).
   * TRANSGKEY, CHASSISID and/or CHASSISID2 can be left blank e.g.. (TRANSGKEY,,,XML_PAYLOAD),
   * at least one of three is mandatory.
   * An example of a valid command
   * AddChassisDetails(4711,"","","<chassisDetails><chassis heightUnit='MM' height='1111' lengthUnit='MM' length='1111' id='RINK'/></chassisDetails>")
   *
   */
  public static AddChassisDetailStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inEcn4Context) {
    // Only the first four parameters are used; any more are ignored.
    if (inParameters.size() < 4) {
      throw new IllegalArgumentException("Incorrect number of arguments. Syntax is:\r\n" +
        "AddChassisDetails('TRANSGKEY','CHASSISID','CHASSISID2','XML_PAYLOAD')");
    }

    AddChassisDetailStafCommand command =
      new AddChassisDetailStafCommand(isValid(inParameters.get(0)), isValid(inParameters.get(1)), isValid(inParameters.get(2)), inParameters.get(3), inEcn4Context);

    return command;
  }

  /**
   * Blank or null text becomes null, so the joiner leaves that identifier out of the key.
   */
  @Nullable
  private static String isValid(@Nullable String inParam) {
    return StringUtils.isNotBlank(inParam) ? inParam : null;
  }

  private AddChassisDetailStafCommand(@Nullable String inTranGkey, @Nullable String inChassisId, @Nullable String inChassis2Id,
                                      @NotNull String inXmlPayload, @NotNull IEcn4Context inContext) {
    // ("4711", null, null) gives "4711", and (null, "ACHU1806328", null) gives "ACHU1806328".
    _key = Joiner.on(",").skipNulls().join(inTranGkey, inChassisId, inChassis2Id);
    if (StringUtils.isEmpty(_key)) {
      throw new IllegalArgumentException("At least one of tranGkey, chassisId or chassis2Id is required");
    }

    _xmlPayload = inXmlPayload;
    // Throws ClassCastException if the context's ASC service is not a LocalAscService.
    LocalAscService localAscService = (LocalAscService) inContext.getAscService();
    _chassisMap = localAscService.getChassisMap();
  }

  @Override
  public String execute() {
    // The lock is static, so validation is serialised across all instances.
    synchronized (DOCUMENT_BUILDER_FACTORY_LOCK) {
      try {
        // The parsed document is discarded; only a thrown error matters, and invalid XML skips the
        // map update.
        Ecn4XmlFactory.buildDocument(new StringReader(_xmlPayload), CHASSIS_XSD);

        String previous = _chassisMap.put(_key, _xmlPayload);
        if (previous == null) {
          return String.format("Added %s", _key);
        } else {
          return String.format("Replaced %s,\nold:%s,\nnew:%s", _key, previous, _xmlPayload);
        }
      } catch (Throwable inT) {
        String error = String.format("Problem validating xml document:%s\n%s", _xmlPayload, inT.getMessage());
        LOGGER.error(error);

        return error;
      }
    }
  }

  private static final Logger LOGGER = Logger.getLogger(AddChassisDetailStafCommand.class);
  private static final Object DOCUMENT_BUILDER_FACTORY_LOCK = new Object();
}
