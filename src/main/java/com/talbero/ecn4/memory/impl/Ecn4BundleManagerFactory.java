/*
 * Assembles the in-memory bundle manager. create() builds one AbstractBundle per managed domain
 * class, and each bundle pairs a table id with a domain-object factory, a Bento converter, a
 * Sparcs naming convention and a getMapper override that fetches the class's mapper from an
 * IEcn4Context. The finished list is handed to a BundleManager. Every bundle receives the same
 * back-reference map, and three bundles take the bundle built just before them as their component
 * bundle, so the order of construction is part of the wiring. getTableIdOfManagedObjects reports
 * the same set of table ids, and the test suite checks it against the manager's bundles.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.CarFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheECStateFactory;
import com.talbero.ecn4.model.impl.CheFactory;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.ecn4.model.impl.CheZoneFactory;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.ContainerPositionFactory;
import com.talbero.ecn4.model.impl.DialogBasedCntrFilter;
import com.talbero.ecn4.model.impl.DialogBasedCntrFilterFactory;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcEventFactory;
import com.talbero.ecn4.model.impl.EcUser;
import com.talbero.ecn4.model.impl.EcUserFactory;
import com.talbero.ecn4.model.impl.EquipmentType;
import com.talbero.ecn4.model.impl.EquipmentTypeFactory;
import com.talbero.ecn4.model.impl.MoveKindAllowed;
import com.talbero.ecn4.model.impl.MoveKindAllowedFactory;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkFactory;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolFactory;
import com.talbero.ecn4.model.impl.SharedParameter;
import com.talbero.ecn4.model.impl.SharedParameterFactory;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.StackStatusFactory;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitFactory;
import com.talbero.ecn4.model.impl.TransferPoint;
import com.talbero.ecn4.model.impl.TransferPointFactory;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentFactory;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionFactory;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionFactory;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueFactory;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.model.impl.WorkShiftFactory;
import com.talbero.ecn4.util.CarSparcsNamingConvention;
import com.talbero.ecn4.util.CheECStateSparcsNamingConvention;
import com.talbero.ecn4.util.CheSparcsNamingConvention;
import com.talbero.ecn4.util.CheZoneSparcsNamingConvention;
import com.talbero.ecn4.util.ContainerArgoSparcsNamingConvention;
import com.talbero.ecn4.util.ContainerPositionSparcsNamingConvention;
import com.talbero.ecn4.util.DialogBasedCntrFilterSparcsNamingConvention;
import com.talbero.ecn4.util.EcEventSparcsNamingConvention;
import com.talbero.ecn4.util.EcUserSparcsNamingConvention;
import com.talbero.ecn4.util.MoveKindAllowedSparcsNamingConvention;
import com.talbero.ecn4.util.PointOfWorkSparcsNamingConvention;
import com.talbero.ecn4.util.PoolSparcsNamingConvention;
import com.talbero.ecn4.util.RefDataEquipmentTypeSparcsNamingConvention;
import com.talbero.ecn4.util.SharedParametersSparcsNamingConvention;
import com.talbero.ecn4.util.StackStatusSparcsNamingConvention;
import com.talbero.ecn4.util.TbdUnitSparcsNamingConvention;
import com.talbero.ecn4.util.TransferPointSparcsNamingConvention;
import com.talbero.ecn4.util.WorkAssignmentSparcsNamingConvention;
import com.talbero.ecn4.util.WorkExecutionSparcsNamingConvention;
import com.talbero.ecn4.util.WorkInstructionSparcsNamingConvention;
import com.talbero.ecn4.util.WorkQueueSparcsNamingConvention;
import com.talbero.ecn4.util.WorkShiftSparcsNamingConvention;
import com.talbero.xpscache.util.CarBentoConverter;
import com.talbero.xpscache.util.CheBentoConverter;
import com.talbero.xpscache.util.CheECStateBentoConverter;
import com.talbero.xpscache.util.CheZoneBentoConverter;
import com.talbero.xpscache.util.ContainerArgoBentoConverter;
import com.talbero.xpscache.util.ContainerPositionBentoConverter;
import com.talbero.xpscache.util.EcEventBentoConverter;
import com.talbero.xpscache.util.EcUserBentoConverter;
import com.talbero.xpscache.util.MoveKindAllowedBentoConverter;
import com.talbero.xpscache.util.PointOfWorkBentoConverter;
import com.talbero.xpscache.util.PoolBentoConverter;
import com.talbero.xpscache.util.RefDataEquipmentTypeBentoConverter;
import com.talbero.xpscache.util.SectionFactorFilterBentoConverter;
import com.talbero.xpscache.util.SharedParametersBentoConverter;
import com.talbero.xpscache.util.StackStatusBentoConverter;
import com.talbero.xpscache.util.TbdUnitBentoConverter;
import com.talbero.xpscache.util.TransferPointBentoConverter;
import com.talbero.xpscache.util.WorkAssignmentBentoConverter;
import com.talbero.xpscache.util.WorkExecutionBentoConverter;
import com.talbero.xpscache.util.WorkInstructionBentoConverter;
import com.talbero.xpscache.util.WorkQueueBentoConverter;
import com.talbero.xpscache.util.WorkShiftBentoConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance state; the private constructor below keeps it from being instantiated, so
 * everything is reached through the two static methods.
 */
