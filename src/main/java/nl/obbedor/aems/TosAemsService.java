/*
 * Declares the JAX-RPC service that hands out TosAemsOperations stubs, bound either to its own
 * port address or to a given URL.
 */
package nl.obbedor.aems;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface TosAemsService extends Service {
    public java.lang.String getTosAemsPortAddress();

    public TosAemsOperations getTosAemsPort() throws ServiceException;

    public TosAemsOperations getTosAemsPort(URL portAddress) throws ServiceException;
}
