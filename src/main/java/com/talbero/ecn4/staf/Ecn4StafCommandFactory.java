/*
 * Turns a staf command string such as "Dispatch(ContainerId, CheId)" into a command object.
 * createCommand extracts the operation name and compares it against a fixed set of names. On a
 * match it extracts the parameter list and hands it, with the bootstrap's context, to that command
 * class's static factory. Unknown names fall through to the inherited factory. The TMGE commands
 * carry double-quoted SQL text that may contain commas, so they use extractQuotedParameters, which
 * splits only on commas outside quotes.
 */
package com.talbero.ecn4.staf;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.staf.command.AbstractDBStafCommand;
import com.talbero.ecn4.staf.command.AddChassisDetailStafCommand;
import com.talbero.ecn4.staf.command.AddCoordinatesStafCommand;
import com.talbero.ecn4.staf.command.AemsReportStafCommand;
import com.talbero.ecn4.staf.command.AscSynchronizeStafCommand;
import com.talbero.ecn4.staf.command.CheMessageRequestStafCommand;
import com.talbero.ecn4.staf.command.CheResetStafCommand;
import com.talbero.ecn4.staf.command.ClearCoordinatesStafCommand;
import com.talbero.ecn4.staf.command.ContainerNewStafCommand;
import com.talbero.ecn4.staf.command.ContainerReportStafCommand;
import com.talbero.ecn4.staf.command.DBReportAwaitStafCommand;
import com.talbero.ecn4.staf.command.DBReportStafCommand;
import com.talbero.ecn4.staf.command.DBUpdateStafCommand;
import com.talbero.ecn4.staf.command.DispatchStafCommand;
import com.talbero.ecn4.staf.command.OcrOperationStafCommand;
import com.talbero.ecn4.staf.command.SetStackStatusStafCommand;
import com.talbero.ecn4.staf.command.ShowCoordinatesStafCommand;
import com.talbero.ecn4.staf.command.SimulateExternalResponseStafCommand;
import com.talbero.ecn4.staf.command.XmlRdtStafCommand;
import com.talbero.ecn4.staf.command.simulated.TmgeProgressCommand;
import com.talbero.ecn4.staf.command.simulated.TmgeReportStafCommand;
import com.talbero.xpscache.staf.StafCommandFactory;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @see StafCommandFactory
 */
public class Ecn4StafCommandFactory extends StafCommandFactory {

  //------------------------------------------------------------------
  //                       CONSTANTS
  //------------------------------------------------------------------

  public static final Pattern PATTERN_QUOTED_PARAMETERS_SPLIT = Pattern.compile(",\\s?(?![^\"]+\")");

  //-------------------------------------------------------------------
  //         CONSTRUCTION
  //-------------------------------------------------------------------

  /**
   * Constructor.
   * @param inBootstrap {@link Ecn4Bootstrap}, must not be <code>null</code>.
   */
  public Ecn4StafCommandFactory(@NotNull final Ecn4Bootstrap inBootstrap) {
    // The bootstrap is kept rather than its context because createCommand reads the context on
    // every call, and ContainerNew needs the bootstrap itself.
    _bootstrap = inBootstrap;
  }

  //-------------------------------------------------------------------
  //          INTERNAL STATE
  //-------------------------------------------------------------------

  private final Ecn4Bootstrap _bootstrap;

