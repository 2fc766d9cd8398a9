/*
 * Bundles one mapper per kind of data, plus an equipment queue manager, behind a single
 * IDataProvider so callers can reach every mapper through one object. The constructor is private,
 * so instances come from the nested Builder. Builder passes the same context and access protector
 * to each mapper it creates. Every field is final and set once in the constructor, and each getter
 * returns the stored instance unchanged, so repeated calls yield the same object. No method here
 * does work beyond storing and handing back these collaborators.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.equipment.api.IEquipmentQueueManager;
import com.talbero.ecn4.equipment.impl.EquipmentQueueManager;
import com.talbero.ecn4.mapper.api.ICarMapper;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IDialogBasedCntrFilterMapper;
import com.talbero.ecn4.mapper.api.IEcEventMapper;
import com.talbero.ecn4.mapper.api.IEcUserMapper;
import com.talbero.ecn4.mapper.api.IEquipmentTypeMapper;
import com.talbero.ecn4.mapper.api.IMoveKindAllowedMapper;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.mapper.api.IPoolMapper;
import com.talbero.ecn4.mapper.api.ISharedParameterMapper;
import com.talbero.ecn4.mapper.api.IStackStatusMapper;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.ITransferPointMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.IWorkQueueMapper;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.impl.CarMapper;
import com.talbero.ecn4.mapper.impl.CheECStateMapper;
import com.talbero.ecn4.mapper.impl.CheMapper;
import com.talbero.ecn4.mapper.impl.CheZoneMapper;
import com.talbero.ecn4.mapper.impl.ContainerMapper;
import com.talbero.ecn4.mapper.impl.ContainerPositionMapper;
import com.talbero.ecn4.mapper.impl.DialogBasedCntrFilterMapper;
import com.talbero.ecn4.mapper.impl.EcEventMapper;
import com.talbero.ecn4.mapper.impl.EcUserMapper;
import com.talbero.ecn4.mapper.impl.EquipmentTypeMapper;
import com.talbero.ecn4.mapper.impl.MoveKindAllowedMapper;
import com.talbero.ecn4.mapper.impl.PointOfWorkMapper;
import com.talbero.ecn4.mapper.impl.PoolMapper;
import com.talbero.ecn4.mapper.impl.SharedParameterMapper;
import com.talbero.ecn4.mapper.impl.StackStatusMapper;
import com.talbero.ecn4.mapper.impl.TbdUnitMapper;
import com.talbero.ecn4.mapper.impl.TransferPointMapper;
import com.talbero.ecn4.mapper.impl.WorkAssignmentMapper;
import com.talbero.ecn4.mapper.impl.WorkExecutionMapper;
import com.talbero.ecn4.mapper.impl.WorkInstructionMapper;
import com.talbero.ecn4.mapper.impl.WorkQueueMapper;
import com.talbero.ecn4.mapper.impl.WorkShiftMapper;
import com.talbero.ecn4.model.api.IDataProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Because every field is final and the constructor is private, the set of mappers is fixed once
 * built; a caller that needs a different mapper must build a new provider.
 */
public class Ecn4DataProvider implements IDataProvider {

	@NotNull
	private final IWorkAssignmentMapper _workAssignmentMapper;

	@NotNull
	private final IContainerMapper _containerMapper;

	@NotNull
	private final IContainerPositionMapper _containerPositionMapper;

	@NotNull
	private final ITbdUnitMapper _tbdUnitMapper;

	@NotNull
	private final ICheMapper _cheMapper;

	@NotNull
	private final ICheECStateMapper _cheECStateMapper;

	@NotNull
	private final IPoolMapper _poolMapper;

	@NotNull
	private final IPointOfWorkMapper _pointOfWorkMapper;

	@NotNull
	private final IWorkShiftMapper _workShiftMapper;

	@NotNull
	private final IWorkQueueMapper _workQueueMapper;

	@NotNull
	private final IWorkInstructionMapper _workInstructionMapper;

	@NotNull
	private final IWorkExecutionMapper _workExecutionMapper;

	@NotNull
	private final IEquipmentTypeMapper _equipmentTypeMapper;

	@NotNull
	private final IEcUserMapper _ecUserMapper;

	@NotNull
	private final IEcEventMapper _ecEventMapper;

	@NotNull
	private final IStackStatusMapper _stackStatusMapper;

	@NotNull
	private final ISharedParameterMapper _sharedParameterMapper;

	@NotNull
	private final ICheZoneMapper _cheZoneMapper;

	/**
	 * Stored under a stow-factor name although its type is IDialogBasedCntrFilterMapper; Builder
	 * supplies a DialogBasedCntrFilterMapper for it.
	 */
	@NotNull
	private final IDialogBasedCntrFilterMapper _stowFactorFilterMapper;

