/*
 * Turns each TosAemsOperations method into one SOAP call through Axis. A static OperationDesc per
 * operation, built from in and out parameter descriptors, fixes the parameter order, the XML types
 * and the return element. prepare makes a Call from that descriptor via createCall, send invokes
 * it with the IN arguments, and result or output converts the reply. Holder methods must read
 * their OUT values from the same Call after send, by index among all the descriptor's parameters.
 * Type mappings are registered on the first call the stub creates, and stub settings are copied
 * into every new call.
 */
package nl.obbedor.aems;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

import nl.obbedor.aems.types.Wstype_Area;
import nl.obbedor.aems.types.Wstype_AscSpreaderStatus;
import nl.obbedor.aems.types.Wstype_AscStatus;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_DetectedDevice;
import nl.obbedor.aems.types.Wstype_Device;
import nl.obbedor.aems.types.Wstype_DrivingTimeResult;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_ModuleStatus;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_OrderProgress;
import nl.obbedor.aems.types.Wstype_OrderSequenceData;
import nl.obbedor.aems.types.Wstype_RccDeskStatus;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEAreaType;
import nl.obbedor.aems.types.Wstype_TEAscInstruction;
import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TECraneStatus;
import nl.obbedor.aems.types.Wstype_TEDetectDirection;
import nl.obbedor.aems.types.Wstype_TEDetectOrientation;
import nl.obbedor.aems.types.Wstype_TEDeviceType;
import nl.obbedor.aems.types.Wstype_TEDoorDirection;
import nl.obbedor.aems.types.Wstype_TEJobQueueInstruction;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETechnicalStatus;
import nl.obbedor.aems.types.Wstype_TETruckPosition;
import nl.obbedor.aems.types.Wstype_VersionInfoResult;
import nl.obbedor.aems.types.holders.Wstype_AscStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_ModuleStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_OrderProgressHolder;
import nl.obbedor.aems.types.holders.Wstype_RccDeskStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.NoEndPointException;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.EnumDeserializerFactory;
import org.apache.axis.encoding.ser.EnumSerializerFactory;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.utils.JavaUtils;
import org.apache.log4j.Logger;

/**
 * Client port of the AEMS SOAP service: each {@link TosAemsOperations} method is one SOAP 1.1
 * RPC/encoded call to the endpoint the stub was created with.
 * <p>
 * Wire contract (the server side must host TosAemsOperations with the same names):
 * <ul>
 * <li>operation element: the method name in namespace {@link #NAMESPACE}; SOAPAction "";</li>
 * <li>parameters: unqualified elements named as the parameters of TosAemsOperations
 * (sequence, waitTime, ascId, ...); holder parameters are OUT parameters: not sent, read back
 * from the response elements of the same name;</li>
 * <li>return value: unqualified element named method name + "Return" (e.g. pingReturn);</li>
 * <li>types: beans and enumerations of nl.obbedor.aems.types as the simple class name (e.g.
 * Wstype_AscStatus) in namespace {@link #TYPES_NAMESPACE}; arrays as soapenc:Array types named
 * ArrayOf + the simple class name of the element (e.g. ArrayOfWstype_Device). Bean properties are unqualified
 * elements named after the bean property; an enumeration is sent as its value text.</li>
 * </ul>
 */
public class TosAemsSoapBindingStub extends Stub implements TosAemsOperations {

    /**
     * Namespace of the operation elements.
     */
    public static final String NAMESPACE = "http://aems.obbedor.nl";

    /**
     * Namespace of the Wstype_* types.
     */
    public static final String TYPES_NAMESPACE = "http://aems.obbedor.nl/types";

