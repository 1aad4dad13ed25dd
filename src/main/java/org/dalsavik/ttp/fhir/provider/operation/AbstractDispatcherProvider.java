/*
 * Shared base for dispatcher operation providers: it holds the parameter names, task names,
 * identifier systems and error texts used by dispatcher operations, and turns failed backend calls
 * and missing request parameters into HAPI FHIR server exceptions. After the container builds an
 * instance, init publishes the client context as a JVM system property. The validateParams
 * overloads pass each parameter to ParamsHelper with its own message. checkHttpException maps
 * forbidden and server-error responses to authentication and internal errors.
 */
package org.dalsavik.ttp.fhir.provider.operation;

import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.StringType;
import org.dalsavik.ttp.client.exception.HttpException;
import org.dalsavik.ttp.fhir.provider.AbstractProvider;
import org.dalsavik.ttp.fhir.util.ConfigManager;
import org.dalsavik.ttp.fhir.util.ParamsHelper;

public abstract class AbstractDispatcherProvider extends AbstractProvider {

    public static final String DISPATCHER_PARAM_APIKEY = "apiKey";
    public static final String DISPATCHER_PARAM_BLOOMFILTER_VERSION = "bloomfilterVersion";
    public static final String DISPATCHER_PARAM_STUDY_ID = "studyId";
    public static final String DISPATCHER_PARAM_EVENT = "event";

    public static final String DISPATCHER_PARAM_TARGET_ID_TYPE = "targetIdType";
    public static final String DISPATCHER_PARAM_BLOOMFILTER_VALUE_FIELD = "bfValueField";

    public static final String TASK_SEND_IDAT = "task-send-idat";
    public static final String TASK_SAVE_PSN = "task-save-psn";
    /**
     * The validateParams overloads pass these messages to ParamsHelper, one per parameter, so a
     * rejected request names the input that was missing.
     */
    protected static final String ERROR_MSG_MISSING_STUDY = "Missing study parameter";
    protected static final String ERROR_MSG_MISSING_TARGET = "Missing target parameter";
    protected static final String ERROR_MSG_MISSING_SOURCE= "Missing source parameter";
    protected static final String ERROR_MSG_MISSING_APIKEY = "Missing or invalid apikey parameter";
    protected static final String SYSTEM_DISPATCHER = "https://ttp-provider.example/dispatcher";
    protected static final String SYSTEM_GPAS = "https://ttp-provider.example/gpas";

    /**
     * Both values are read from ConfigManager once, when the class initializes, so later
     * configuration changes are not seen by these fields.
     */
    protected static final String REQUEST_PSN_EVENT = ConfigManager.getString("dispatcher.function.requestPSN.event", "");
    protected static final String REQUEST_PSN_PI_TYPE = ConfigManager.getString("dispatcher.function.requestPSN.patientIdentifierType", "");

    protected static final String ERROR_MSG_AP_EVENT_NOT_FOUND = "could not find event for addPatient, please set the config-property '"
            + "dispatcher.function.addPatient.event'";
    protected static final String ERROR_MSG_MISSING_BF = "Missing bloomfilter parameter";
    protected static final String ERROR_MSG_MISSING_ORIGINAL = "Missing original parameter";
    /**
     * Names the same property key that REQUEST_PSN_EVENT reads, so renaming that key means
     * updating this text as well.
     */
    protected static final String ERROR_MSG_RP_EVEN_NOT_FOUND = "could not find event for requestPatient, please set the config-property '"
            + "dispatcher.function.requestPSN.event'";
    protected static final String ERROR_MSG_INTERNAL_ERROR = "An internal error occurrred. No further information available.";

    protected static final String ERROR_MSG_INVALID_APIKEY = "Unsufficent or invalid API Key.";
    protected static final String ERROR_MSG_MISSING_TASKID = "Missing taskid parameter";
    protected static final String ERROR_MSG_MISSING_PATIENT = "Missing patient parameter";
    /**
     * Private, so only the five-argument validateParams overload in this class uses them.
     */
    private static final String ERROR_MSG_MISSING_BFVERSION = "Missing bfVersion parameter";
    private static final String ERROR_MSG_MISSING_PSEUDONYM = "Missing pseudonym parameter";


