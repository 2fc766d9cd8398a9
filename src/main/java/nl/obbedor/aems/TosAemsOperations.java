package nl.obbedor.aems;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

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

/**
 * Remote service contract for the device-control web service. Every method can throw
 * RemoteException, so callers must handle transport failure separately from a returned result
 * object.
 */
public interface TosAemsOperations extends Remote {
    //Get current status of the specified device (ASC).
    public void getAscStatus(long sequence, int waitTime, String ascId, LongHolder currentSequence, Wstype_AscStatusHolder currentStatus) throws RemoteException;
    
    //Get current status of the specified job.
    public void getOrderStatus(long sequence, int waitTime, String jobId, LongHolder currentSequence, Wstype_OrderProgressHolder currentProgress) throws RemoteException;
    
    //Get current status of the RCC desk.
    public void getRccDeskStatus(long sequence, int waitTime, String operatorId, LongHolder currentSequence, Wstype_RccDeskStatusHolder currentStatus) throws RemoteException;
    
    //Get current status of the specified module.
    public void getModuleStatus(long sequence, int waitTime, String moduleId, LongHolder currentSequence, Wstype_ModuleStatusHolder currentStatus) throws RemoteException;
    
    //Assign a new order to an ASC.
    public Wstype_Result ascOrder(Wstype_Order order) throws RemoteException;

    //Update an earlier assigned order.
    public Wstype_Result ascOrderUpdate(Wstype_Order order) throws RemoteException;

    //Cancel an earlier assigned order.
    public Wstype_Result ascOrderCancel(String jobId) throws RemoteException;
    
    //Set container info for single stack container
    public Wstype_Result setDbStack(String position, Wstype_ContainerData containerInfo) throws RemoteException;
    
    //Control the ASC.
    public Wstype_Result ascInstruction(String ascId, Wstype_TEAscInstruction instruction) throws RemoteException;
    
    //Change the modules job queue.
    public Wstype_Result jobQueueInstruction(String moduleId, Wstype_TEJobQueueInstruction instruction) throws RemoteException;
    
    //Retrieve version info
    public Wstype_VersionInfoResult getVersionInfo() throws RemoteException;
    
    //Retrieve container info for a single stack container
    public void getDbStack(String position, Wstype_ContainerDataHolder containerInfo, Wstype_ResultHolder result) throws RemoteException;
    
    //Retrieve container info by container ID. 
    public void getDbContainer(String containerID, StringHolder position, Wstype_ContainerDataHolder containerInfo, Wstype_ResultHolder result) throws RemoteException;
    
    //returns driving time
    public Wstype_DrivingTimeResult getDrivingTime(String positionId, Wstype_Order order) throws RemoteException;
    
    /**
     * Echoes a round-trip check; the caller passes a value and compares it with what comes back.
     */
    public long ping(long value) throws RemoteException;
}