    /**
     * The bean types of the service.
     */
    static final Class<?>[] BEAN_TYPES = {
        Wstype_Area.class, Wstype_AscSpreaderStatus.class, Wstype_AscStatus.class, Wstype_ContainerData.class,
        Wstype_DetectedDevice.class, Wstype_Device.class, Wstype_DrivingTimeResult.class,
        Wstype_ModuleAreaStatus.class, Wstype_ModuleStatus.class, Wstype_Order.class, Wstype_OrderProgress.class,
        Wstype_OrderSequenceData.class, Wstype_RccDeskStatus.class, Wstype_Result.class,
        Wstype_VersionInfoResult.class
    };

    /**
     * The enumeration types of the service.
     */
    static final Class<?>[] ENUM_TYPES = {
        Wstype_TEAreaType.class, Wstype_TEAscInstruction.class, Wstype_TEAscOperationalStatus.class,
        Wstype_TECraneStatus.class, Wstype_TEDetectDirection.class, Wstype_TEDetectOrientation.class,
        Wstype_TEDeviceType.class, Wstype_TEDoorDirection.class, Wstype_TEJobQueueInstruction.class,
        Wstype_TEOrderStatus.class, Wstype_TETechnicalStatus.class, Wstype_TETruckPosition.class
    };

    /**
     * The array types used by bean properties.
     */
    static final Class<?>[] ARRAY_TYPES = {
        Wstype_ModuleAreaStatus[].class, Wstype_Device[].class, Wstype_TEDeviceType[].class
    };

    /**
     * Passes a null service, so a fresh Axis Service is created; no endpoint is stored, so prepare
     * rejects every operation with NoEndPointException until one is set.
     */
    public TosAemsSoapBindingStub() throws AxisFault {
        this(null);
    }

    /**
     * Delegates to the service constructor first, so the service and its type mapping version are
     * in place before the endpoint URL is stored for later calls.
     */
    public TosAemsSoapBindingStub(URL inEndpointURL, javax.xml.rpc.Service inService) throws AxisFault {
        this(inService);
        cachedEndpoint = inEndpointURL;
    }

    /**
     * A null service gets a new Axis Service of its own. A given service is cast to the Axis
     * Service class, so any other javax.xml.rpc.Service implementation fails here with a
     * ClassCastException.
     */
    public TosAemsSoapBindingStub(javax.xml.rpc.Service inService) throws AxisFault {
        service = inService != null ? inService : new Service();
        ((Service) service).setTypeMappingVersion("1.2");
    }

    /**
     * The XML type name of a Wstype_* class (or array of one).
     */
    public static QName getTypeQName(Class<?> inClass) {
        // An array is named after its element class, e.g. Wstype_Device[] becomes
        // ArrayOfWstype_Device in TYPES_NAMESPACE.
        if (inClass.isArray()) {
            return new QName(TYPES_NAMESPACE, "ArrayOf" + inClass.getComponentType().getSimpleName());
        }
        // Any other class keeps its simple name, e.g. Wstype_AscStatus.
        return new QName(TYPES_NAMESPACE, inClass.getSimpleName());
    }

    //-------------------------------------------------------------------
    //         OPERATIONS
    //-------------------------------------------------------------------

    public void getAscStatus(long sequence, int waitTime, String ascId, LongHolder currentSequence, Wstype_AscStatusHolder currentStatus) throws RemoteException {
        // The OUT values are kept on this Call, so they must be read from the same Call after send
        // returns. Indices count all parameters of GET_ASC_STATUS from 0: the three IN parameters
        // take 0 to 2, so 3 is currentSequence and 4 is currentStatus. The value send returns is
        // ignored because the operation is void.
        Call call = prepare(GET_ASC_STATUS);
        send(call, sequence, waitTime, ascId);
        // convert turns an absent or nil sequence into Long 0, so unboxing into the long holder
        // never meets null; a missing status leaves the holder value null.
        currentSequence.value = (Long) output(call, GET_ASC_STATUS, 3);
        currentStatus.value = (Wstype_AscStatus) output(call, GET_ASC_STATUS, 4);
    }

