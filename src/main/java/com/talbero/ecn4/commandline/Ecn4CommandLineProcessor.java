/*
 * Reads console lines from standard input and runs them as commands until shutdown. "q" or end of
 * input asks the bootstrap to shut down. "xu" and "xr" look up a domain object inside a read
 * action, turn it into an XpsObject and hand it to the bootstrap's object data source listener as
 * an update or delete event. stop() sets a flag that the loop checks before each read. Bad
 * commands are logged and the loop continues; only an IOException ends it without requesting
 * shutdown.
 */
package com.talbero.ecn4.commandline;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.impl.DataSourceEvent;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.Ecn4Converter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.XpsObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Ecn4CommandLineProcessor implements Runnable {

  /**
   * Access to shutdown ECN4 
   */
  @NotNull
  private final Ecn4Bootstrap _bootstrap;

  /**
   * Read info from console 
   */
  private final InputStreamReader _in;

  /**
   * Indicate shutdown requested 
   */
  private boolean _stopRequested;
  
  /**
   * Create command line processor 
   */
  public Ecn4CommandLineProcessor(@NotNull final Ecn4Bootstrap inBootstrap) {
    _bootstrap = inBootstrap;
    // Closing the BufferedReader at the end of run also closes this reader and, through it,
    // System.in.
    _in = new InputStreamReader(System.in);
  }

  @Override
  public void run() {
    final BufferedReader bufferedReader = new BufferedReader(_in);
    try {
      LOGGER.info("Ecn4 ready to accept commands:");
      // The loop ends through the stop flag, through "q" or end of input, or through an
      // IOException.
      while (true) {
        if (_stopRequested) {
          LOGGER.info("Closing command line, ECN4 will be shutdown...");
          break;
        }
        // Blocks until a whole line arrives, and returns null once standard input reaches end of
        // stream, which is handled like "q".
        final String input = bufferedReader.readLine();
        // Matching is exact, so " q" or "Q" falls through to the help text.
        if (input == null || "q".equals(input)) {
          LOGGER.info("q - shutting down...");
          _bootstrap.requestShutdown();
          break;
        } else if (input.startsWith("xu ")) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(input.trim() + " - simulate XPS updates object in cache...");
          }
          try {
            simulateXpsCacheUpdate(input.trim().substring(3));
          } catch (RuntimeException e) {
            LOGGER.error("Failing to execute " + input.trim() + ": " + e, e);
          }
        } else if (input.startsWith("xr ")) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(input.trim() + " - simulate XPS removes object from cache...");
          }
          try {
            simulateXpsCacheRemove(input.trim().substring(3));
          } catch (RuntimeException e) {
            LOGGER.error("Failing to execute " + input.trim() + ": " + e, e);
          }
        } else if ("dump".equals(input)) {
          LOGGER.info("dump - dump cache content...");
          // TODO: dump content of cache to console
        } else {
          // '?', 'h' and any unknown command print the help.
          LOGGER.info("Commands are:");
          LOGGER.info("  q -> shutdown");
          LOGGER.info("  xu -> simulate XPS updates object in cache");
          LOGGER.info("  xr -> simulate XPS removes object from cache");
          LOGGER.info("  dump -> dump cache content");
          LOGGER.info("  ? -> this help");
          LOGGER.info("  h -> this help");
        }
      }

    } catch (IOException ioe) {
      // This path leaves the loop without calling requestShutdown.
      LOGGER.error("Error waiting for commandline input: " + ioe.toString(), ioe);
    } finally {
      try {
        // Runs on every exit path, including after an IOException.
        bufferedReader.close();
      } catch (IOException ioe) {
        LOGGER.error("Error closing reader: " + ioe.toString(), ioe);
      }
    }
  }

  /**
   * Convert XPS update command into action 
   * Expected command format 
   * 1.) "<xu> tableId <column> <value>"
   * 2.) "<xu> tableId <domain-key> <column> <value>"
   */
  private void simulateXpsCacheUpdate(@NotNull final String inCommand) {
    // Splits on single spaces, so doubled spaces add empty tokens and change the count. "users
    // name x" gives 3 tokens and the first form; "users 42 name x" gives 4 tokens and the keyed
    // form.
    final String[] split = inCommand.split(" ");
    if (split.length == 3 || split.length == 4) {
      final int tableId = Ecn4Converter.convertToTableId(split[0], _bootstrap.getContext().getCacheTableManager());
      final Long domainObjectKey;
      final MetafieldId fieldId;
      final Object fieldValue;

      if (split.length == 3) {
        // A null key makes the action below pick the first key the mapper returns.
        domainObjectKey = null;
        fieldId = Ecn4Converter.convertToFieldName(split[1]);
        fieldValue = Ecn4Converter.convertToValue(split[2]);
      } else {
        domainObjectKey = Ecn4Converter.convertToDomainObjectKey(split[1]);
        fieldId = Ecn4Converter.convertToFieldName(split[2]);
        fieldValue = Ecn4Converter.convertToValue(split[3]);
      }

      // Only the field id is checked; a null value is passed on and stored as the new field value.
      if (fieldId == null) {
       LOGGER.warn("Failing to update " + inCommand + ", unknown fieldId");
       return; 
      }
      
      simulateCacheUpdate(tableId, domainObjectKey, fieldId, fieldValue);

    } else {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Unsupported command format >" + inCommand + "<");
      }
    }
  }

  /**
   * Simulate update record in cache
   */
  private void simulateCacheUpdate(
      final int inTableId, 
      @Nullable final Long inDomainObjectKey,
      @NotNull final MetafieldId inFieldId,
      @Nullable final Object inFieldValue) {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("upating object in cache -> table: " + inTableId 
          + ", field: " + inFieldId + ", value: " + inFieldValue + "...");
    }
    final IEcn4Context context = _bootstrap.getContext();
    final IBundleManager bundleManager = context.getBundleManager();

    // An unknown table is only logged here, whereas the remove path throws for the same case.
    final IBundle<? extends IDomainObject> bundle = bundleManager.getBundleByTableId(inTableId);
    if (bundle == null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("cannot find a bundle for table id >" + inTableId + "<");
      }
      return;
    }

    // The lookup runs inside a read action; execute() calls run and hands back its result or
    // exception through the ActionResult.
    final AbstractAction<XpsObject> action = new AbstractReadAction<XpsObject>(context) {
      @Override
      protected void run(final ActionResult<XpsObject> inResult) {
        final IDomainObjectMapper<? extends IDomainObject> mapper = bundle.getMapper(context);
        final Long domainObjectKey;
        if (inDomainObjectKey != null) {
          domainObjectKey = inDomainObjectKey;
        } else {
          // Without an explicit key, the first key from getAllKeys is used; when the table has no
          // keys, null is passed to getByKey.
          final List<Long> keys = mapper.getAllKeys();
          domainObjectKey = !keys.isEmpty() ? keys.get(0) : null;
        }
        final IDomainObject domainObject = mapper.getByKey(domainObjectKey);
        if (domainObject == null) {
          throw new IllegalStateException("cannot find domain object for id >" 
              + domainObjectKey + "<");
        }
        final Map<MetafieldId, Object> values = domainObject.getValues();
        // The new value goes into a copy, so the map returned by getValues is left untouched.
        final Map<MetafieldId, Object> valuesCopy = new HashMap<MetafieldId, Object>(values);
        valuesCopy.put(inFieldId, inFieldValue);
        final IDomainObjectFactory<? extends IDomainObject> factory = bundle.getFactory();
        // The factory builds a fresh XpsObject from the original values plus the one replaced
        // field.
        final XpsObject xpsObject = factory.createXpsObject(valuesCopy);
        inResult.setResultValue(xpsObject);
      }
    };
    final ActionResult<XpsObject> actionResult = action.execute();
    // Exceptions raised inside the action, such as a missing object, are rethrown here on the
    // console thread; run() logs them and reads the next line.
    actionResult.throwExceptionIfExists();
    // Handed on like an update pushed by the planning server, so the domain model applies it.
    final XpsObject xpsObject = actionResult.getResultValue();
    // The event carries the new object's cache key and meta together with the object itself.
    _bootstrap.getObjectDataSourceListener().handleUpdate(
        new DataSourceEvent(EventKind.update, xpsObject.getCacheKey(), xpsObject.meta(), xpsObject));
  }
  
  /**
   * Convert XPS remove command into action 
   * Expected command format 
   * 1.) "<xr> tableId"
   * 2.) "<xr> tableId <domain-key>"
   */
  private void simulateXpsCacheRemove(@NotNull final String inCommand) {
    final String[] split = inCommand.split(" ");
    // One token names only the table, as in "users"; two add the key, as in "users 42".
    if (split.length == 1 || split.length == 2) {
      final int tableId = Ecn4Converter.convertToTableId(split[0], _bootstrap.getContext().getCacheTableManager());
      final Long domainObjectKey;

      if (split.length == 1) {
        domainObjectKey = null;
      } else {
        domainObjectKey = Ecn4Converter.convertToDomainObjectKey(split[1]);
      }
      simulateCacheRemove(tableId, domainObjectKey);
      
    } else {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Unsupported command format >" + inCommand + "<");
      }
    }
  }

  /**
   * Simulate remove record from cache
   */
  private <T extends IDomainObject> void simulateCacheRemove(
      final int inTableId, 
      @Nullable final Long inDomainObjectKey) {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("remove object from cache -> table: " + inTableId + "...");
    }
    
    final IEcn4Context context = _bootstrap.getContext();
    final IBundleManager bundleManager = context.getBundleManager();

    // The raw cast binds the bundle to the method's type T, so that the mapper and the factory
    // below agree on one domain type.
    final IBundle<T> bundle = 
        (IBundle<T>) (IBundle) bundleManager.getBundleByTableId(inTableId);
    // Unlike the update path, a missing bundle throws; run catches and logs it.
    if (bundle == null) {
      throw new IllegalStateException("cannot find a bundle for table id >" + inTableId + "<");
    }

    final AbstractAction<XpsObject> action = 
        new AbstractReadAction<XpsObject>(context) {
      @Override
      protected void run(final ActionResult<XpsObject> inResult) {
        final IDomainObjectMapper<T> mapper = bundle.getMapper(context);
        final Long domainObjectKey;
        if (inDomainObjectKey != null) {
          domainObjectKey = inDomainObjectKey;
        } else {
          final List<Long> keys = mapper.getAllKeys();
          domainObjectKey = !keys.isEmpty() ? keys.get(0) : null;
        }
        final T domainObject = mapper.getByKey(domainObjectKey);
        if (domainObject == null) {
          throw new IllegalStateException("cannot find domain object for id >" 
              + domainObjectKey + "<");
        }
        final IDomainObjectFactory<T> factory = bundle.getFactory();
        // The existing object is converted unchanged; only its cache key and meta are used
        // afterwards.
        final XpsObject xpsObject = factory.asXpsObject(domainObject);
        inResult.setResultValue(xpsObject);
      }
    };
    final ActionResult<XpsObject> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    // The delete event below uses this object's key and meta but passes null as its payload.
    final XpsObject xpsObject = actionResult.getResultValue();
    // Handed on like a removal pushed by the planning server, so the domain model drops the object.
    _bootstrap.getObjectDataSourceListener().handleDelete(
        new DataSourceEvent(EventKind.delete, xpsObject.getCacheKey(), xpsObject.meta(), null));
  }

  /**
   * Display content of cache to console
   */
  private void dumpCacheToConsole(@NotNull final Map<String, XpsObject> inObjCache) {
    // Logs the entry count, then each key and value with a running index.
    final Collection<Map.Entry<String, XpsObject>> entries = inObjCache.entrySet();
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Number of OBJ cache entries: " + entries.size());
    }

    int i = 0;
    for (final Map.Entry<?, XpsObject> entry : entries) {
      if (LOGGER.isInfoEnabled()) {
        // The index is incremented only when info logging is on, since it sits inside the check.
        LOGGER.info("entry #" + i++ + " key='" + entry.getKey() + "', value='" + entry.getValue() + '\'');
      }
    }
  }

  /**
   * Request shutdown command line processor 
   */
  public void stop() {
    // Takes effect only before the next read, and leaving the loop this way does not call
    // requestShutdown.
    _stopRequested = true;
  }

  /* -------------------------------
   * Log4j
   * ------------------------------ */

  private static final Logger LOGGER = Logger.getLogger(Ecn4CommandLineProcessor.class);
}
