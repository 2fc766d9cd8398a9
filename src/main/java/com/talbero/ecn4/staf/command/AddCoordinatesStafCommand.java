/*
 * Builds and runs a STAF command that records a geodetic mapping for either a yard bin or a
 * container: latitude, longitude, height, heading and optional X/Y/Z offsets. createCommand checks
 * the positional parameter list, picks one of four command types from the first parameter and
 * fills the fields. Where the syntax leaves them out, it supplies "0.0" for X/Y/Z and "false" for
 * the point-intersect flag. execute hands the stored strings to the context's geodetic messenger;
 * for the bin variants it first looks up the bin's block type inside a read action. It turns the
 * messenger's boolean, or any runtime exception, into a one-line reply string.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.rest.beans.BlockTypeEnum;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Instances are immutable. Coordinate values are kept as the caller's strings and only the
 * point-intersect flag is parsed, so no numeric validation happens here.
 */
public final class AddCoordinatesStafCommand implements IStafCommand {

  private static final Logger LOGGER = Logger.getLogger(AddCoordinatesStafCommand.class);

  @NotNull
  private final String _latitude;
  @NotNull
  private final String _longitude;
  @NotNull
  private final String _height;
  @NotNull
  private final String _heading;
  @NotNull
  private final String _xcoord;
  @NotNull
  private final String _ycoord;
  @NotNull
  private final String _zcoord;
  /**
   * True only when the parameter was "true" in any letter case, via Boolean.parseBoolean; "yes",
   * "1" or an absent parameter all give false.
   */
  private final boolean _pointIntersects;
  /**
   * Holds the second parameter, which is a bin position for the BIN types and a container id for
   * the CONTAINER types; it is echoed in every reply.
   */
  @NotNull
  private final String _data;
  @NotNull
  private final AddCoordinatesStafCommand.COMMANDTYPE _commandType;
  @NotNull
  private final IEcn4Context _context;

  /**
   * The two *_CARTESIAN types take three extra coordinate parameters after the heading, which
   * moves the optional point-intersect flag from index 6 to index 9.
   */
  public enum COMMANDTYPE {
    BIN,
    BIN_CARTESIAN,
    CONTAINER,
    CONTAINER_CARTESIAN;
  }