	/**
	 * The only collaborator that is not a mapper; Builder creates it with no arguments, so it
	 * receives neither the context nor the access protector.
	 */
	@NotNull
	private final IEquipmentQueueManager _equipmentQueueManager;

	@NotNull
	private final ITransferPointMapper _transferPointMapper;

	@NotNull
	private final ICarMapper _carMapper;


	@NotNull
	private final IMoveKindAllowedMapper _moveKindAllowedMapper;

	/**
	 * Every parameter has a distinct interface type, so passing arguments in the wrong order from
	 * Builder fails to compile rather than silently wiring one mapper into another's slot.
	 */
	private Ecn4DataProvider(
			@NotNull final IWorkAssignmentMapper inWorkAssignmentMapper,
			@NotNull final IContainerMapper inContainerMapper,
			@NotNull final IContainerPositionMapper inContainerPositionMapper,
			@NotNull final ITbdUnitMapper inTbdUnitMapper,
			@NotNull final ICheMapper inCheMapper,
			@NotNull final ICheECStateMapper inCheECStateMapper,
			@NotNull final IPoolMapper inPoolMapper,
			@NotNull final IPointOfWorkMapper inPointOfWorkMapper,
			@NotNull final IWorkShiftMapper inWorkShiftMapper,
			@NotNull final IWorkQueueMapper inWorkQueueMapper,
			@NotNull final IWorkInstructionMapper inWorkInstructionMapper,
			@NotNull final IWorkExecutionMapper inWorkExecutionMapper,
			@NotNull final IEquipmentTypeMapper inEquipmentTypeMapper,
			@NotNull final IEcUserMapper inEcUserMapper,
			@NotNull final IEcEventMapper inEcEventMapper,
			@NotNull final IStackStatusMapper inStackStatusMapper,
			@NotNull final ISharedParameterMapper inSharedParameterMapper,
			@NotNull final ICheZoneMapper inCheZoneMapper,
			@NotNull final IDialogBasedCntrFilterMapper inStowFactorFilterMapper,
			@NotNull IEquipmentQueueManager inEquipmentQueueManager,
			@NotNull ITransferPointMapper inTransferPointMapper,
			@NotNull ICarMapper inCarMapper ,
			@NotNull final IMoveKindAllowedMapper inMoveKindAllowedMapper
	) {
		// Assigns each argument to its matching field one-to-one; adding a mapper means adding a
		// field, a parameter, an assignment here, a getter and an argument in Builder.build, in
		// matching positions.
		_workAssignmentMapper = inWorkAssignmentMapper;
		_containerMapper = inContainerMapper;
		_containerPositionMapper = inContainerPositionMapper;
		_tbdUnitMapper = inTbdUnitMapper;
		_cheMapper = inCheMapper;
		_cheECStateMapper = inCheECStateMapper;
		_poolMapper = inPoolMapper;
		_pointOfWorkMapper = inPointOfWorkMapper;
		_workShiftMapper = inWorkShiftMapper;
		_workQueueMapper = inWorkQueueMapper;
		_workInstructionMapper = inWorkInstructionMapper;
		_workExecutionMapper = inWorkExecutionMapper;
		_equipmentTypeMapper = inEquipmentTypeMapper;
		_ecUserMapper = inEcUserMapper;
		_ecEventMapper = inEcEventMapper;
		_stackStatusMapper = inStackStatusMapper;
		_sharedParameterMapper = inSharedParameterMapper;
		_cheZoneMapper = inCheZoneMapper;
		_stowFactorFilterMapper = inStowFactorFilterMapper;
		_equipmentQueueManager = inEquipmentQueueManager;
		_transferPointMapper = inTransferPointMapper;
		_carMapper = inCarMapper;
		_moveKindAllowedMapper = inMoveKindAllowedMapper;
	}

	/**
	 * Each getter returns the instance stored at construction, with no copying or lazy creation,
	 * so all callers of one provider share the same mapper objects.
	 */
	@Override
	@NotNull
	public IWorkAssignmentMapper getWorkAssignmentMapper() {
		return _workAssignmentMapper;
	}

	@Override
	@NotNull
	public IContainerMapper getContainerMapper() {
		return _containerMapper;
	}

	@Override
	@NotNull
	public IContainerPositionMapper getContainerPositionMapper() {
		return _containerPositionMapper;
	}

	@Override
	@NotNull
	public ITbdUnitMapper getTbdUnitMapper() {
		return _tbdUnitMapper;
	}

	@Override
	@NotNull
	public ICheMapper getCheMapper() {
		return _cheMapper;
	}

	@Override
	@NotNull
	public ICheECStateMapper getCheECStateMapper() {
		return _cheECStateMapper;
	}

