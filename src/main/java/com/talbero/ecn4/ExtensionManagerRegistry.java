/*
 * Bundles the extension managers that the rest of the engine looks up by extension kind,
 * implementing IExtensionManagerRegistry as a plain holder. Each manager is handed in once through
 * the constructor, kept in a final field and returned unchanged by its getter, so the registry
 * holds no mutable state of its own and adds no logic. Any state lives inside the managers.
 * Because every getter returns the same instance, extensions registered through one caller's
 * reference are seen by every other caller. Nineteen of the twenty fields are generic
 * IExtensionManager instances keyed by extension interface; the yard shift calculator manager has
 * its own type.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.equipment.api.ICheDefaultChassisMap;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.equipment.api.IItvValidator;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IStackStatusValidator;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;
import com.talbero.ecn4.xmlrdt.states.handlers.IStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Instances are built once with every manager supplied; there is no setter, so swapping a manager
 * means constructing a new registry.
 */
public class ExtensionManagerRegistry implements IExtensionManagerRegistry {

    @NotNull
    private final IExtensionManager<IJobListFilter> _jobListFilterManager;
    @NotNull
    private final IExtensionManager<IJobListSorter> _jobListSortManager;
    @NotNull
    private final IExtensionManager<IQuayCraneUnitSorter> _quayCraneUnitSortManager;
    @NotNull
    private final IExtensionManager<IAscCommandQueueExtension> _ascCommandQueueExtensionManager;
    @NotNull
    private final IExtensionManager<IEquipmentQueuingStrategy> _equipmentQueuingStrategyManager;
    @NotNull
    private final IExtensionManager<IWorkInstructionPromoter> _workInstructionPromoterManager;
    /**
     * The type argument is fixed to IItvValidator<IDomainObject>, and Java generics are invariant,
     * so a manager typed to a narrower domain object type cannot be passed in.
     */
    @NotNull
    private final IExtensionManager<IItvValidator<IDomainObject>> _itvValidatorManager;
    /**
     * Unlike the other fields, this is an IYardShiftCalculatorManager rather than an
     * IExtensionManager, so its lookup API comes from that interface and not from the generic
     * extension manager.
     */
    @NotNull
    private final IYardShiftCalculatorManager _yardShiftCalculatorManager;
    /**
     * Field order is not the constructor's parameter order. The state hooks below are declared as
     * handler, condition, post event, exit, event and pre event, while the constructor takes
     * handler, condition, pre event, event, exit and post event, so match parameters by name when
     * editing.
     */
    @NotNull
    private final IExtensionManager<IStateTransitionHandler> _stateTransitionHandlerManager;
    @NotNull
    private final IExtensionManager<IStateTransitionCondition> _stateTransitionConditionManager;
    @NotNull
    private final IExtensionManager<IStateTransitionPostEvent> _stateTransitionPostEventManager;
    @NotNull
    private final IExtensionManager<IStateExit> _stateExitManager;
    @NotNull
    private final IExtensionManager<IStateTransitionEvent> _stateTransitionEventManager;
    @NotNull
    private final IExtensionManager<IStateTransitionPreEvent> _stateTransitionPreEventManager;
    @NotNull
    private final IExtensionManager<IXmlRdtFormHandler> _xmlRdtFormHandlerManager;
    @NotNull
    private final IExtensionManager<IMessageFilter> _messageFilterManager;
    @NotNull
    private final IExtensionManager<IChassisValidator> _chassisValidationManager;
    @NotNull
    private final IExtensionManager<IStackStatusValidator> _stackStatusValidationManager;
    @NotNull
    private final IExtensionManager<ICheDefaultChassisMap> _cheDefaultChassisMapManager;
    @NotNull
    private final IExtensionManager<IBentoRequestProcessor> _bentoRequestProcessorManager;