  /**
   * Reads positional parameters in this order: type, bin or container id, latitude, longitude,
   * height, heading, then X, Y, Z for the cartesian types, then an optional point-intersect flag.
   */
  public static AddCoordinatesStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inEcn4Context) {
    // Six parameters is the shortest valid form, a plain type without the flag; the cartesian
    // types need at least nine.
    if (inParameters.size() < 6) {
      throw new IllegalArgumentException("Argument(s) missing. Syntax is:\r\n"
                                             + "AddCoordinates(BIN,binPosition,Latitude,Longitude,Height,Heading,[PointIntersect])\r\n"
                                             + "AddCoordinates(BIN_CARTESIAN,binPosition,Latitude,Longitude,Height,Heading,XCoord,YCoord,ZCoord,[PointIntersect])\r\n"
                                             + "AddCoordinates(CONTAINER,ContainerId,Latitude,Longitude,Height,Heading,[PointIntersect])\r\n"
                                             + "AddCoordinates(CONTAINER_CARTESIAN,ContainerId,Latitude,Longitude,Height,Heading,XCoord,YCoord,ZCoord,[PointIntersect])");
    }

    // The type name must match an enum constant exactly, case included; "bin" or "POSITION" makes
    // valueOf throw IllegalArgumentException before any branch below runs.
    COMMANDTYPE commandType = getCommandType(inParameters.get(0));

    if (COMMANDTYPE.BIN.equals(commandType) || COMMANDTYPE.CONTAINER.equals(commandType)) {
      // For the plain types X, Y and Z are fixed at "0.0" and a seventh parameter, if present, is
      // the flag. For example, BIN,331A04.A,128.3342,48.1234,260,245.5,true gives point-intersect
      // true.
      return new AddCoordinatesStafCommand(commandType,
                                           inParameters.get(1),
                                           inParameters.get(2),
                                           inParameters.get(3),
                                           inParameters.get(4),
                                           inParameters.get(5),
                                           "0.0",
                                           "0.0",
                                           "0.0",
                                           inParameters.size() > 6 ? inParameters.get(6) : "false",
                                           inEcn4Context);

    } else if (COMMANDTYPE.BIN_CARTESIAN.equals(commandType) || COMMANDTYPE.CONTAINER_CARTESIAN.equals(commandType)) {
      // Cartesian types read X, Y and Z from indexes 6 to 8 and the optional flag from index 9, so
      // only a ten-element list sets the flag.
      return new AddCoordinatesStafCommand(commandType,
                                           inParameters.get(1),
                                           inParameters.get(2),
                                           inParameters.get(3),
                                           inParameters.get(4),
                                           inParameters.get(5),
                                           inParameters.get(6),
                                           inParameters.get(7),
                                           inParameters.get(8),
                                           inParameters.size() > 9 ? inParameters.get(9) : "false",
                                           inEcn4Context);
    } else {
      throw new IllegalArgumentException("Invalid Command Type. Syntax is:\r\n"
                                             + "AddCoordinates(BIN,binPosition,Latitude,Longitude,Height,Heading,[PointIntersect])\r\n"
                                             + "AddCoordinates(BIN_CARTESIAN,binPosition,Latitude,Longitude,Height,Heading,XCoord,YCoord,ZCoord,[PointIntersect])\r\n"
                                             + "AddCoordinates(CONTAINER,ContainerId,Latitude,Longitude,Height,Heading,[PointIntersect])\r\n"
                                             + "AddCoordinates(CONTAINER_CARTESIAN,ContainerId,Latitude,Longitude,Height,Heading,XCoord,YCoord,ZCoord,[PointIntersect])");
    }

  }

  /**
   * Only the flag string is converted; every other argument is stored exactly as given.
   */
  private AddCoordinatesStafCommand(@NotNull COMMANDTYPE inCommandType,
                                    @NotNull String inData,
                                    @NotNull String inLatitude,
                                    @NotNull String inLongitude,
                                    @NotNull String inHeight,
                                    @NotNull String inHeading,
                                    @NotNull String inXCoord,
                                    @NotNull String inYCoord,
                                    @NotNull String inZCoord,
                                    @NotNull String inPointIntersects,
                                    @NotNull IEcn4Context inContext) {
    _latitude = inLatitude;
    _longitude = inLongitude;
    _height = inHeight;
    _heading = inHeading;
    _xcoord = inXCoord;
    _ycoord = inYCoord;
    _zcoord = inZCoord;
    _pointIntersects = Boolean.parseBoolean(inPointIntersects);

    _data = inData;
    _commandType = inCommandType;
    _context = inContext;

  }

  /**
   * Delegates to the enum's generated valueOf, which maps the exact constant name and throws
   * IllegalArgumentException on anything else.
   */
  private static COMMANDTYPE getCommandType(@NotNull String inCommandType) {
    return COMMANDTYPE.valueOf(inCommandType);
  }

  @NotNull
  public String getLatitude() {
    return _latitude;
  }

  @NotNull
  public String getLongitude() {
    return _longitude;
  }

  @NotNull
  public String getHeight() {
    return _height;
  }

  @NotNull
  public String getHeading() {
    return _heading;
  }

  @NotNull
  public String getData() {
    return _data;
  }

  /**
   * Resolves the messenger from the context on each call, dispatches on the command type, and
   * returns either a success echo of the stored values or an error text. Runtime exceptions from
   * the mapping calls or the block-type lookup are logged and returned rather than thrown.
   */
  @Override
  public String execute() {
    boolean success;

    IGeodeticManager geodeticManager = _context.getGeodeticManager();
    IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

    try {
      switch (_commandType) {

        case BIN:
        case BIN_CARTESIAN:
          // Both bin variants go through the same call; for the plain BIN type the X, Y and Z
          // arguments are the "0.0" defaults. The block type is that of the bin's block in the yard.
          success = messenger.addBinMapping(_latitude,
                                            _longitude,
                                            _height,
                                            _heading,
                                            _xcoord,
                                            _ycoord,
                                            _zcoord,
                                            null,
                                            _data,
                                            getBlockType(),
                                            _pointIntersects);

          break;

        case CONTAINER:
        case CONTAINER_CARTESIAN:
          // Container variants convert the stored id to a ContainerNaturalKey and, unlike the bin
          // path, pass no block type.
          success = messenger.addContainerMapping(_latitude,
                                                  _longitude,
                                                  _height,
                                                  _heading,
                                                  _xcoord,
                                                  _ycoord,
                                                  _zcoord,
                                                  ContainerNaturalKey.get(_data),
                                                  _pointIntersects);

          break;

        default:
          success = false;
          break;
      }
    } catch (RuntimeException e) {

      // Logs the exception with its stack trace; the reply carries only its toString text.
      LOGGER.error(e, e);
      return "AddCoordinates Error: " + e.toString();
    }


    // The success reply omits X, Y and Z; for the BIN test input it reads "BIN
    // '331A04.A':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=true".
    // A false from the messenger yields, for example, "AddCoordinates Error : Unknown BIN
    // '331A04.A'".
    return success ? String.format("%s '%s':latitude=%s,longitude=%s,height=%s,heading=%s,pointIntersects=%s",
                                   _commandType,
                                   _data,
                                   _latitude,
                                   _longitude,
                                   _height,
                                           _heading,
                                           _pointIntersects) : String.format("AddCoordinates Error : Unknown %s '%s'", _commandType, _data);
  }

  /**
   * @return the geodetic block type of the block of the bin in the yard; the yard's block type codes follow the
   * order of BlockTypeEnum (0 unknown, 1 fork, ... 18 grid); an unknown bin gives Unknown
   */
  @NotNull
  private String getBlockType() {
    // Reads the bin's block type code through a PositionableHandler inside a read action on the
    // context, using the bin position held in _data as the key.
    AbstractAction<Integer> action = new AbstractReadAction<Integer>(_context) {
      @Override
      protected void run(ActionResult<Integer> inResult) {
        inResult.setResultValue(new PositionableHandler(_context).getBlockType(_data, _context));
      }
    };
    ActionResult<Integer> result = action.execute();
    result.throwExceptionIfExists();
    int blockType = result.getResultValue();
    // Uses the code as an ordinal into BlockTypeEnum; a code equal to or above the number of
    // constants falls back to UNKNOWN, and value() gives the string passed to the messenger.
    return (blockType < BlockTypeEnum.values().length ? BlockTypeEnum.values()[blockType] : BlockTypeEnum.UNKNOWN).value();
  }

  @NotNull
  public String getXcoord() {
    return _xcoord;
  }

  @NotNull
  public String getYcoord() {
    return _ycoord;
  }

  @NotNull
  public String getZcoord() {
    return _zcoord;
  }

  public boolean isPointIntersects() {
    return _pointIntersects;
  }

  @NotNull
  public COMMANDTYPE getCommandType() {
    return _commandType;
  }

  @NotNull
  public IEcn4Context getContext() {
    return _context;
  }
}
