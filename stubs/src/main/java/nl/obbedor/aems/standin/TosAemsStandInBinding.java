// Stand-in for the AEMS server's SOAP service TosAemsService (a host that can't be had): the operations the Axis server calls.
package nl.obbedor.aems.standin;

import com.talbero.ecn4.esb.aems.LocalTosAemsOperations;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

import nl.obbedor.aems.TosAemsOperations;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_DrivingTimeResult;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEAscInstruction;
import nl.obbedor.aems.types.Wstype_TEJobQueueInstruction;
import nl.obbedor.aems.types.Wstype_VersionInfoResult;
import nl.obbedor.aems.types.holders.Wstype_AscStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_ModuleStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_OrderProgressHolder;
import nl.obbedor.aems.types.holders.Wstype_RccDeskStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.jetbrains.annotations.NotNull;

/**
 * The service object of the stand-in: every operation is passed to the program's AEMS emulator
 * {@link LocalTosAemsOperations}, which keeps the ASC, order and stack state. What the emulator throws
 * reaches the SOAP client as a fault.
 */
public class TosAemsStandInBinding implements TosAemsOperations {

    public TosAemsStandInBinding(@NotNull LocalTosAemsOperations inOperations) {
        _operations = inOperations;
    }

    @NotNull
    public LocalTosAemsOperations getOperations() {
        return _operations;
    }

    @Override
    public void getAscStatus(long inSequence, int inWaitTime, String inAscId, LongHolder inCurrentSequence, Wstype_AscStatusHolder inCurrentStatus) throws RemoteException {
        _operations.getAscStatus(inSequence, inWaitTime, inAscId, inCurrentSequence, inCurrentStatus);
    }

    @Override
    public void getOrderStatus(long inSequence, int inWaitTime, String inJobId, LongHolder inCurrentSequence, Wstype_OrderProgressHolder inCurrentProgress) throws RemoteException {
        _operations.getOrderStatus(inSequence, inWaitTime, inJobId, inCurrentSequence, inCurrentProgress);
    }

    @Override
    public void getRccDeskStatus(long inSequence, int inWaitTime, String inOperatorId, LongHolder inCurrentSequence, Wstype_RccDeskStatusHolder inCurrentStatus) throws RemoteException {
        _operations.getRccDeskStatus(inSequence, inWaitTime, inOperatorId, inCurrentSequence, inCurrentStatus);
    }

    @Override
    public void getModuleStatus(long inSequence, int inWaitTime, String inModuleId, LongHolder inCurrentSequence, Wstype_ModuleStatusHolder inCurrentStatus) throws RemoteException {
        _operations.getModuleStatus(inSequence, inWaitTime, inModuleId, inCurrentSequence, inCurrentStatus);
    }

    @Override
    public Wstype_Result ascOrder(Wstype_Order inOrder) throws RemoteException {
        return _operations.ascOrder(inOrder);
    }

    @Override
    public Wstype_Result ascOrderUpdate(Wstype_Order inOrder) throws RemoteException {
        return _operations.ascOrderUpdate(inOrder);
    }

    @Override
    public Wstype_Result ascOrderCancel(String inJobId) throws RemoteException {
        return _operations.ascOrderCancel(inJobId);
    }

    @Override
    public Wstype_Result setDbStack(String inPosition, Wstype_ContainerData inContainerInfo) throws RemoteException {
        return _operations.setDbStack(inPosition, inContainerInfo);
    }

    @Override
    public Wstype_Result ascInstruction(String inAscId, Wstype_TEAscInstruction inInstruction) throws RemoteException {
        return _operations.ascInstruction(inAscId, inInstruction);
    }

    @Override
    public Wstype_Result jobQueueInstruction(String inModuleId, Wstype_TEJobQueueInstruction inInstruction) throws RemoteException {
        return _operations.jobQueueInstruction(inModuleId, inInstruction);
    }

    @Override
    public Wstype_VersionInfoResult getVersionInfo() throws RemoteException {
        return _operations.getVersionInfo();
    }

    @Override
    public void getDbStack(String inPosition, Wstype_ContainerDataHolder inContainerInfo, Wstype_ResultHolder inResult) throws RemoteException {
        _operations.getDbStack(inPosition, inContainerInfo, inResult);
    }

    @Override
    public void getDbContainer(String inContainerId, StringHolder inPosition, Wstype_ContainerDataHolder inContainerInfo, Wstype_ResultHolder inResult) throws RemoteException {
        _operations.getDbContainer(inContainerId, inPosition, inContainerInfo, inResult);
    }

    @Override
    public Wstype_DrivingTimeResult getDrivingTime(String inPositionId, Wstype_Order inOrder) throws RemoteException {
        return _operations.getDrivingTime(inPositionId, inOrder);
    }

    @Override
    public long ping(long inValue) throws RemoteException {
        return _operations.ping(inValue);
    }

    @NotNull
    private final LocalTosAemsOperations _operations;
}
