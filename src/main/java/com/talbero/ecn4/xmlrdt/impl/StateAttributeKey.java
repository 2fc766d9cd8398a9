/*
 * Defines the named keys for attributes kept in the XML RDT state across a whole state model run.
 * The keys are built on the commons-lang Enum base class, which registers each instance under its
 * name, one registry per class. The constants below are created once, when the class is
 * initialized. get returns the registered key for a name, or creates and registers a new one when
 * none exists, so asking twice for the same name returns the same instance.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Attributes stored in the XML RDT State. These are attributes that survive through the entire XML RDT stateModelInstance.
 */

public class StateAttributeKey extends org.apache.commons.lang.enums.Enum {
   /**
    * The base constructor registers the name in this class's commons-lang registry and throws
    * IllegalArgumentException if the name is already taken, so keys beyond the constants must be
    * obtained through get.
    */
   private StateAttributeKey(@NotNull String inName) {
      super(inName);
   }

   /**
    * Looks the name up among the registered keys. For example, get("JobList") returns JOB_LIST
    * itself, while an unknown name such as "Foo" creates and registers a new key that later calls
    * return.
    */
   public static StateAttributeKey get(@NotNull String inName) {
      StateAttributeKey attributeKey;
      // Lookup and creation happen under one lock, so two threads asking for the same new name
      // cannot both construct it, which would make the second constructor throw on the duplicate.
      synchronized (LOCK) {
         StateAttributeKey id = (StateAttributeKey) getEnum(StateAttributeKey.class, inName);
         if (id == null) {
            id = new StateAttributeKey(inName);
         }
         attributeKey = id;
      }
      return attributeKey;
   }

   /**
    * Attributes which survive across all XML RDT sessions.
    */

   public static final StateAttributeKey ECN4_CONTEXT = new StateAttributeKey("Context");
   /**
    * Shares the name "UserMessage" with a StateRequestAttributeKey constant; the registry is kept
    * per class, so the two coexist as distinct keys.
    */
   public static final StateAttributeKey STATE_USER_MESSAGE = new StateAttributeKey("UserMessage");
   public static final StateAttributeKey CHE_MESSAGE = new StateAttributeKey("CheMessage");
   public static final StateAttributeKey JOB_LIST = new StateAttributeKey("JobList");
   public static final StateAttributeKey JOB_LIST_MODE = new StateAttributeKey("JobListMode");
   public static final StateAttributeKey LAST_RESPONSE = new StateAttributeKey("LastResponse");
   public static final StateAttributeKey LAST_RESPONSE_TIME = new StateAttributeKey("LastResponseTime");
   public static final StateAttributeKey LAST_JOB_STEP_STATE_TRANSITION_TIME = new StateAttributeKey("LastJobStepStateTransitionTime");

   /**
    * Lookups through get use the string name, here "badInventoryContainerKeys", not the field
    * name.
    */
   public static final StateAttributeKey BAD_INVENTORY_CONTAINER_IDS = new StateAttributeKey("badInventoryContainerKeys");


   /**
    * Attributes which must reflect the currently logged in user.
    */
   public static final StateAttributeKey CHE_ID = new StateAttributeKey("cheId");
   public static final StateAttributeKey CONTAINER_MESSAGE = new StateAttributeKey("ContainerMessage");
   public static final StateAttributeKey CONTAINER_KEYS = new StateAttributeKey("ContainerKeys");
   public static final StateAttributeKey CONTAINER_WEIGHT = new StateAttributeKey("ContainerWeight");
   public static final StateAttributeKey PAYLOAD_CONTAINER_KEYS = new StateAttributeKey("payloadContainerKeys");
   public static final StateAttributeKey PAYLOAD_CONTAINERS = new StateAttributeKey("paylodContainers");
   public static final StateAttributeKey PAYLOAD_WORK_INSTRUCTION_KEYS = new StateAttributeKey("payloadWorkInstructionKeys");
   public static final StateAttributeKey JOB_LIST_FILTER_TYPE_NAME = new StateAttributeKey("jobListFilter");
   public static final StateAttributeKey JOB_LIST_FILTER_TYPE_PARAMETER = new StateAttributeKey("jobListFilterParameter");
   public static final StateAttributeKey JOB_LIST_SORT_TYPE_NAME = new StateAttributeKey("jobListSorter");
   public static final StateAttributeKey JOB_LIST_SORT_TYPE_PARAMETER = new StateAttributeKey("jobListSorterParameter");
   public static final StateAttributeKey TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY = new StateAttributeKey("workInstructionKey");
   public static final StateAttributeKey SWAP_WI_KEY_HOLDER = new StateAttributeKey("swapWorkInstructionKey");

   public static final StateAttributeKey TBD_UNIT_KEYS = new StateAttributeKey("TbdUnitKey");
   public static final StateAttributeKey ACCEPT_CONTAINER_WI_LIST = new StateAttributeKey("AcceptContainerWIList");
   public static final StateAttributeKey ACCEPT_CONTAINER_WI_LIST_MODE = new StateAttributeKey("AcceptContainerWIListMode");
   public static final StateAttributeKey ACCEPT_CONTAINER_LIST = new StateAttributeKey("AcceptContainerList");
   public static final StateAttributeKey CONTAINER_LIST = new StateAttributeKey("ContainerList");

   public static final StateAttributeKey LOCALE = new StateAttributeKey("locale");
   public static final StateAttributeKey USER_NAME = new StateAttributeKey("UserName");
   public static final StateAttributeKey STATE_SCOPE_LISTENER = new StateAttributeKey("StateScopeListeners");
   public static final StateAttributeKey REHANDLED_CONTAINER_IDS = new StateAttributeKey("rehandledContainerIdKeys");

   public static final StateAttributeKey YARD_ORIGIN_ID = new StateAttributeKey("yardOriginId");
   public static final StateAttributeKey LANE_ID = new StateAttributeKey("lane");

   public static final StateAttributeKey LAST_JOB_LIST_FILTER_TYPE_NAME = new StateAttributeKey("LastJobListFilter");
   public static final StateAttributeKey LAST_JOB_LIST_FILTER_TYPE_PARAMETER = new StateAttributeKey("LastJobListFilterParameter");
   public static final StateAttributeKey LAST_REQUEST_TIME = new StateAttributeKey("LastRequestTime");
   public static final StateAttributeKey ABANDON_WA_KEY = new StateAttributeKey("AbandonWAKey");

   /**
    * Only get uses this lock. The constants above are built through the constructor during class
    * initialization, which the JVM completes before other classes can call get, so assigning the
    * lock last does not leave get with a null lock.
    */
   private static final Object LOCK = new Object();
}
