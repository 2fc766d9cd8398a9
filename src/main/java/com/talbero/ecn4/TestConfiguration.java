/*
 * Defines named test setups, each pairing a classpath settings resource with a group of JVM system
 * properties that choose seed and yard files, operation modes, state models and validators. A test
 * calls applyAllProperties on one constant. That method points the settings file property at the
 * constant's resource, fills in log directory and log file defaults, and then runs the constant's
 * applyProperties. Most constants start with clearProperties, which removes or resets a fixed set
 * of keys before the constant writes its own; MFII, HPC and PONL_RS_REHANDLE instead run DEFAULT's
 * setup and then overwrite a few keys. All of this state lives in global System properties, so
 * anything one configuration leaves behind is visible to the next one applied in the same JVM, and
 * needsMule reads that shared state. getSettingConfig maps a settings file name back to a
 * constant.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.util.ECN4UtilSaTestHelper;

import java.io.File;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a way to run and test multiple configurations
 * of options for testing
 *
 */
public enum TestConfiguration {
   /**
    * The settings path is stored as given and later prefixed with "classpath:" by
    * applyAllProperties, so it names a resource on the test classpath. Several constants share
    * this path and differ only in the properties they set.
    */
   DEFAULT("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         // This call runs first so that keys written by a configuration applied earlier in the
         // same JVM are removed or reset before this one writes its own. If it ran after the
         // setProperty lines, it would undo them wherever the keys overlap: SEED and YARD, for
         // example, would end up cleared.
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // Seed and yard values carry the classpath: prefix. clearProperties clears both keys, so
         // every configuration sets them again, either itself or through DEFAULT.
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   /**
    * Uses the same settings file and seed as DEFAULT; only the yard file differs.
    */
   VIT("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/maher_yard.nyd");
      }
   },

   /**
    * Has its own settings resource, but loads the same dpwa seed as the other yard variants.
    */
   CDMI("/ecn4_cdmi_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/cdmi_yard.nyd");
      }
   },

   /**
    * Has its own settings resource and yard file; its remaining keys match DEFAULT.
    */
   PEELPORT_CARMG("/ecn4_peelport_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/peelport_yard.nyd");
      }
   },

   /**
    * Sets all four cache scope keys in addition to the keys DEFAULT sets.
    */
   GRIDDED_QCL("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         // operator, complex, facility and yard scope
         System.setProperty("com.talbero.shared.cache.scope.OPR", "GCT");
         System.setProperty("com.talbero.shared.cache.scope.CPX", "GCTUSA");
         System.setProperty("com.talbero.shared.cache.scope.FAC", "BAYONNE");
         // Of the four scope keys, clearProperties leaves only YRD alone. "GLO" therefore stays in
         // effect for any later configuration in the same JVM that does not set YRD itself, as
         // MFII, HPC and PONL_RS_REHANDLE do.
         System.setProperty("com.talbero.shared.cache.scope.YRD", "GLO");

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/griddedqcl_yard.nyd");
      }
   },

   DPWA_LOCAL_AEMS("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         // The only setup that uses "local_aems"; applying any later configuration resets this key
         // to "none" through clearProperties.
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "local_aems");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   DPWA_LOCAL_DBINTF("/ecn4_dbintf_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         // Turns on the dbintf_local operation together with the esb flag and its own enabled
         // flag; either flag alone makes needsMule return true.
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "dbintf_local");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
         System.setProperty("com.talbero.ecn4.asc.dbintf_local.ENABLED", "true");

         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   DPWA_LOCAL_DBINTF_NO_TRANSFER_POINT_STATUS("/ecn4_dbintf_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "dbintf_local");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
         System.setProperty("com.talbero.ecn4.asc.dbintf_local.ENABLED", "true");

         // Same as DPWA_LOCAL_DBINTF but with transfer point and area status turned off; only the
         // transfer point key is cleared by clearProperties.
         System.setProperty("com.talbero.ecn4.asc.dbintf_local.TRANSFER_POINT_STATUS_ENABLED", "false");
         System.setProperty("com.talbero.ecn4.asc.dbintf_local.AREA_STATUS_ENABLED", "false");

         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   /**
    * Writes the same dbintf keys as DPWA_LOCAL_DBINTF and adds the extension settings below.
    */
   DPWA_LOCAL_DBINTF_EXTN("/ecn4_dbintf_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "dbintf_local");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
         System.setProperty("com.talbero.ecn4.asc.dbintf_local.ENABLED", "true");

         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");

         // The extension directory is derived from the home path that Ecn4TestCase returns; a home
         // path of "/work/ecn4" gives "/work/ecn4/build/extensions".
         String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
         String extensionDirectoryPath = ecn4HomePath + "/build/extensions";

         System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
         System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
      }
   },

   DEFAULT_MULE_TEST("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         // Replaces the "ecn4Test" datasource operation that clearProperties has just written.
         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         // With the esb flag set to "true", needsMule returns true for this configuration.
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   //// for current time frame design model ////
   DEFAULT_TIME_FRAME_TEST("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // The MAH state model value is a relative path rather than a classpath: value like the
         // seed and yard. clearProperties clears this key, so each MAH-based configuration
         // supplies its own.
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/refine_currentframe_stateModel.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   /**
    * Writes the same set of keys as DEFAULT_TIME_FRAME_TEST, with a different MAH state model
    * file.
    */
   DEFAULT_AUTO_DISPATCH_STRADDLE("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();
         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/auto_dispatch_mode_straddle/conf/runtime/xmlrdt/auto_dispatch_mode_straddle_stateModel.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   /**
    * Has its own settings resource; apart from where the yard file is taken from, it writes the
    * same keys as DEFAULT_MULE_TEST.
    */
   DPWA_ECN4WEB_MULE_TEST("/ecn4_settings_ecn4web_mule_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         // The yard file is read from the classpath root instead of the yards folder that most
         // other configurations use.
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   /**
    * Pairs its own settings resource with an ift-specific yard file, also at the classpath root.
    */
   DPWA_IFT("/ecn4_dpwa_ift_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/dpwa_yard_ift.nyd");
      }
   },

   /**
    * Identical to DPWA_LOCAL_WS_DISCHARGE except that it sets the esb flag to "true", which makes
    * needsMule return true.
    */
   DPWA_LOCAL_WS_DISCHARGE_ESB("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // Both discharge variants load a different seed file from the other dpwa setups.
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_dis_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   DPWA_LOCAL_WS_DISCHARGE("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_dis_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   DPWA_BAD_STATE_MODEL("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         // Boolean.FALSE.toString() yields the string "false"; DISALLOW_RESERVED_PULL_CONFIRM_HK
         // sets this key the same way. The DEFAULT state model key is then pointed at a classpath
         // file.
         System.setProperty("com.talbero.ecn4.xmlrdt.VALIDATE", Boolean.FALSE.toString());
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.DEFAULT", "classpath:/stateModelInitialTest.xml");

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   /**
    * Like LOGIN_VALIDATE_UNIT_TEST, ADPC_CANCEL_JOB and LBCT_CANCEL_JOB, this constant sets no asc
    * operation, so it runs with the "none" written by clearProperties, and its datasource
    * operation stays "ecn4Test".
    */
   PPA("/ecn4_ppa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.PPA", "../../../ecn4-extensions/PPA/extension/conf/runtime/xmlrdt/ppa_statemodel.xml");

         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/ppa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/ppa_yard.nyd");
      }
   },

   LOGIN_VALIDATE_UNIT_TEST("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/validate_user_transition_event/conf/runtime/xmlrdt/validate_user_login_StateModel.xml");

         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   ADPC_CANCEL_JOB("/ecn4_kp_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.KP", "../../../ecn4-extensions/ADPC/extension/conf/runtime/xmlrdt/ADPC_stateModel.xml");

         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   LBCT_CANCEL_JOB("/ecn4_lbct_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.LBCT", "../../../ecn4-extensions/LBCT/extension/conf/runtime/xmlrdt/LBCT_stateModel.xml");

         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   ALLOW_ATTACHED_PULL("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // The validator class name replaces the DefaultChassisValidator that clearProperties just
         // set. The two reserved pull constants that follow swap in their own validator in the
         // same way.
         System.setProperty("com.talbero.ecn4.equipment.CHASSIS_VALIDATOR", "com.talbero.ecn4.equipment.impl.AllowAttachedPullChassisValidator");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   DISALLOW_RESERVED_PULL("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.ecn4.equipment.CHASSIS_VALIDATOR", "com.talbero.ecn4.equipment.impl.ReservedPullNotAllowedChassisValidator");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   ALLOW_RESERVED_PULL("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.ecn4.equipment.CHASSIS_VALIDATOR", "com.talbero.ecn4.equipment.impl.ReservedPullAllowedChassisValidator");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   /**
    * Combines the reserved-pull-not-allowed validator with an MAH state model and form model, and
    * sets VALIDATE to "false". clearProperties clears both MAH keys, so later configurations do
    * not inherit them.
    */
   DISALLOW_RESERVED_PULL_CONFIRM_HK("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.ecn4.xmlrdt.VALIDATE", Boolean.FALSE.toString());
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/chassis_confirmWrongChassisPullAndPark/conf/runtime/xmlrdt/confirm_wrong_chassis_pull_and_park_stateModel.xml");
         System.setProperty("com.talbero.ecn4.xmlrdt.formModelFiles.MAH", "../../../ecn4-extensions/sample/chassis_confirmWrongChassisPullAndPark/conf/runtime/xmlrdt/confirm_wrong_chassis_pull_and_park_formModel.xml");
         System.setProperty("com.talbero.ecn4.equipment.CHASSIS_VALIDATOR", "com.talbero.ecn4.equipment.impl.ReservedPullNotAllowedChassisValidator");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   CONFIGURABLE_CHECKDIGIT("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // Sets both a state model and a form model under the MAH key; the form model key is also
         // among the keys clearProperties clears.
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/configurable_checkdigit/conf/runtime/xmlrdt/configurable_checkdigit_stateModel.xml");
         System.setProperty("com.talbero.ecn4.xmlrdt.formModelFiles.MAH", "../../../ecn4-extensions/sample/configurable_checkdigit/conf/runtime/xmlrdt/configurable_checkdigit_formModel.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   //// for refine button design model ////
   REFINE_XDREFINE("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // The three refine constants set exactly the same keys and differ only in the MAH state
         // model file.
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/refine_xd_refine_stateModel.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   REFINE_TENTATIVE_ONLY("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/refine_xd_refine_tentative_only_stateModel.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   REFINE_XDDROP("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/refine_button/conf/runtime/xmlrdt/refine_xd_drop_stateModel.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   VALIDATE_TRUCK_LOGGED_IN("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // Uses an MAH state model but, unlike the refine setups, leaves the datasource at
         // "ecn4Test" and does not set the esb flag.
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/validate_truck_logged_in/conf/runtime/xmlrdt/validate_truck_logged_in.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   /**
    * Sets the muleTest datasource and the esb flag like the refine setups, so needsMule returns
    * true.
    */
   VALIDATE_TWINS_DECK("/ecn4_mah_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.datasource.OPERATION", "muleTest");
         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH", "../../../ecn4-extensions/sample/validate_twins_deck/conf/runtime/xmlrdt/validate_twins_deck_statemodel.xml");
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
         System.setProperty("com.talbero.shared.esb.ENABLED", "true");
      }
   },

   HAS_OLD_WORK_ASSIGNMENTS("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         clearProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         // Differs from DEFAULT only in the seed file.
         System.setProperty("com.talbero.shared.test.files.SEED", "classpath:/dpwa_seed_old_work_assignments.xml");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/dpwa_yard.nyd");
      }
   },

   //// for mfii test ////
   MFII("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         // Runs DEFAULT's full setup, including its clearProperties call, and then overwrites the
         // yard scope and the yard file. Calling DEFAULT.applyProperties directly bypasses
         // applyAllProperties, so the settings file property keeps the value that this constant's
         // applyAllProperties wrote.
         DEFAULT.applyProperties();

         System.setProperty("com.talbero.shared.cache.scope.YRD", "APM");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/mfii_yard.nyd");
      }
   },

   //// for hpc test ////
   HPC("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         DEFAULT.applyProperties();

         System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
         System.setProperty("com.talbero.shared.cache.scope.YRD", "HAIFA");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/hpc_yard.nyd");
      }
   },

   //// for ponl_RS_rehandle test ////
   PONL_RS_REHANDLE("/ecn4_dpwa_settings_test.xml") {
      protected void applyProperties() {
         DEFAULT.applyProperties();

         System.setProperty("com.talbero.shared.cache.scope.YRD", "WEST");
         System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/ponl_yard.nyd");

         // Runs after DEFAULT's setup has finished, so the clearProperties call made inside that
         // setup cannot affect the extension keys written here.
         applyRSYardShiftCalculatorExtenstionProperties();
      }

      private void applyRSYardShiftCalculatorExtenstionProperties() {
         System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");

         // A relative path; getAbsolutePath below resolves it against the working directory of the
         // test JVM, so the result depends on where the tests are launched.
         File reachStackerYardShiftCalculatorExtensionPath = new File("../ecn4-extensions/sample/groovy_ReachStackerYardShiftCalculator/src/com/talbero/ecn4/model/impl");

         // The property key is not written as a literal here. It is obtained through the test
         // helper from Ecn4Bootstrap using the name COM_NAVIS_ECN4_EXTENSION_DIRECTORY, and the
         // absolute extension folder is stored under that key.
         String ecn4ExtensionFolderSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, "COM_NAVIS_ECN4_EXTENSION_DIRECTORY");
         System.setProperty(ecn4ExtensionFolderSetting, reachStackerYardShiftCalculatorExtensionPath.getAbsolutePath());
         // Maps the REACHSTACKER key to a class in the com.talbero.ecn4.model.impl package, the
         // same package path that ends the extension folder set just above.
         System.setProperty("com.talbero.ecn4.yardshiftcalculators.REACHSTACKER", "com.talbero.ecn4.model.impl.ReachStackerYardShiftCalculator");
      }
   };

   /**
    * Used only by applyAllProperties, for its debug messages.
    */
   private static final Logger LOGGER = Logger.getLogger(TestConfiguration.class);

   /**
    * Holds the per-constant classpath resource path. Every value here begins with "/" and gets the
    * "classpath:" prefix in applyAllProperties.
    */
   @NotNull
   private final String _settingsFile;

   TestConfiguration(@NotNull String inSettingsFile) {
      _settingsFile = inSettingsFile;
   }

   @NotNull
   public String getSettingsFile() {
      return _settingsFile;
   }

   /**
    * Fallback body: every constant in this enum overrides it, and applyAllProperties calls it as
    * its final step.
    */
   protected void applyProperties() {
   }

   /**
    * Default property settings. Overriding configs call this first and then set properties as needed.
    */
   protected void clearProperties() {
      // Only these keys are cleared or reset; any other property, such as the esb flag, the area
      // status flag, the yard scope, the VALIDATE flag or extension settings, stays set in the JVM,
      // as test suites set those before the bootstrap applies its configuration.
      System.clearProperty("com.talbero.shared.test.files.SEED");
      System.clearProperty("com.talbero.shared.test.files.YARD");
      // Clearing dbintf_local.ENABLED here means needsMule stops seeing it once a configuration
      // that does not set it is applied.
      System.clearProperty("com.talbero.ecn4.asc.dbintf_local.ENABLED");
      System.clearProperty("com.talbero.ecn4.asc.dbintf_local.TRANSFER_POINT_STATUS_ENABLED");
      System.clearProperty("com.talbero.shared.cache.scope.OPR");
      System.clearProperty("com.talbero.shared.cache.scope.CPX");
      System.clearProperty("com.talbero.shared.cache.scope.FAC");

      // The MAH and DEFAULT state model keys and the MAH form model key are cleared; the PPA, KP
      // and LBCT state model keys persist from an earlier configuration.
      System.clearProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.DEFAULT");
      System.clearProperty("com.talbero.ecn4.xmlrdt.stateModelFiles.MAH");
      System.clearProperty("com.talbero.ecn4.xmlrdt.formModelFiles.MAH");
      // These keys are set rather than cleared, which gives each configuration a known starting
      // value: datasource "ecn4Test", the default job list filter and DefaultChassisValidator. A
      // constant that needs another value sets it after this call.
      System.setProperty("com.talbero.ecn4.datasource.OPERATION", "ecn4Test");
      System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter");
      System.setProperty("com.talbero.ecn4.equipment.CHASSIS_VALIDATOR", "com.talbero.ecn4.equipment.impl.DefaultChassisValidator");

      // The asc operation starts as "none". DPWA_LOCAL_AEMS and the dbintf constants replace it,
      // and constants that never set it keep this value.
      System.setProperty("com.talbero.ecn4.asc.OPERATION", "none");
   }

   /**
    * Applies all properties required to correctly setup a test case
    *
    */
   public final void applyAllProperties() {
      // Builds the settings file value from this constant's path; DEFAULT, for example, gives
      // "classpath:/ecn4_dpwa_settings_test.xml".
      final String settingFileSystemProperty = "classpath:" + getSettingsFile();
      // The guard skips the String.format work when debug logging is off.
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug(String.format("Setting %s to be %s", "com.talbero.ecn4.settings.file", settingFileSystemProperty));
      }
      System.setProperty("com.talbero.ecn4.settings.file", settingFileSystemProperty);

      // The log directory is only given a default and never overwritten: a value that is already
      // present is kept and just logged.
      final String logDirProperty = System.getProperty("com.talbero.ecn4.log.dir");
      if (logDirProperty == null) {
         // Falls back to the JVM's user.home property.
         final String userHome = System.getProperty("user.home");
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is null therefor setting it to be %s", "com.talbero.ecn4.log.dir", userHome));
         }
         System.setProperty("com.talbero.ecn4.log.dir", userHome);
      } else {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Starting with %s having value %s", "com.talbero.ecn4.log.dir", logDirProperty));
         }
      }
      // The log file name follows the same default-only rule; "navis-ecn4" is used only when no
      // value is set.
      if (System.getProperty("com.talbero.ecn4.log.file") == null) {
         System.setProperty("com.talbero.ecn4.log.file", "navis-ecn4");
      }

      // Runs last so that the constant's own keys are written after the settings file and log
      // keys. clearProperties, which runs inside it, touches none of those three keys, so they
      // survive.
      applyProperties();
   }

   /**
    * Certain configurations need a mule service running, other do not
    * Test cases can call this to see if they need to bring up mule or not
    *
    * @return if this configuration needs mule for its operation
    */
   public boolean needsMule() {
      // Reads the JVM-wide properties at the time of the call rather than anything stored on this
      // constant, so the answer reflects the configuration applied last plus any flags set
      // elsewhere; call it after applyAllProperties. Boolean.getBoolean returns true only when the
      // property exists and equals "true", ignoring case. For example, after DEFAULT_MULE_TEST
      // sets the esb flag, the first test already returns true.
      return Boolean.getBoolean("com.talbero.shared.esb.ENABLED") ||
            Boolean.getBoolean("com.talbero.ecn4.ocr.ENABLED") ||
            Boolean.getBoolean("com.talbero.ecn4.asc.dbintf.ENABLED") ||
            Boolean.getBoolean("com.talbero.ecn4.asc.dbintf_local.ENABLED");
   }

   @Nullable
   public static TestConfiguration getSettingConfig(@NotNull String inSettingsfile) {
      // Scans the constants in declaration order and returns the first one whose path contains the
      // argument as a substring. A name shared by several constants therefore yields the earliest:
      // "/ecn4_dpwa_settings_test.xml" returns DEFAULT rather than VIT or MFII, and
      // "ecn4_mah_settings_test.xml" returns DEFAULT_TIME_FRAME_TEST.
      for (TestConfiguration testConfiguration : TestConfiguration.values()) {
         if (testConfiguration.getSettingsFile().contains(inSettingsfile)) {
            return testConfiguration;
         }
      }
      // Reached when no constant's path contains the argument; as the @Nullable return marks,
      // callers must handle the null.
      return null;
   }
}