    public ExtensionManagerRegistry(@NotNull final IExtensionManager<IJobListFilter> inJobListFilterManager,
                                    @NotNull final IExtensionManager<IJobListSorter> inJobListSortManager,
                                    @NotNull final IExtensionManager<IQuayCraneUnitSorter> inQuayCraneUnitSortManager,
                                    @NotNull final IExtensionManager<IAscCommandQueueExtension> inAscCommandQueueExtensionManager,
                                    @NotNull final IExtensionManager<IEquipmentQueuingStrategy> inEquipmentQueuingStrategyManager,
                                    @NotNull final IExtensionManager<IWorkInstructionPromoter> inInWorkInstructionPromoterManager,
                                    @NotNull final IExtensionManager<IItvValidator<IDomainObject>> inInItvValidatorManager,
                                    @NotNull final IYardShiftCalculatorManager inYardShiftCalculatorManager,
                                    @NotNull final IExtensionManager<IStateTransitionHandler> inStateTransitionHandlerManager,
                                    @NotNull final IExtensionManager<IStateTransitionCondition> inStateTransitionConditionManager,
                                    @NotNull final IExtensionManager<IStateTransitionPreEvent> inStateTransitionPreEventManager,
                                    @NotNull final IExtensionManager<IStateTransitionEvent> inStateTransitionEventManager,
                                    @NotNull final IExtensionManager<IStateExit> inStateExitManager,
                                    @NotNull final IExtensionManager<IStateTransitionPostEvent> inStateTransitionPostEventManager,
                                    @NotNull final IExtensionManager<IXmlRdtFormHandler> inInXmlRdtFormHandlerManager,
                                    @NotNull final IExtensionManager<IMessageFilter> inMessageFilterManager,
                                    @NotNull final IExtensionManager<IChassisValidator> inChassisValidatorManager,
                                    @NotNull final IExtensionManager<IStackStatusValidator> inStackStatusValidationManager,
                                    @NotNull final IExtensionManager<ICheDefaultChassisMap> inCheDefaultChassisMap,
                                    @NotNull final IExtensionManager<IBentoRequestProcessor> inBentoRequestProcessorManager) {
        // No field depends on another, so these assignments could run in any order; each final
        // field must be assigned exactly once here or the class will not compile.
        _jobListFilterManager = inJobListFilterManager;
        _jobListSortManager = inJobListSortManager;
        _quayCraneUnitSortManager = inQuayCraneUnitSortManager;
        _ascCommandQueueExtensionManager = inAscCommandQueueExtensionManager;
        _equipmentQueuingStrategyManager = inEquipmentQueuingStrategyManager;
        _workInstructionPromoterManager = inInWorkInstructionPromoterManager;
        _itvValidatorManager = inInItvValidatorManager;
        _yardShiftCalculatorManager = inYardShiftCalculatorManager;
        _stateTransitionHandlerManager = inStateTransitionHandlerManager;
        _stateTransitionConditionManager = inStateTransitionConditionManager;
        _stateTransitionPostEventManager = inStateTransitionPostEventManager;
        _stateExitManager = inStateExitManager;
        _stateTransitionEventManager = inStateTransitionEventManager;
        _stateTransitionPreEventManager = inStateTransitionPreEventManager;
        _xmlRdtFormHandlerManager = inInXmlRdtFormHandlerManager;
        _messageFilterManager = inMessageFilterManager;
        _chassisValidationManager = inChassisValidatorManager;
        _stackStatusValidationManager = inStackStatusValidationManager;
        _cheDefaultChassisMapManager = inCheDefaultChassisMap;
        _bentoRequestProcessorManager = inBentoRequestProcessorManager;
    }

    /**
     * Returns the stored reference, so repeated calls yield the same manager, and changes made
     * through it are visible to every holder of this registry.
     */
    @NotNull
    public IExtensionManager<IJobListFilter> getJobListFilterManager() {
        return _jobListFilterManager;
    }

    @NotNull
    public IExtensionManager<IJobListSorter> getJobListSortManager() {
        return _jobListSortManager;
    }

    @NotNull
    public IExtensionManager<IQuayCraneUnitSorter> getQuayCraneUnitSortManager() {
        return _quayCraneUnitSortManager;
    }

    @NotNull
    public IExtensionManager<IAscCommandQueueExtension> getAscCommandQueueExtensionManager() {
        return _ascCommandQueueExtensionManager;
    }

    @NotNull
    public IExtensionManager<IEquipmentQueuingStrategy> getEquipmentQueuingStrategyManager() {
        return _equipmentQueuingStrategyManager;
    }

    @NotNull
    @Override
    public IExtensionManager<IWorkInstructionPromoter> getWorkInstructionPromoterManager() {
        return _workInstructionPromoterManager;
    }

    /**
     * Callers get a manager already typed to IDomainObject validators, so the validators it yields
     * need no cast.
     */
    @Override
    @NotNull
    public IExtensionManager<IItvValidator<IDomainObject>> getItvValidatorManager() {
        return _itvValidatorManager;
    }

    /**
     * Returns the one manager whose type is not a generic IExtensionManager; callers use the
     * IYardShiftCalculatorManager API on it.
     */
    @Override
    @NotNull
    public IYardShiftCalculatorManager getYardShiftCalculatorManager() {
        return _yardShiftCalculatorManager;
    }

    @Override
    @NotNull
    public IExtensionManager<IStateTransitionPreEvent> getStateTransitionPreEventManager() {
        return _stateTransitionPreEventManager;
    }

    @Override
    @NotNull
    public IExtensionManager<IStateTransitionEvent> getStateTransitionEventManager() {
        return _stateTransitionEventManager;
    }

    @Override
    @NotNull
    public IExtensionManager<IStateTransitionPostEvent> getStateTransitionPostEventManager() {
        return _stateTransitionPostEventManager;
    }

    @NotNull
    public IExtensionManager<IStateTransitionCondition> getStateTransitionConditionManager() {
        return _stateTransitionConditionManager;
    }

    @Override
    @NotNull
    public IExtensionManager<IStateTransitionHandler> getStateTransitionHandlerManager() {
        return _stateTransitionHandlerManager;
    }

    @Override
    @NotNull
    public IExtensionManager<IXmlRdtFormHandler> getXmlRdtFormHandlerManager() {
        return _xmlRdtFormHandlerManager;
    }

    @Override
    @NotNull
    public IExtensionManager<IMessageFilter> getMessageFilterManager() {
        return _messageFilterManager;
    }

    @NotNull
    public IExtensionManager<IChassisValidator> getChassisValidationManager() {
        return _chassisValidationManager;
    }

    @NotNull
    public IExtensionManager<IStackStatusValidator> getStackStatusValidationManager() {
        return _stackStatusValidationManager;
    }

    @Override
    @NotNull
    public IExtensionManager<ICheDefaultChassisMap> getCheDefaultChassisMapManager() {
        return _cheDefaultChassisMapManager;
    }

    @Override
    @NotNull
    public IExtensionManager<IBentoRequestProcessor> getBentoRequestProcessorManager() {
        return _bentoRequestProcessorManager;
    }

    /**
     * Declared last among the getters, but it returns the manager wired from the constructor's
     * thirteenth parameter, unchanged.
     */
    @Override
    @NotNull
    public IExtensionManager<IStateExit> getStateExitManager() {
       return _stateExitManager;
    }
}
