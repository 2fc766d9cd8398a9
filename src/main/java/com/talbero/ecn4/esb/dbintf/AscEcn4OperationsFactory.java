/*
 * Creates AscOperations objects from the settings given at construction and the Mule context
 * supplied later through setMuleContext. Each create() call builds a new instance, and any
 * RuntimeException from construction is rethrown as an IllegalStateException that keeps the
 * original as its cause.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.framework.configuration.setting.AppSettings;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;

/**
 * @link{ICheOperationsFactory} implementation that creates AscOperations instances from the asc settings and the MULE context.
 * @see AscOperations
 */
@ThreadSafe
final class AscEcn4OperationsFactory implements ICheOperationsFactory
{

    /**
     * Not set by the constructor; create() passes whatever value the setter last stored, which is
     * null if it was never called.
     */
    @NotNull
    private MuleContext _muleContext;

    @NotNull
    private final AppSettings _ascSettings;

    AscEcn4OperationsFactory( @NotNull AppSettings inAscSettings ){
        _ascSettings = inAscSettings;
    }

    @Override
    @NotNull
    public ICheOperations create(){
        try
        {
            return new AscOperations( _ascSettings, _muleContext );
        }
        catch ( RuntimeException e )
        {
            // The cause's message is copied into the new message, and the cause is kept for its
            // stack trace.
            throw new IllegalStateException( "Cannot create TmgeOperations: " + e.getMessage(), e );
        }
    }

    public MuleContext getMuleContext()
    {
        return _muleContext;
    }

    public void setMuleContext( @NotNull MuleContext inMuleContext )
    {
        _muleContext = inMuleContext;
    }
}