  private DocumentBuilderFactory _chassisDocumentBuilderFactory;

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  @Override
  public IStafCommand createCommand(@NotNull String inCommandString) {

    // The context is fetched before any operation is matched, so it is read even for commands that
    // the superclass handles.
    final IEcn4Context context = _bootstrap.getContext();
    // The operation is the name before the parenthesis, for example "DBReport" for
    // "DBReport(TableName, EntityKey, { Attribute })"; a name matching no branch ends at the
    // superclass call.
    String operation = extractOperation(inCommandString);

    //ASC
    if ("AscReport".equals(operation)) {
      // The single-argument extractParameters is the inherited default used by most branches.
      List<String> parameters = extractParameters(inCommandString);
      final AemsReportStafCommand command = AemsReportStafCommand.createCommand(parameters, context);
      return command;
    } else if ("AscSynchronize".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final AscSynchronizeStafCommand command = AscSynchronizeStafCommand.createCommand(parameters, context);
      return command;
    } else if ("CheReset".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final CheResetStafCommand command = CheResetStafCommand.createCommand(parameters, context);
      return command;
    }
    //CONTAINER
    else if ("ContainerReport".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final ContainerReportStafCommand command = ContainerReportStafCommand.createCommand(parameters, context);
      return command;
    } else if ("ContainerNew".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      // ContainerNew is the only command built from the bootstrap instead of the context.
      final ContainerNewStafCommand command = ContainerNewStafCommand.createCommand(parameters, _bootstrap);
      return command;
    }
    //DB
    else if ("DBReport".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      // The result is typed as the abstract DB command base class, not as DBReportStafCommand.
      final AbstractDBStafCommand command = DBReportStafCommand.createCommand(parameters, context);
      return command;
    } else if ("DBUpdate".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final DBUpdateStafCommand command = DBUpdateStafCommand.createCommand(parameters, context);
      return command;
    } else if ("DBReportAwait".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final DBReportAwaitStafCommand command = DBReportAwaitStafCommand.createCommand(parameters, context);
      return command;
    }
    //DISPATCH
    else if ("Dispatch".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final DispatchStafCommand command = DispatchStafCommand.createCommand(parameters, context);
      return command;
    }
    //TOS
    else if ("SimulateExternalResponse".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      // The factory method can return a more specific subclass; the tests expect different
      // simulated response types depending on the second parameter.
      final SimulateExternalResponseStafCommand command = SimulateExternalResponseStafCommand.createCommand(parameters,
              context);
      return command;
    }
    //CONFIG
    else if ("SetStackStatus".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final SetStackStatusStafCommand command = SetStackStatusStafCommand.createCommand(parameters, context);
      return command;
    }
    //RDT
    else if ("XMLRDT".equals(operation)) {
      // XMLRDT is the only branch that passes false as the second argument to extractParameters.
      List<String> parameters = extractParameters(inCommandString, false);
      final XmlRdtStafCommand command = XmlRdtStafCommand.createCommand(parameters, context);
      return command;
    }
    else if ("CheMessage".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final CheMessageRequestStafCommand command = CheMessageRequestStafCommand.createCommand(parameters, context);
      return command;
    }
    // Coordinates
    else if ("AddCoordinates".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final AddCoordinatesStafCommand command = AddCoordinatesStafCommand.createCommand(parameters, context);
      return command;
    }
    else if ("AddChassisDetails".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final AddChassisDetailStafCommand command = AddChassisDetailStafCommand.createCommand(parameters, context);
      return command;
    }
    else if ("ClearCoordinates".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final ClearCoordinatesStafCommand command = ClearCoordinatesStafCommand.createCommand(parameters, context);
      return command;
    }
    // Show Coordinates
    else if ("ShowCoordinates".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final ShowCoordinatesStafCommand command = ShowCoordinatesStafCommand.createCommand(parameters, context);
      return command;
    }
    // OCR
    else if ("OcrOperation".equals(operation)) {
      List<String> parameters = extractParameters(inCommandString);
      final OcrOperationStafCommand command = OcrOperationStafCommand.createCommand(parameters, context);
      return command;
    }
    // TMGE
    else if ("TmgeProgress".equals(operation)) {
      // TMGE parameters are quoted SQL statements that contain commas, so the quote-aware splitter
      // is used here instead of extractParameters.
      List<String> parameters = extractQuotedParameters(inCommandString, true);
      // Unlike the other commands, the TMGE commands are built from the parameters alone, without
      // context or bootstrap.
      final TmgeProgressCommand dbintfProgressCommand = TmgeProgressCommand.create(parameters);
      return dbintfProgressCommand;
    }
    // TMGE
    else if ("TmgeReport".equals(operation)) {
      List<String> parameters = extractQuotedParameters(inCommandString, true);
      final TmgeReportStafCommand command = TmgeReportStafCommand.create(parameters);
      return command;
    }

    // Operations not matched above, including unknown ones, are left to the base factory.
    return super.createCommand(inCommandString);
  }

  /**
   * Returns the parameters of a command string, honouring double quotes. With inSplit false, the
   * whole parameter text becomes one element. With inSplit true, it is split into one element per
   * quoted parameter. Both results pass through the inherited unquote.
   */
  @NotNull
  public static List<String> extractQuotedParameters(@NotNull String inCommandString, boolean inSplit) {
    // PATTERN_OPERATION comes from the superclass, and its group 2 holds the text between the
    // parentheses.
    final Matcher m = PATTERN_OPERATION.matcher(inCommandString);
    // A string that does not match, or has blank parameters such as "Foo()", yields an empty list.
    if (m.matches() && StringUtils.isNotBlank(m.group(2))) {
      String parameterString = m.group(2);
      if (!inSplit)
        return Arrays.asList(unquote(parameterString));

      // The split regex matches a comma and one optional whitespace character, but only when what
      // follows is not a run of non-quote characters ending in a quote. That holds for a comma
      // between parameters and not for one inside a quoted one. For example, "a, b", "c" splits
      // into "a, b" and "c". The comma inside the first pair is followed by b" and is kept, while
      // the comma after it is followed directly by a quote and splits.
      String[] parameters = PATTERN_QUOTED_PARAMETERS_SPLIT.split(parameterString);
      return Arrays.asList(unquote(parameters));
    }
    // The list from Collections.emptyList is immutable, so callers must not add to it.
    return Collections.emptyList();
  }
}
