/*
 * Serves as the ICheOperations handle for an AEMS connection by wrapping a TosAemsOperations port.
 * Every TosAemsOperations method forwards its arguments unchanged to that port and returns its
 * result, so the port fills any holder passed in, and a RemoteException from the port reaches the
 * caller untouched. getSettings returns the AppSettings given at construction. Both references are
 * set only in the constructor, and the class keeps no other state. AemsEcn4OperationsFactory
 * builds instances around a port for the configured URI.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.framework.configuration.setting.AppSettings;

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
 * Delegates {@code TosAemsOperations} calls to an AEMS port and provides the settings for {@code ICheOperations}.
 */

public class AemsEcn4Operations implements ICheOperations, TosAemsOperations {

    /**
     * Settings handed back by getSettings; the factory passes the same AppSettings it reads the
     * AEMS URI from.
     */
    @NotNull
    private final AppSettings _appSettings;
    /**
     * The AEMS port that receives every delegated call; nothing here checks it for null, so a null
     * port shows up only as a NullPointerException on the first call.
     */
    private final TosAemsOperations _tosAemsOperations;

    /**
     * Stores both arguments as given, with no copying or validation.
     */
    public AemsEcn4Operations( @NotNull AppSettings inAppSettings, @NotNull TosAemsOperations inTosAemsOperations ) {
        _appSettings = inAppSettings;
        _tosAemsOperations = inTosAemsOperations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getAscStatus( long inLastSequenceNum, int inTimeout, String inAsc, LongHolder outSequenceNum, Wstype_AscStatusHolder outAsc) throws RemoteException {
        // Output holders are filled by the port, not here; a caller reads outSequenceNum and
        // outAsc after the call returns.
        _tosAemsOperations.getAscStatus( inLastSequenceNum, inTimeout, inAsc, outSequenceNum, outAsc );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getOrderStatus( long inLastSequenceNum, int inTimeout, String inJobId, LongHolder inoutSequenceNum, Wstype_OrderProgressHolder outOrders ) throws RemoteException {
        // The inoutSequenceNum holder is passed through to the port as is; any update to it comes
        // from the port.
        _tosAemsOperations.getOrderStatus( inLastSequenceNum, inTimeout, inJobId, inoutSequenceNum, outOrders );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getRccDeskStatus( long inLastSequenceNum, int inTimeout, String inName, LongHolder inoutSequenceNum, Wstype_RccDeskStatusHolder outRccDesk ) throws RemoteException {
        _tosAemsOperations.getRccDeskStatus( inLastSequenceNum, inTimeout, inName, inoutSequenceNum, outRccDesk );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getModuleStatus( long inLastSequenceNum, int inTimeout, String inModuleId, LongHolder inoutSequenceNum, Wstype_ModuleStatusHolder outModuleStatus ) throws RemoteException {
        _tosAemsOperations.getModuleStatus( inLastSequenceNum, inTimeout, inModuleId, inoutSequenceNum, outModuleStatus );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_Result ascOrder( Wstype_Order inOrder ) throws RemoteException {
        // The Wstype_Result is returned from the port unchanged, so the caller must inspect it for
        // the order outcome.
        return _tosAemsOperations.ascOrder( inOrder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_Result ascOrderUpdate( Wstype_Order inOrder ) throws RemoteException {
        return _tosAemsOperations.ascOrderUpdate( inOrder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_Result ascOrderCancel( String inJobId ) throws RemoteException {
        return _tosAemsOperations.ascOrderCancel( inJobId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_Result setDbStack( String inStackId, Wstype_ContainerData inData ) throws RemoteException {
        return _tosAemsOperations.setDbStack( inStackId, inData );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_Result ascInstruction( String inAscId, Wstype_TEAscInstruction inAscInstruction ) throws RemoteException {
        return _tosAemsOperations.ascInstruction( inAscId, inAscInstruction );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_Result jobQueueInstruction( String inModuleId, Wstype_TEJobQueueInstruction inQueueInstruction ) throws RemoteException {
        return _tosAemsOperations.jobQueueInstruction( inModuleId, inQueueInstruction );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDbStack( String inStackId, Wstype_ContainerDataHolder outData, Wstype_ResultHolder outResult ) throws RemoteException {
        // Both outData and outResult are filled by the port; this method returns nothing itself.
        _tosAemsOperations.getDbStack( inStackId, outData, outResult );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDbContainer( String inId, StringHolder outStackId, Wstype_ContainerDataHolder outData, Wstype_ResultHolder outResult ) throws RemoteException {
        _tosAemsOperations.getDbContainer( inId, outStackId, outData, outResult );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_DrivingTimeResult getDrivingTime( String inStartStackId, Wstype_Order inOrder ) throws RemoteException {
        return _tosAemsOperations.getDrivingTime( inStartStackId, inOrder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long ping( long inData ) throws RemoteException {
        // Returns whatever value the port echoes back, which makes it usable as a plain round-trip
        // check on the connection.
        return _tosAemsOperations.ping( inData );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Wstype_VersionInfoResult getVersionInfo() throws RemoteException {
        return _tosAemsOperations.getVersionInfo();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public AppSettings getSettings() {
        // Returns the same AppSettings instance passed to the constructor, not a copy.
        return _appSettings;
    }
}
