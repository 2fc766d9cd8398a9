package com.talbero.ecn4.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelLoader;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.ulc.server.application.util.Helper;
import com.talbero.framework.util.ValueObject;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.cache.NetworkNodeCacheManager;
import com.talbero.xpscache.util.CachePersister;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * eCN4 utility class
 */
public final class Ecn4Util {

  /**
   * Suppress the default constructor to prevent instantiation.
   */
  @SuppressWarnings({"EmptyMethod"})
  private Ecn4Util() {
  }

  /**
   * Returns null safe Date millis value i.e - never throws NPE
   *
   * @param inDate Date to work on
   * @return millis value (in Date) - null if inDate is null otherwise inDate.getTime()
   */
  @Nullable
  public static Long getMillisNullSafe(@Nullable Date inDate) {
    return (inDate != null) ? inDate.getTime() : null;
  }


  /**
   * Makes null safe date copy - never throws NPE
   *
   * @param inDate Date for which copy needs to be created
   * @return Date copy - null if inDate is null otherwise new Date cloned from inDate
   */
  @Nullable
  public static Date copyNullSafe(@Nullable Date inDate) {
    return (inDate != null) ? new Date(inDate.getTime()) : null;
  }


  /**
   * Returns a domain objects key, if inDomainObject is not null.  Returns null if inDomainObject is null.
   *
   * @param inDomainObject inDomainObject
   * @return key
   */
  @Nullable
  public static Long getKey(@Nullable IDomainObject inDomainObject) {
    return (inDomainObject != null) ? inDomainObject.getKey() : null;
  }




  /**
   * Compare objects for equality
   *
   * @param inObject1 inObject1
   * @param inObject2 inObject2
   * @return true if either object1 or object2 is null, this method will return false.
   */
  public static boolean equalsAndNotNull(@Nullable Object inObject1, @Nullable Object inObject2) {
    // A null first argument always gives false, even when both are null.
    return (inObject1 != null) ? (ObjectUtils.equals(inObject1, inObject2)) : false;
  }

  /**
   * Converts a Long to a long if the value of the Long is not null, otherwise will return the <code>inDefault</code>
   * value.
   *
   * @param inValue   inValue
   * @param inDefault inDefault
   * @return inValue if inValue != null, otherwise will retun inDefault.
   */
  public static long toPrimitive(@Nullable Long inValue, long inDefault) {
    return inValue != null ? inValue : inDefault;
  }

  /**
   * Converts a Boolean to a boolean if the value of the Boolean is not null, otherwise will return the {@code
   * false}.
   *
   * @param inValue inValue
   * @return inValue if inValue != null, otherwise will return {@code false}.
   */
  public static boolean toPrimitiveDefaultFalse(@Nullable Boolean inValue) {
    return inValue != null ? inValue : Boolean.FALSE;
  }


  /**
   * Gets a string that contains loggable string of all argumented elements.
   *
   * @param inLogableObject inLogableObject
   * @return a string that contains loggable string of the collection.
   */
  @NotNull
  public static String concatenateLogStrings(@NotNull Iterable<? extends ILogable> inLogableObject) {
    StringBuilder sb = new StringBuilder();
    for (ILogable logableObject : inLogableObject) {
      sb.append(logableObject.toLogString()).append(", ");
    }
    // The trailing ", " is removed only if something was appended; an empty input gives "". The
    // same applies to the joins below.
    if (sb.length() > 0) {
      sb.setLength(sb.length() - ", ".length());
    }

    return sb.toString();
  }




  /**
   * Gets a string that contains bin positions of all argumented elements.
   *
   * @param inYardBins inYardBins
   * @return concatenated string.
   */
  @NotNull
  public static String concatenateBinUiNames(@NotNull List<IXpsYardBin> inYardBins) {
    StringBuilder sb = new StringBuilder();
    for (IXpsYardBin yardBin : inYardBins) {
      // Positions are always rendered for 20-foot length, whatever the bin.
      sb.append(yardBin.getUiFullPosition(EquipBasicLengthEnum.BASIC20)).append(", ");
    }
    if (sb.length() > 0) {
      sb.setLength(sb.length() - ", ".length());
    }

    return sb.toString();
  }

  /**
   * Gets a string that contains natural keys of all argumented elements.
   *
   * @param inDomainObjects inDomainObjects that need to be concatenated.
   * @return a concatenated string of natural keys of inDomainObject.
   */
  @NotNull
  public static String concatenateNaturalKeys(@NotNull Iterable<? extends IDomainObject> inDomainObjects) {
    StringBuilder sb = new StringBuilder();
    for (IDomainObject domainObject : inDomainObjects) {
      sb.append(domainObject.getNaturalKey()).append(", ");
    }
    if (sb.length() > 0) {
      sb.setLength(sb.length() - ", ".length());
    }

    return sb.toString();
  }

  /**
   * Get a string that contains keys of all argumented elements
   *
   * @param inDomainObjects inDomainObjects
   * @return a concatenated string of keys of inDomainObject {@param inDomainObjects}
   */
  @NotNull
  public static String concatenateKeys(@NotNull List<? extends IKeyHolder<? extends IDomainObject>> inDomainObjects) {
    StringBuilder sb = new StringBuilder();
    for (IKeyHolder<? extends IDomainObject> domainObject : inDomainObjects) {
      sb.append(domainObject.getKey()).append(", ");
    }
    if (sb.length() > 0) {
      sb.setLength(sb.length() - ", ".length());
    }

    return sb.toString();
  }

  /**
   * Gets a string that contains keys of all argumented elements.
   *
   * @param inNaturalKeys inNaturalKeys that need to be concatenated.
   * @return a concatenated string of keys of inNaturalKeys.
   */
  @NotNull
  public static String concatenateKeys(@NotNull Iterable<? extends AbstractNaturalKey<? extends IDomainObject>> inNaturalKeys) {
    StringBuilder sb = new StringBuilder();
    for (AbstractNaturalKey<? extends IDomainObject> naturalKey : inNaturalKeys) {
      sb.append(naturalKey).append(", ");
    }
    if (sb.length() > 0) {
      sb.setLength(sb.length() - ", ".length());
    }

    return sb.toString();
  }




  /**
   * One way to map a list of domain objects to a list of natural keys.
   *
   * @param inDomainObjects inDomainObjects
   * @param <T>             T extends IDomainObject
   * @return List<AbstractNaturalKey<T>>
   */
  @NotNull
  public static <T extends IDomainObject> List<AbstractNaturalKey<T>> getNaturalKeys(@NotNull List<T> inDomainObjects) {
    List<AbstractNaturalKey<T>> naturalKeys = new ArrayList<AbstractNaturalKey<T>>();
    for (IDomainObject domainObject : inDomainObjects) {
      //noinspection unchecked
      naturalKeys.add((AbstractNaturalKey<T>) domainObject.getNaturalKey());
    }
    return naturalKeys;
  }

  /**
   * Convert a fieldChanges iterator to List.
   *
   * @param inFieldChanges inFieldChanges
   * @return List
   */
  @NotNull
  @SuppressWarnings({"ForLoopThatDoesntUseLoopVariable"})
  public static List<FieldChange> getFieldChangesAsList(@NotNull FieldChanges inFieldChanges) {
    List<FieldChange> result = new ArrayList<FieldChange>();
    for (Iterator<FieldChange> iterator = inFieldChanges.getIterator(); iterator.hasNext();) {
      FieldChange fieldChange = iterator.next();
      result.add(fieldChange);
    }
    return result;
  }

  /**
   * Returns the class named {@code inFactoryClassName}, which has to be a subclass of {@code inKlass}.
   *
   * @param inKlass   the base class that the new class should extend
   * @param inFactoryClassName inFactoryClassName
   * @param <U>       the type parameter refering to the base class
   * @return a class that extends other the base classes
   */
  @NotNull
  public static <U> Class<U> classForName(@NotNull final Class<U> inKlass, @NotNull final String inFactoryClassName) {
    final Class<?> queryClass;
    try {
      queryClass = Class.forName(inFactoryClassName);
    }
    catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(String.format("Error getting %s classof %s: %s", inFactoryClassName,
          inKlass.getCanonicalName(), e), e);
    }

