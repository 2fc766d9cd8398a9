/*
 * Checks the manager built by Ecn4BundleManagerFactory.create(). It checks that the manager holds
 * as many bundles as getTableIdOfManagedObjects returns ids, that each id resolves to a bundle,
 * and that the Container and Che bundles have the ContainerPosition and CheECState bundles as
 * their components.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class Ecn4BundleManagerFactorySaTestSuite extends Ecn4TestCase {

  public Ecn4BundleManagerFactorySaTestSuite() {
  }

  @Test
  public void testBundleList() {
    IBundleManager bundleManager = Ecn4BundleManagerFactory.create();
    List<IBundle<? extends IDomainObject>> list = bundleManager.getAllBundles();
    int[] managedObjects = Ecn4BundleManagerFactory.getTableIdOfManagedObjects();
    // Only the counts and the per-id lookups are checked; the order of ids and bundles is not
    // compared.
    assertEquals(list.size(), managedObjects.length);

    for (int tableId : managedObjects) {
      assertNotNull(bundleManager.getBundleByTableId(tableId));
    }
  }

  @Test
  public void testComponentBundle() {
    IBundleManager factory = Ecn4BundleManagerFactory.create();

    assertComponentBundle(Container.class, ContainerPosition.class, factory);
    assertComponentBundle(Che.class, CheECState.class, factory);
    assertComponentBundle(Container.class, ContainerPosition.class, factory);
  }

  private void assertComponentBundle(@NotNull Class<? extends IDomainObject> inParent,
                                     @NotNull Class<? extends IDomainObject> inComponent,
                                     @NotNull IBundleManager inFactory) {
    IBundle<? extends IDomainObject> parentBundle = inFactory.getBundleByDomainObjectClass(inParent);
    IBundle<? extends IDomainObject> componentBundle = inFactory.getBundleByDomainObjectClass(inComponent);

    assertNotNull(parentBundle);
    assertNotNull(parentBundle.getComponentBundle());
    // assertSame compares identity, so the parent must hold the very bundle instance the manager
    // returns for the component class, not an equal one. The assertNotNull on the line before
    // makes a null component fail with its own message before this comparison.
    assertSame(componentBundle, parentBundle.getComponentBundle());
  }
}