    /**
     * Same layout as getAscStatus: three IN parameters, then OUT values at indices 3 and 4.
     */
    public void getOrderStatus(long sequence, int waitTime, String jobId, LongHolder currentSequence, Wstype_OrderProgressHolder currentProgress) throws RemoteException {
        Call call = prepare(GET_ORDER_STATUS);
        send(call, sequence, waitTime, jobId);
        currentSequence.value = (Long) output(call, GET_ORDER_STATUS, 3);
        currentProgress.value = (Wstype_OrderProgress) output(call, GET_ORDER_STATUS, 4);
    }

    public void getRccDeskStatus(long sequence, int waitTime, String operatorId, LongHolder currentSequence, Wstype_RccDeskStatusHolder currentStatus) throws RemoteException {
        Call call = prepare(GET_RCC_DESK_STATUS);
        send(call, sequence, waitTime, operatorId);
        currentSequence.value = (Long) output(call, GET_RCC_DESK_STATUS, 3);
        currentStatus.value = (Wstype_RccDeskStatus) output(call, GET_RCC_DESK_STATUS, 4);
    }

    public void getModuleStatus(long sequence, int waitTime, String moduleId, LongHolder currentSequence, Wstype_ModuleStatusHolder currentStatus) throws RemoteException {
        Call call = prepare(GET_MODULE_STATUS);
        send(call, sequence, waitTime, moduleId);
        currentSequence.value = (Long) output(call, GET_MODULE_STATUS, 3);
        currentStatus.value = (Wstype_ModuleStatus) output(call, GET_MODULE_STATUS, 4);
    }

    /**
     * Single-value operations go through result, which builds, sends and converts in one step; a
     * missing reply element yields null here, not an exception.
     */
    public Wstype_Result ascOrder(Wstype_Order order) throws RemoteException {
        return (Wstype_Result) result(ASC_ORDER, order);
    }

    public Wstype_Result ascOrderUpdate(Wstype_Order order) throws RemoteException {
        return (Wstype_Result) result(ASC_ORDER_UPDATE, order);
    }

    public Wstype_Result ascOrderCancel(String jobId) throws RemoteException {
        return (Wstype_Result) result(ASC_ORDER_CANCEL, jobId);
    }

    /**
     * Arguments go in the order of the IN parameters of SET_DB_STACK: position, then
     * containerInfo.
     */
    public Wstype_Result setDbStack(String position, Wstype_ContainerData containerInfo) throws RemoteException {
        return (Wstype_Result) result(SET_DB_STACK, position, containerInfo);
    }

    /**
     * The enumeration instruction is sent as its value text, through the enum mapping registered
     * in createCall.
     */
    public Wstype_Result ascInstruction(String ascId, Wstype_TEAscInstruction instruction) throws RemoteException {
        return (Wstype_Result) result(ASC_INSTRUCTION, ascId, instruction);
    }

    public Wstype_Result jobQueueInstruction(String moduleId, Wstype_TEJobQueueInstruction instruction) throws RemoteException {
        return (Wstype_Result) result(JOB_QUEUE_INSTRUCTION, moduleId, instruction);
    }

    /**
     * No IN parameters, so the request carries only the operation element.
     */
    public Wstype_VersionInfoResult getVersionInfo() throws RemoteException {
        return (Wstype_VersionInfoResult) result(GET_VERSION_INFO);
    }

    /**
     * One IN parameter at index 0, so containerInfo and result sit at indices 1 and 2.
     */
    public void getDbStack(String position, Wstype_ContainerDataHolder containerInfo, Wstype_ResultHolder result) throws RemoteException {
        Call call = prepare(GET_DB_STACK);
        send(call, position);
        containerInfo.value = (Wstype_ContainerData) output(call, GET_DB_STACK, 1);
        result.value = (Wstype_Result) output(call, GET_DB_STACK, 2);
    }

