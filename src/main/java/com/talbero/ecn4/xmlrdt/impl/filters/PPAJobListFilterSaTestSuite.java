/*
 * Runs a TestNG scenario under the PPA test configuration, with extensions enabled and the default
 * job-list filter system property set to PPAJobListFilter. The one enabled test prepares data
 * first: it puts che RMG01 in the UNASSIGNED pool, switches the UNASSIGNED point of work to manual
 * dispatch, creates a discharge move for one container with its work execution at CARRY_READY, and
 * adds a che zone. It then makes the che an RMG, logs it in and makes it available through XML-RDT
 * messages. Finally it checks that an idle job-list request, followed by pings, reports that
 * container.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class PPAJobListFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  @Test(enabled = true)
  public void testCarryReadyJobinRMG() {
    // execute receives the bootstrap built by PPACacheTemplate.createBootStrap, whose initContext
    // sets the extension and job-list filter properties.
    CacheTemplate t = new PPACacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        doPrepareData(CHE_NATURAL_KEY, context);
        // Passing false stores the che as not twin-lift capable. The kind is RMG, and the id is
        // the same one whose data was just prepared.
        prepareRTG(context, false, CheKind.RMG, CHE_NATURAL_KEY.value());
        assertRMGjoblist(CHE_NATURAL_KEY.value(), context);
      }
    };
    t.initAndExecute();

  }

  /**
   * Prepares all the data in the order the job list depends on: pool, point-of-work dispatch mode,
   * move, move kind, priority, move stage, then che zone. Each lookup is asserted non-null so a
   * missing fixture fails here rather than in the later job-list assertion.
   */
  private void doPrepareData(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
    assertNotNull(pool);
    // The pool is stored by its key, not by the Pool object.
    DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

    PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
    assertNotNull(pointOfWork);
    // The dispatch mode is stored as the enum ordinal widened to long, the same encoding
    // prepareRTG uses for che kind and operating mode.
    DomainModelTestUtil.update(pointOfWork,
                               Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
//    order Eq move to RMG
    WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, RTG_TZ_LOC, WORK_INSTRUCTION_KEY_HOLDER_1, RTG_LOC, inContext);
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
    assertNotNull(workInstruction);
    // The move kind is stored as the string name of DSCH, not as an ordinal.
    DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                                                                WorkInstructionMoveKind.DSCH.toString()), inContext);

    WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
    WorkExecution wx = workInstruction.getWorkExecution();
    // The move stage is set directly on the execution object returned by getWorkExecution, not
    // through DomainModelTestUtil.update as the other fields are.
    wx.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);

    // An empty map leaves every default in place: block R2, rows 17 to 137, columns 1 to 14.
    createNewCheZone(Collections.<MetafieldId, Object>emptyMap(), inContext);

  }

  /**
   * Sets twin-lift capability through the mapper. Kind and operating mode are written straight
   * into the private fields _cheKind and _cheOperatingMode. The che is then logged in and marked
   * available, in that order, using its short name.
   */
  private void prepareRTG(@NotNull IEcn4Context inContext, boolean inIsTwinCap, @NotNull CheKind inCheKind, @NotNull String inCheId) {

    CheNaturalKey cheNaturalKey = CheNaturalKey.get(inCheId);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
    assertNotNull(che);

    DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, inIsTwinCap), inContext);
    // Both enum values are stored as ordinals cast to long to match the field encoding.
    Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

    loginEquipment(che.getShortName(), inContext);
    becomeAvailable(inContext, che.getShortName());
  }

  /**
   * Same sequence as prepareRTG but with kind STRAD and mode SELF_COMPLETE, and with no twin-lift
   * update.
   */
  private void prepareStraddle(@NotNull IEcn4Context inContext, @NotNull String inCheId) {

    CheNaturalKey cheNaturalKey = CheNaturalKey.get(inCheId);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
    assertNotNull(che);

    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

    loginEquipment(che.getShortName(), inContext);
    //bookkeeping done
    becomeAvailable(inContext, che.getShortName());
  }

  /**
   * Sends a type 2632 FORM_LOGIN message with AVAL='L' for user Test1 in pool UNASSIGNED. Only the
   * presence of a response document is asserted, not its content.
   */
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {

    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                      "  <che CHID='" + inEqid + "'>" +
                      "    <user AVAL='L' PGRM='CHE' LOGN='Test1'>" +
                      "      <pool name='UNASSIGNED'/>" +
                      "    </user>" +
                      "  </che>" +
                      "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Uses the same message type 2632 as login, but with formId FORM_UNAVAILABLE and AVAL='A'. Note
   * that the parameter order is context first, the reverse of loginEquipment.
   */
  private void becomeAvailable(IEcn4Context inContext, String inCheId) {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                      + "  <che CHID='" + inCheId + "'>"
                      + "    <user AVAL='A' PGRM='CHE' LOGN='Test1'>"
                      + "      <pool name='UNASSIGNED'/>"
                      + "    </user>"
                      + "  </che>"
                      + "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Sends a type 2724 FORM_IDLE request with an empty joblist element and expects a FORM_JOB_LIST
   * reply. It then sends two pings and expects a display message containing "No Error" and a
   * container element whose EQID matches the prepared container.
   */
  private void assertRMGjoblist(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
    {//idle
      String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='" + inCheID + "'>"
                        + "    <joblist/>"
                        + "  </che>"
                        + "</message>";
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      // CLIENT_PING_MSG always names RMG01, so these two checks match only when inCheID is RMG01.
      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[contains(.,'No Error')]", inContext);

      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//container[@EQID='MEDU1073642']", inContext);
    }

  }


  /**
   * This value must match the EQID checked in assertRMGjoblist.
   */
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("MEDU1073642");

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1197034208L);

  private static final String RTG_LOC = "R2133P.1";
  private static final String RTG_TZ_LOC = "R2W133";

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("RMG01");
  private static final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>" +
                                                "  <che CHID='RMG01'/>" +
                                                "</message>";


  /**
   * Builds the field map and adds a CheZone to the mapper with Updater.CACHE. Because putAll runs
   * after the defaults, any key in inValues replaces the default: for example, passing
   * SEL_LAST_ROW=50 gives selection rows 17 to 50.
   */
  public static void createNewCheZone(@NotNull Map<MetafieldId, ?> inValues, @NotNull IEcn4Context inContext) {
    // Che zone covering block R2; entries in inValues override the defaults
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    // The shared object fields are fixed, so every call uses the same G_KEY, TABLE_ID and P_KEY
    // unless inValues overrides them.
    values.put(XpsObjectSharedBizMetafield.G_KEY, (long) 1);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, (long) 39);
    values.put(XpsObjectSharedBizMetafield.P_KEY, (long) -1);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

    values.put(CheZoneBizMetafield.CHE_ID, (long) 11);
    values.put(CheZoneBizMetafield.SEL_BLOCK, "R2");
    values.put(CheZoneBizMetafield.SEL_FIRST_ROW, (long) 17);
    values.put(CheZoneBizMetafield.SEL_LAST_ROW, (long) 137);
    values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, (long) 1);
    values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, (long) 14);
    // The order range repeats the selection range, and both track bounds are 0.
    values.put(CheZoneBizMetafield.ORD_FIRST_ROW, (long) 17);
    values.put(CheZoneBizMetafield.ORD_LAST_ROW, (long) 137);
    values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, (long) 1);
    values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, (long) 14);
    values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, (long) 0);
    values.put(CheZoneBizMetafield.ORD_LAST_TRACK, (long) 0);

    values.putAll(inValues);

    DomainModelTestUtil.addToMapper(values, CheZone.class, Updater.CACHE, inContext);
  }


  /**
   * Binds each test to TestConfiguration.PPA and replaces the bootstrap so that system properties
   * are set around context initialisation.
   */
  private abstract class PPACacheTemplate extends CacheTemplate {

    public PPACacheTemplate() {
      super(TestConfiguration.PPA);
    }

    @Override
    protected Ecn4Bootstrap createBootStrap() {
      return new Ecn4TestBootstrap(getTestConfiguration()) {
        @Override
        protected void initContext() {
          // The extension directory is resolved as ecn4HomePath plus /build/extensions.
          String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
          String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
          // The extension properties are set before super.initContext and the filter property only
          // after it. Anything read from them during super.initContext therefore sees the
          // extension settings but not the filter setting.
          System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
          System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);

          super.initContext();
          System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.PPAJobListFilter");

        }
      };
    }
  }
}