@Immutable
public final class Ecn4BundleManagerFactory {

  private Ecn4BundleManagerFactory() {
  }

  /**
   * Returns a copy of ALL_MANAGED_TABLE_IDS, so a caller can change the returned array without
   * affecting later calls. The ids come in the array's own order, which differs from the order in
   * which create() builds bundles: 9 (Pool) comes first here, but 109 (WorkAssignment) is built
   * first.
   */
  @NotNull
  public static int[] getTableIdOfManagedObjects() {
    return ALL_MANAGED_TABLE_IDS.clone();
  }

  /**
   * Each call builds a fresh set of bundles, a fresh back-reference map and a new BundleManager.
   * Nothing is cached between calls, so managers from two calls share no bundle instances.
   */
  @NotNull
  public static IBundleManager create() {
    // Collects bundles in the order they are built, and that is the order the BundleManager
    // receives.
    List<IBundle<? extends IDomainObject>> bundles = new ArrayList<IBundle<? extends IDomainObject>>();
    // One map instance is passed to every bundle constructor, so whatever the bundles record in it
    // is shared across all 22 bundles of this manager. It is not passed to the BundleManager
    // itself.
    final Map<Class<? extends IDomainObject>, Set<Class<? extends IDomainObject>>> domainObjectBackReferencesCollectingParameter =
            new HashMap<Class<? extends IDomainObject>, Set<Class<? extends IDomainObject>>>();
    // Reused for every bundle. After each bundles.add it still points at the bundle just created,
    // and the constructors for Container, Che and WorkInstruction read it as their component
    // bundle. Inserting another bundle between a component and its parent would silently change
    // which bundle becomes the component.
    IBundle<? extends IDomainObject> bundle;

    // Table id 109. This id, and every other id passed below, must also appear in
    // ALL_MANAGED_TABLE_IDS, or testBundleList fails, because it compares the bundle count with
    // the array length and looks up each id.
    bundle = new AbstractBundle<WorkAssignment>(
            109,
            new WorkAssignmentFactory(),
            WorkAssignmentBentoConverter.getInstance(),
            WorkAssignmentSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      // The mapper is not stored in the bundle. Each call asks the given context, so the same
      // bundle returns whichever WorkAssignment mapper that context holds.
      @Override
      @NotNull
      public IDomainObjectMapper<WorkAssignment> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getWorkAssignmentMapper();
      }
    };
    bundles.add(bundle);

