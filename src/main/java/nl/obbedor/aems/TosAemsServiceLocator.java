package nl.obbedor.aems;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;

/**
 * Axis client service of AEMS: hands out {@link TosAemsSoapBindingStub} ports that call the SOAP
 * service at a URL. The ports share this service's Axis engine, so engine options set through
 * {@link #getEngine()} apply to them.
 */
public class TosAemsServiceLocator extends Service implements TosAemsService {

    /**
     * Endpoint used by {@link #getTosAemsPort()} unless changed with setTosAemsPortEndpointAddress.
     */
    public static final String DEFAULT_ADDRESS = "http://localhost:8080/msplus/services/TosAemsService";

    /**
     * Read only when a port is requested, so a new address applies to ports obtained afterwards,
     * not to ones already handed out.
     */
    private String _tosAemsPortAddress = DEFAULT_ADDRESS;

    public TosAemsServiceLocator() {
    }

    public TosAemsServiceLocator(EngineConfiguration inConfig) {
        super(inConfig);
    }

    public String getTosAemsPortAddress() {
        return _tosAemsPortAddress;
    }

    /**
     * Not checked here; a malformed address fails only in getTosAemsPort, as a ServiceException.
     */
    public void setTosAemsPortEndpointAddress(String inAddress) {
        _tosAemsPortAddress = inAddress;
    }

    public TosAemsOperations getTosAemsPort() throws ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(_tosAemsPortAddress);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getTosAemsPort(endpoint);
    }

    public TosAemsOperations getTosAemsPort(URL portAddress) throws ServiceException {
        try {
            // A new stub on every call. Each stub is given this service and so shares its engine.
            TosAemsSoapBindingStub stub = new TosAemsSoapBindingStub(portAddress, this);
            stub.setPortName(PORT_NAME);
            return stub;
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public QName getServiceName() {
        return SERVICE_NAME;
    }

    private static final String PORT_NAME = "TosAemsPort";
    private static final QName SERVICE_NAME = new QName(TosAemsSoapBindingStub.NAMESPACE, "TosAemsService");
}