    /**
     * Indices 1 to 3 are position, containerInfo and result, after containerID at 0.
     */
    public void getDbContainer(String containerID, StringHolder position, Wstype_ContainerDataHolder containerInfo, Wstype_ResultHolder result) throws RemoteException {
        Call call = prepare(GET_DB_CONTAINER);
        send(call, containerID);
        position.value = (String) output(call, GET_DB_CONTAINER, 1);
        containerInfo.value = (Wstype_ContainerData) output(call, GET_DB_CONTAINER, 2);
        result.value = (Wstype_Result) output(call, GET_DB_CONTAINER, 3);
    }

    public Wstype_DrivingTimeResult getDrivingTime(String positionId, Wstype_Order order) throws RemoteException {
        return (Wstype_DrivingTimeResult) result(GET_DRIVING_TIME, positionId, order);
    }

    /**
     * The cast never unboxes null: convert maps a missing reply to Long 0 for the long return
     * class, so ping then returns 0.
     */
    public long ping(long value) throws RemoteException {
        return (Long) result(PING, value);
    }

    //-------------------------------------------------------------------
    //         INTERNALS
    //-------------------------------------------------------------------

    /**
     * A call for one operation to the stub's endpoint.
     */
    private Call prepare(OperationDesc inOperation) throws RemoteException {
        // Checked before any Call is built, so a stub without an endpoint fails at once.
        if (cachedEndpoint == null) {
            throw new NoEndPointException();
        }
        Call call = createCall();
        call.setOperation(inOperation);
        // SOAPAction is switched on with an empty URI, so every request carries an empty
        // SOAPAction header.
        call.setUseSOAPAction(true);
        call.setSOAPActionURI("");
        // SOAP 1.1 encoding and version match the RPC/encoded style that the operation descriptors
        // declare.
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
        // The operation element is the descriptor's name, e.g. getAscStatus, qualified by
        // NAMESPACE.
        call.setOperationName(new QName(NAMESPACE, inOperation.getName()));
        return call;
    }

