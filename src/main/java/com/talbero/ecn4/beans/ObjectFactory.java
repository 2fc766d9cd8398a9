package com.talbero.ecn4.beans;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.talbero.ecn4.beans package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _LAVC_QNAME = new QName("http://www.aps-technology.com", "LAVC");
    private final static QName _LAVS_QNAME = new QName("http://www.aps-technology.com", "LAVS");
    private final static QName _LAVQ_QNAME = new QName("http://www.aps-technology.com", "LAVQ");
    private final static QName _LAIC_QNAME = new QName("http://www.aps-technology.com", "LAIC");
    private final static QName _LAIS_QNAME = new QName("http://www.aps-technology.com", "LAIS");
    private final static QName _LAIQ_QNAME = new QName("http://www.aps-technology.com", "LAIQ");
    private final static QName _LPRC_QNAME = new QName("http://www.aps-technology.com", "LPRC");
    private final static QName _LPRS_QNAME = new QName("http://www.aps-technology.com", "LPRS");
    /**
     * LCSA has no C/S pair beside it, unlike the groups around it. Its factory method further down
     * still wraps LaneMessage, so a LaneMessage read from a document can be an LCSA as well as any
     * of the names ending in Q.
     */
    private final static QName _LCSA_QNAME = new QName("http://www.aps-technology.com", "LCSA");
    private final static QName _LCAC_QNAME = new QName("http://www.aps-technology.com", "LCAC");
    private final static QName _LCAS_QNAME = new QName("http://www.aps-technology.com", "LCAS");
    private final static QName _LCAQ_QNAME = new QName("http://www.aps-technology.com", "LCAQ");
    private final static QName _LEBC_QNAME = new QName("http://www.aps-technology.com", "LEBC");
    private final static QName _LEBS_QNAME = new QName("http://www.aps-technology.com", "LEBS");
    private final static QName _LEBQ_QNAME = new QName("http://www.aps-technology.com", "LEBQ");
    private final static QName _LEPC_QNAME = new QName("http://www.aps-technology.com", "LEPC");
    private final static QName _LEPS_QNAME = new QName("http://www.aps-technology.com", "LEPS");
    private final static QName _LEPQ_QNAME = new QName("http://www.aps-technology.com", "LEPQ");
    private final static QName _LRSC_QNAME = new QName("http://www.aps-technology.com", "LRSC");
    private final static QName _LRSS_QNAME = new QName("http://www.aps-technology.com", "LRSS");
    private final static QName _LRSQ_QNAME = new QName("http://www.aps-technology.com", "LRSQ");
    private final static QName _LEFC_QNAME = new QName("http://www.aps-technology.com", "LEFC");
    private final static QName _LEFS_QNAME = new QName("http://www.aps-technology.com", "LEFS");
    private final static QName _LEFQ_QNAME = new QName("http://www.aps-technology.com", "LEFQ");
    private final static QName _LEKC_QNAME = new QName("http://www.aps-technology.com", "LEKC");
    private final static QName _LEKS_QNAME = new QName("http://www.aps-technology.com", "LEKS");
    private final static QName _LEKQ_QNAME = new QName("http://www.aps-technology.com", "LEKQ");
    private final static QName _LERC_QNAME = new QName("http://www.aps-technology.com", "LERC");
    private final static QName _LERS_QNAME = new QName("http://www.aps-technology.com", "LERS");
    private final static QName _LERQ_QNAME = new QName("http://www.aps-technology.com", "LERQ");
    private final static QName _LELC_QNAME = new QName("http://www.aps-technology.com", "LELC");
    private final static QName _LELS_QNAME = new QName("http://www.aps-technology.com", "LELS");
    private final static QName _LELQ_QNAME = new QName("http://www.aps-technology.com", "LELQ");
    private final static QName _LEXC_QNAME = new QName("http://www.aps-technology.com", "LEXC");
    private final static QName _LEXS_QNAME = new QName("http://www.aps-technology.com", "LEXS");
    private final static QName _LEXQ_QNAME = new QName("http://www.aps-technology.com", "LEXQ");
    private final static QName _LEWC_QNAME = new QName("http://www.aps-technology.com", "LEWC");
    private final static QName _LEWS_QNAME = new QName("http://www.aps-technology.com", "LEWS");
    private final static QName _LEWQ_QNAME = new QName("http://www.aps-technology.com", "LEWQ");
    /**
     * LDCA, LDSA and LDLA have their own types, but LDQA, like every name ending in Q and LCSA, is
     * carried by LaneMessage. Only the QName chosen at wrap time keeps these apart on the wire.
     */
    private final static QName _LDCA_QNAME = new QName("http://www.aps-technology.com", "LDCA");
    private final static QName _LDSA_QNAME = new QName("http://www.aps-technology.com", "LDSA");
    private final static QName _LDLA_QNAME = new QName("http://www.aps-technology.com", "LDLA");
    private final static QName _LDQA_QNAME = new QName("http://www.aps-technology.com", "LDQA");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.talbero.ecn4.beans
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link EIRA }
     * 
     */
    public EIRA createEIRA() {
        // Each create method returns a new object on every call and keeps no reference to it, so
        // two calls never share state. JAXB finds this class through @XmlRegistry when a context
        // is built for the package, and may call these methods to get instances while
        // unmarshalling. Removing one can leave that type unknown to the context.
        return new EIRA();
    }

    /**
     * Create an instance of {@link EIDA }
     * 
     */
    public EIDA createEIDA() {
        return new EIDA();
    }

    /**
     * Create an instance of {@link WIDA }
     * 
     */
    public WIDA createWIDA() {
        return new WIDA();
    }

    /**
     * Create an instance of {@link GODA }
     * 
     */
    public GODA createGODA() {
        return new GODA();
    }

    /**
     * Create an instance of {@link GODS }
     * 
     */
    public GODS createGODS() {
        return new GODS();
    }

    /**
     * Create an instance of {@link GODL }
     * 
     */
    public GODL createGODL() {
        return new GODL();
    }

    /**
     * Create an instance of {@link GEDA }
     * 
     */
    public GEDA createGEDA() {
        return new GEDA();
    }

    /**
     * Create an instance of {@link GIRA }
     * 
     */
    public GIRA createGIRA() {
        return new GIRA();
    }

    /**
     * Create an instance of {@link GIDA }
     * 
     */
    public GIDA createGIDA() {
        return new GIDA();
    }

    /**
     * Create an instance of {@link GOVA }
     * 
     */
    public GOVA createGOVA() {
        return new GOVA();
    }

    /**
     * Create an instance of {@link RODA }
     * 
     */
    public RODA createRODA() {
        return new RODA();
    }

    /**
     * Create an instance of {@link RODB }
     * 
     */
    public RODB createRODB() {
        return new RODB();
    }

    /**
     * Create an instance of {@link RORA }
     * 
     */
    public RORA createRORA() {
        return new RORA();
    }

    /**
     * Create an instance of {@link RODX }
     * 
     */
    public RODX createRODX() {
        return new RODX();
    }

    /**
     * Create an instance of {@link RIRA }
     * 
     */
    public RIRA createRIRA() {
        return new RIRA();
    }

    /**
     * Create an instance of {@link RIDA }
     * 
     */
    public RIDA createRIDA() {
        return new RIDA();
    }

    /**
     * Create an instance of {@link RTDA }
     * 
     */
    public RTDA createRTDA() {
        return new RTDA();
    }

    /**
     * Create an instance of {@link RTDE }
     * 
     */
    public RTDE createRTDE() {
        return new RTDE();
    }

    /**
     * Create an instance of {@link RTRT }
     * 
     */
    public RTRT createRTRT() {
        return new RTRT();
    }

    /**
     * Create an instance of {@link RTDT }
     * 
     */
    public RTDT createRTDT() {
        return new RTDT();
    }

    /**
     * Create an instance of {@link RTDY }
     * 
     */
    public RTDY createRTDY() {
        return new RTDY();
    }

    /**
     * Create an instance of {@link ROVA }
     * 
     */
    public ROVA createROVA() {
        return new ROVA();
    }

    /**
     * Create an instance of {@link RTVA }
     * 
     */
    public RTVA createRTVA() {
        return new RTVA();
    }

    /**
     * Create an instance of {@link CODA }
     * 
     */
    public CODA createCODA() {
        return new CODA();
    }

    /**
     * Create an instance of {@link CODC }
     * 
     */
    public CODC createCODC() {
        return new CODC();
    }

    /**
     * Create an instance of {@link CODM }
     * 
     */
    public CODM createCODM() {
        return new CODM();
    }

    /**
     * Create an instance of {@link CODS }
     * 
     */
    public CODS createCODS() {
        return new CODS();
    }

    /**
     * Create an instance of {@link CODX }
     * 
     */
    public CODX createCODX() {
        return new CODX();
    }

    /**
     * Create an instance of {@link CEDA }
     * 
     */
    public CEDA createCEDA() {
        return new CEDA();
    }

    /**
     * Create an instance of {@link CEDS }
     * 
     */
    public CEDS createCEDS() {
        return new CEDS();
    }

    /**
     * Create an instance of {@link CEDT }
     * 
     */
    public CEDT createCEDT() {
        return new CEDT();
    }

    /**
     * Create an instance of {@link CIRA }
     * 
     */
    public CIRA createCIRA() {
        return new CIRA();
    }

    /**
     * Create an instance of {@link CIDA }
     * 
     */
    public CIDA createCIDA() {
        return new CIDA();
    }

    /**
     * Create an instance of {@link COVA }
     * 
     */
    public COVA createCOVA() {
        return new COVA();
    }

    /**
     * Create an instance of {@link Alert }
     * 
     */
    public Alert createAlert() {
        // Alert has nested Resources, Resources.Resource and DevicePath types. Each has its own
        // create method, and the caller puts the tree together by hand.
        return new Alert();
    }

    /**
     * Create an instance of {@link DisplayOptionsType }
     * 
     */
    public DisplayOptionsType createDisplayOptionsType() {
        return new DisplayOptionsType();
    }

    /**
     * Create an instance of {@link CraneMMScanElemType }
     * 
     */
    public CraneMMScanElemType createCraneMMScanElemType() {
        return new CraneMMScanElemType();
    }

    /**
     * Create an instance of {@link ContainerScanElemType }
     * 
     */
    public ContainerScanElemType createContainerScanElemType() {
        return new ContainerScanElemType();
    }

    /**
     * Create an instance of {@link LEWSType }
     * 
     */
    public LEWSType createLEWSType() {
        // LEWSType, LCASType and LAVSType are created earlier in this list than the other lane
        // types. Order in this class has no effect on binding.
        return new LEWSType();
    }

    /**
     * Create an instance of {@link LCASType }
     * 
     */
    public LCASType createLCASType() {
        return new LCASType();
    }

    /**
     * Create an instance of {@link LAVSType }
     * 
     */
    public LAVSType createLAVSType() {
        return new LAVSType();
    }

    /**
     * Create an instance of {@link Alert.Resources }
     * 
     */
    public Alert.Resources createAlertResources() {
        // Nested types such as Alert.Resources are static member classes, so no outer Alert is
        // needed to create one. The method name joins the outer and inner names. Renaming a nested
        // class in the schema changes the method name, and any callers have to follow.
        return new Alert.Resources();
    }

    /**
     * Create an instance of {@link CIDA.Containers }
     * 
     */
    public CIDA.Containers createCIDAContainers() {
        return new CIDA.Containers();
    }

    /**
     * Create an instance of {@link CEDT.Trajectory }
     * 
     */
    public CEDT.Trajectory createCEDTTrajectory() {
        return new CEDT.Trajectory();
    }

    /**
     * Create an instance of {@link CEDS.Spreader }
     * 
     */
    public CEDS.Spreader createCEDSSpreader() {
        // Spreader is declared separately under CEDS, CEDA, CODS, CODA, CODC, CODM and CEDT. Each
        // one is a different class, even though they share a simple name.
        return new CEDS.Spreader();
    }

    /**
     * Create an instance of {@link CEDA.Spreader }
     * 
     */
    public CEDA.Spreader createCEDASpreader() {
        return new CEDA.Spreader();
    }

    /**
     * Create an instance of {@link CODS.Spreader }
     * 
     */
    public CODS.Spreader createCODSSpreader() {
        return new CODS.Spreader();
    }

    /**
     * Create an instance of {@link RTVA.Car }
     * 
     */
    public RTVA.Car createRTVACar() {
        // RTVA.Car and ROVA.Car are not the same class, and each has its own Well.
        return new RTVA.Car();
    }

    /**
     * Create an instance of {@link ROVA.Car }
     * 
     */
    public ROVA.Car createROVACar() {
        return new ROVA.Car();
    }

    /**
     * Create an instance of {@link ROVA.Car.Well }
     * 
     */
    public ROVA.Car.Well createROVACarWell() {
        // The nesting here is two levels deep, so the method name joins three class names. Objects
        // made here are not linked to any Car; the caller has to attach them to the right parent
        // before marshalling.
        return new ROVA.Car.Well();
    }

    /**
     * Create an instance of {@link RTDY.Track }
     * 
     */
    public RTDY.Track createRTDYTrack() {
        // RTDY.Track and RTDT.Track each nest a Car, which nests a Well, giving parallel but
        // separate class trees.
        return new RTDY.Track();
    }

    /**
     * Create an instance of {@link RTDY.Track.Car }
     * 
     */
    public RTDY.Track.Car createRTDYTrackCar() {
        return new RTDY.Track.Car();
    }

    /**
     * Create an instance of {@link RTDT.Track }
     * 
     */
    public RTDT.Track createRTDTTrack() {
        return new RTDT.Track();
    }

    /**
     * Create an instance of {@link RTDT.Track.Car }
     * 
     */
    public RTDT.Track.Car createRTDTTrackCar() {
        return new RTDT.Track.Car();
    }

    /**
     * Create an instance of {@link RTDA.Car }
     * 
     */
    public RTDA.Car createRTDACar() {
        return new RTDA.Car();
    }

    /**
     * Create an instance of {@link RIDA.Containers }
     * 
     */
    public RIDA.Containers createRIDAContainers() {
        return new RIDA.Containers();
    }

    /**
     * Create an instance of {@link EntryListType }
     * 
     */
    public EntryListType createEntryListType() {
        return new EntryListType();
    }

    /**
     * Create an instance of {@link GateMMScanElemType }
     * 
     */
    public GateMMScanElemType createGateMMScanElemType() {
        return new GateMMScanElemType();
    }

    /**
     * Create an instance of {@link ScanElemType }
     * 
     */
    public ScanElemType createScanElemType() {
        return new ScanElemType();
    }

    /**
     * Create an instance of {@link SenderInfoType }
     * 
     */
    public SenderInfoType createSenderInfoType() {
        return new SenderInfoType();
    }

    /**
     * Create an instance of {@link ACKA }
     * 
     */
    public ACKA createACKA() {
        // ACKA is made directly, and no wrapper for it appears here.
        return new ACKA();
    }

    /**
     * Create an instance of {@link APSSystemMessage }
     * 
     */
    public APSSystemMessage createAPSSystemMessage() {
        // APSSystemMessage, HBTA, OCREventMessage and APSEventMessage have no JAXBElement wrapper
        // here either. Any root-element mapping for them would have to come from annotations on
        // those classes.
        return new APSSystemMessage();
    }

    /**
     * Create an instance of {@link HBTA }
     * 
     */
    public HBTA createHBTA() {
        // HBTA is made directly, and no wrapper for it appears here.
        return new HBTA();
    }

    /**
     * Create an instance of {@link OCREventMessage }
     * 
     */
    public OCREventMessage createOCREventMessage() {
        return new OCREventMessage();
    }

    /**
     * Create an instance of {@link APSEventMessage }
     * 
     */
    public APSEventMessage createAPSEventMessage() {
        return new APSEventMessage();
    }

    /**
     * Create an instance of {@link EIRA.Inventory }
     * 
     */
    public EIRA.Inventory createEIRAInventory() {
        // EIRA.Inventory and EIDA.Inventory are separate nested classes. The same pattern holds
        // for GIRA/GIDA, RIRA/RIDA and CIRA/CIDA.
        return new EIRA.Inventory();
    }

    /**
     * Create an instance of {@link EIDA.Inventory }
     * 
     */
    public EIDA.Inventory createEIDAInventory() {
        return new EIDA.Inventory();
    }

    /**
     * Create an instance of {@link WIRA }
     * 
     */
    public WIRA createWIRA() {
        return new WIRA();
    }

    /**
     * Create an instance of {@link WIDA.Readers }
     * 
     */
    public WIDA.Readers createWIDAReaders() {
        // WIDA has both Readers and Containers, while WIRA, made just above, has none of its
        // nested types listed here.
        return new WIDA.Readers();
    }

    /**
     * Create an instance of {@link WIDA.Containers }
     * 
     */
    public WIDA.Containers createWIDAContainers() {
        return new WIDA.Containers();
    }

    /**
     * Create an instance of {@link GODA.Gate }
     * 
     */
    public GODA.Gate createGODAGate() {
        // GODA nests Gate, Move, Weight, Driver and Chassis. GODS and GODL nest only Gate and
        // Move, and those are separate classes from GODA's.
        return new GODA.Gate();
    }

    /**
     * Create an instance of {@link LocationType }
     * 
     */
    public LocationType createLocationType() {
        return new LocationType();
    }

    /**
     * Create an instance of {@link GODA.Move }
     * 
     */
    public GODA.Move createGODAMove() {
        return new GODA.Move();
    }

    /**
     * Create an instance of {@link GODA.Weight }
     * 
     */
    public GODA.Weight createGODAWeight() {
        return new GODA.Weight();
    }

    /**
     * Create an instance of {@link GODA.Driver }
     * 
     */
    public GODA.Driver createGODADriver() {
        return new GODA.Driver();
    }

    /**
     * Create an instance of {@link GODA.Chassis }
     * 
     */
    public GODA.Chassis createGODAChassis() {
        return new GODA.Chassis();
    }

    /**
     * Create an instance of {@link GODS.Gate }
     * 
     */
    public GODS.Gate createGODSGate() {
        return new GODS.Gate();
    }

    /**
     * Create an instance of {@link GODS.Move }
     * 
     */
    public GODS.Move createGODSMove() {
        return new GODS.Move();
    }

    /**
     * Create an instance of {@link GODL.Gate }
     * 
     */
    public GODL.Gate createGODLGate() {
        return new GODL.Gate();
    }

    /**
     * Create an instance of {@link GODL.Move }
     * 
     */
    public GODL.Move createGODLMove() {
        return new GODL.Move();
    }

    /**
     * Create an instance of {@link GEDA.Gate }
     * 
     */
    public GEDA.Gate createGEDAGate() {
        return new GEDA.Gate();
    }

    /**
     * Create an instance of {@link GEDA.LoopState }
     * 
     */
    public GEDA.LoopState createGEDALoopState() {
        // LoopState is nested only in GEDA.
        return new GEDA.LoopState();
    }

    /**
     * Create an instance of {@link GIRA.Inventory }
     * 
     */
    public GIRA.Inventory createGIRAInventory() {
        return new GIRA.Inventory();
    }

    /**
     * Create an instance of {@link GIDA.Inventory }
     * 
     */
    public GIDA.Inventory createGIDAInventory() {
        return new GIDA.Inventory();
    }

    /**
     * Create an instance of {@link ExitListType }
     * 
     */
    public ExitListType createExitListType() {
        return new ExitListType();
    }

    /**
     * Create an instance of {@link GOVA.ValidationReference }
     * 
     */
    public GOVA.ValidationReference createGOVAValidationReference() {
        // GOVA nests ValidationReference, LPR and Chassis. GOVA.Chassis is not the same class as
        // GODA.Chassis.
        return new GOVA.ValidationReference();
    }

    /**
     * Create an instance of {@link GOVA.LPR }
     * 
     */
    public GOVA.LPR createGOVALPR() {
        return new GOVA.LPR();
    }

    /**
     * Create an instance of {@link GOVA.Chassis }
     * 
     */
    public GOVA.Chassis createGOVAChassis() {
        return new GOVA.Chassis();
    }

    /**
     * Create an instance of {@link RODA.Portal }
     * 
     */
    public RODA.Portal createRODAPortal() {
        // RODA and RODB each nest Portal, Move and Car, and only RODA also has a Well here.
        return new RODA.Portal();
    }

    /**
     * Create an instance of {@link RODA.Move }
     * 
     */
    public RODA.Move createRODAMove() {
        return new RODA.Move();
    }

    /**
     * Create an instance of {@link RODA.Car }
     * 
     */
    public RODA.Car createRODACar() {
        return new RODA.Car();
    }

    /**
     * Create an instance of {@link RODA.Well }
     * 
     */
    public RODA.Well createRODAWell() {
        return new RODA.Well();
    }

    /**
     * Create an instance of {@link RODB.Portal }
     * 
     */
    public RODB.Portal createRODBPortal() {
        return new RODB.Portal();
    }

    /**
     * Create an instance of {@link RODB.Move }
     * 
     */
    public RODB.Move createRODBMove() {
        return new RODB.Move();
    }

    /**
     * Create an instance of {@link RODB.Car }
     * 
     */
    public RODB.Car createRODBCar() {
        return new RODB.Car();
    }

    /**
     * Create an instance of {@link RORA.Car }
     * 
     */
    public RORA.Car createRORACar() {
        return new RORA.Car();
    }

    /**
     * Create an instance of {@link RODX.Correction }
     * 
     */
    public RODX.Correction createRODXCorrection() {
        // RODX.Correction and CODX.Correction are separate classes with the same simple name.
        return new RODX.Correction();
    }

    /**
     * Create an instance of {@link RIRA.Inventory }
     * 
     */
    public RIRA.Inventory createRIRAInventory() {
        return new RIRA.Inventory();
    }

    /**
     * Create an instance of {@link RIDA.Inventory }
     * 
     */
    public RIDA.Inventory createRIDAInventory() {
        return new RIDA.Inventory();
    }

    /**
     * Create an instance of {@link RTDE.EquipmentPosition }
     * 
     */
    public RTDE.EquipmentPosition createRTDEEquipmentPosition() {
        // EquipmentPosition is nested only in RTDE.
        return new RTDE.EquipmentPosition();
    }

    /**
     * Create an instance of {@link RTRT.Track }
     * 
     */
    public RTRT.Track createRTRTTrack() {
        return new RTRT.Track();
    }

    /**
     * Create an instance of {@link RTRY }
     * 
     */
    public RTRY createRTRY() {
        // RTRY has no nested-type factories here, while RTRT nests Track.
        return new RTRY();
    }

    /**
     * Create an instance of {@link CraneType }
     * 
     */
    public CraneType createCraneType() {
        // CraneType and VesselVoyageType are shared value types used by other messages.
        return new CraneType();
    }

    /**
     * Create an instance of {@link VesselVoyageType }
     * 
     */
    public VesselVoyageType createVesselVoyageType() {
        return new VesselVoyageType();
    }

    /**
     * Create an instance of {@link CODA.Move }
     * 
     */
    public CODA.Move createCODAMove() {
        return new CODA.Move();
    }

    /**
     * Create an instance of {@link CODA.Spreader }
     * 
     */
    public CODA.Spreader createCODASpreader() {
        return new CODA.Spreader();
    }

    /**
     * Create an instance of {@link CODC.Spreader }
     * 
     */
    public CODC.Spreader createCODCSpreader() {
        return new CODC.Spreader();
    }

    /**
     * Create an instance of {@link CODM.Spreader }
     * 
     */
    public CODM.Spreader createCODMSpreader() {
        return new CODM.Spreader();
    }

    /**
     * Create an instance of {@link CODX.Correction }
     * 
     */
    public CODX.Correction createCODXCorrection() {
        return new CODX.Correction();
    }

    /**
     * Create an instance of {@link CEDS.GantryPosition }
     * 
     */
    public CEDS.GantryPosition createCEDSGantryPosition() {
        // GantryPosition is nested only in CEDS.
        return new CEDS.GantryPosition();
    }

    /**
     * Create an instance of {@link CEDT.Spreader }
     * 
     */
    public CEDT.Spreader createCEDTSpreader() {
        return new CEDT.Spreader();
    }

    /**
     * Create an instance of {@link CIRA.Inventory }
     * 
     */
    public CIRA.Inventory createCIRAInventory() {
        return new CIRA.Inventory();
    }

    /**
     * Create an instance of {@link CIDA.Inventory }
     * 
     */
    public CIDA.Inventory createCIDAInventory() {
        return new CIDA.Inventory();
    }

    /**
     * Create an instance of {@link COVA.Container }
     * 
     */
    public COVA.Container createCOVAContainer() {
        // COVA nests Container and MatchMaker, each made on its own.
        return new COVA.Container();
    }

    /**
     * Create an instance of {@link COVA.MatchMaker }
     * 
     */
    public COVA.MatchMaker createCOVAMatchMaker() {
        return new COVA.MatchMaker();
    }

    /**
     * Create an instance of {@link CTDA }
     * 
     */
    public CTDA createCTDA() {
        return new CTDA();
    }

    /**
     * Create an instance of {@link ContainerStowPositionType }
     * 
     */
    public ContainerStowPositionType createContainerStowPositionType() {
        // The CTDA, CTDB and CTDS messages sit next to ContainerStowPositionType and
        // BayStowPositionsListType. There are no element wrappers for them here.
        return new ContainerStowPositionType();
    }

    /**
     * Create an instance of {@link CTDB }
     * 
     */
    public CTDB createCTDB() {
        // CTDB is made directly and has no nested factories.
        return new CTDB();
    }

    /**
     * Create an instance of {@link BayStowPositionsListType }
     * 
     */
    public BayStowPositionsListType createBayStowPositionsListType() {
        return new BayStowPositionsListType();
    }

    /**
     * Create an instance of {@link CTDS }
     * 
     */
    public CTDS createCTDS() {
        // CTDS is made directly and has no nested factories.
        return new CTDS();
    }

    /**
     * Create an instance of {@link Alert.DevicePath }
     * 
     */
    public Alert.DevicePath createAlertDevicePath() {
        return new Alert.DevicePath();
    }

    /**
     * Create an instance of {@link LAVCType }
     * 
     */
    public LAVCType createLAVCType() {
        // The lane type classes from here down are the value types for the element methods at the
        // end of the file. Creating a type here does not choose an element name.
        return new LAVCType();
    }

    /**
     * Create an instance of {@link LaneMessage }
     * 
     */
    public LaneMessage createLaneMessage() {
        // LaneMessage is built here without a tag. One instance can be wrapped under any of the
        // fifteen element names that share it, and the caller chooses which one by calling the
        // matching create method.
        return new LaneMessage();
    }

    /**
     * Create an instance of {@link LAICType }
     * 
     */
    public LAICType createLAICType() {
        return new LAICType();
    }

    /**
     * Create an instance of {@link LAISType }
     * 
     */
    public LAISType createLAISType() {
        return new LAISType();
    }

    /**
     * Create an instance of {@link LPRCType }
     * 
     */
    public LPRCType createLPRCType() {
        return new LPRCType();
    }

    /**
     * Create an instance of {@link LPRSType }
     * 
     */
    public LPRSType createLPRSType() {
        return new LPRSType();
    }

    /**
     * Create an instance of {@link LCACType }
     * 
     */
    public LCACType createLCACType() {
        return new LCACType();
    }

    /**
     * Create an instance of {@link LEBCType }
     * 
     */
    public LEBCType createLEBCType() {
        return new LEBCType();
    }

    /**
     * Create an instance of {@link LEBSType }
     * 
     */
    public LEBSType createLEBSType() {
        return new LEBSType();
    }

    /**
     * Create an instance of {@link LEPCType }
     * 
     */
    public LEPCType createLEPCType() {
        return new LEPCType();
    }

    /**
     * Create an instance of {@link LEPSType }
     * 
     */
    public LEPSType createLEPSType() {
        return new LEPSType();
    }

    /**
     * Create an instance of {@link LRSCType }
     * 
     */
    public LRSCType createLRSCType() {
        return new LRSCType();
    }

    /**
     * Create an instance of {@link LRSSType }
     * 
     */
    public LRSSType createLRSSType() {
        return new LRSSType();
    }

    /**
     * Create an instance of {@link LEFCType }
     * 
     */
    public LEFCType createLEFCType() {
        return new LEFCType();
    }

    /**
     * Create an instance of {@link LEFSType }
     * 
     */
    public LEFSType createLEFSType() {
        return new LEFSType();
    }

    /**
     * Create an instance of {@link LEKCType }
     * 
     */
    public LEKCType createLEKCType() {
        return new LEKCType();
    }

    /**
     * Create an instance of {@link LEKSType }
     * 
     */
    public LEKSType createLEKSType() {
        return new LEKSType();
    }

    /**
     * Create an instance of {@link LERCType }
     * 
     */
    public LERCType createLERCType() {
        return new LERCType();
    }

    /**
     * Create an instance of {@link LERSType }
     * 
     */
    public LERSType createLERSType() {
        return new LERSType();
    }

    /**
     * Create an instance of {@link LELCType }
     * 
     */
    public LELCType createLELCType() {
        return new LELCType();
    }

    /**
     * Create an instance of {@link LELSType }
     * 
     */
    public LELSType createLELSType() {
        return new LELSType();
    }

    /**
     * Create an instance of {@link LEXCType }
     * 
     */
    public LEXCType createLEXCType() {
        return new LEXCType();
    }

    /**
     * Create an instance of {@link LEXSType }
     * 
     */
    public LEXSType createLEXSType() {
        return new LEXSType();
    }

    /**
     * Create an instance of {@link LEWCType }
     * 
     */
    public LEWCType createLEWCType() {
        return new LEWCType();
    }

    /**
     * Create an instance of {@link LDCAType }
     * 
     */
    public LDCAType createLDCAType() {
        return new LDCAType();
    }

    /**
     * Create an instance of {@link LDSAType }
     * 
     */
    public LDSAType createLDSAType() {
        return new LDSAType();
    }

    /**
     * Create an instance of {@link LDLAType }
     * 
     */
    public LDLAType createLDLAType() {
        return new LDLAType();
    }

    /**
     * Create an instance of {@link ImageElemType }
     * 
     */
    public ImageElemType createImageElemType() {
        // ImageElemType and the scan element types below have no root wrapper in this class. They
        // are reachable only as children of other elements.
        return new ImageElemType();
    }

    /**
     * Create an instance of {@link WatchListItem }
     * 
     */
    public WatchListItem createWatchListItem() {
        // WatchListItem is returned unattached. No list owns it until the caller adds it to one.
        return new WatchListItem();
    }

    /**
     * Create an instance of {@link GateContainerScanValElemType }
     * 
     */
    public GateContainerScanValElemType createGateContainerScanValElemType() {
        return new GateContainerScanValElemType();
    }

    /**
     * Create an instance of {@link GateScanValElemType }
     * 
     */
    public GateScanValElemType createGateScanValElemType() {
        // The GateScanVal, GateContainerScanVal and GensetScanVal element types are separate
        // classes from the matching ScanElem types.
        return new GateScanValElemType();
    }

    /**
     * Create an instance of {@link GensetScanValElemType }
     * 
     */
    public GensetScanValElemType createGensetScanValElemType() {
        return new GensetScanValElemType();
    }

    /**
     * Create an instance of {@link GateContainerScanElemType }
     * 
     */
    public GateContainerScanElemType createGateContainerScanElemType() {
        return new GateContainerScanElemType();
    }

    /**
     * Create an instance of {@link GateImageListElemType }
     * 
     */
    public GateImageListElemType createGateImageListElemType() {
        return new GateImageListElemType();
    }

    /**
     * Create an instance of {@link RailContainerScanElemType }
     * 
     */
    public RailContainerScanElemType createRailContainerScanElemType() {
        return new RailContainerScanElemType();
    }

    /**
     * Create an instance of {@link PlcPositionType }
     * 
     */
    public PlcPositionType createPlcPositionType() {
        // PlcPositionType, VesselPositionType and BayStowPositionType are plain value holders and
        // are returned empty.
        return new PlcPositionType();
    }

    /**
     * Create an instance of {@link VesselPositionType }
     * 
     */
    public VesselPositionType createVesselPositionType() {
        return new VesselPositionType();
    }

    /**
     * Create an instance of {@link BayStowPositionType }
     * 
     */
    public BayStowPositionType createBayStowPositionType() {
        return new BayStowPositionType();
    }

    /**
     * Create an instance of {@link CraneContainerScanElemType }
     * 
     */
    public CraneContainerScanElemType createCraneContainerScanElemType() {
        return new CraneContainerScanElemType();
    }

    /**
     * Create an instance of {@link AudioDeviceType }
     * 
     */
    public AudioDeviceType createAudioDeviceType() {
        // AudioDeviceType, IntercomType and the display and keypad types are made without any lane
        // context. The caller fills them in before adding them.
        return new AudioDeviceType();
    }

    /**
     * Create an instance of {@link IntercomType }
     * 
     */
    public IntercomType createIntercomType() {
        return new IntercomType();
    }

    /**
     * Create an instance of {@link DisplayTitleType }
     * 
     */
    public DisplayTitleType createDisplayTitleType() {
        return new DisplayTitleType();
    }

    /**
     * Create an instance of {@link DisplayInstructionsType }
     * 
     */
    public DisplayInstructionsType createDisplayInstructionsType() {
        return new DisplayInstructionsType();
    }

    /**
     * Create an instance of {@link KeypadEntryType }
     * 
     */
    public KeypadEntryType createKeypadEntryType() {
        return new KeypadEntryType();
    }

    /**
     * Create an instance of {@link LaneControlMessage }
     * 
     */
    public LaneControlMessage createLaneControlMessage() {
        // LaneControlMessage and LaneStatusMessage have no @XmlElementDecl method in this class.
        // They can stand alone at the root only if their own classes say so.
        return new LaneControlMessage();
    }

    /**
     * Create an instance of {@link LaneStatusMessage }
     * 
     */
    public LaneStatusMessage createLaneStatusMessage() {
        return new LaneStatusMessage();
    }

    /**
     * Create an instance of {@link DisplayOptionsType.DisplayOption }
     * 
     */
    public DisplayOptionsType.DisplayOption createDisplayOptionsTypeDisplayOption() {
        // DisplayOption lives inside DisplayOptionsType. A list of options is filled by the caller
        // after both are created.
        return new DisplayOptionsType.DisplayOption();
    }

    /**
     * Create an instance of {@link CraneMMScanElemType.Images }
     * 
     */
    public CraneMMScanElemType.Images createCraneMMScanElemTypeImages() {
        // Several scan element types each declare their own nested Images class, and these classes
        // do not share a type.
        return new CraneMMScanElemType.Images();
    }

    /**
     * Create an instance of {@link ContainerScanElemType.Images }
     * 
     */
    public ContainerScanElemType.Images createContainerScanElemTypeImages() {
        return new ContainerScanElemType.Images();
    }

    /**
     * Create an instance of {@link LEWSType.Weight }
     * 
     */
    public LEWSType.Weight createLEWSTypeWeight() {
        // Weight belongs to LEWSType, the type behind the LEWS element.
        return new LEWSType.Weight();
    }

    /**
     * Create an instance of {@link LCASType.Image }
     * 
     */
    public LCASType.Image createLCASTypeImage() {
        // LCASType.Image is a separate object. Creating one does not add it to any LCASType.
        return new LCASType.Image();
    }

    /**
     * Create an instance of {@link LAVSType.ConnectTime }
     * 
     */
    public LAVSType.ConnectTime createLAVSTypeConnectTime() {
        // ConnectTime belongs to LAVSType, the type behind the LAVS element.
        return new LAVSType.ConnectTime();
    }

    /**
     * Create an instance of {@link Alert.Resources.Resource }
     * 
     */
    public Alert.Resources.Resource createAlertResourcesResource() {
        // A Resource object is not added to any Resources list by this call. The caller has to add
        // it.
        return new Alert.Resources.Resource();
    }

    /**
     * Create an instance of {@link CIDA.Containers.Container }
     * 
     */
    public CIDA.Containers.Container createCIDAContainersContainer() {
        return new CIDA.Containers.Container();
    }

    /**
     * Create an instance of {@link CEDT.Trajectory.PLCLocation }
     * 
     */
    public CEDT.Trajectory.PLCLocation createCEDTTrajectoryPLCLocation() {
        // PLCLocation is nested inside Trajectory, which is nested inside CEDT. All three are made
        // separately.
        return new CEDT.Trajectory.PLCLocation();
    }

    /**
     * Create an instance of {@link CEDS.Spreader.State }
     * 
     */
    public CEDS.Spreader.State createCEDSSpreaderState() {
        // CEDS.Spreader.State is a different class from CEDA.Spreader.State and
        // CODS.Spreader.State. Each outer type has its own nested State, and they cannot be
        // swapped for one another.
        return new CEDS.Spreader.State();
    }

    /**
     * Create an instance of {@link CEDS.Spreader.RawPosition }
     * 
     */
    public CEDS.Spreader.RawPosition createCEDSSpreaderRawPosition() {
        // RawPosition and AdjPosition are two separate classes under the same Spreader type.
        // Mixing them up compiles only if the surrounding setter takes a shared supertype.
        return new CEDS.Spreader.RawPosition();
    }

    /**
     * Create an instance of {@link CEDS.Spreader.AdjPosition }
     * 
     */
    public CEDS.Spreader.AdjPosition createCEDSSpreaderAdjPosition() {
        return new CEDS.Spreader.AdjPosition();
    }

    /**
     * Create an instance of {@link CEDA.Spreader.State }
     * 
     */
    public CEDA.Spreader.State createCEDASpreaderState() {
        return new CEDA.Spreader.State();
    }

    /**
     * Create an instance of {@link CODS.Spreader.State }
     * 
     */
    public CODS.Spreader.State createCODSSpreaderState() {
        return new CODS.Spreader.State();
    }

    /**
     * Create an instance of {@link RTVA.Car.Well }
     * 
     */
    public RTVA.Car.Well createRTVACarWell() {
        return new RTVA.Car.Well();
    }

    /**
     * Create an instance of {@link ROVA.Car.Well.Container }
     * 
     */
    public ROVA.Car.Well.Container createROVACarWellContainer() {
        // The deepest chain in the file is four names deep. Like the other factories, this gives
        // back a detached, empty object whose fields keep their Java defaults until they are set.
        return new ROVA.Car.Well.Container();
    }

    /**
     * Create an instance of {@link RTDY.Track.Car.Well }
     * 
     */
    public RTDY.Track.Car.Well createRTDYTrackCarWell() {
        // RTDY and RTDT each nest their own Well class under Track.Car. These are separate classes
        // with the same simple name.
        return new RTDY.Track.Car.Well();
    }

    /**
     * Create an instance of {@link RTDT.Track.Car.Well }
     * 
     */
    public RTDT.Track.Car.Well createRTDTTrackCarWell() {
        return new RTDT.Track.Car.Well();
    }

    /**
     * Create an instance of {@link RTDA.Car.Well }
     * 
     */
    public RTDA.Car.Well createRTDACarWell() {
        return new RTDA.Car.Well();
    }

    /**
     * Create an instance of {@link RIDA.Containers.Container }
     * 
     */
    public RIDA.Containers.Container createRIDAContainersContainer() {
        // RIDA.Containers.Container and CIDA.Containers.Container are separate nested classes, and
        // so are their Containers parents.
        return new RIDA.Containers.Container();
    }

    /**
     * Create an instance of {@link EntryListType.Item }
     * 
     */
    public EntryListType.Item createEntryListTypeItem() {
        // An Item is not added to any EntryListType by this call.
        return new EntryListType.Item();
    }

    /**
     * Create an instance of {@link GateMMScanElemType.Images }
     * 
     */
    public GateMMScanElemType.Images createGateMMScanElemTypeImages() {
        return new GateMMScanElemType.Images();
    }

    /**
     * Create an instance of {@link ScanElemType.Images }
     * 
     */
    public ScanElemType.Images createScanElemTypeImages() {
        return new ScanElemType.Images();
    }

    /**
     * Create an instance of {@link SenderInfoType.Application }
     * 
     */
    public SenderInfoType.Application createSenderInfoTypeApplication() {
        // SenderInfoType nests both Application and Machine, and each has to be set on the parent
        // separately.
        return new SenderInfoType.Application();
    }

    /**
     * Create an instance of {@link SenderInfoType.Machine }
     * 
     */
    public SenderInfoType.Machine createSenderInfoTypeMachine() {
        return new SenderInfoType.Machine();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LAVCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LAVC")
    public JAXBElement<LAVCType> createLAVC(LAVCType value) {
        // A null scope makes this a global element declaration, so it can be the root of a
        // document. The QName, the declared class and the @XmlElementDecl values above must all
        // agree. If the annotation names one element and the QName another, documents are written
        // with one tag and read back under the other.
        return new JAXBElement<LAVCType>(_LAVC_QNAME, LAVCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LAVSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LAVS")
    public JAXBElement<LAVSType> createLAVS(LAVSType value) {
        // Unlike LAVQ, this element has a class of its own, but it still needs the wrapper to be
        // written as a root element, because the type class is named LAVSType and not LAVS.
        return new JAXBElement<LAVSType>(_LAVS_QNAME, LAVSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LAVQ")
    public JAXBElement<LaneMessage> createLAVQ(LaneMessage value) {
        // LAVQ and many other element names below bind to the same LaneMessage class, so
        // LaneMessage alone cannot tell the marshaller which tag to write. The QName inside this
        // wrapper is what picks the tag. Unmarshalling such a document gives back a JAXBElement,
        // and getName() on it is the only way to tell one of these requests from another.
        return new JAXBElement<LaneMessage>(_LAVQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LAICType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LAIC")
    public JAXBElement<LAICType> createLAIC(LAICType value) {
        // Returns a new wrapper on each call. The value is stored as given, so later changes to
        // the LAICType object show up when the wrapper is marshalled.
        return new JAXBElement<LAICType>(_LAIC_QNAME, LAICType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LAISType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LAIS")
    public JAXBElement<LAISType> createLAIS(LAISType value) {
        return new JAXBElement<LAISType>(_LAIS_QNAME, LAISType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LAIQ")
    public JAXBElement<LaneMessage> createLAIQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LAIQ.
        return new JAXBElement<LaneMessage>(_LAIQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LPRCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LPRC")
    public JAXBElement<LPRCType> createLPRC(LPRCType value) {
        // LPRC and LPRS are a C/S pair like the lane pairs around them, but this group has no
        // matching request name ending in Q.
        return new JAXBElement<LPRCType>(_LPRC_QNAME, LPRCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LPRSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LPRS")
    public JAXBElement<LPRSType> createLPRS(LPRSType value) {
        return new JAXBElement<LPRSType>(_LPRS_QNAME, LPRSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LCSA")
    public JAXBElement<LaneMessage> createLCSA(LaneMessage value) {
        // This wraps a LaneMessage exactly as the names ending in Q do. Code that tells
        // LaneMessage documents apart has to check the wrapper's name and must count LCSA among
        // the choices, not only the names ending in Q.
        return new JAXBElement<LaneMessage>(_LCSA_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LCACType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LCAC")
    public JAXBElement<LCACType> createLCAC(LCACType value) {
        // The declared class passed here is LCACType.class. If a subclass instance is given, JAXB
        // may add an xsi:type attribute to tell the reader which type it is.
        return new JAXBElement<LCACType>(_LCAC_QNAME, LCACType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LCASType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LCAS")
    public JAXBElement<LCASType> createLCAS(LCASType value) {
        // The LCAS element and the LCASType.Image helper come from the same type. The image
        // elements are built separately and added to the LCASType value before it is wrapped.
        return new JAXBElement<LCASType>(_LCAS_QNAME, LCASType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LCAQ")
    public JAXBElement<LaneMessage> createLCAQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LCAQ.
        return new JAXBElement<LaneMessage>(_LCAQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEBCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEBC")
    public JAXBElement<LEBCType> createLEBC(LEBCType value) {
        return new JAXBElement<LEBCType>(_LEBC_QNAME, LEBCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEBSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEBS")
    public JAXBElement<LEBSType> createLEBS(LEBSType value) {
        return new JAXBElement<LEBSType>(_LEBS_QNAME, LEBSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEBQ")
    public JAXBElement<LaneMessage> createLEBQ(LaneMessage value) {
        // Like every Q element, this wraps LaneMessage, so the value's class says nothing about
        // which request it is.
        return new JAXBElement<LaneMessage>(_LEBQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEPCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEPC")
    public JAXBElement<LEPCType> createLEPC(LEPCType value) {
        return new JAXBElement<LEPCType>(_LEPC_QNAME, LEPCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEPSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEPS")
    public JAXBElement<LEPSType> createLEPS(LEPSType value) {
        return new JAXBElement<LEPSType>(_LEPS_QNAME, LEPSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEPQ")
    public JAXBElement<LaneMessage> createLEPQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LEPQ.
        return new JAXBElement<LaneMessage>(_LEPQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LRSCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LRSC")
    public JAXBElement<LRSCType> createLRSC(LRSCType value) {
        return new JAXBElement<LRSCType>(_LRSC_QNAME, LRSCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LRSSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LRSS")
    public JAXBElement<LRSSType> createLRSS(LRSSType value) {
        return new JAXBElement<LRSSType>(_LRSS_QNAME, LRSSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LRSQ")
    public JAXBElement<LaneMessage> createLRSQ(LaneMessage value) {
        // LRSQ follows the same rule as the other names ending in Q. It is written with its own
        // tag only because of the QName in this wrapper.
        return new JAXBElement<LaneMessage>(_LRSQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEFCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEFC")
    public JAXBElement<LEFCType> createLEFC(LEFCType value) {
        return new JAXBElement<LEFCType>(_LEFC_QNAME, LEFCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEFSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEFS")
    public JAXBElement<LEFSType> createLEFS(LEFSType value) {
        return new JAXBElement<LEFSType>(_LEFS_QNAME, LEFSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEFQ")
    public JAXBElement<LaneMessage> createLEFQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LEFQ.
        return new JAXBElement<LaneMessage>(_LEFQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEKCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEKC")
    public JAXBElement<LEKCType> createLEKC(LEKCType value) {
        return new JAXBElement<LEKCType>(_LEKC_QNAME, LEKCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEKSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEKS")
    public JAXBElement<LEKSType> createLEKS(LEKSType value) {
        return new JAXBElement<LEKSType>(_LEKS_QNAME, LEKSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEKQ")
    public JAXBElement<LaneMessage> createLEKQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LEKQ.
        return new JAXBElement<LaneMessage>(_LEKQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LERCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LERC")
    public JAXBElement<LERCType> createLERC(LERCType value) {
        return new JAXBElement<LERCType>(_LERC_QNAME, LERCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LERSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LERS")
    public JAXBElement<LERSType> createLERS(LERSType value) {
        return new JAXBElement<LERSType>(_LERS_QNAME, LERSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LERQ")
    public JAXBElement<LaneMessage> createLERQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LERQ.
        return new JAXBElement<LaneMessage>(_LERQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LELCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LELC")
    public JAXBElement<LELCType> createLELC(LELCType value) {
        return new JAXBElement<LELCType>(_LELC_QNAME, LELCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LELSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LELS")
    public JAXBElement<LELSType> createLELS(LELSType value) {
        return new JAXBElement<LELSType>(_LELS_QNAME, LELSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LELQ")
    public JAXBElement<LaneMessage> createLELQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LELQ.
        return new JAXBElement<LaneMessage>(_LELQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEXCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEXC")
    public JAXBElement<LEXCType> createLEXC(LEXCType value) {
        return new JAXBElement<LEXCType>(_LEXC_QNAME, LEXCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEXSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEXS")
    public JAXBElement<LEXSType> createLEXS(LEXSType value) {
        return new JAXBElement<LEXSType>(_LEXS_QNAME, LEXSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEXQ")
    public JAXBElement<LaneMessage> createLEXQ(LaneMessage value) {
        // This carries LaneMessage. Its name is the only thing that marks it as LEXQ.
        return new JAXBElement<LaneMessage>(_LEXQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEWCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEWC")
    public JAXBElement<LEWCType> createLEWC(LEWCType value) {
        // LEWC has its own type, so instanceof can tell it apart, but it still needs this wrapper
        // to be the root element.
        return new JAXBElement<LEWCType>(_LEWC_QNAME, LEWCType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LEWSType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEWS")
    public JAXBElement<LEWSType> createLEWS(LEWSType value) {
        // LEWS carries LEWSType, whose nested Weight class has its own factory above. The wrapper
        // holds only the outer value.
        return new JAXBElement<LEWSType>(_LEWS_QNAME, LEWSType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LEWQ")
    public JAXBElement<LaneMessage> createLEWQ(LaneMessage value) {
        // This is one more LaneMessage element. A reader that switches on getName() should include
        // this QName, or LEWQ documents will fall through to its default branch.
        return new JAXBElement<LaneMessage>(_LEWQ_QNAME, LaneMessage.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LDCAType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LDCA")
    public JAXBElement<LDCAType> createLDCA(LDCAType value) {
        // Every LD-prefixed message except LDQA has its own type, so only that one shares
        // LaneMessage.
        return new JAXBElement<LDCAType>(_LDCA_QNAME, LDCAType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LDSAType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LDSA")
    public JAXBElement<LDSAType> createLDSA(LDSAType value) {
        return new JAXBElement<LDSAType>(_LDSA_QNAME, LDSAType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LDLAType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LDLA")
    public JAXBElement<LDLAType> createLDLA(LDLAType value) {
        return new JAXBElement<LDLAType>(_LDLA_QNAME, LDLAType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LaneMessage }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.aps-technology.com", name = "LDQA")
    public JAXBElement<LaneMessage> createLDQA(LaneMessage value) {
        // This is the last LaneMessage-backed element. There are fifteen LaneMessage element names
        // in all: the fourteen ending in Q plus LCSA.
        return new JAXBElement<LaneMessage>(_LDQA_QNAME, LaneMessage.class, null, value);
    }

}