	@Override
	@NotNull
	public IPoolMapper getPoolMapper() {
		return _poolMapper;
	}

	@Override
	@NotNull
	public IPointOfWorkMapper getPointOfWorkMapper() {
		return _pointOfWorkMapper;
	}

	@Override
	@NotNull
	public IWorkShiftMapper getWorkShiftMapper() {
		return _workShiftMapper;
	}

	@Override
	@NotNull
	public IWorkQueueMapper getWorkQueueMapper() {
		return _workQueueMapper;
	}

	@Override
	@NotNull
	public IWorkInstructionMapper getWorkInstructionMapper() {
		return _workInstructionMapper;
	}

	@Override
	@NotNull
	public IWorkExecutionMapper getWorkExecutionMapper() {
		return _workExecutionMapper;
	}

	@Override
	@NotNull
	public IEquipmentTypeMapper getEquipmentTypeMapper() {
		return _equipmentTypeMapper;
	}

	@Override
	@NotNull
	public IEcEventMapper getEcEventMapper() {
		return _ecEventMapper;
	}

	@Override
	@NotNull
	public IEcUserMapper getEcUserMapper() {
		return _ecUserMapper;
	}

	@Override
	@NotNull
	public IStackStatusMapper getStackStatusMapper() {
		return _stackStatusMapper;
	}

	@Override
	@NotNull
	public ISharedParameterMapper getSharedParameterMapper() {
		return _sharedParameterMapper;
	}

	@Override
	@NotNull
	public ICheZoneMapper getCheZoneMapper() {
		return _cheZoneMapper;
	}

	/**
	 * The getter name refers to a stow-factor filter while the returned type is
	 * IDialogBasedCntrFilterMapper; callers get the DialogBasedCntrFilterMapper that Builder
	 * created.
	 */
	@Override
	@NotNull
	public IDialogBasedCntrFilterMapper getStowFactorFilterMapper() {
		return _stowFactorFilterMapper;
	}

	/**
	 * Returns the same manager for the provider's whole life; since Builder builds it without
	 * context or access protector, it is the one collaborator not tied to those inputs.
	 */
	@Override
	@NotNull
	public IEquipmentQueueManager getEquipmentQueueManager() {
		return _equipmentQueueManager;
	}

	@Override
	@NotNull
	public ITransferPointMapper getTransferPointMapper() {
		return _transferPointMapper;
	}

	@Override
	@NotNull
	public ICarMapper getCarMapper() {
		return _carMapper;
	}

	@Override
	@NotNull
	public IMoveKindAllowedMapper getMoveKindAllowedMapper() {
		return _moveKindAllowedMapper;
	}

	/**
	 * Builder has no fields, so one instance can be reused freely; each build call creates a fresh
	 * provider with fresh mappers, so two providers never share mapper instances.
	 */
	public static class Builder {
		/**
		 * Both arguments go unchanged to every mapper constructor, so all mappers of one provider
		 * work against one context and one access protector.
		 */
		public Ecn4DataProvider build(
				@NotNull final IEcn4Context inContext,
				@NotNull final IAccessProtector inAccessProtector
		) {
			// Arguments follow the constructor's parameter order exactly; EquipmentQueueManager,
			// the twentieth, is the only one created with no arguments.
			return new Ecn4DataProvider(
					new WorkAssignmentMapper(inContext, inAccessProtector),
					new ContainerMapper(inContext, inAccessProtector),
					new ContainerPositionMapper(inContext, inAccessProtector),
					new TbdUnitMapper(inContext, inAccessProtector),
					new CheMapper(inContext, inAccessProtector),
					new CheECStateMapper(inContext, inAccessProtector),
					new PoolMapper(inContext, inAccessProtector),
					new PointOfWorkMapper(inContext, inAccessProtector),
					new WorkShiftMapper(inContext, inAccessProtector),
					new WorkQueueMapper(inContext, inAccessProtector),
					new WorkInstructionMapper(inContext, inAccessProtector),
					new WorkExecutionMapper(inContext, inAccessProtector),
					new EquipmentTypeMapper(inContext, inAccessProtector),
					new EcUserMapper(inContext, inAccessProtector),
					new EcEventMapper(inContext, inAccessProtector),
					new StackStatusMapper(inContext, inAccessProtector),
					new SharedParameterMapper(inContext, inAccessProtector),
					new CheZoneMapper(inContext, inAccessProtector),
					new DialogBasedCntrFilterMapper(inContext, inAccessProtector),
					new EquipmentQueueManager(),
					new TransferPointMapper(inContext, inAccessProtector),
					new CarMapper(inContext, inAccessProtector),
					new MoveKindAllowedMapper(inContext, inAccessProtector)
			);
		}
	}
}