    // Must stay immediately before the Container bundle, because the Container constructor takes
    // the current value of bundle as its component.
    bundle = new AbstractBundle<ContainerPosition>(
            100,
            new ContainerPositionFactory(),
            ContainerPositionBentoConverter.getInstance(),
            ContainerPositionSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<ContainerPosition> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getContainerPositionMapper();
      }
    };
    bundles.add(bundle);

    // the container position bundle just created is the component bundle of the container bundle
    bundle = new AbstractBundle<Container>(
            34,
            new Ecn4ContainerFactory(),
            ContainerArgoBentoConverter.getInstance(),
            ContainerArgoSparcsNamingConvention.getInstance(),
            bundle,
            domainObjectBackReferencesCollectingParameter) {

      // The Container bundle uses Ecn4ContainerFactory rather than the plain ContainerFactory.
      // That factory replaces the handling of a container position key that cannot be found by
      // creating a placeholder position through the ContainerPosition bundle built above.
      @Override
      @NotNull
      public IDomainObjectMapper<Container> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getContainerMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<TbdUnit>(
            103,
            new TbdUnitFactory(),
            TbdUnitBentoConverter.getInstance(),
            TbdUnitSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<TbdUnit> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getTbdUnitMapper();
      }
    };
    bundles.add(bundle);

    // Built directly before Che, so the Che bundle below picks it up as its component bundle;
    // testComponentBundle checks this pairing.
    bundle = new AbstractBundle<CheECState>(
            107,
            new CheECStateFactory(),
            CheECStateBentoConverter.getInstance(),
            CheECStateSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<CheECState> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getCheECStateMapper();
      }
    };
    bundles.add(bundle);

    // Passes bundle, which at this point is the CheECState bundle, as the component bundle. The
    // constructor with this extra argument is used only for Container, Che and WorkInstruction.
    bundle = new AbstractBundle<Che>(
            11,
            new CheFactory(),
            CheBentoConverter.getInstance(),
            CheSparcsNamingConvention.getInstance(),
            bundle,
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<Che> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getCheMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<Pool>(
            9,
            new PoolFactory(),
            PoolBentoConverter.getInstance(),
            PoolSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<Pool> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getPoolMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<PointOfWork>(
            10,
            new PointOfWorkFactory(),
            PointOfWorkBentoConverter.getInstance(),
            PointOfWorkSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<PointOfWork> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getPointOfWorkMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<WorkShift>(
            25,
            new WorkShiftFactory(),
            WorkShiftBentoConverter.getInstance(),
            WorkShiftSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<WorkShift> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getWorkShiftMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<WorkQueue>(
            1,
            new WorkQueueFactory(),
            WorkQueueBentoConverter.getInstance(),
            WorkQueueSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<WorkQueue> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getWorkQueueMapper();
      }
    };
    bundles.add(bundle);

    // Immediately followed by WorkInstruction, which receives this WorkExecution bundle as its
    // component bundle through the reused variable.
    bundle = new AbstractBundle<WorkExecution>(
            108,
            new WorkExecutionFactory(),
            WorkExecutionBentoConverter.getInstance(),
            WorkExecutionSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<WorkExecution> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getWorkExecutionMapper();
      }
    };
    bundles.add(bundle);

    // The component passed here is the WorkExecution bundle built just above. Moving or inserting
    // a bundle between the two changes it.
    bundle = new AbstractBundle<WorkInstruction>(
            32,
            new WorkInstructionFactory(),
            WorkInstructionBentoConverter.getInstance(),
            WorkInstructionSparcsNamingConvention.getInstance(),
            bundle,
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<WorkInstruction> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getWorkInstructionMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<EquipmentType>(
            92,
            new EquipmentTypeFactory(),
            RefDataEquipmentTypeBentoConverter.getInstance(),
            RefDataEquipmentTypeSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<EquipmentType> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getEquipmentTypeMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<EcEvent>(
            56,
            new EcEventFactory(),
            EcEventBentoConverter.getInstance(),
            EcEventSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<EcEvent> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getEcEventMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<EcUser>(
            57,
            new EcUserFactory(),
            EcUserBentoConverter.getInstance(),
            EcUserSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<EcUser> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getEcUserMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<StackStatus>(
            33,
            new StackStatusFactory(),
            StackStatusBentoConverter.getInstance(),
            StackStatusSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<StackStatus> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getStackStatusMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<SharedParameter>(
            45,
            new SharedParameterFactory(),
            SharedParametersBentoConverter.getInstance(),
            SharedParametersSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<SharedParameter> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getSharedParameterMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<CheZone>(
            39,
            new CheZoneFactory(),
            CheZoneBentoConverter.getInstance(),
            CheZoneSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<CheZone> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getCheZoneMapper();
      }
    };
    bundles.add(bundle);

    // This bundle uses SectionFactorFilterBentoConverter and, below, the context's
    // getStowFactorFilterMapper. Both differ from the DialogBasedCntrFilter name, so a search by
    // the domain class name alone misses these two links.
    bundle = new AbstractBundle<DialogBasedCntrFilter>(
            48,
            new DialogBasedCntrFilterFactory(),
            SectionFactorFilterBentoConverter.getInstance(),
            DialogBasedCntrFilterSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<DialogBasedCntrFilter> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getStowFactorFilterMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<TransferPoint>(
            71,
            new TransferPointFactory(),
            TransferPointBentoConverter.getInstance(),
            TransferPointSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<TransferPoint> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getTransferPointMapper();
      }
    };
    bundles.add(bundle);

    // Table id 6, the smallest but one after WorkQueue's 1. Table ids here are not in numeric
    // order, and nothing in this method sorts them.
    bundle = new AbstractBundle<Car>(
            6,
            new CarFactory(),
            CarBentoConverter.getInstance(),
            CarSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<Car> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getCarMapper();
      }
    };
    bundles.add(bundle);

    bundle = new AbstractBundle<MoveKindAllowed>(
            81,
            new MoveKindAllowedFactory(),
            MoveKindAllowedBentoConverter.getInstance(),
            MoveKindAllowedSparcsNamingConvention.getInstance(),
            domainObjectBackReferencesCollectingParameter) {

      @Override
      @NotNull
      public IDomainObjectMapper<MoveKindAllowed> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getMoveKindAllowedMapper();
      }
    };
    bundles.add(bundle);

    // The manager receives the list in construction order; lookup by table id or by domain class
    // is left to BundleManager, and no copy of the list is made here.
    IBundleManager bundleManager = new BundleManager(bundles);
    return bundleManager;
  }

  /**
   * The 22 table ids of the bundles built in create(), in a different order. Adding or removing a
   * bundle needs the same change here, since testBundleList compares the counts and looks up each
   * id. The array is only returned through the clone in getTableIdOfManagedObjects.
   */
  private static final int[] ALL_MANAGED_TABLE_IDS = new int[]{
          9,
          10,
          107,
          11,
          100,
          34,
          25,
          103,
          1,
          109,
          108,
          32,
          39,
          56,
          57,
          92,
          45,
          33,
          48,
          71,
          6,
          81,
  };
}
