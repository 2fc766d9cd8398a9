/*
 * Defines the named keys for attributes that last for a single request through the XML RDT state
 * model. They use the same commons-lang Enum registry pattern as the state-wide keys but a
 * separate per-class registry, so names such as "Context" and "UserMessage" can appear in both
 * classes without clashing.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Attributes stored in the XML RDT State. These are attributes that survive through a single request thru the XML RDT stateModelInstance.
 */

public class StateRequestAttributeKey extends org.apache.commons.lang.enums.Enum {

   /**
    * Package-private, so classes in this package can construct keys directly, but a name already
    * registered for this class makes the base constructor throw; get avoids that by reusing the
    * existing instance.
    */
   StateRequestAttributeKey(@NotNull String inName) {
      super(inName);
   }

   public static StateRequestAttributeKey get(@NotNull String inName) {
      StateRequestAttributeKey attributeKey;
      // Holding the lock across lookup and creation keeps concurrent calls for a new name from
      // registering it twice.
      synchronized (LOCK) {
         StateRequestAttributeKey id = (StateRequestAttributeKey) getEnum(StateRequestAttributeKey.class, inName);
         if (id == null) {
            id = new StateRequestAttributeKey(inName);
         }
         attributeKey = id;
      }
      return attributeKey;
   }

   /**
    * Attributes which are only valid for a single request/response.
    */

   public static final StateRequestAttributeKey ERROR = new StateRequestAttributeKey("Error");
   public static final StateRequestAttributeKey USER_MESSAGE = new StateRequestAttributeKey("UserMessage");
   public static final StateRequestAttributeKey CONTEXT = new StateRequestAttributeKey("Context");
   public static final StateRequestAttributeKey MESSAGE = new StateRequestAttributeKey("Message");
   public static final StateRequestAttributeKey REHANDLE_SLOT_NAME = new StateRequestAttributeKey("RehandleSlot");
   public static final StateRequestAttributeKey DECK_ON_DISPATCH_POS_NAME = new StateRequestAttributeKey("RefinedPlannedPos");
   public static final StateRequestAttributeKey DECK_ON_DISPATCH_POS_TWIN_NAME = new StateRequestAttributeKey("RefinedTwinPlannedPos");
   public static final StateRequestAttributeKey PAYLOAD_SUMMARY = new StateRequestAttributeKey("payloadViews");
   public static final StateRequestAttributeKey TBDUNIT_PAYLOAD_SUMMARY = new StateRequestAttributeKey("tbdUnitPayloadViews");
   public static final StateRequestAttributeKey OPTION_LIST = new StateRequestAttributeKey("optionList");
   public static final StateRequestAttributeKey PRE_EVENT_ERROR = new StateRequestAttributeKey("PreEventError");
   public static final StateRequestAttributeKey PROTECTED_BIN_TYPE = new StateRequestAttributeKey("protectedBinType");
   public static final StateRequestAttributeKey TBDUNIT_CONTAINER_MAP = new StateRequestAttributeKey("tbdUnitContainerMap");

   /**
    * A separate lock from the one in StateAttributeKey, since each class guards only its own
    * registry.
    */
   private static final Object LOCK = new Object();
}
