package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.IReferenceResolver;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.ISparcsNamingConvention;
import com.talbero.xpscache.IBentoConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is used for a few things:
 * <ul>
 * <li/> <em>Table ID to Domain Object/Mapper relationship </em>: The table ID is connected to a mapper for a
 * domain object type.
 * <li/> <em>SPARCS Bento Name Mapping</em>: every domain object has a name that it corresponds to in SPARCS.
 * <li/> <em>Converting between sparcs ID and Mapper ID</em>: Every record has a SPARCS id, which is resolved to the
 * id used in our mappers through an {@link IReferenceResolver}.
 * </ul>
 *
 */
public interface IBundle<T extends IDomainObject> {
  /**
   * This method is used to retrieve the table ID.
   *
   * @return The table ID.
   */
  int getTableId();

  /**
   * This method is used to retrieve a particular factory for a concrete domain object.
   *
   * @return A factory for a particular domain object type.
   */
  @NotNull IDomainObjectFactory<T> getFactory();

  /**
   * This method is used to retrieve the corresponding mapper for the hierarchy.
   *
   * @return The mapper.
   */
  @NotNull IDomainObjectMapper<T> getMapper(@NotNull final IEcn4Context inContext);

  /**
   * This method is used when we want to construct a bento node. Thus it contains the logic used to convert back
   * and forth from java objects to bento nodes.
   *
   * @return The object responsible for converting to and from a bento node.
   */
  @NotNull IBentoConverter getConverter();

  /**
   * This method is used to retrieve information on the naming conventions used when transferring java objects to
   * SPARCS bento.
   *
   * @return The naming conventions.
   */
  @NotNull ISparcsNamingConvention<T> getSparcsNamingConvention();

  /**
   * This method is used to retrieve information related to linkage between java entity IDs and SPARCS information model
   * IDs.
   *
   * @return The reference resolver.
   */
  @NotNull IReferenceResolver getReferenceResolver();

  /**
   * This method retrieves the optional component bundle for this bundle.
   *
   * @return The component bundle if present. Otherwise null.
   */
  @Nullable IBundle<? extends IDomainObject> getComponentBundle();
}