    /**
     * Sends the request with the IN parameters inArgs and returns the return value; the OUT
     * parameters stay in the call (see output).
     */
    private Object send(Call inCall, Object... inArgs) throws RemoteException {
        // Headers and attachments set on the stub are copied onto this call before it goes out.
        setRequestHeaders(inCall);
        setAttachments(inCall);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("calling " + inCall.getOperationName().getLocalPart() + " at " + cachedEndpoint);
        }
        // invoke matches inArgs to the IN parameters by position, so their count and order must
        // follow the in(...) declarations of the descriptor; primitive arguments arrive boxed
        // through the varargs.
        Object response = inCall.invoke(inArgs);
        // An exception returned as the response object instead of being thrown is rethrown here,
        // so callers see it as an exception.
        if (response instanceof RemoteException) {
            throw (RemoteException) response;
        }
        // Attachments of the reply are taken from the call into the stub.
        extractAttachments(inCall);
        return response;
    }

    /**
     * Sends one request and returns its return value, converted to the operation's return class.
     */
    private Object result(OperationDesc inOperation, Object... inArgs) throws RemoteException {
        Call call = prepare(inOperation);
        // Only used for operations with a return class; for a long return a missing value comes
        // back as Long 0.
        return convert(send(call, inArgs), inOperation.getReturnClass());
    }

    /**
     * The value of the OUT parameter at inIndex of the operation, converted to its class.
     */
    private static Object output(Call inCall, OperationDesc inOperation, int inIndex) {
        // The parameter's QName, an unqualified name such as currentSequence, is the key under
        // which the call keeps the deserialized OUT value in its output map.
        ParameterDesc param = inOperation.getParameter(inIndex);
        Map<?, ?> outputs = inCall.getOutputParams();
        return convert(outputs.get(param.getQName()), param.getJavaType());
    }

    private static Object convert(Object inValue, Class<?> inClass) {
        if (inValue == null) {
            // an absent or nil long answer counts as 0
            return inClass == long.class ? Long.valueOf(0) : null;
        }
        // Present values are adapted to the declared class by JavaUtils.convert, e.g. a
        // deserialized Long for a long parameter or return.
        return JavaUtils.convert(inValue, inClass);
    }

    private Call createCall() throws RemoteException {
        try {
            // _createCall makes a new Call on this stub's service.
            Call call = _createCall();
            // Stub settings are copied into every new Call, so credentials, timeout, port name or
            // properties changed between calls apply from the next call on.
            if (maintainSessionSet) {
                call.setMaintainSession(maintainSession);
            }
            if (cachedUsername != null) {
                call.setUsername(cachedUsername);
            }
            if (cachedPassword != null) {
                call.setPassword(cachedPassword);
            }
            call.setTargetEndpointAddress(cachedEndpoint);
            if (cachedTimeout != null) {
                call.setTimeout(cachedTimeout);
            }
            if (cachedPortName != null) {
                call.setPortName(cachedPortName);
            }
            // Property keys are cast to String, so every key in cachedProperties must be a String.
            for (Map.Entry<Object, Object> property : cachedProperties.entrySet()) {
                call.setProperty((String) property.getKey(), property.getValue());
            }
            // The calls of one service share its type mapping registry, so registering once is enough.
            synchronized (this) {
                // firstCall is true only for the first call this stub creates; the lock makes a
                // concurrent call wait until all mappings are registered instead of running before
                // them.
                if (firstCall()) {
                    // The encoding style is set before registering, since the call picks the type
                    // mapping it registers into by its encoding style.
                    call.setEncodingStyle(Constants.URI_SOAP11_ENC);
                    // Beans get bean serializers and deserializers under their Wstype name in
                    // TYPES_NAMESPACE.
                    for (Class<?> type : BEAN_TYPES) {
                        call.registerTypeMapping(type, getTypeQName(type), BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
                    }
                    // Enumerations get enum serializers, which write the value text.
                    for (Class<?> type : ENUM_TYPES) {
                        call.registerTypeMapping(type, getTypeQName(type), EnumSerializerFactory.class, EnumDeserializerFactory.class, false);
                    }
                    // Arrays used by bean properties are registered as SOAP encoded arrays named
                    // ArrayOf plus the element name.
                    for (Class<?> type : ARRAY_TYPES) {
                        call.registerTypeMapping(type, getTypeQName(type), ArraySerializerFactory.class, ArrayDeserializerFactory.class, false);
                    }
                }
            }
            return call;
        } catch (Throwable t) {
            // Any failure, registration included, surfaces as an AxisFault, which is a
            // RemoteException, with the original as its cause.
            throw new AxisFault("Failure trying to get the Call object", t);
        }
    }

    /**
     * The order of inParams is the wire order: send passes IN values by position and output reads
     * OUT values by their index in this list.
     */
    private static OperationDesc operation(String inName, Class<?> inReturnClass, ParameterDesc... inParams) {
        OperationDesc operation = new OperationDesc();
        operation.setName(inName);
        for (ParameterDesc param : inParams) {
            operation.addParameter(param);
        }
        // A null return class marks a void operation; its results come only through OUT
        // parameters.
        if (inReturnClass == null) {
            operation.setReturnType(XMLType.AXIS_VOID);
        } else {
            operation.setReturnType(xmlType(inReturnClass));
            operation.setReturnClass(inReturnClass);
            // The return element is unqualified, e.g. pingReturn for ping.
            operation.setReturnQName(new QName("", inName + "Return"));
        }
        operation.setStyle(Style.RPC);
        operation.setUse(Use.ENCODED);
        return operation;
    }

    /**
     * Both false flags keep the parameter in the SOAP body rather than in a header.
     */
    private static ParameterDesc in(String inName, Class<?> inClass) {
        return new ParameterDesc(new QName("", inName), ParameterDesc.IN, xmlType(inClass), inClass, false, false);
    }

    /**
     * OUT parameters are not sent; Axis fills them from the reply elements of the same name.
     */
    private static ParameterDesc out(String inName, Class<?> inClass) {
        return new ParameterDesc(new QName("", inName), ParameterDesc.OUT, xmlType(inClass), inClass, false, false);
    }

    /**
     * long, int and String map to their XML Schema types; every other class is taken as a Wstype
     * class or array, e.g. Wstype_Order gets its simple name in TYPES_NAMESPACE.
     */
    private static QName xmlType(Class<?> inClass) {
        if (inClass == long.class) {
            return Constants.XSD_LONG;
        }
        if (inClass == int.class) {
            return Constants.XSD_INT;
        }
        if (inClass == String.class) {
            return Constants.XSD_STRING;
        }
        return getTypeQName(inClass);
    }

    private static final Logger LOGGER = Logger.getLogger(TosAemsSoapBindingStub.class);

    /**
     * The descriptors are built once when the class loads and are shared by all stubs;
     * TYPES_NAMESPACE is a compile-time constant, so getTypeQName works during this
     * initialization.
     */
    private static final OperationDesc GET_ASC_STATUS = operation("getAscStatus", null,
        in("sequence", long.class), in("waitTime", int.class), in("ascId", String.class),
        out("currentSequence", long.class), out("currentStatus", Wstype_AscStatus.class));
    private static final OperationDesc GET_ORDER_STATUS = operation("getOrderStatus", null,
        in("sequence", long.class), in("waitTime", int.class), in("jobId", String.class),
        out("currentSequence", long.class), out("currentProgress", Wstype_OrderProgress.class));
    private static final OperationDesc GET_RCC_DESK_STATUS = operation("getRccDeskStatus", null,
        in("sequence", long.class), in("waitTime", int.class), in("operatorId", String.class),
        out("currentSequence", long.class), out("currentStatus", Wstype_RccDeskStatus.class));
    private static final OperationDesc GET_MODULE_STATUS = operation("getModuleStatus", null,
        in("sequence", long.class), in("waitTime", int.class), in("moduleId", String.class),
        out("currentSequence", long.class), out("currentStatus", Wstype_ModuleStatus.class));
    private static final OperationDesc ASC_ORDER = operation("ascOrder", Wstype_Result.class,
        in("order", Wstype_Order.class));
    private static final OperationDesc ASC_ORDER_UPDATE = operation("ascOrderUpdate", Wstype_Result.class,
        in("order", Wstype_Order.class));
    private static final OperationDesc ASC_ORDER_CANCEL = operation("ascOrderCancel", Wstype_Result.class,
        in("jobId", String.class));
    private static final OperationDesc SET_DB_STACK = operation("setDbStack", Wstype_Result.class,
        in("position", String.class), in("containerInfo", Wstype_ContainerData.class));
    private static final OperationDesc ASC_INSTRUCTION = operation("ascInstruction", Wstype_Result.class,
        in("ascId", String.class), in("instruction", Wstype_TEAscInstruction.class));
    private static final OperationDesc JOB_QUEUE_INSTRUCTION = operation("jobQueueInstruction", Wstype_Result.class,
        in("moduleId", String.class), in("instruction", Wstype_TEJobQueueInstruction.class));
    /**
     * No parameters and a bean return value.
     */
    private static final OperationDesc GET_VERSION_INFO = operation("getVersionInfo", Wstype_VersionInfoResult.class);
    private static final OperationDesc GET_DB_STACK = operation("getDbStack", null,
        in("position", String.class), out("containerInfo", Wstype_ContainerData.class), out("result", Wstype_Result.class));
    private static final OperationDesc GET_DB_CONTAINER = operation("getDbContainer", null,
        in("containerID", String.class), out("position", String.class), out("containerInfo", Wstype_ContainerData.class),
        out("result", Wstype_Result.class));
    private static final OperationDesc GET_DRIVING_TIME = operation("getDrivingTime", Wstype_DrivingTimeResult.class,
        in("positionId", String.class), in("order", Wstype_Order.class));
    /**
     * Both the argument and the return are XML Schema long values.
     */
    private static final OperationDesc PING = operation("ping", long.class,
        in("value", long.class));
}
