/*
 * Runs a DomainObjectFactoryInitializer, built on the given context, over exactly two domain
 * classes: WorkAssignment, then EcEvent. The other bundled classes are not passed to it here.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkAssignment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Ecn4DomainObjectFactoryInitializerHelper {
  private Ecn4DomainObjectFactoryInitializerHelper() {
  }

  public static void initialize(@NotNull IEcn4Context inContext) {

    // The list order is the order handed to initialize.
    List<Class<? extends IDomainObject>> domainObjectClasses = new ArrayList<Class<? extends IDomainObject>>();
    domainObjectClasses.add(WorkAssignment.class);
    domainObjectClasses.add(EcEvent.class);

    DomainObjectFactoryInitializer domainObjectInitializer = new DomainObjectFactoryInitializer(inContext);
    domainObjectInitializer.initialize(domainObjectClasses);
  }
}
