/*
 * Declares the internationalized message keys used by the ECN4 administration actions: uploading a
 * yard file, uploading a settings file, saving the OBJ and MISC caches, pinging an external system
 * and dispatching a container. Each constant is built by PropertyKeyFactory.keyWithFormat from an
 * identifier string equal to the constant's own name and a default English text. The name prefix
 * groups the keys by use: FAILURE__ for error messages, LABEL__ for success texts and field
 * labels, DIALOG__ for dialog titles and MENU__ for a menu entry.
 */
package com.talbero.ecn4;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

public interface Ecn4PropertyKeys {

  /**
   * Yard file group: a load failure, a failure after the file was cached but not applied, a
   * success text and two dialog titles. The settings file group below follows the same pattern.
   */
  public static final PropertyKey FAILURE__LOAD_YARD_FILE = PropertyKeyFactory.keyWithFormat("FAILURE__LOAD_YARD_FILE",
      "Cannot load yard file.");
  public static final PropertyKey FAILURE__APPLY_LOADED_YARD_FILE = PropertyKeyFactory.keyWithFormat("FAILURE__APPLY_LOADED_YARD_FILE",
      "The new yard file has been put in the cache but did not get applied in ECN4.");
  public static final PropertyKey LABEL__LOADED_YARD_FILE_APPLIED_SUCCESSFULLY = PropertyKeyFactory.keyWithFormat("LABEL__LOADED_YARD_FILE_APPLIED_SUCCESSFULLY",
      "The new yard file has been put in the cache and applied in ECN4 successfully.");
  public static final PropertyKey DIALOG__UPLOAD_YARD_FILE = PropertyKeyFactory.keyWithFormat("DIALOG__UPLOAD_YARD_FILE",
      "Yard File Upload");
  public static final PropertyKey DIALOG__UPLOAD_YARD_FILE_SUCCESSFUL = PropertyKeyFactory.keyWithFormat("DIALOG__UPLOAD_YARD_FILE_SUCCESSFUL",
      "Yard File Upload Successful");
  /**
   * The settings group mirrors the yard file keys one for one, so a caller can pick either set by
   * file type with the same flow.
   */
  public static final PropertyKey FAILURE__LOAD_SETTINGS_FILE = PropertyKeyFactory.keyWithFormat("FAILURE__LOAD_SETTINGS_FILE",
      "Cannot load SPARCS settings file.");
  public static final PropertyKey FAILURE__APPLY_LOADED_SETTINGS_FILE = PropertyKeyFactory.keyWithFormat("FAILURE__APPLY_LOADED_SETTINGS_FILE",
      "The new SPARCS Settings file has been put in the cache but did not get applied in ECN4.");
  public static final PropertyKey LABEL__LOADED_SETTINGS_FILE_APPLIED_SUCCESSFULLY = PropertyKeyFactory.keyWithFormat("LABEL__LOADED_SETTINGS_FILE_APPLIED_SUCCESSFULLY",
      "The new SPARCS Settings file has been put in the cache and applied in ECN4 successfully.");
  public static final PropertyKey DIALOG__UPLOAD_SETTINGS_FILE = PropertyKeyFactory.keyWithFormat("DIALOG__UPLOAD_SETTINGS_FILE",
      "SPARCS Settings File Upload");
  public static final PropertyKey DIALOG__UPLOAD_SETTINGS_FILE_SUCCESSFUL = PropertyKeyFactory.keyWithFormat("DIALOG__UPLOAD_SETTINGS_FILE_SUCCESSFUL",
      "SPARCS Settings File Upload Successful");
  /**
   * The cache-saving keys have only a success label and dialog titles; no FAILURE__ key is
   * declared for saving either cache.
   */
  public static final PropertyKey LABEL__OBJ_CACHE_SAVED_SUCCESSFULLY = PropertyKeyFactory.keyWithFormat("LABEL__OBJ_CACHE_SAVED_SUCCESSFULLY",
      "The OBJ cache has been saved successfully.");
  public static final PropertyKey DIALOG__SAVE_OBJ_CACHE = PropertyKeyFactory.keyWithFormat("DIALOG__SAVE_OBJ_CACHE",
      "Save OBJ Cache");
  public static final PropertyKey DIALOG__SAVE_OBJ_CACHE_SUCCESSFUL = PropertyKeyFactory.keyWithFormat("DIALOG__SAVE_OBJ_CACHE_SUCCESSFUL",
      "Save OBJ Cache Successful");
  public static final PropertyKey LABEL__MISC_CACHE_SAVED_SUCCESSFULLY = PropertyKeyFactory.keyWithFormat("LABEL__MISC_CACHE_SAVED_SUCCESSFULLY",
      "The MISC cache has been saved successfully.");
  public static final PropertyKey DIALOG__SAVE_MISC_CACHE = PropertyKeyFactory.keyWithFormat("DIALOG__SAVE_MISC_CACHE",
      "Save MISC Cache");
  public static final PropertyKey DIALOG__SAVE_MISC_CACHE_SUCCESSFUL = PropertyKeyFactory.keyWithFormat("DIALOG__SAVE_MISC_CACHE_SUCCESSFUL",
      "Save MISC Cache Successful");
  /**
   * The ping keys give one failure text plus a success label and a success dialog title.
   */
  public static final PropertyKey FAILURE__PING_EXTERNAL_SYSTEM = PropertyKeyFactory.keyWithFormat("FAILURE__PING_EXTERNAL_SYSTEM",
      "Unable to ping external system.");
  public static final PropertyKey LABEL__PING_EXTERNAL_SYSTEM_SUCCESSFUL = PropertyKeyFactory.keyWithFormat("LABEL__PING_EXTERNAL_SYSTEM_SUCCESSFUL",
      "Pinging external system has been successful.");
  public static final PropertyKey DIALOG__PING_EXTERNAL_SYSTEM_SUCCESSFUL = PropertyKeyFactory.keyWithFormat("DIALOG__PING_EXTERNAL_SYSTEM_SUCCESSFUL",
      "Pinging System Successful.");
  /**
   * The dispatch keys cover the menu entry, the dialog title and one failure text for each way a
   * dispatch can be refused: no gKey, an unknown gKey, no next work instruction, no CHE available,
   * or an unknown CHE name.
   */
  public static final PropertyKey MENU__DISPATCH_CONTAINER = PropertyKeyFactory.keyWithFormat("MENU__DISPATCH_CONTAINER",
      "Dispatch");
  public static final PropertyKey DIALOG__DISPATCH_CONTAINER = PropertyKeyFactory.keyWithFormat("DIALOG__DISPATCH_CONTAINER",
      "Dispatch Container");
  public static final PropertyKey FAILURE__DISPATCH_NO_GKEY = PropertyKeyFactory.keyWithFormat("FAILURE__DISPATCH_NO_GKEY",
      "Cannot dispatch a container without a gKey.");
  /**
   * Keys whose names end in _0 take one argument, which fills the {0} placeholder. For example,
   * the argument 42 yields "Cannot find container with gKey >42<".
   */
  public static final PropertyKey FAILURE__DISPATCH_NO_CONTAINER_FOR_GKEY_0 = PropertyKeyFactory.keyWithFormat("FAILURE__DISPATCH_NO_CONTAINER_FOR_GKEY_0",
      "Cannot find container with gKey >{0}<");
  public static final PropertyKey FAILURE__DISPATCH_NO_NEXT_WORK_INSTRUCTION = PropertyKeyFactory.keyWithFormat("FAILURE__DISPATCH_NO_NEXT_WORK_INSTRUCTION",
      "No next work instruction available.");
  public static final PropertyKey FAILURE__DISPATCH_NO_CHES_AVAILABLE = PropertyKeyFactory.keyWithFormat("FAILURE__DISPATCH_NO_CHES_AVAILABLE",
      "No ches available for dispatching the selected container.");
  public static final PropertyKey FAILURE__DISPATCH_NO_CHE_FOR_FULLNAME_0 = PropertyKeyFactory.keyWithFormat("FAILURE__DISPATCH_NO_CHE_FOR_FULLNAME_0",
      "Cannot find che with fullname >{0}<");
  /**
   * Plain field labels for the dispatch dialog, with no arguments.
   */
  public static final PropertyKey LABEL__CONTAINER = PropertyKeyFactory.keyWithFormat("LABEL__CONTAINER",
      "Container");
  public static final PropertyKey LABEL__CHE = PropertyKeyFactory.keyWithFormat("LABEL__CHE",
      "Che");
  public static final PropertyKey LABEL__WORK_INSTRUCTION = PropertyKeyFactory.keyWithFormat("LABEL__WORK_INSTRUCTION",
      "Work Instruction");
}
