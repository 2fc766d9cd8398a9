/*
 * Declares the chassis checks and operations that an extension supplies. The checks ask whether a
 * chassis may be pulled, dropped, dropped and married, used for given jobs or used with a che. The
 * operations marry and divorce containers and find a chassis for a job. Every method except
 * findChassisForJob is annotated to return a non-null XmlRdtError, so callers get a result object
 * to inspect rather than null.
 */
package com.talbero.ecn4.equipment.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implement this extension to override the default chassis validation,
 * e.g. by extending AbstractChassisValidator, or implement IChassisValidator
 * directly if the AbstractChassisValidator does not suit the need.
 */
public interface IChassisValidator extends IEcn4ContextDependent, IExtension {

	@NotNull
	public XmlRdtError isChassisValidForPull(
			@NotNull final ContainerNaturalKey inChassis,
			@NotNull final Che inChe);

	/**
	 * Unlike the pull and che checks, the drop checks accept a null che, and they take a
	 * ValidationType defined on AbstractChassisValidator.
	 */
	@NotNull
	public XmlRdtError isChassisValidForDrop(
			@NotNull final ContainerNaturalKey inChassis,
			@Nullable final Che inChe,
			@NotNull final List<Container> inContainers,
			@NotNull final AbstractChassisValidator.ValidationType inValidationType);

	@NotNull
	public XmlRdtError isChassisValidForDropAndMarry(
			@NotNull final ContainerNaturalKey inChassis,
			@Nullable final Che inChe,
			@NotNull final List<Container> inContainers,
			@NotNull final AbstractChassisValidator.ValidationType inValidationType);


	@NotNull
  public XmlRdtError isChassisValidForJobs(
			@NotNull final ContainerNaturalKey inChassis,
			@Nullable final Che inChe,
			@NotNull final List<WorkInstruction> inWorkInstructions);

	@NotNull
	public XmlRdtError isChassisValidForChe(
			@NotNull final ContainerNaturalKey inChassis,
			@NotNull final Che inChe);

	@NotNull
	XmlRdtError marryChassis(
			@NotNull final ContainerNaturalKey inChassis,
			@NotNull final List<Container> inContainers,
			final String strToken);

	/**
	 * The chassis here may be null, while the container must be given.
	 */
	@NotNull
	public XmlRdtError divorceChassis(
			@Nullable final ContainerNaturalKey inChassis,
			@NotNull final Container inContainer,
      final String strToken);

	/**
	 * Returns the chassis key together with an XmlRdtError as one DoubleValue, so a single lookup
	 * reports both.
	 */
	@NotNull
	public DoubleValue<ContainerNaturalKey, XmlRdtError> findChassisForJob(
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final Che inChe);
}
