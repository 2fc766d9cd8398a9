/*
 * Checks that che inserts, updates and removals in the cache reach the ASC status observer. The
 * test swaps in a bootstrap whose component provider wires a MockStatusObserver, together with
 * empty order and inventory stubs, into the ASC manager. It then drives changes through a
 * MuleTestDataSource. After each change it waits briefly and asks the mock whether the che's key
 * is observed.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.esb.IAscComponentProviderBuilder;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.aems.AemsServiceBuilder;
import com.talbero.ecn4.esb.api.IAscManager;
import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IComponentProvider;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.api.IOrderProcessor;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.ecn4.esb.impl.EmptyInventorySynchronizer;
import com.talbero.ecn4.esb.impl.EmptyOrderProcessor;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;
import com.talbero.ecn4.esb.impl.MockStatusObserver;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.CacheHelper;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test (groups = "core")
public class AscObserverDomainModelListenerSaTestSuite extends Ecn4TestCase
{

  @Test (groups = "stable")
  public void testUpdatesToAscStateObserver()
  {
    // The mock observer is built with this kind, and the test che is chosen by the same kind, so
    // the two have to agree.
    final CheKind cheKindToMatch = CheKind.ASC;
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST)
    {
      @Override
      protected Ecn4Bootstrap createBootStrap()
      {
        // Overrides only the ASC service builder so that the AEMS builder uses the test component
        // provider below.
        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT_MULE_TEST)
        {
          @Override
          protected IAscServiceBuilder getAscServiceBuilder(AppSettings inAppSettings)
          {
            IAscServiceBuilder ascServiceBuilder = super.getAscServiceBuilder(inAppSettings);
            ((AemsServiceBuilder) ascServiceBuilder).setComponentProviderBuilder(getAscComponentProviderBuilder(inAppSettings));
            return ascServiceBuilder;
          }

          @NotNull
          protected IAscComponentProviderBuilder getAscComponentProviderBuilder(@NotNull AppSettings inAscOperationSettings)
          {
            return new IAscComponentProviderBuilder()
            {
              @Override
              public IComponentProvider build(IEcn4Context inContext)
              {
                return new IComponentProvider()
                {
                  @NotNull
                  @Override
                  public IStatusObserver getObserver()
                  {
                    return _mockStatusObserver;
                  }

                  @NotNull
                  @Override
                  public IInventorySynchronizer getSynchronizer()
                  {
                    return _emptyInventorySynchronizer;
                  }

                  @NotNull
                  @Override
                  public IOrderProcessor getNotifier()
                  {
                    return _emptyOrderProcessor;
                  }

                  @NotNull
                  @Override
                  public ICheOperationsFactory getCheOperationsFactory()
                  {
                    return null;
                  }

                  @Override
                  public void bind(IAscManager inAscManager)
                  {
                    // bind is where the stubs actually reach the manager. The getters above only
                    // return the same instances.
                    inAscManager.setCheOperationsFactory(new ICheOperationsFactory()
                    {
                      @Override
                      @NotNull
                      public ICheOperations create()
                      {
                        return null;
                      }
                    });
                    inAscManager.setOrderProcessor(_emptyOrderProcessor);
                    inAscManager.setStatusObserver(_mockStatusObserver);
                    inAscManager.setInventorySynchronizer(_emptyInventorySynchronizer);
                  }

                  private final EmptyOrderProcessor _emptyOrderProcessor = new EmptyOrderProcessor();
                  private final EmptyInventorySynchronizer _emptyInventorySynchronizer = new EmptyInventorySynchronizer();
                  // Each field is created once per provider, so getObserver and bind hand out the
                  // same mock observer. The isCheObserved helper depends on that.
                  private final MockStatusObserver _mockStatusObserver = new MockStatusObserver(inContext.getTaskScheduler(),
                                                                                               500,
                                                                                               cheKindToMatch);
                };
              }
            };
          }
        };
        return bootstrap;
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
      {
        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
        IEcn4Context context = inBootstrap.getContext();
        IBundle<Che> bundle = context.getBundleManager().getBundleByDomainObjectClass(Che.class);
        IDomainObjectFactory<Che> factory = bundle.getFactory();
        IDomainObjectFactory<CheECState> componentFactory = (IDomainObjectFactory<CheECState>) bundle.getComponentBundle().getFactory();
        // Takes the first che of the matching kind, so the test data needs at least one such che.
        final Long initialCheKey = DomainObjectHandlerTestUtil.getCheKeysByKind(cheKindToMatch, context).get(0);
        final Che initialChe = DomainObjectHandlerTestUtil.getDomainObjectByKey(Che.class, initialCheKey, context);
        // Both records are serialized up front so that the same objects can be removed and then
        // inserted again.
        XpsObject newCheXpsObject = factory.asXpsObject(initialChe);
        XpsObject newCheECStateXpsObject = componentFactory.asXpsObject(initialChe.getECState());
        dataSource.mockUpdate(newCheXpsObject);
        // Changes reach the observer asynchronously, so each assertion follows a short sleep.
        CacheHelper.sleep(5);
        TestCase.assertTrue(isCheObserved(initialChe.getKey(), inBootstrap));

        //remove the asc
        dataSource.mockRemove(newCheECStateXpsObject);
        // The EC state record is removed before the che record. After that the che must no longer
        // be observed.
        dataSource.mockRemove(newCheXpsObject);
        CacheHelper.sleep(5);
        TestCase.assertFalse(isCheObserved(initialChe.getKey(), inBootstrap));

        //insert the same asc
        dataSource.mockInsert(newCheXpsObject);
        // On reinsertion the che record comes first and its EC state follows, the reverse of the
        // removal order.
        dataSource.mockInsert(newCheECStateXpsObject);
        CacheHelper.sleep(5);
        TestCase.assertTrue(isCheObserved(initialChe.getKey(), inBootstrap));
      }
    };
    template.initAndExecute();
  }

  // Reads the mock through the AEMS manager, so it sees the same instance that bind installed.
  private static boolean isCheObserved(@NotNull Long inKey, @NotNull Ecn4Bootstrap inBootstrap)
  {
    AemsManager aemsManager = (AemsManager) inBootstrap.getContext().getAscService();
    MockStatusObserver ascObserver = (MockStatusObserver) aemsManager.getStatusObserver();
    boolean isObserved = ascObserver.isCheObserved(inKey);
    return isObserved;
  }

}
