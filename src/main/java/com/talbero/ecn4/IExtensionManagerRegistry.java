/*
 * Declares the lookup contract through which engine code reaches one manager per extension kind,
 * such as job list filters and sorters, equipment validators and the state transition hooks. Every
 * getter is annotated @NotNull, so callers may use the result without a null check. The interface
 * has no methods for adding or replacing managers, which leaves the wiring to the implementing
 * class.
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
 * ExtensionManagerRegistry implements this by returning final fields, so each getter gives the
 * same manager on every call, and registrations made through it persist for later lookups.
 */
public interface IExtensionManagerRegistry {

    @NotNull
    public IExtensionManager<IJobListFilter> getJobListFilterManager();

    @NotNull
    public IExtensionManager<IJobListSorter> getJobListSortManager();

    @NotNull
    public IExtensionManager<IQuayCraneUnitSorter> getQuayCraneUnitSortManager();

    @NotNull
    public IExtensionManager<IAscCommandQueueExtension> getAscCommandQueueExtensionManager();

    @NotNull
    public IExtensionManager<IEquipmentQueuingStrategy> getEquipmentQueuingStrategyManager();

    @NotNull
    IExtensionManager<IWorkInstructionPromoter> getWorkInstructionPromoterManager();

    @NotNull
    IExtensionManager<IItvValidator<IDomainObject>> getItvValidatorManager();

    /**
     * The only member whose return type is not IExtensionManager; callers work through the
     * IYardShiftCalculatorManager interface instead.
     */
    @NotNull
    IYardShiftCalculatorManager getYardShiftCalculatorManager();

    /**
     * The pre event, event and post event managers are exposed separately, one per extension
     * interface, so a caller picks the manager for the hook it needs.
     */
    @NotNull
    IExtensionManager<IStateTransitionPreEvent> getStateTransitionPreEventManager();

    @NotNull
    IExtensionManager<IStateTransitionEvent> getStateTransitionEventManager();

    @NotNull
    IExtensionManager<IStateTransitionPostEvent> getStateTransitionPostEventManager();

    @NotNull
    IExtensionManager<IStateTransitionCondition> getStateTransitionConditionManager();

    @NotNull
    IExtensionManager<IStateTransitionHandler> getStateTransitionHandlerManager();

    @NotNull
    IExtensionManager<IXmlRdtFormHandler> getXmlRdtFormHandlerManager();

		@NotNull
    IExtensionManager<IMessageFilter> getMessageFilterManager();

    @NotNull
    IExtensionManager<IChassisValidator> getChassisValidationManager();

    @NotNull
    IExtensionManager<IStackStatusValidator> getStackStatusValidationManager();

    @NotNull
    IExtensionManager<IStateExit> getStateExitManager();

    @NotNull
    IExtensionManager<ICheDefaultChassisMap> getCheDefaultChassisMapManager();

    @NotNull
    IExtensionManager<IBentoRequestProcessor> getBentoRequestProcessorManager();
}
