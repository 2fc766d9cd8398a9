/*
 * Checks, for every bundle the context knows, that each stored domain object survives round trips
 * between domain object, xps object, bento node and xml without changing its metafield values.
 * Each test wraps its work in a CacheTemplate whose execute receives the bootstrap, and inside it
 * runs an AbstractReadAction. That action walks all bundles, takes each bundle's factory and
 * mapper, loads every key, converts the object and compares the value maps with
 * assertEqualMetafieldMaps, skipping the fields from creatListOfIgnoredFields. After execute
 * returns, the action's result is checked with throwExceptionIfExists, and the whole template is
 * started by initAndExecute.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoInstant;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.xpscache.IBentoConverter;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This class is responsible for testing domain object factories.
 */
@Test(
        groups = {"core"}
)
public class DomainObjectFactorySaTestSuite extends Ecn4TestCase
{
  /**
   * Tests the functionality to convert between a domain object and its corresponding xps object
   * representation.
   */
  @Test(
          groups = {"stable"}
  )
  public void testConvertBetweenDomainObjectAndXpsObject()
  {
    // Nothing runs when the template is built; its execute body is started by the initAndExecute
    // call at the end of the test.
    CacheTemplate template = new CacheTemplate()
    {
      @Override
      @SuppressWarnings("unchecked")
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
      {
        // The mapper lookups and conversions all happen inside this read action's run method, with
        // the bootstrap's context passed in.
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
        {
          @Override
          protected void run(ActionResult<Void> inResult)
          {
            IEcn4Context context = inBootstrap.getContext();

            // The ignored fields are built once per test and handed to every comparison in all
            // bundles.
            MetafieldIdList ignoreSyntheticFields = creatListOfIgnoredFields();

            for (IBundle<? extends IDomainObject> bundle : context.getBundleManager().getAllBundles())
            {
              // Bundles come back with a wildcard domain type, so factory and mapper are cast to
              // IDomainObject to let the same object be passed back into the factory; this is why
              // the method suppresses unchecked warnings.
              IDomainObjectFactory<IDomainObject> factory = (IDomainObjectFactory<IDomainObject>)bundle.getFactory();
              IDomainObjectMapper<IDomainObject> mapper = (IDomainObjectMapper<IDomainObject>)bundle.getMapper(context);

              // The table name is not used in any conversion; it is only passed with each
              // comparison alongside the maps.
              String tableName = XpsDbManagerId.getTableName(bundle.getTableId());

              // A bundle whose mapper returns no keys makes no assertions at all.
              List<Long> keys = mapper.getAllKeys();
              for (Long key : keys)
              {
                IDomainObject domainObject = mapper.getByKey(key);
                // Test single conversion from domain object to xps object and back the other way
                // around.
                XpsObject xpsObject = factory.asXpsObject(domainObject);
                // The task queue given to createDomainObject is processed before the clone's
                // values are read and compared.
                ITaskQueue tasks = new TaskQueue(context);
                IDomainObject domainObjectClone = factory.createDomainObject(xpsObject, tasks);
                tasks.process();

                Map<MetafieldId, Object> values = domainObject.getValues();
                Map<MetafieldId, Object> valuesClone = domainObjectClone.getValues();
                assertEqualMetafieldMaps(tableName, values, valuesClone, ignoreSyntheticFields);

                // Test full cycle from domain object to xps object, setting of values,
                // re-conversion back to a domain object and then finally retrieving the values
                XpsObject xpsObjectClone = factory.createXpsObject(valuesClone);
                // This second clone is built from values rather than from the original xps object,
                // and its fresh task queue is never processed before its values are compared.
                IDomainObject domainObjectClone2 = factory.createDomainObject(xpsObjectClone, new TaskQueue(context));

                Map<MetafieldId, Object> valuesClone2 = domainObjectClone2.getValues();
                assertEqualMetafieldMaps(tableName, values, valuesClone2, ignoreSyntheticFields);

                // Test direct xps object to values conversion
                Map<MetafieldId, Object> valuesFromXpsObject = factory.createValues(xpsObject);
                // The values read straight from the xps object are also compared against the
                // original object's values.
                assertEqualMetafieldMaps(tableName, values, valuesFromXpsObject, ignoreSyntheticFields);
              }
            }
          }
        };

        // The action's result is checked with throwExceptionIfExists right after it runs, before
        // the template returns.
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };

    template.initAndExecute();
  }


  /**
   * Tests the functionality to convert between a domain object and a bento node, that represents
   * the domain object.
   */
  @Test
  public void testConvertBetweenDomainObjectAndBentoNode()
  {
    CacheTemplate template = new CacheTemplate()
    {
      @Override
      @SuppressWarnings("unchecked")
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
      {
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
        {
          @Override
          protected void run(ActionResult<Void> inResult)
          {
            IEcn4Context context = inBootstrap.getContext();

            MetafieldIdList ignoreSyntheticFields = creatListOfIgnoredFields();

            for (IBundle<? extends IDomainObject> bundle : context.getBundleManager().getAllBundles())
            {
              IDomainObjectFactory<IDomainObject> factory = (IDomainObjectFactory<IDomainObject>)bundle.getFactory();
              IDomainObjectMapper<IDomainObject> mapper = (IDomainObjectMapper<IDomainObject>)bundle.getMapper(context);

              IBentoConverter converter = bundle.getConverter();

              String tableName = XpsDbManagerId.getTableName(bundle.getTableId());

              List<Long> keys = mapper.getAllKeys();
              for (Long key : keys)
              {
                IDomainObject domainObject = mapper.getByKey(key);
                // The values are read from the original object before any conversion, so they act
                // as the expected side of the comparison.
                Map<MetafieldId, Object> values = domainObject.getValues();

                XpsObject xpsObject = factory.asXpsObject(domainObject);

                // The xps object goes out to a bento node and back through the bundle's own
                // converter, without any xml step.
                BentoNode bentoNode = converter.toBento(xpsObject);

                XpsObject convertedXpsObject = converter.toXpsObject(bentoNode);

                Map<MetafieldId, Object> valuesFromXpsObject = factory.createValues(convertedXpsObject);
                assertEqualMetafieldMaps(tableName, values, valuesFromXpsObject, ignoreSyntheticFields);
              }
            }
          }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };

    template.initAndExecute();
  }


  /**
   * Test case for converting between a domain object and xml.
   *
   * The domain object is converted to a bento node, serialized to an xml element and read back.
   * Date values of the original domain object are reduced to the bento text range before
   * comparison.
   */
  @Test
  public void testConvertBetweenDomainObjectAndXml()
  {
    CacheTemplate template = new CacheTemplate()
    {
      @Override
      @SuppressWarnings("unchecked")
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
      {
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
        {
          @Override
          protected void run(ActionResult<Void> inResult)
          {
            IEcn4Context context = inBootstrap.getContext();

            MetafieldIdList ignoreSyntheticFields = creatListOfIgnoredFields();

            for (IBundle<? extends IDomainObject> bundle : context.getBundleManager().getAllBundles())
            {
              IDomainObjectFactory<IDomainObject> factory = (IDomainObjectFactory<IDomainObject>)bundle.getFactory();
              IDomainObjectMapper<IDomainObject> mapper = (IDomainObjectMapper<IDomainObject>)bundle.getMapper(context);

              IBentoConverter converter = bundle.getConverter();

              String tableName = XpsDbManagerId.getTableName(bundle.getTableId());

              List<Long> keys = mapper.getAllKeys();
              for (Long key : keys)
              {
                IDomainObject domainObject = mapper.getByKey(key);
                // Unlike the other two tests, the expected values pass through convert first, so
                // Date values are reduced to the bento text range before they are compared with
                // values that went through xml.
                Map<MetafieldId, Object> values = convert(domainObject.getValues());

                XpsObject xpsObject = factory.asXpsObject(domainObject);

                BentoNode bentoNode = converter.toBento(xpsObject);

                // The bento node is written to a JDOM element and a new node is built from it, so
                // the check covers xml serialization as well as bento conversion.
                Element xmlFormat = bentoNode.toXmlElement();
                BentoNode convertedBentoNode = BentoNode.createFromElement(xmlFormat);

                XpsObject convertedXpsObject = converter.toXpsObject(convertedBentoNode);

                Map<MetafieldId, Object> valuesFromXpsObject = factory.createValues(convertedXpsObject);
                assertEqualMetafieldMaps(tableName, values, valuesFromXpsObject, ignoreSyntheticFields);
              }
            }
          }


          // Builds a new map of the same size with the same keys; each Date value is replaced by a
          // new Date whose time has gone through BentoInstant.convertToTextRange, and all other
          // values are copied as they are.
          private Map<MetafieldId, Object> convert(final Map<MetafieldId, Object> inMap)
          {
            Map<MetafieldId, Object> outMap = new HashMap<>(inMap.size());
            for (Map.Entry<MetafieldId, Object> es : inMap.entrySet())
            {
              if (es.getValue() instanceof Date)
              {
                // A new Date is created instead of changing the existing one, so the object held
                // in the domain object's value map is left as it was.
                outMap.put(es.getKey(), new Date(BentoInstant.convertToTextRange(((Date)es.getValue()).getTime())));
              }
              else
              {
                // Values that are not Dates, null among them, are copied unchanged.
                outMap.put(es.getKey(), es.getValue());
              }
            }

            return outMap;
          }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };

    template.initAndExecute();
  }
}