    //gPAS Params
    public static final String EPIX_VALUE_PREFIX = "epix_value";

    /**
     * Runs after the container has created and injected the instance; the property it sets is
     * JVM-wide, so each instance writes the same global value.
     */
    @PostConstruct
    public void init() {
        System.setProperty("ttp.client.context", ConfigManager.getString("dispatcher.rest.context", "ttp"));
    }

    /**
     * Dies in Anhängigkeit des Fehlercode ist eine andere Exception gültig.
     *
     * @param e von HTTPException : HTTP Exception mit Code und Message Attribute
     */
    public void checkHttpException(HttpException e) {
        // Only 403 and 500 are translated. Any other code, such as 404, makes the method return
        // normally, so the caller still has to handle that exception itself.
        if (e.getResponseCode() == 403) {
            throw new AuthenticationException(ERROR_MSG_INVALID_APIKEY);
        } else if (e.getResponseCode() == 500) {
            throw new InternalErrorException(ERROR_MSG_INTERNAL_ERROR);
        }
    }

    /**
     * Prüft die Parameter auf Validität
     *
     * @param study Name der Studie
     * @param bf    Bloomfilter
     * @param target Name des Ziels
     */
    protected void validateParams(StringType study, List<Base64BinaryType> bf, StringType target)
            throws InvalidRequestException {
        // Checks run in this order, so when several parameters are missing, the first check to
        // fail (study here) decides the message the client sees.
        ParamsHelper.validate(study, ERROR_MSG_MISSING_STUDY);
        ParamsHelper.validate(target, ERROR_MSG_MISSING_TARGET);
        ParamsHelper.validateListBinary64Type(bf, ERROR_MSG_MISSING_BF);
    }
    /**
     * Prüft die Parameter auf Validität
     *
     * @param study   Name der Studie
     * @param bf      Bloomfilter Typ Base64Binaries
     * @param source  Quelle
     * @param pseudonym Pseudonym
     * @param bfVersion Bloomfilter Version
     */
    protected void validateParams(StringType study, Base64BinaryType bf, StringType source, StringType pseudonym, StringType bfVersion) throws InvalidRequestException {
        ParamsHelper.validate(study, ERROR_MSG_MISSING_STUDY);
        ParamsHelper.validate(source, ERROR_MSG_MISSING_SOURCE);
        ParamsHelper.validate(bfVersion, ERROR_MSG_MISSING_BFVERSION);
        ParamsHelper.validate(pseudonym, ERROR_MSG_MISSING_PSEUDONYM);
        // Unlike the list overload, the Bloom filter here is a single value, and it is checked
        // last, after pseudonym and version.
        ParamsHelper.validate(bf, ERROR_MSG_MISSING_BF);
    }
    /**
     * Prüft die Parameter auf Validität
     *
     * @param study    Name der Studie
     * @param original Originalwerte
     * @param source   Quelle
     * @param target   Ziel
     */
    protected void validateParams(List<StringType> original, StringType study, StringType source, StringType target) throws InvalidRequestException {
        ParamsHelper.validate(study, ERROR_MSG_MISSING_STUDY);
        ParamsHelper.validate(source, ERROR_MSG_MISSING_SOURCE);
        ParamsHelper.validate(target, ERROR_MSG_MISSING_TARGET);
        // The original values are a list, so they go through the list validator and are checked
        // after the three single values.
        ParamsHelper.validateListStringType(original, ERROR_MSG_MISSING_ORIGINAL);
    }

    /**
     * Prüft die Parameter auf Validität
     * @param study Name der Studie
     * @param target Zielquelle
     */
    protected void validateParams(StringType study, StringType target) {
        // Covers operations that need only study and target, with the same messages and order as
        // the other overloads.
        ParamsHelper.validate(study, ERROR_MSG_MISSING_STUDY);
        ParamsHelper.validate(target, ERROR_MSG_MISSING_TARGET);
    }
}
