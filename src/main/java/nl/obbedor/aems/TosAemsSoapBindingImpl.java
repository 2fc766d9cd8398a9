/*
 * Answers every TosAemsOperations call with fixed replies and keeps no state, so calls may come in
 * any order. The four status queries and the two stack lookups return their results through
 * JAX-RPC holders, writing a zero sequence and freshly constructed data objects into each holder's
 * value field. The order, instruction, version and driving-time calls return null, and ping
 * returns a constant.
 */
package nl.obbedor.aems;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

import nl.obbedor.aems.types.Wstype_AscStatus;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_DrivingTimeResult;
import nl.obbedor.aems.types.Wstype_ModuleStatus;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_OrderProgress;
import nl.obbedor.aems.types.Wstype_RccDeskStatus;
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

public class TosAemsSoapBindingImpl implements TosAemsOperations{
    /**
     * Out values travel back through the holders: after the call the caller reads
     * currentSequence.value and currentStatus.value, which are always 0 and a new Wstype_AscStatus
     * built with its no-argument constructor, whatever sequence, waitTime or ascId were passed.
     */
    public void getAscStatus(long sequence, int waitTime, String ascId, LongHolder currentSequence, Wstype_AscStatusHolder currentStatus) throws RemoteException {
    	currentSequence.value = 0;
    	currentStatus.value = new Wstype_AscStatus();
    }

    public void getOrderStatus(long sequence, int waitTime, String jobId, LongHolder currentSequence, Wstype_OrderProgressHolder currentProgress) throws RemoteException {
    	currentSequence.value = 0;
    	currentProgress.value = new Wstype_OrderProgress();

    }

    public void getRccDeskStatus(long sequence, int waitTime, String operatorId, LongHolder currentSequence, Wstype_RccDeskStatusHolder currentStatus) throws RemoteException {
    	currentSequence.value = 0;
    	currentStatus.value = new Wstype_RccDeskStatus();

    }

    public void getModuleStatus(long sequence, int waitTime, String moduleId, LongHolder currentSequence, Wstype_ModuleStatusHolder currentStatus) throws RemoteException {
    	currentSequence.value = 0;
    	currentStatus.value = new Wstype_ModuleStatus();

    }

    /**
     * Returns null rather than a Wstype_Result, so callers of ascOrder, and of the update, cancel,
     * stack-write and instruction calls below, must check for null before reading a result.
     */
    public Wstype_Result ascOrder(Wstype_Order order) throws RemoteException {
    	return null;
    }

    public Wstype_Result ascOrderUpdate(Wstype_Order order) throws RemoteException {
    	return null;
    }

    public Wstype_Result ascOrderCancel(String jobId) throws RemoteException {
    	return null;
    }

    public Wstype_Result setDbStack(String position, Wstype_ContainerData containerInfo) throws RemoteException {
    	return null;
    }

    public Wstype_Result ascInstruction(String ascId, Wstype_TEAscInstruction instruction) throws RemoteException {
    	return null;
    }

    public Wstype_Result jobQueueInstruction(String moduleId, Wstype_TEJobQueueInstruction instruction) throws RemoteException {
    	return null;
    }

    public Wstype_VersionInfoResult getVersionInfo() throws RemoteException {
    	return null;
    }

    public void getDbStack(String position, Wstype_ContainerDataHolder containerInfo, Wstype_ResultHolder result) throws RemoteException {
    	containerInfo.value = new Wstype_ContainerData();
    	result.value = new Wstype_Result();
    }

    /**
     * Fills all three holders with fresh objects and gives position an empty string instead of
     * null, so none of the out values is left null after the call.
     */
    public void getDbContainer(String containerID, StringHolder position, Wstype_ContainerDataHolder containerInfo, Wstype_ResultHolder result) throws RemoteException {
    	position.value = new String();
    	containerInfo.value = new Wstype_ContainerData();
    	result.value = new Wstype_Result();
    }

    public Wstype_DrivingTimeResult getDrivingTime(String positionId, Wstype_Order order) throws RemoteException {
        return null;
    }

    /**
     * Replies -3 for any input; the value sent is not echoed back.
     */
    public long ping(long value) throws RemoteException {
        return -3;
    }

}