    // The loaded class must be inKlass itself or a subtype; anything else is rejected before the
    // unchecked cast below.
    if (!inKlass.isAssignableFrom(queryClass)) {
      throw new IllegalArgumentException(String.format("Error in hierarchy %s classof %s", inFactoryClassName,
          inKlass.getCanonicalName()));
    }

    //noinspection unchecked
    final Class<U> castedClass = (Class<U>) queryClass;
    return castedClass;
  }

  /**
   * Returns an instance of {@code inFactoryClass},using the extend constructor specified by {@code inParameterTypes} (if
   * specified, such a constructor is not the default), and using the specified initialization arguments.
   *
   * @param inKlass       the class of the instance being returned (the return type)
   * @param inFactoryClass       the actual class of the instance being returned (the exact type)
   * @param inParameterTypes parameter types required to select the correct extend constructor
   * @param inInitArgs       the valueOrNull to the extend constructor
   * @param <U>           the type parameter of the class of the instance being returned
   * @return an instance of {@code inFactoryClass}
   */
  @NotNull
  public static <U> U instanceForName(@NotNull final Class<U> inKlass,
                                      @NotNull final Class<? extends U> inFactoryClass,
                                      @Nullable final Class<?>[] inParameterTypes,
                                      @Nullable final Object[] inInitArgs) {
    try {
      try {
        // A null parameter-type array selects the no-argument constructor; the constructor is made
        // accessible so private ones can be used.
        final Constructor<? extends U> constructor = inFactoryClass.getDeclaredConstructor(inParameterTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(inInitArgs);
      }
      catch (NoSuchMethodException ignored) {
        return inFactoryClass.newInstance();
      }
    }
    catch (IllegalAccessException e) {
      throw new IllegalArgumentException(String.format("Error accessing %s extends %s: %s",
          inFactoryClass, inKlass.getCanonicalName(), e), e);
    }
    catch (InvocationTargetException e) {
      throw new IllegalArgumentException(String.format("Error invoking %s extends %s: %s",
          inFactoryClass, inKlass.getCanonicalName(), e), e);
    }
    catch (InstantiationException e) {
      throw new IllegalArgumentException(String.format("Error instantiating %s extends %s: %s",
          inFactoryClass, inKlass.getCanonicalName(), e), e);
    }
  }

  /**
   * Returns an instance of the class given by {@code inFactoryClassName}, using the extend constrructor specified by {@code
   * inParameterTypes} (if specified, such a constructor is not the default), and using the specified initialization
   * arguments.
   *
   * @param inKlass       the class of the object that should be returned (the return type)
   * @param inFactoryClassName  the fully-qualified name of the class to instantiate
   * @param inParameterTypes parameter types required to select the correct extend constructor
   * @param inInitArgs       the valueOrNull to the extend constructor
   * @param <U>           the type parameter of {@code inKlass}
   * @return an instance of the class given by {@code inFactoryClassName}
   */
  @NotNull
  public static <U> U instanceForName(@NotNull final Class<U> inKlass,
                                      @NotNull final String inFactoryClassName,
                                      @Nullable final Class<?>[] inParameterTypes,
                                      @Nullable final Object[] inInitArgs) {
    final Class<? extends U> factoryClass;
    try {
      // asSubclass throws ClassCastException, which is not wrapped, when the named class does not
      // extend inKlass.
      factoryClass = Class.forName(inFactoryClassName).asSubclass(inKlass);
    }
    catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(String.format("Error getting %s extends %s: %s",
          inFactoryClassName, inKlass.getCanonicalName(), e), e);
    }

    return instanceForName(inKlass, factoryClass, inParameterTypes, inInitArgs);
  }


  /**
   * Sets the valueOrNull in {@code inFieldValue} for the field named {@code inFieldName} on {@code inObject}.
   *
   * @param inObject     the object that the field is set in.
   * @param inFieldName  the name of the field to set.
   * @param inFieldValue the valueOrNull that has to be set in the field.
   */
  public static void setValue(@NotNull final Object inObject, @NotNull final String inFieldName, @Nullable final Object inFieldValue) {
    try {
      final Class<?> klass = inObject.getClass();
      final Field field = findField(klass, inFieldName);
      field.setAccessible(true);
      field.set(inObject, inFieldValue);
    }
    catch (Exception e) {
      throw new IllegalStateException("error setting value >" + inFieldValue + "< on field '" + inFieldName + "'", e);
    }
  }

  /**
   * Returns the valueOrNull of the field named {@code inFieldName} on {@code inObject}.
   *
   * @param inObject    the object that the field is read from.
   * @param inFieldName the name of the field to read.
   * @return the valueOrNull of the field named {@code inFieldName} on {@code inObject}
   */
  @Nullable
  public static Object getValue(@NotNull final Object inObject, @NotNull final String inFieldName) {
    try {
      final Class<?> klass = inObject.getClass();
      final Field field = findField(klass, inFieldName);
      field.setAccessible(true);
      final Object value = field.get(inObject);
      return value;
    }
    catch (Exception e) {
      throw new IllegalStateException("error getting value from field '" + inFieldName + "'", e);
    }
  }

  /**
   * Returns a declared field of the indicated class. If the field is not declared in the class, a parent class is
   * searched for it.
   *
   * @param inKlass     the class in which to search for the named field
   * @param inFieldName the name of the field to return
   * @return the field of the indicated class
   */
  @NotNull
  public static Field findField(@NotNull final Class<?> inKlass, @NotNull final String inFieldName) {
    // Both caches key on the class and the name together, so the same name on different classes is
    // cached separately.
    final MultiKey cacheKey = new MultiKey(inKlass, inFieldName);
    // The cache is a concurrent map, so first lookups from several threads may share it.
    Field field = REFLECTIVE_FIELDS_CACHE.get(cacheKey);
    if (field != null) {
      return field;
    }

    // The walk goes from the given class up to Object, so a field in a subclass hides a same-named
    // field in a superclass.
    for (Class<?> klass = inKlass; klass != null; klass = klass.getSuperclass()) {
      final Field[] declaredFields = klass.getDeclaredFields();
      for (Field declaredField : declaredFields) {
        if (declaredField.getName().equals(inFieldName)) {
          REFLECTIVE_FIELDS_CACHE.put(cacheKey, declaredField);
          return declaredField;
        }
      }
    }
    // Not-found results are not cached, so each failed lookup repeats the full hierarchy walk.
    throw new IllegalArgumentException("cannot find field '" + inFieldName + "'");
  }

  /**
   * Returns a declared method of the indicated class. If the method is not declared in the class, a parent class is
   * searched for it.
   *
   * @param inKlass      the class in which to search for the named method
   * @param inMethodName the name of the method to return
   * @return the method of the indicated class
   */
  @NotNull
  public static Method findMethod(@NotNull final Class<?> inKlass, @NotNull final String inMethodName) {
    final MultiKey cacheKey = new MultiKey(inKlass, inMethodName);
    Method method = REFLECTIVE_METHODS_CACHE.get(cacheKey);
    if (method != null) {
      return method;
    }

    // Only the name is compared, so for overloaded methods the first declared match is returned
    // and cached, whatever its parameters.
    for (Class<?> klass = inKlass; klass != null; klass = klass.getSuperclass()) {
      final Method[] declaredMethods = klass.getDeclaredMethods();
      for (Method declaredMethod : declaredMethods) {
        if (declaredMethod.getName().equals(inMethodName)) {
          REFLECTIVE_METHODS_CACHE.put(cacheKey, declaredMethod);
          return declaredMethod;
        }
      }
    }
    throw new IllegalArgumentException("cannot find field '" + inMethodName + "'");
  }




  /**
   * Builds a simple representation of the given element.
   *
   * @param inElement element for which to obtain the String representation
   * @return {@link java.lang.String} representation of the given element
   */
  @NotNull
  public static String buildString(@NotNull Element inElement) {
    return buildString(inElement, Format.getCompactFormat());
  }

  /**
   * Builds a simple representation of the given element.
   *
   * @param inElement specifies element for which to obtain the String representation
   * @param inFormat formatting for the new string
   * @return {@link java.lang.String} representation of the given element
   */
  @NotNull
  public static String buildString(@NotNull Element inElement, @NotNull Format inFormat) {
    // The encoding of the given Format is changed, so a caller's Format object keeps US-ASCII
    // afterwards.
    inFormat.setEncoding("US-ASCII");
    XMLOutputter outputter = new XMLOutputter(inFormat);

    String xml = outputter.outputString(inElement);
    return xml;
  }

  /**
   * Reads a list of strings by separating each line using file read. Lines starting with '#' are skipped.
   *
   * @param inResources list of location of resources to read
   * @param inEncoding  encoding
   * @return List of strings representing the all of the lines within the given resources
   * @throws IOException IOException
   */
  @NotNull
  public static List<String> readLinesFromResources(@NotNull List<URL> inResources, @Nullable String inEncoding)
      throws IOException {
    List<String> allLines = new ArrayList<String>();
    for (URL resource : inResources) {
      // The stream opened here is not closed after reading.
      List<String> lines = IOUtils.readLines(resource.openStream(), inEncoding);
      for (String line : lines) {
        // Only lines starting exactly with '#' are skipped; an indented '#' line is kept.
        if (!line.startsWith("#")) {
          allLines.add(line);
        }
      }
    }
    return allLines;
  }

  /**
   * Finds matching resource to location {@code inFilePath}
   *
   * @param inFilePath path to search
   * @return {@link java.net.URL} if found, null otherwise
   */
  @Nullable
  public static URL getResource(@NotNull String inFilePath) {
    return AppSettingsFactory.getResource(inFilePath);
  }

  /**
   * Finds matching resource to location {@code inFilePath}
   *
   * @param inSettingPath directory relative to which {@code inFilePath} is searched
   * @param inFilePath    location for which to get the matching resource
   * @return {@link java.net.URL} if found, null otherwise
   */
  @Nullable
  public static URL getResource(@NotNull File inSettingPath, @NotNull String inFilePath) {
    return AppSettingsFactory.getResource(inSettingPath, inFilePath);
  }


  /**
   * Gets URL for the given file
   * @param inFile file
   * @return URL
   * @throws MalformedURLException
   */
  @NotNull
  public static URL getResourceForFile(@NotNull File inFile) throws MalformedURLException {
    URI fileResourceURI = inFile.toURI();
    URL fileResourceURL = fileResourceURI.toURL();
    return fileResourceURL;
  }

  /**
   * Builds an errors message based on exception cause format.
   *
   * @param inException exception that has the message.
   * @return String message
   */
  public static String buildErrorMessage(@NotNull Throwable inException) {
    Throwable cause = inException.getCause();
    if (cause == null) {
      String message = inException.getMessage();
      return message;
    }
    // Only the direct cause's message is added; deeper causes are not.
    String message = inException.getMessage() + ", underlying cause: " + cause.getMessage();
    return message;
  }

  /**
   * Builds an errors message based on exception cause and description format.
   *
   * @param inMessage description
   * @param inCause exception that has the message.
   * @return String message
   */
  public static String buildErrorMessage(@NotNull String inMessage, @Nullable Throwable inCause) {
    if (inCause == null) {
      return inMessage;
    }
    // A cause without a message is described by its toString, so the class name still appears.
    String causeMessage = (inCause.getMessage() != null ? inCause.getMessage() : inCause.toString());
    return inMessage + ": " + causeMessage;
  }

  /**
   * Throwable used to create a standard error response in XmlRdt format.
   *
   * @param inThrowable                 thrown by the service
   * @param inLastKnownPositionResponse xml document that contains error.
   */
  public static void buildErrorBento(@NotNull Throwable inThrowable, @NotNull BentoNode inLastKnownPositionResponse) {
    inLastKnownPositionResponse.addInteger("result", -1);
    // The result is -1 with the exception message, or its toString when the message is null.
    inLastKnownPositionResponse.addString("error-message", StringUtils.defaultString(inThrowable.getMessage() != null ? inThrowable.getMessage() : inThrowable.toString()));
  }


  /**
   * Helper method to log makes it simpler to log exceptions from various places.
   *
   * @param inException exception to be logged
   * @param inMessage   message describing the exception
   * @param inLogger    where to log the exception
   */
  public static void logException(@NotNull Throwable inException, @NotNull String inMessage, @NotNull Logger inLogger) {
    // Only Ecn4Exceptions marked as user errors go to the USER level without a stack trace.
    if (inException instanceof Ecn4Exception) {
      Ecn4Exception ecn4Exception = (Ecn4Exception) inException;
      if (ecn4Exception.isUserError()) {
        inLogger.log(UserLevel.USER, buildErrorMessage(inMessage, inException));
        return;
      }
    }
    // All non user errors or issuer unknown gets logged as error
    inLogger.error(buildErrorMessage(inMessage, inException), inException);
  }

  /**
   * Handles wrapping the exceptions for show stopping errors and spotting user error conditon
   *
   * @param inException    exception thrown.
   * @param inDescription  description
   * @param inErrorCode    error code
   * @param inKeys         WorkInstruction keys
   * @param inUserError    whether the error to be treated as user error
   * @throws XmlRdtStateTransitionException always throws a wrapped exception.
   */
  public static void handleDispatchExecutionException(@NotNull Exception inException,
                                                      @NotNull String inDescription,
                                                      @NotNull XmlRdtErrorCode inErrorCode,
                                                      @NotNull List<IKeyHolder<WorkInstruction>> inKeys,
                                                      boolean inUserError) throws XmlRdtStateTransitionException {

    Ecn4Util.logException(inException, inDescription, LOGGER);
    // A transition exception is passed on unchanged, so it is not wrapped twice.
    if (inException instanceof XmlRdtStateTransitionException) {
      throw (XmlRdtStateTransitionException) inException;
    }
    String naturalKeysString = Ecn4Util.concatenateKeys(inKeys);
    // The direct cause is preferred when present, so the error carries its message instead of the
    // wrapper's.
    Throwable cause = (inException.getCause() != null ? inException.getCause() : inException);

    throw new XmlRdtStateTransitionException(XmlRdtError.create(inErrorCode, cause, naturalKeysString, cause.getMessage()), inUserError);
  }


  /**
   * Retrieve attribute value from a domain object. This method first asks the attribute resolver, if one is given.
   * If the resolver fails, the bundle's SparcsNaming convention is used when it contains the attribute, otherwise
   * plain reflection. If the field cannot be accessed, the lookup is delegated to a related domain object.
   *
   * @param inBundleManager     BundleManager
   * @param inDomainObject      DomainObject
   * @param <T>                 This is DomainObject
   * @param inAttribute         Virtual attribute
   * @param inAttributeResolver optional resolver for virtual attributes
   * @param inDefaultValue      value returned when the attribute cannot be found
   * @return Object
   */
  @Nullable
  @SuppressWarnings({"deprecation"})
  public static <T extends IDomainObject> Object getValueForAttribute(@NotNull IBundleManager inBundleManager, @NotNull T inDomainObject, @NotNull String inAttribute, @Nullable IAttributeResolver inAttributeResolver, @Nullable String inDefaultValue) {

    Object value;
    //noinspection unchecked

    IBundle<T> bundle = (IBundle<T>) inBundleManager.getBundleByDomainObjectClass(inDomainObject.getClass());

    // Classes with no registered bundle yield null, not inDefaultValue.
    if(bundle == null){
      return null;
    }

    ISparcsNamingConvention<T> namingConvention = bundle.getSparcsNamingConvention();

    // A resolver that throws IllegalArgumentException is treated as unable to resolve and the
    // lookup falls through; other runtime exceptions escape.
    if (inAttributeResolver != null) {   // wrapping this in a try catch to prevent any chance of a Exception thrown by the resolver.
      try {
        value = inAttributeResolver.resolve(inDomainObject, inAttribute);
        return value;                    // If the attributeWrapper can generate a valueOrNull , just return that valueOrNull
      }
      catch (IllegalArgumentException inIgnored) {
        // Failing to resolve
        LOGGER.error("Exception while getting value attributes", inIgnored);
      }
    }

    if (namingConvention.containsMapping(inAttribute)) {
      value = namingConvention.getValue(inDomainObject, inAttribute);
      // Domain object values are returned as their natural key, not the object, here and for plain
      // fields below.
      if (value instanceof IDomainObject) {
        value = ((IDomainObject) value).getNaturalKey();
      }

      return value;
    }
    else {


      // Plain reflection is only tried when the naming convention has no mapping; a missing field
      // shows up as IllegalStateException from getValue.
      try {
        // Check to see if this is a simple field
        value = getValue(inDomainObject, inAttribute);
        if (value instanceof IDomainObject) {
          value = ((IDomainObject) value).getNaturalKey();
        }

        return value;
      }
      catch (IllegalStateException e) {
        // Field access failed
        if (e.getCause() != null &&
            !(e.getCause() instanceof IllegalArgumentException) &&
            (LOGGER.isDebugEnabled())) {
          LOGGER.debug(String.format("Error accessing field %s in %s: %s", inAttribute, inDomainObject.getClass(), e),
              e);
        }
        // Could not find the field on the domain object - do some more
        // drill down lookup to see if we can find the field
        // on some other domain object we know about.

        if (inDomainObject instanceof Container) {
          value = getValueForAttribute(inBundleManager, ((Container) inDomainObject).getPosition(), inAttribute, inAttributeResolver, inDefaultValue);
          return value;
        }
        else if (inDomainObject instanceof Che) {
          Che che = (Che) inDomainObject;
          value = getValueForAttribute(inBundleManager, che.getECState(), inAttribute, inAttributeResolver, inDefaultValue);
          return value;
        }
        else if (inDomainObject instanceof WorkInstruction) {
          // Delegate to underlying work execution
          WorkInstruction workInstruction = (WorkInstruction) inDomainObject;
          value = getValueForAttribute(inBundleManager, workInstruction.getWorkExecution(), inAttribute, inAttributeResolver, inDefaultValue);
          return value;
        }

        else {

          // TODO check if there is any suitable behaviour in this case

          return inDefaultValue;

        }
      }
    }
  }

  /**
   * Returns true if the CHE {@param inChe} is in job list mode.  Returns false otherwise.
   *
   * @param inChe inChe
   * @param inContext inContext
   * @return true if the CHE is in job list mode, otherwise false.
   */
  @NotNull
  public static boolean isCheInJobListMode(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
    // TODO get rid of this check by relying solely on the JOB_LIST_MODE attribute
    IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
    StateMachine stateMachine = xmlRdtManager.getStateMachine(inChe.getNaturalKey());
    IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(), inContext);
    StateId currentState = stateMachine.getCurrentState();
    Boolean isInJobListMode = (Boolean) stateContext.getAttribute(StateAttributeKey.JOB_LIST_MODE);
    // Either signal is enough: the current state name is FORM_JOB_LIST, or the JOB_LIST_MODE
    // attribute is true; a null attribute counts as false.
    return ("FORM_JOB_LIST".equals(currentState.getName()) || (isInJobListMode != null && isInJobListMode));

  }

  /**
   * Looks up the work assignment for a CHE using a read action created with the context {@param inContext} and
   * returns a replicated copy of it.
   *
   * @param inChe     inChe
   * @param inContext inContext
   * @return the WorkAssignment most recently assigned to {@param inChe} otherwise null.
   */
  @Nullable
  public static WorkAssignment lookupCheWorkAssigment(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
    AbstractReadAction<WorkAssignment> readAction = new AbstractReadAction<WorkAssignment>(inContext) {
      @Override
      protected void run(ActionResult<WorkAssignment> inResult) {
        WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inContext);
        // The work assignment is replicated inside the read action so the caller gets a copy; a
        // CHE with no assignment yields whatever replicate returns for null.
        inResult.setResultValue(DomainObjectHandler.replicate(workAssignment, 0));
      }
    };
    ActionResult<WorkAssignment> result = readAction.execute();

    result.throwExceptionIfExists();
    WorkAssignment workAssignment = result.getResultValue();
    return workAssignment;
  }


  /**
   * Looks up the list of containers for the specified {@param inChe} based on the {@link WorkAssignment} for that
   * still-detached CHE.
   *
   * @param inChe inChe
   * @param inContext inContext
   * @return list of containers for the specified {@param inChe} based on the {@link WorkAssignment} for that Che.
   */
  @Nullable
  public static List<Container> lookupCheHandledContainers(@NotNull final Che inChe, @NotNull final IEcn4Context inContext ) {
    AbstractReadAction<List<Container>> readAction = new AbstractReadAction<List<Container>>(inContext) {
      @Override
      protected void run(ActionResult<List<Container>> inResult) {
      WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inContext);
      if (workAssignment==null){
          // A CHE with no work assignment gives an empty list, not null.
          inResult.setResultValue(Collections.<Container>emptyList());
          return;
        }
        inResult.setResultValue(DomainObjectHandler.replicate(workAssignment.getHandledContainers(inContext),0));
      }
    };
    ActionResult<List<Container>> result = readAction.execute();
    result.throwExceptionIfExists();
    List<Container> containers = result.getResultValue();
    return containers;
  }




  /**
   * Looks up the CHE with the given natural key and returns a replicated copy of it. If no such CHE exists an
   * UNKNOWN_CHE transition exception is thrown.
   *
   * @param inCheNaturalKey valueOrNull to use in the check.
   * @param inContext inContext
   * @return the replicated CHE
   */
  @NotNull
  public static Che lookupChe(@NotNull final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) {
    AbstractReadAction<Che> readAction = new AbstractReadAction<Che>(inContext) {
      @Override
      protected void run(ActionResult<Che> inResult) {
        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if(che == null){
          // A missing CHE is reported through the result as a user error and thrown by
          // throwExceptionIfExists below.
          XmlRdtStateTransitionException unknownChe = new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null,inCheNaturalKey),true);
          inResult.setException(unknownChe);
          return;
        }
        inResult.setResultValue((Che) che.replicate(0));

      }

    };
    ActionResult<Che> result = readAction.execute();
    result.throwExceptionIfExists();
    Che che = result.getResultValue();
    // The assert only runs with assertions enabled; the exception above already covers the missing
    // case.
    assert (che != null) : String.format("unexpected error, che not found for che natural key >%s<",inCheNaturalKey);
    return che;
  }

  /**
   * Retrieves a factory for a domain object and uses introspection to set the given value for a domain object
   * <code>T</code>.
   * <p/>
   * Uses reflection if the SPARCS naming convention does not contain the mapping for the given attribute.
   *
   * @param inBundleManager     BundleManager
   * @param inDomainObject      T extends IDomainObject
   * @param inAttribute         inAttribute
   * @param inAttributeResolver optional resolver for virtual attributes
   * @param inValue             inValue
   * @return Object
   */
  @Nullable
  @SuppressWarnings({"deprecation"})
  public static <T extends IDomainObject> IDomainObject setValueForAttribute(@NotNull IBundleManager inBundleManager, @NotNull T inDomainObject, @NotNull String inAttribute,@Nullable IAttributeResolver inAttributeResolver, @NotNull String inValue){

    //noinspection unchecked
    IBundle<T> bundle = inBundleManager.getBundleByDomainObjectClass((Class<T>) inDomainObject.getClass());
    // Unlike the getter, there is no null check on the bundle, so an unregistered class fails
    // here.
    ISparcsNamingConvention<T> namingConvention = bundle.getSparcsNamingConvention();
    IDomainObjectFactory<T> factory = bundle.getFactory();


    //wrapping this in a try catch to prevent any chance of a Exception thrown by the resolver.
    if (inAttributeResolver != null) {   //If the attributeWrapper can generate a valueOrNull , just return that valueOrNull
      // A resolver that handles the attribute wins; an IllegalArgumentException means it cannot,
      // and the other routes are tried.
      try {
        inAttributeResolver.resolve(inDomainObject, inAttribute, inValue);
        return inDomainObject;
      }
      catch (IllegalArgumentException inIgnored) {

      }
    }

    if (namingConvention.containsMapping(inAttribute)) {
      namingConvention.setValue(inDomainObject, inAttribute, inValue);
      return inDomainObject;
    }
    else {

      try {
        // Check to see if this is a simple field by converting attribute to domain object type - and if there is not conversion
        // we CAN use the value as - is into the field

        Object value;
        // The factory converts the text to the field's type before it is set reflectively.
        value = factory.convert(inAttribute, inValue);
        setValue(inDomainObject, inAttribute, value);
        return inDomainObject;

      }
      catch (IllegalStateException e) {
        // Conversion failed
        if (e.getCause() != null &&
            !(e.getCause() instanceof IllegalArgumentException) &&
            (LOGGER.isDebugEnabled())) {
          LOGGER.debug(String.format("Error accessing field %s in %s: %s", inAttribute, inDomainObject.getClass(), e),
              e);
        }
      }
      catch (IllegalArgumentException e) {
        if (e.getCause() != null &&
            !(e.getCause() instanceof IllegalArgumentException) &&
            (LOGGER.isDebugEnabled())) {
          LOGGER.debug(String.format("Error accessing field %s in %s: %s", inAttribute, inDomainObject.getClass(), e),
              e);
        }

      }
    }



    // Could not find the field on the domain object - do some more
    // drill down lookup to see if we can find the field
    // on some other domain object we know about.

    if (inDomainObject instanceof Container) {
      Container container = (Container) inDomainObject;
      IDomainObject success =   setValueForAttribute(inBundleManager, container.getPosition(), inAttribute, inAttributeResolver, inValue);
      return success;
    }
    else if (inDomainObject instanceof Che) {
      Che che = (Che) inDomainObject;
      IDomainObject success = setValueForAttribute(inBundleManager, che.getECState(), inAttribute, inAttributeResolver, inValue);
      return success;
    }
    else if (inDomainObject instanceof WorkInstruction) {
      // Delegate to underlying work execution
      WorkInstruction workInstruction = (WorkInstruction) inDomainObject;
      IDomainObject success =   setValueForAttribute(inBundleManager, workInstruction.getWorkExecution(), inAttribute, inAttributeResolver, inValue);
      return success;
    }
    else{

      //TODO check if there is any suitable behaviour

      return null;
    }

  }

  /**
   * Splits {@code inAttributeValuePairs} in to a map of attribute and valueOrNull pairs.
   *
   * @param inAttributeValuePairs inAttributeValuePairs
   * @return map of attribute and valueOrNull pairs.
   */
  @NotNull
  public static Map<String, String> splitAttributeValuePairs(@Nullable String[] inAttributeValuePairs) {
    if (inAttributeValuePairs == null) {
      return Collections.<String, String>emptyMap();
    }
    // An odd count means a dangling attribute or value, so the whole input is rejected.
    if (inAttributeValuePairs.length % 2 != 0) {
      throw new IllegalArgumentException("At least one entity attribute or value is missing");
    }

    // LinkedHashMap keeps the given order; a repeated attribute keeps its first position but takes
    // the last value.
    Map<String, String> map = new LinkedHashMap<String, String>();
    int i = 0;
    while (i < inAttributeValuePairs.length) {
      // Elements are taken two at a time. Example: {"a","1","b","2"} gives {a=1, b=2}.
      final String attribute = inAttributeValuePairs[i++];
      final String value = inAttributeValuePairs[i++];
      map.put(attribute, value);
    }

    return map;
  }

  /**
   * Returns a String array of all values represented by the specified enumerated class.
   *
   * @param inEnumClass the Class of an enumerated type
   * @return a String array of all values represented by the specified enumerated class
   */
  @NotNull
  public static String[] getEnumValues(@NotNull final Class<?> inEnumClass) {
    final List<String> names = new ArrayList<String>();

    // Use introspection to retrieve all the fields of the given class
    final Field[] fields = inEnumClass.getDeclaredFields();

    // Process each field object to verify if the field is an enum or not
    for (final Field field : fields) {
      final int modifiers = field.getModifiers();

      // Check if the field corresponds to one of the declared Enum types,
      // and add its value to the list of enum values to be returned.
      if (Modifier.isStatic(modifiers)
          && Modifier.isPublic(modifiers)
          && Modifier.isFinal(modifiers)
          && field.getType().isAssignableFrom(inEnumClass)) {
        try {
          // field.get(null) works because only static fields reach here; a null value would throw
          // NullPointerException.
          names.add(field.get(null).toString());
        }
        catch (IllegalAccessException e) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(e, e);
          }
        }
      }
    }
    return names.toArray(new String[names.size()]);
  }

  /**
   * Updates the attribute values in the XML document {@code inDocument} that is represented by the attribute. The
   * attributes are selected by the values given in {@code inXpaths} and they are then set with the corresponding value
   * in the {@code placeHolderValues} list.
   *
   * @param inDocument           document that is to be transformed
   * @param inXpaths             list of xPaths that identify the attributes
   * @param inPlaceHolderValues  values to set, one per xPath
   * @throws JDOMException JDOMException
   */
  public static void substituteAttributeValues(@NotNull final Document inDocument,
                                               @NotNull final List<String> inXpaths,
                                               @NotNull final List<String> inPlaceHolderValues) throws JDOMException {
    // The value list must be at least as long as the XPath list; values are paired by position.
    for (int i = 0; i < inXpaths.size(); i++) {
      final String path = inXpaths.get(i);
      final String placeHolderValue = inPlaceHolderValues.get(i);
      // Each XPath is assumed to select attributes only; any other node type fails on the cast.
      final List<Attribute> attributes = XPath.selectNodes(inDocument, path);
      for (Attribute attribute : attributes) {
        attribute.setValue(placeHolderValue);
      }
    }
  }


  /**
   * Use metafield iterator to get each field of the supplied object.
   *
   * @param inNewValues New ValueObject whose field needs to compared to its old value.
   * @param inOldValues Old ValueObject whose field needs to compared to its new value.
   * If both valueObjects are null, this property will contain an empty object.
   * @return FieldChanges that contains all fields that were changed between new and old value objects.
   */
  @NotNull
  public static FieldChanges getFieldChanges(@Nullable ValueObject inNewValues, @Nullable ValueObject inOldValues) {

    // Check input argument.
    if (inOldValues == null && inNewValues == null) {
      // Both null gives an empty result, which keeps masterValues non-null below.
      return new FieldChanges();
    }

    // Compare fields one by one and create FieldChange object.
    FieldChanges changes = new FieldChanges();

    // Cycle each field in the metafield iterator to obtain change value.
    ValueObject masterValues = (inNewValues != null ? inNewValues : inOldValues);

    for (MetafieldId id : masterValues.getFields()) {
      // A missing side reads as null, so every differing field shows as added or removed.
      Object oldValue = (inOldValues != null ? inOldValues.getFieldValue(id) : null);
      Object newValue = (inNewValues != null ? inNewValues.getFieldValue(id) : null);

      boolean fieldIsChanged = Helper.doFieldsDiffer(oldValue, newValue);
      if (fieldIsChanged) {
        // Create Field Change and add to list.
        FieldChange change = new FieldChange(id, oldValue, newValue);
        changes.setFieldChange(change);
      }
    }

    return changes;
  }

  /**
   * Returns a compact description of the call stack.
   * Use inStackDepth to reduce the depth of the call information returned. Good starting values
   * are 4 of 5, then increase if necessary.
   * Classes listed in inExcludedClasses are excluded from display and do not count towards the total depth
   *
   * @param inStackDepth The stack depth
   * @param inClassesToExclude classes to exclude
   * @return a compact description of the curent call stack.
   */
  @NotNull
  public static String getCompactCallStackInformation(final int inStackDepth, @NotNull String... inClassesToExclude) {
    final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    // The first entry is the caller's classes joined with "|", so an empty exclusion list adds an
    // empty alternative to the pattern.
    final String[] allFilterClasses = {
        StringUtils.join(inClassesToExclude, "|"),
        Ecn4Util.class.getName(),
        Thread.class.getName()};

    // Class names are used as regular expressions and must match the whole name; the dots in them
    // match any character. Example: excluding "a.B" gives "(a.B|...Ecn4Util|java.lang.Thread)".
    final String filterExpression = "("+StringUtils.join(allFilterClasses, "|")+")";

    StringBuilder callerInfo = new StringBuilder();
    int callerInfoCount = 0;
    int i = 0;
    // The loop stops after inStackDepth kept frames or at the end of the stack, whichever comes
    // first.
    while (i < stackTraceElements.length && callerInfoCount < inStackDepth ) {
      StackTraceElement stackTraceElement = stackTraceElements[i];
      // Frames from this class and from Thread are always skipped, so the getStackTrace and helper
      // frames never appear in the result.
      if (!stackTraceElement.getClassName().matches(filterExpression)) {
        ++callerInfoCount;
        callerInfo
            .append(stackTraceElement.getFileName())
            .append("(").append(stackTraceElement.getMethodName()).append(")")
            .append(":").append(stackTraceElement.getLineNumber())
            .append((callerInfoCount<inStackDepth) ? ", " : "");
      }
      ++i;
    }
    return callerInfo.toString();
  }

  /**
   * Returns a hexadecimal string representation of the byte array. For instance [0xa, -1] will return 0A
   * FF
   *
   * @param inArray the byte array to convert to a hex string.
   * @return a hexadecimal string representation of the byte array
   */
  @NotNull
  public static String toHexString(@NotNull final byte[] inArray) {
    final StringBuilder sb = new StringBuilder();
    for (int index = 0; index < inArray.length; index++) {
      // The mask maps negative bytes to 0..255. Example: -1 becomes "FF" and 10 becomes "A",
      // padded below to "0A".
      final String single = Integer.toHexString(0xFF & inArray[index]).toUpperCase();
      if (single.length() == 1) {
        sb.append("0");
      }
      sb.append(single);
      // Bytes are separated by a single space with none at the end; an empty array gives "".
      if (index != inArray.length - 1) {
        sb.append(" ");
      }

    }
    final String hexString = sb.toString();
    return hexString;
  }
  
   /**
   * Returns a verbose toString method for enums
   * @param inEnum enum for which the verbose string is to be obtained
   * @return name and ordinal of the supplied enum
   */
  @NotNull
  public static String getVerboseToString(@NotNull final Enum<?> inEnum){
    return inEnum.name() + " - " + inEnum.ordinal();
  }

  /**
   * A utility method for waiting for an event to happen, fails after a certain time period.
   * @param inEventCheck is interface implemented by the client and used to determine when an event has been realized.
   * @param inPollIntervalMillis number of millisecs to sleep between each poll
   * @param inMaxWaitTimeMillis max number of millisecs to wait for the event to happen.
   * @return true if the event was detected, and false if not.
   */
  public static boolean waitForEvent(@NotNull final IEventCheck inEventCheck,
                                  final long inPollIntervalMillis,
                                  final long inMaxWaitTimeMillis) {
    // The deadline is fixed once, so a slow eventOccured() or a long poll interval eats into the
    // wait; the check runs at least once even with a zero or negative wait time.
    final long endTime = System.currentTimeMillis() + inMaxWaitTimeMillis;
    // With a poll interval larger than the wait time, one sleep can overshoot the deadline before
    // the loop exits without a final check.
    while (System.currentTimeMillis() <= endTime) {
      if (inEventCheck.eventOccured()){
        return true;
      }
      try {
        //noinspection BusyWait
        Thread.sleep(inPollIntervalMillis);
      }
      catch (final InterruptedException ie) {
        // The interrupt is logged and reported as a failed wait; the thread's interrupt flag is
        // not restored here.
        LOGGER.error(ie);
        return false;
      }
    }
    return false;
  }

  /**
   * Generates a unique string based on the current timestamp. If the timestamp is not greater than the previously
   * used value, the previous value is incremented by one instead, so multiple calls during a single timestamp 'tick'
   * still return distinct values.
   * @return a string that is guaranteed to be unique.
   */
  @NotNull
  public static String getUniqueString() {
    String uniqueString;
    // The time is read outside the lock; a thread that waits on the lock may hold a stale time,
    // which the increment branch absorbs.
    final long currentTime = System.currentTimeMillis();
    synchronized (Ecn4Util.class) {
      // The compare and increment must stay inside the lock, or two threads in the same
      // millisecond could both read and return the same value.
      if (currentTime > sPreviousUniqueIdentifier) {
        sPreviousUniqueIdentifier = currentTime;
      }
      else {
        // When the clock has not moved past the last value (same millisecond or clock set back),
        // the previous value is bumped by one, so results stay strictly increasing and may run
        // ahead of the clock.
        sPreviousUniqueIdentifier++;
      }
      uniqueString = String.valueOf(sPreviousUniqueIdentifier);
    }
    return uniqueString;
  }

  

  /**
   * Gets Bin from given slot
   *
   * @param inSlot      slot
   * @param inContext   context
   * @return bin else null
   */
  @Nullable
  public static IXpsYardBin getBin(@Nullable String inSlot, @NotNull IEcn4Context inContext) {

    if (inSlot == null) {
      return null;
    }
    IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();

    if (xpsYardModel == null) { // this is when integration environment is not set
      return null;
    }
    IXpsYardBin bin = xpsYardModel.getBin(inSlot);
    // A slot that resolves to the whole yard is not treated as a bin.
    if (bin instanceof IXpsYardModel) { // this is when bin is yard
      return null;
    }
    return bin;
  }

   /**
   * Gets Bin from given slot
   *
   * @param inSlot      slot
   * @param inContext   context
   * @return bin else null
   */
  @Nullable
  public static IXpsYardBin getBinFromSlot(@Nullable String inSlot, @NotNull IEcn4Context inContext) {

    if (inSlot == null) {
      return null;
    }
    IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();

    if (xpsYardModel == null) { // this is when integration environment is not set
      return null;
    }
    IXpsYardBin bin = xpsYardModel.getBinFromSlot(inSlot);


    return bin;
  }

  /**
   * Gets area name for the slot
   *
   * @param inSlot      slot
   * @param inLength    length
   * @param inContext   context
   * @return Area name for that slot, else null
   */
  @Nullable
  public static String getAreaNameForYardSlot(@Nullable String inSlot, @NotNull EquipBasicLengthEnum inLength, @NotNull IEcn4Context inContext) {

    if (inSlot == null) {
      return null;
    }
    IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
    if (xpsYardModel == null) {
      return null;
    }
    IXpsYardBin bin = xpsYardModel.getBinFromSlot(inSlot);
    if (bin == null) {
      return null;
    }
    Object o = null;
    // Blocks and sections are named directly, stacks by their parent section, and the yard by its
    // yard code; other bin types give null.
    if (bin instanceof IXpsYardBlock || bin instanceof XpsYardSection) {
      o = bin;
    }
    else if (bin instanceof XpsYardStack) {
      o = ((XpsYardStack) bin).getParentSection();
    }
    else if (bin instanceof IXpsYardModel) {
      return ((IXpsYardModel) bin).getYardCode();
    }
    if (o != null) {
      String uiFullPositionWithTier = ((IXpsYardBin) o).getUiFullPositionWithTier(inLength, "");
      return uiFullPositionWithTier;
    }
    return null;
  }


  /**
   * Get first section from transfer zone
   * @param inSlot      slot
   * @param inContext   context
   * @return section   first section for the transfer zone block
   */

  @Nullable
  public static IXpsYardSection getFirstSectionForTransferZone(@Nullable String inSlot, @NotNull IEcn4Context inContext) {

    if (inSlot == null) {
      return null;
    }
    IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();

    if (xpsYardModel == null) {
      return null;
    }

    IXpsYardBin bin = xpsYardModel.getBinFromSlot(inSlot);

    if (bin == null) {
      return null;
    }

    if (bin instanceof XpsTransferZoneBlock) {
      XpsTransferZoneBlock xpsTransferZoneBlock = (XpsTransferZoneBlock) bin;
      List<IXpsYardSection> sections = xpsTransferZoneBlock.getSections();
      // A transfer zone with no sections gives null.
      return (sections == null || sections.isEmpty() ? null : sections.get(0));
    }
    return null;
  }

  @NotNull
  public static String getUniqueTaskId(@NotNull final String inTaskId, @NotNull final String inTaskGroup) {
    return String.format("%s.%s",inTaskId, inTaskGroup);
  }

  /**
   * Pings an external system to make sure that it's listening on port given.
   *
   * @param inContext inContext where to find a messenger
   * @throws IOException if some sort of connection problem occurs.
   * @throws ValidationException if some sort of mismatched configuration problem occurs
   */
  @SuppressWarnings({"ClassReferencesSubclass"})
  public static void pingEcn4DaemonService(@NotNull IEcn4Context inContext)
      throws IOException, ValidationException {
    IStandardMessageManager messageManager = inContext.getStandardMessageManager();
    IStandardMessenger messenger = messageManager.getStandardMessenger();
    // The ping target and port are fixed here for the ECN4 endpoint.
    messenger.pingExternalSystem("ping", 21102, NavisEndPoint.ECN4);
  }

  /**
   * Shuts down the thread pool executor immediately, logging each task that had not started yet.
   *
   * @param inThreadPoolExecutor ThreadPoolExecutor
   */
  @SuppressWarnings({"ClassReferencesSubclass"})
  public static void shutdownThreadPoolExecutor(@NotNull ThreadPoolExecutor inThreadPoolExecutor) {
    // shutdownNow interrupts running tasks and returns the tasks still queued, which are only
    // logged, never run.
    List<Runnable> awaitingThreads = inThreadPoolExecutor.shutdownNow();
    if (awaitingThreads != null && !awaitingThreads.isEmpty()) {
      for (Runnable awaitingThread : awaitingThreads) {
        LOGGER.warn(String.format("shutting down thread >%s< before execution", awaitingThread));
      }
    }
  }

  /**
   * Returns the scope as determined by the cache scope application settings.
   * @param inAppSettings inAppSettings
   * @return the scope as determined by the application settings.
   */
  @NotNull
  public static String getCacheScope(@NotNull final AppSettings inAppSettings) {
    String[] scopeCoordinates = getCacheScopeCoordinates(inAppSettings);
    String scope = NetworkNodeCacheManager.buildScopeString(scopeCoordinates);
    return scope;
  }

  /**
   * Returns the scope as determined by the cache scope application settings.
   * @param inAppSettings inAppSettings
   * @return the scope as determined by the application settings represented as a String array.
   */
  @NotNull
  public static String[] getCacheScopeCoordinates(@NotNull final AppSettings inAppSettings) {
    // The order OPR, CPX, FAC, YRD is the coordinate order passed to buildScopeString.
    return new String[]{
        inAppSettings.getSetting("com.talbero.shared.cache.scope.OPR").asString(),
        inAppSettings.getSetting("com.talbero.shared.cache.scope.CPX").asString(),
        inAppSettings.getSetting("com.talbero.shared.cache.scope.FAC").asString(),
        inAppSettings.getSetting("com.talbero.shared.cache.scope.YRD").asString()};

  }

  /**
   * Returns the seed file.
   * @param inContext inContext
   * @return the seed file.
   */
  @NotNull
  public static File getSeedFile(@NotNull final IEcn4Context inContext) {
    File seedFile = inContext.getAppSettings().getSetting("com.talbero.shared.test.files.SEED").asFile();
    return seedFile;

  }

  /**
   * Loads a seed file and returns a collection of XpsObjects read from it.
   * @param inXpsObjects a collection to be filled with XpsObjects.
   * @param inEcn4DomainModelLoader model loader which will be used to load the objects into the in memory model
   * @param inContext inContext
   */
  public static void loadDomainFromSeedFile(@NotNull final Collection<XpsObject> inXpsObjects,
                                            @NotNull final DomainModelLoader inEcn4DomainModelLoader,
                                            @NotNull final IEcn4Context inContext) {
    File seedFile = getSeedFile(inContext);
    Map<String, XpsObject> objectMap = new LinkedHashMap<>();
    CachePersister cachePersister = new CachePersister();
    // The LinkedHashMap keeps the order read from the file, and that order is passed to the
    // loader.
    cachePersister.readCacheFromXmlDumpFile(objectMap, seedFile);
    for (Map.Entry<String, XpsObject> entry : objectMap.entrySet()) {
      inXpsObjects.add(entry.getValue());
    }
    inEcn4DomainModelLoader.load(inXpsObjects);
    inEcn4DomainModelLoader.logIncompleteObjects();
  }

  /**
   * Logs truncated message
   * @param inLOGGER LOGGER
   * @param inResponseMessage response message
   * @param inCheNaturalKey value
   * @param inLogMessage log message
   */
  public static void logTruncatedMessage(@NotNull Logger inLOGGER,
                                         @NotNull String inResponseMessage,
                                         @Nullable CheNaturalKey inCheNaturalKey,
                                         @NotNull String inLogMessage) {
    // The prefix is prepended to the caller's format string, so it becomes part of the pattern
    // passed to String.format below.
    String truncatedMessage = "(truncated log, turn on trace for full log)" + inLogMessage;
    // The full message is always formatted, even when it is only logged at trace level or not at
    // all; inLogMessage must hold one placeholder without a CHE key and two with one, key first.
    String logMessage = inCheNaturalKey == null ?
        String.format(inLogMessage, inResponseMessage) :
        String.format(inLogMessage, inCheNaturalKey, inResponseMessage);

    // The check counts bytes in the platform default charset, while the cut below counts
    // characters, so a multi-byte message can be truncated even when it has fewer than 3250
    // characters.
    if (inResponseMessage.getBytes().length > 3250) {
      // the byte count can exceed the character count, so the cut is limited to the string length
      int truncateLength = Math.min(LOG_TRUNCATE_SIZE, inResponseMessage.length());
      String logInfoMessage = inCheNaturalKey == null ?
          String.format(truncatedMessage, inResponseMessage.substring(0, truncateLength)) :
          String.format(truncatedMessage, inCheNaturalKey, inResponseMessage.substring(0, truncateLength));
      if (inLOGGER.isInfoEnabled()) {
        inLOGGER.info(logInfoMessage);
      }
      // In the truncated case the full message is only written at trace level, in addition to the
      // shortened info entry.
      if (inLOGGER.isTraceEnabled()) {
        inLOGGER.trace(logMessage);
      }
    } else if (inLOGGER.isInfoEnabled()) {
      inLOGGER.info(logMessage);
    }

  }

  /**
   * Returns the yard file.
   * @param inContext inContext
   * @return the yard file.
   */
  @NotNull
  public static File getYardFile(@NotNull final IEcn4Context inContext) {
    File yardFile = inContext.getAppSettings().getSetting("com.talbero.shared.test.files.YARD").asFile();
    return yardFile;

  }


  /**
   * Returns the url of the misc file.
   * @param inContext inContext
   * @return the url of the misc file.
   */
  @NotNull
  public static URL getMiscCacheDumpFile(@NotNull final IEcn4Context inContext) {
    final File settingsDir = inContext.getAppSettings().getSetting("com.talbero.ecn4.settings.ECN4_DIR").asFile();
    final URL cacheResource = inContext.getAppSettings().getSetting("com.talbero.shared.test.files.MISC").asResource(settingsDir);
    return cacheResource;
  }

  /**
   * Waits for the updates to the data gate associated with the work executions to occur within the timeout period.
   * If workExecution is already complete OR if the move state is in carry complete then it will not wait.
   * @param inWorkInstructions inWorkInstructions
   * @param inContext inContext
   */
  @SuppressWarnings({"OverlyComplexMethod"})
  public static void waitForWorkExecutionCompletionBySPARCS(@NotNull final List<WorkInstruction> inWorkInstructions,
                                                            @NotNull final IEcn4Context inContext) {
    final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
    // Each wait uses the configured timeout, 5000 ms by default, so the total can be that times
    // the number of instructions.
    final long delay = inContext.getAppSettings()
        .getSetting(COM_NAVIS_ECN4_CACHE_UPDATE_TIMEOUT).longValue(DEFAULT_COM_NAVIS_ECN4_CACHE_UPDATE_TIMEOUT);

    for (final WorkInstruction workInstruction : inWorkInstructions) {
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Potentially waiting for %s to be completed by SPARCS...",
            workExecution.toLogString()));
      }
      // Already complete or CARRY_COMPLETE work executions are skipped without waiting.
      if (workExecution.isComplete()) {
        LOGGER.warn(String.format("...will not wait because %s is already COMPLETE", workExecution.toLogString()));
      }
      else if (WorkExecutionMoveStage.CARRY_COMPLETE.equals(workExecution.getMoveStageEnum())) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("...will not wait. %s is in move stage %s and will not be completed by SPARCS",
              workExecution.toLogString(),
              WorkExecutionMoveStage.CARRY_COMPLETE));
        }
      }
      else {
        final WorkExecution updatedWorkExecution =
            gate.waitFor(delay, TimeUnit.MILLISECONDS, WorkExecution.class, new IDomainObjectFilter() {
              @Override
              public boolean accept(@NotNull final IDomainObject inCandidate) {
                WorkExecution workExecutionCandidate = (WorkExecution) inCandidate;
                if (LOGGER.isTraceEnabled()) {
                  LOGGER.trace(String.format("Comparing %s to %s ",
                      workExecution.toLogString(), workExecutionCandidate.toLogString()));
                }
                // Only the same work execution, by key, and only once it is complete, ends the
                // wait.
                return workExecutionCandidate.getKey().equals(workExecution.getKey())
                    && workExecutionCandidate.isComplete();
              }
            });

        if (updatedWorkExecution == null) {
          LOGGER.warn(String.format("...%s has not been completed by SPARCS", workExecution.toLogString()));
          // On the first timeout the remaining work instructions are not waited for.
          return;
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("...%s has been completed by SPARCS", workExecution.toLogString()));
        }

      }
    }
  }

  /**
   * Returns true when @COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED setting is enabled, False otherwise.
   * @param inContext inContext
   * @return true when @COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED property is enabled, false when disabled.
   */
  public static boolean isPDSMessageEnabled(@NotNull final IEcn4Context inContext){
    // The setting is enabled unless it is explicitly set to false.
    return inContext.getAppSettings().getSetting(COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED).booleanValue(true);
  }

  /**
   * Converts a CSV formatted {@link String} to an implementation of
   * {@link ImmutableList list} containing all elements, also ignoring empty
   * values.
   *
   * @param inCSV the String holding the values separated with commas
   * @return an implementation of {@link ImmutableList list} containing all
   * elements, also ignoring empty values
   */
  @NotNull
  public static List<String> asStringList(@Nullable String inCSV) {
    Splitter splitter =
        Splitter.on(CharMatcher.anyOf(",")).trimResults().omitEmptyStrings();
    // A null input is treated as empty and gives an empty list; entries are trimmed and blanks
    // dropped, so " a,,b " gives [a, b].
    return ImmutableList.copyOf(splitter.split(Strings.nullToEmpty(inCSV)));
  }


  /**
   * Map containing a list of Field and their corresponding classes, used to improve performance in reflective access to
   * the valueOrNull of a field.
   */
  private static final Map<MultiKey, Field> REFLECTIVE_FIELDS_CACHE = new ConcurrentHashMap<MultiKey, Field>();

  /**
   * Map containing a list of Method and their corresponding classes, used to improve performance in reflective access to
   * a method.
   */
  private static final Map<MultiKey, Method> REFLECTIVE_METHODS_CACHE = new ConcurrentHashMap<MultiKey, Method>();


  /**
   * Result value indicating that "a" is less than "b"
   */
  public static final int A_LESS_THAN_B = -1;

  /**
   * Result value indicating that "a" is equal to "b"
   */
  public static final int A_EQUALS_B = 0;

  /**
   * Result value indicating that "a" is greater than "b"
   */
  public static final int A_GREATER_THAN_B = 1;

  /**
   * Value used to identify the thread name in the log4j MDC.
   */
  @NonNls
  public static final String MDC_THREAD_NAME_DETAIL = "ThreadNameDetail";

  /**
   * Number of characters of the response message kept in a truncated log entry.
   */
  private static final int LOG_TRUNCATE_SIZE = 3249;

  /**
   * The Settings.xml key for the number of milliseconds to wait for the update of a data gate.
   */
  @SuppressWarnings({"HardcodedFileSeparator"})
  @NonNls
  public static final String COM_NAVIS_ECN4_CACHE_UPDATE_TIMEOUT = "com.talbero.ecn4.cache.UPDATE_TIMEOUT";

  /**
   * The Settings.xml key indicating whether to allow twin hazard containers to be treated as a single logical
   * container.
   */
  @SuppressWarnings({"HardcodedFileSeparator"})
  @NonNls
  public static final String COM_NAVIS_ECN4_ALLOW_TWIN_HAZARD_DISPATCH =
      "com.talbero.ecn4.equipment.ALLOW_TWIN_HAZARD_DISPATCH";

  /**
   * The Settings.xml key indicating whether to allow twin reefer containers to be treated as a single logical
   * container.
   */
  @SuppressWarnings({"HardcodedFileSeparator"})
  @NonNls
  public static final String COM_NAVIS_ECN4_ALLOW_TWIN_REEFER_DISPATCH =
      "com.talbero.ecn4.equipment.ALLOW_TWIN_REEFER_DISPATCH";

  /**
   * The Settings.xml key for is PDS user messages is enabled. Set it to "true"/"false" when you want to enable/disable
   * user messages.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED = "com.talbero.ecn4.pdsUserMessages.ENABLED";

  /**
   * The default number of milliseconds to wait for updates to data gates.
   */
  @SuppressWarnings({"HardcodedFileSeparator"})
  public static final long DEFAULT_COM_NAVIS_ECN4_CACHE_UPDATE_TIMEOUT = 5000L;

  /**
   * The separator for breaking up list of attributes
   */
  public static final String ATTRIBUTE_LIST_SEPARATOR = ", ";

  /**
   * The default PositionOnCarriage value to use when an intended pick is not yet completed.
   */
  public static final String DEFAULT_POSITION_ON_CARRIAGE = "0";

  /**
   * Standard logger for this class
   */
  private static final Logger LOGGER = Logger.getLogger(Ecn4Util.class);


  /**
   * A previous value used by the method that returns a unique string.
   *
   * @see #getUniqueString()
   */
  private static long sPreviousUniqueIdentifier;


}
