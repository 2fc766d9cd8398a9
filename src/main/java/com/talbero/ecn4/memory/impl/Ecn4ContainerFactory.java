/*
 * Extends ContainerFactory so that a container referring to a ContainerPosition key that cannot be
 * found gets a new placeholder position. The placeholder is built through the ContainerPosition
 * bundle registered in the context's bundle manager. Its factory creates the XpsObject and the
 * domain object, a TaskQueue gathers work during creation and is then processed, and the bundle's
 * mapper adds the position to the domain model.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerFactory;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Ecn4ContainerFactory extends ContainerFactory {
  @Override
  protected ContainerPosition handleMissingContainerPosition(@NotNull Container inContainer,
                                                             @NotNull Long inContainerPositionKey,
                                                             @NotNull IEcn4Context inContext) {
    IBundle<ContainerPosition> containerPositionBundle =
            inContext.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
    // Without the ContainerPosition bundle there is no factory or mapper to build and register the
    // placeholder, so this throws rather than returning null.
    if (containerPositionBundle == null) {
      throw new IllegalStateException("Required bundle missing for ContainerPosition");
    }

    LOGGER.error(String.format(
            "ContainerPosition %d not found. " +
            "Creating new ContainerPosition and adding it to domain model.", inContainerPositionKey));

    // build a placeholder position with empty location values
    IDomainObjectFactory<ContainerPosition> containerPositionFactory = containerPositionBundle.getFactory();
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    // G_KEY is set to the key that was not found, so the new position carries the key the
    // container refers to.
    values.put(XpsObjectSharedBizMetafield.G_KEY, inContainerPositionKey);
    // 100 matches the table id that Ecn4BundleManagerFactory gives the ContainerPosition bundle.
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 100L);
    values.put(XpsObjectSharedBizMetafield.P_KEY, 0L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
    // The location type is char zero and the id, slot and orientation are blank strings; P_KEY and
    // OBJECT_VERSION above are zero.
    values.put(ContainerPositionBizMetafield.LOC_TYPE, (char)0);
    values.put(ContainerPositionBizMetafield.LOC_ID, "");
    values.put(ContainerPositionBizMetafield.LOC_SLOT, "");
    values.put(ContainerPositionBizMetafield.LOC_ORIENTATION, "");

    XpsObject xpsObject = containerPositionFactory.createXpsObject(values);
    TaskQueue queue = new TaskQueue(inContext);
    ContainerPosition containerPosition = containerPositionFactory.createDomainObject(xpsObject, queue);
    // The queue is processed after the domain object is created and before the mapper add, so
    // tasks queued during creation have run by the time the position enters the domain model.
    queue.process();
    // Added with Updater.ECN4 and then returned, so the caller receives the same instance that was
    // passed to the mapper.
    containerPositionBundle.getMapper(inContext).add(containerPosition, Updater.ECN4);
    return containerPosition;
  }

  private static final Logger LOGGER = Logger.getLogger(Ecn4ContainerFactory.class);
}
