package com.talbero.ecn4.geodetic.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.rest.beans.Bins;
import com.talbero.ecn4.rest.beans.BlockType;
import com.talbero.ecn4.rest.beans.BlockTypeEnum;
import com.talbero.ecn4.rest.beans.ModelType;
import com.talbero.ecn4.rest.beans.SectionType;
import com.talbero.ecn4.rest.beans.StackType;
import com.talbero.ecn4.rest.beans.UnitType;
import com.talbero.ecn4.rest.beans.Units;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.util.restapi.RestApi;
import com.talbero.ecn4.util.restapi.impl.RestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GeodeticMessenger for ECN4 Geodetic dictionary
 *
 */
public final class GeodeticMessenger extends AbstractGeodeticMessenger {

	/**
	 * GeodeticMessenger constructor
	 *
	 * @param inUserName user name to send request to the server
	 * @param inContext ECN4 IEcn4Context object that holds initialization information
	 */
	public GeodeticMessenger(@NotNull String inUserName, @NotNull IEcn4Context inContext) {
		_userName = inUserName;
		_ecn4Context = inContext;
	}

	/**
	 * Sends restful request to Navis N4 to retrieve a list of yard
	 * bins (stacks) that intersect the specified point and radius
	 *
	 * @param inGeodeticPosition IGeodeticPosition object that contains a geodetic position
	 * @param inRadiusInCms long radius in centimeters
	 * @throws java.io.IOException
	 * @throws ValidationException
	 */
	@SuppressWarnings({"ConditionalExpressionWithIdenticalBranches"})
	@NotNull
	@Override
	public Collection<IGeodeticEntity> getBins(@NotNull IGeodeticPosition inGeodeticPosition, long inRadiusInCms) throws IOException, ValidationException {
		if (LOGGER.isDebugEnabled()) {
		LOGGER.debug("sending getbins restful GET request...");
		}
		String uri = RestUtil.getURI("/yard/bizFacade", _ecn4Context);

		// A LinkedHashMap keeps the parameters in insertion order, so scope parameters come first
		// in the request.
		Map<String, String> queryParams = new LinkedHashMap();
		RestUtil.addScopeParameters(queryParams, _ecn4Context);
		// Geographic and Cartesian centres are added independently. A position that has both sends
		// both, and one that has neither sends only the radius and the scope parameters.
		if (inGeodeticPosition.hasGeoPosition()) {
			queryParams.put("circleCenterLat", inGeodeticPosition.getLatitude());
			queryParams.put("circleCenterLong", inGeodeticPosition.getLongitude());
		}
		if (inGeodeticPosition.hasCartesianPosition()) {
			queryParams.put("circleCenterXcoord", inGeodeticPosition.getXcoord());
			queryParams.put("circleCenterYcoord", inGeodeticPosition.getYcoord());
			// yardOriginID is sent only with a Cartesian centre and only when it is non-null. An
			// empty string is still sent here, whereas sendPositionUpdate skips empty values.
			if (inGeodeticPosition.getOriginID() != null) {
				queryParams.put("yardOriginID", inGeodeticPosition.getOriginID());
			}
		}
		// The radius is sent in centimetres as a decimal string, for example 250 becomes "250".
		queryParams.put("circleRadiusCm", Long.toString(inRadiusInCms));
		Bins binTree;
		try {
			// Any Throwable from the call, not only IOException, is logged and turned into an
			// empty result. Callers therefore never see the declared exceptions from this step,
			// and cannot tell a failure apart from "no bins".
			binTree = (Bins) RestApi.get(uri, "getIntersectingYardBinsLatLong", _userName, queryParams, "com.talbero.ecn4.rest.beans", getEcn4Context());
		} catch (Throwable e) {
			LOGGER.error("...received error during getbins restful response" + e.toString());
			return ImmutableList.of();
		}
		// A null response is treated like a failure: it is logged and an empty immutable list is
		// returned.
		if (binTree == null) {
			LOGGER.error("...received emtpy restful response for getbins");
			return ImmutableList.of();
		}
		List<IGeodeticEntity> bins = extractBinNames(binTree);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...received getbins restful response %d", bins.size()));
		}
		// The copy is immutable, so callers cannot add to or remove from the result.
		return ImmutableList.copyOf(bins);
	}
	/**
	 * Sends restful request to Navis N4 to retrieve the N4 bin information for a given external refID
	 *
	 * @param inRefID String
	 * @param inOriginID String
	 * @throws java.io.IOException
	 * @throws ValidationException
	 */
	@SuppressWarnings({"ConditionalExpressionWithIdenticalBranches"})
	@NotNull
	@Override
	public Collection<IGeodeticEntity> getGeometryByRefID(@NotNull String inRefID, @Nullable String inOriginID) throws IOException, ValidationException {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Sending Restful GET request to N4 to get GeodeticBins related to refID >%s<", inRefID));
		}
		String uri = RestUtil.getURI("/yard/bizFacade", _ecn4Context);

		Map<String, String> queryParams = new LinkedHashMap<String, String>();
		RestUtil.addScopeParameters(queryParams, _ecn4Context);
		// The refID is always sent. yardOriginID is added only when the caller supplies one.
		queryParams.put("positionRefID", inRefID);
		if (inOriginID != null) {
			queryParams.put("yardOriginID", inOriginID);
		}
		Bins binTree;
		try {
			binTree = (Bins) RestApi.get(uri, "getYardBinsGeodeticInfo", _userName, queryParams, "com.talbero.ecn4.rest.beans", getEcn4Context());
		} catch (Throwable e) {
			LOGGER.error("...error occurred during getGeodeticBins restful call" + e.toString());
			return ImmutableList.of();
		}
		if (binTree == null) {
			LOGGER.error("...received null restful response for getGeodeticBins");
			return ImmutableList.of();
		}
		List<IGeodeticEntity> bins = extractBinNames(binTree);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...received getGeodeticBins restful response object with size %d", bins.size()));
		}
		return ImmutableList.copyOf(bins);
	}

	/**
	 *
	 * @param inBinTree Bins instance to be traversed
	 * @return list Reference of the list that stores bin names IGeodeticEntity objects
	 */
	@NotNull
	public List<IGeodeticEntity> extractBinNames(@NotNull Bins inBinTree) {
		List<ModelType> yardModels;
		// Only a response with exactly one yard model is traversed. A null, empty or multi-model
		// response yields an empty mutable list and an error log, not an exception.
		yardModels = inBinTree.getModel();
		if (yardModels == null) {
			LOGGER.error("Invalid Response");
			return Collections.emptyList();
		}
		if (yardModels.isEmpty()) {
			LOGGER.error("No Yard Model found");
			return Collections.emptyList();
		}
		if (yardModels.size() > 1) {
			LOGGER.error("More than one Yard Model found");
			return Collections.emptyList();
		}
		ModelType yard = yardModels.get(0);
		List<IGeodeticEntity> bins = new ArrayList<IGeodeticEntity>();

		// extractBlockNames appends to bins in block, section and stack order. Missing or empty
		// levels are logged and skipped, so a partial tree still returns whatever it can extract.
		extractBlockNames(yard, bins);
		return bins;
	}

	/**
	 *
	 * @param inYard ModelType instance from which blockTypes are extracted
	 * @param inBins Reference of the list that stores bin names IGeodeticEntity objects
	 */
	private void extractBlockNames(@NotNull ModelType inYard, @NotNull List<IGeodeticEntity> inBins) {
		List<BlockType> blockTypes = inYard.getBlock();
		if (blockTypes == null) {
			LOGGER.error(String.format("No blockTypes defined for this yard %s", inYard.getName()));
			return;
		}
		if (blockTypes.size() < 1) {
			LOGGER.error(String.format("No Blocks found in yard %s", inYard.getName()));
			return;
		}
		for (BlockType blockType : blockTypes) {
			//	Heap blocks are added to the bins list directly; other blocks are traversed down to their stacks
			GeodeticBlockType geodeticBlock = GeodeticBlockType.create(blockType);
			// Heap blocks become one entity each, positioned at the block itself and typed by the
			// block's own type. Every other block type is expanded into one entity per stack, so a
			// single non-heap block can add many entries. This branch dereferences getBlockType()
			// without a null check, unlike the stack path, which falls back to UNKNOWN.
			if (isHeap(geodeticBlock.getBlockType())) {
				// A missing coordinate or orientation becomes 0.0 rather than being left out. A
				// block with no latitude therefore reports 0.0, which cannot be told apart from a
				// real zero.
				Double latDeg = (geodeticBlock.getLatDeg() != null) ? geodeticBlock.getLatDeg().doubleValue() : 0.0;
				Double longDeg = (geodeticBlock.getLongDeg() != null) ? geodeticBlock.getLongDeg().doubleValue() : 0.0;
				Double orientationDeg = (geodeticBlock.getOrientationDeg() != null) ? geodeticBlock.getOrientationDeg().doubleValue() : 0.0;

				Double cartesianX = (geodeticBlock.getCartesianX() != null) ? geodeticBlock.getCartesianX().doubleValue() : 0.0;
				Double cartesianY = (geodeticBlock.getCartesianY() != null) ? geodeticBlock.getCartesianY().doubleValue() : 0.0;
				Double cartesianZ = (geodeticBlock.getCartesianZ() != null) ? geodeticBlock.getCartesianZ().doubleValue() : 0.0;

				// Every value is passed as a string built by Double.toString. For example, 12.5
				// becomes "12.5" and a missing value becomes "0.0". The third argument is always
				// "0.0".
				IGeodeticPosition geodeticPosition = GeodeticPosition.create(
						Double.toString(latDeg),
						Double.toString(longDeg),
						"0.0",
						Double.toString(orientationDeg),
						Double.toString(cartesianX),
						Double.toString(cartesianY),
						Double.toString(cartesianZ),
						inYard.getYardOriginID(),
						geodeticBlock.getName(),
						true,
						true
				);
				inBins.add(
						GeodeticEntity.create(
								geodeticBlock.getName(),
								geodeticPosition,
								geodeticBlock.isPointIntersects(),
								geodeticBlock.getBlockType().value()
						)
				);
			} else {
				extractSections(blockType, inBins, inYard.getYardOriginID());
			}
		}

	}

	/**
	 *
	 * @param inBlockType BlockType instance from which sectionTypes are extracted
	 * @param inBins Reference of the list that stores bin names IGeodeticEntity objects
	 */
	private void extractSections(@NotNull BlockType inBlockType, @NotNull List<IGeodeticEntity> inBins, @Nullable String inYardOriginID) {
		List<SectionType> sections = inBlockType.getSection();
		if (sections == null) {
			LOGGER.error(String.format("No sections defined for this block %s", inBlockType.getName()));
			return;
		}
		if (sections.size() < 1) {
			LOGGER.error(String.format("No Sections found in block %s", inBlockType.getName()));
			return;
		}
		// Each section appends its stacks to the shared list in order, so the output follows the
		// response's tree order.
		for (SectionType sectionType : sections) {
			extractStackNames(sectionType, inBlockType, inBins, inYardOriginID);
		}
	}

	/**
	 *
	 * Method is used to extract IGeodeticEntity from N4 Bins response and add extracted Entities to inBins list
	 * @param inSectionType SectionType object from N4 BIN response
	 * @param inBlockType BlockType object from N4 BIN response
	 * @param inBins List that receives the new entities
	 * @param inYardOriginID String that contains correct OriginID
	 */
	private void extractStackNames(@NotNull SectionType inSectionType,
								   @NotNull BlockType inBlockType,
								   @NotNull List<IGeodeticEntity> inBins,
								   @Nullable String inYardOriginID) {
		List<StackType> stacks = inSectionType.getStack();
		if (stacks == null) {
			LOGGER.error(String.format("No stacks defined for this section %s", inSectionType.getName()));
			return;
		}
		if (stacks.size() < 1) {
			LOGGER.error(String.format("No stacks found in section %s", inSectionType.getName()));
			return;
		}
		for (StackType stack : stacks) {
			GeodeticStackType geodeticStackType = GeodeticStackType.create(stack);

			// A stack with neither a name nor an altName is skipped and logged. A stack with only
			// one of the two is still kept.
			if (StringUtils.isEmpty(stack.getName()) && StringUtils.isEmpty(stack.getAltName())) {
				LOGGER.error(String.format("No name or altName specified - excluding geodetic stack %s", stack.toString()));
				continue;
			}
			Double latDeg = (geodeticStackType.getLatDeg() != null) ? geodeticStackType.getLatDeg().doubleValue() : 0.0;
			Double longDeg = (geodeticStackType.getLongDeg() != null) ? geodeticStackType.getLongDeg().doubleValue() : 0.0;
			Double orientationDeg = (geodeticStackType.getOrientationDeg() != null) ? geodeticStackType.getOrientationDeg().doubleValue() : 0.0;

			Double cartesianX = (geodeticStackType.getCartesianX() != null) ? geodeticStackType.getCartesianX().doubleValue() : 0.0;
			Double cartesianY = (geodeticStackType.getCartesianY() != null) ? geodeticStackType.getCartesianY().doubleValue() : 0.0;
			Double cartesianZ = (geodeticStackType.getCartesianZ() != null) ? geodeticStackType.getCartesianZ().doubleValue() : 0.0;

			IGeodeticPosition geodeticPosition = GeodeticPosition.create(
					Double.toString(latDeg),
					Double.toString(longDeg),
					"0.0",
					Double.toString(orientationDeg),
					Double.toString(cartesianX),
					Double.toString(cartesianY),
					Double.toString(cartesianZ),
					inYardOriginID,
					geodeticStackType.getName(),
					true,
					true

			);
			// the stack's altName is passed along with the entity
			String blockTypeValue = (inBlockType.getBlockType() != null) ?
					inBlockType.getBlockType().value() : BlockTypeEnum.UNKNOWN.value();
			// Stack entities carry the parent block's type. If the block has no type, they carry
			// BlockTypeEnum.UNKNOWN's value instead.
			inBins.add(GeodeticEntity.create(
					geodeticStackType.getName(),
					geodeticPosition,
					geodeticStackType.isPointIntersects(),
					blockTypeValue,
					geodeticStackType.getAltName()
			));
		}
	}

	private boolean isHeap(@NotNull BlockTypeEnum inBlockTypeEnum) {
		return BlockTypeEnum.STACKED_HEAP.equals(inBlockTypeEnum)
				|| BlockTypeEnum.BUFFER_HEAP.equals(inBlockTypeEnum)
				|| BlockTypeEnum.WHEELED_HEAP.equals(inBlockTypeEnum)
				|| BlockTypeEnum.WARE_HOUSE_HEAP_INSIDE.equals(inBlockTypeEnum)
				|| BlockTypeEnum.WARE_HOUSE_HEAP_OUTSIDE.equals(inBlockTypeEnum);
	}

	/**
	 * Sends restful request to Navis N4 to retrieve a list of ufvNbrs (container
	 * natural key identifiers) that intersect the specified point and radius
	 *
	 * @param inGeodeticPosition IGeodeticPosition object that contains a geodetic position
	 * @param inRadiusInCms int radius in centimeters
	 * @throws java.io.IOException
	 * @throws ValidationException
	 */
	@SuppressWarnings({"ConditionalExpressionWithIdenticalBranches"})
	@NotNull
	@Override
	public Collection<IGeodeticEntity> getContainers(@NotNull IGeodeticPosition inGeodeticPosition, int inRadiusInCms) throws IOException, ValidationException {
		if (LOGGER.isDebugEnabled()) {
		LOGGER.debug("sending getcontainers restful GET request...");
		}
		String uri = RestUtil.getURI("/yard/bizFacade", _ecn4Context);

		Map<String, String> queryParams = new LinkedHashMap();
		RestUtil.addScopeParameters(queryParams, _ecn4Context);

		if (inGeodeticPosition.hasGeoPosition()) {
			queryParams.put("circleCenterLat", inGeodeticPosition.getLatitude());
			queryParams.put("circleCenterLong", inGeodeticPosition.getLongitude());
		}
		if (inGeodeticPosition.hasCartesianPosition()) {
			queryParams.put("circleCenterXcoord", inGeodeticPosition.getXcoord());
			queryParams.put("circleCenterYcoord", inGeodeticPosition.getYcoord());
		}
		// Unlike getBins, the radius here is an int, and no yardOriginID is sent with the
		// Cartesian centre.
		queryParams.put("circleRadiusCm", Integer.toString(inRadiusInCms));
		Units units;
		try {
			units = (Units) RestApi.get(uri, "getYardUfvsWithinLatLongCircle", _userName, queryParams, "com.talbero.ecn4.rest.beans", getEcn4Context());
		} catch (Throwable e) {
			LOGGER.error("...received error during getbins restful response" + e.toString());
			return ImmutableList.of();
		}
		if (units == null) {
			LOGGER.error("...received emtpy restful response for getContainers");
			return ImmutableList.of();
		}
		List<UnitType> unitTypes = units.getUnit();
		List<IGeodeticEntity> unitNaturalKeys = new ArrayList<IGeodeticEntity>();
		// The response list is iterated without a null check. Each element is cast to
		// GeodeticUnitType, so any other UnitType subtype fails with ClassCastException outside
		// the try block.
		for (UnitType unit : unitTypes) {
			GeodeticUnitType geodeticUnitType = (GeodeticUnitType) unit;
			// typeOfEntity is not assigned
			unitNaturalKeys.add(
					GeodeticEntity.create(
							geodeticUnitType.getEquipmentId(),
							inGeodeticPosition,
							geodeticUnitType.isPointIntersects(),
							null
					)
			);
		}
		if (LOGGER.isDebugEnabled()) {
			// The logged count is the number of units in the response. It equals the returned size
			// because no unit is filtered out.
			LOGGER.debug(String.format("...received getcontainers restful response %d", unitTypes.size()));
		}
		return ImmutableList.copyOf(unitNaturalKeys);
	}

	/**
	 * Sends a restful POST request to Navis N4 to update the position
	 * of an equipment in a rail cars.
	 *
	 * @param inRefID String - position reference id
	 * @param inGeodeticPosition IGeodeticPosition instance object that contains the position to be updated
	 * @param inIs40ftSlotOccupant boolean
	 * @throws java.io.IOException
	 */
	@Override
	public void sendPositionUpdate(@NotNull String inRefID, @NotNull IGeodeticPosition inGeodeticPosition, boolean inIs40ftSlotOccupant) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("sending positionUpdate restful POST request...");
		}
		String uri = RestUtil.getURI("/railQuery", _ecn4Context);

		// The values here are Objects, so scope parameters are added through the object variant of
		// the helper.
		Map<String, Object> queryParams = new LinkedHashMap();
		RestUtil.addObjectScopeParameters(queryParams, _ecn4Context);
		queryParams.put("positionRefID", inRefID);
		if (inGeodeticPosition.hasGeoPosition()) {
			queryParams.put("posLatInDeg", inGeodeticPosition.getLatitude());
			queryParams.put("posLongInDeg", inGeodeticPosition.getLongitude());
		}
		if (inGeodeticPosition.hasCartesianPosition()) {
			queryParams.put("posCartesianX", inGeodeticPosition.getXcoord());
			queryParams.put("posCartesianY", inGeodeticPosition.getYcoord());
			if (!StringUtils.isEmpty(inGeodeticPosition.getOriginID())) {
				queryParams.put("yardOriginID", inGeodeticPosition.getOriginID());
			}
		}
		// The flag is sent as "Y" or "N" rather than as a boolean.
		queryParams.put("is40ftSlot", inIs40ftSlotOccupant ? "Y" : "N");

		try {
			// Any failure of the POST is logged and reported to the caller as an IOException.
			RestApi.post(uri, "spotRailcar", _userName, queryParams, "com.talbero.ecn4.rest.beans", getEcn4Context());
		} catch (Throwable e) {
			LOGGER.error("...error occurred during positionUpdate restful request" + e.toString());
			throw new IOException("positionUpdate restful request failed: " + e.toString(), e);
		}
	}

	/**
	 * Returns the ECN4 context associated with this GeodeticMessenger
	 *
	 * @return IEcn4Context
	 */
	@NotNull
	public IEcn4Context getEcn4Context() {
		return _ecn4Context;
	}

	@NotNull
	private final IEcn4Context _ecn4Context;
	@NotNull
	private final String _userName;
	private static final Logger LOGGER = Logger.getLogger(GeodeticMessenger.class);


}
