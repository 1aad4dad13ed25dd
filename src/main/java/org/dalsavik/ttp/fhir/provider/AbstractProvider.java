package org.dalsavik.ttp.fhir.provider;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.api.RequestTypeEnum;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.param.ReferenceParam;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.MethodNotAllowedException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;
import ca.uhn.fhir.rest.server.exceptions.UnprocessableEntityException;
import ca.uhn.fhir.validation.ResultSeverityEnum;
import ca.uhn.fhir.validation.SingleValidationMessage;
import ca.uhn.fhir.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Bundle.BundleEntryComponent;
import org.hl7.fhir.r4.model.Bundle.BundleType;
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.DocumentReference;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Provenance;
import org.hl7.fhir.r4.model.QuestionnaireResponse;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.StringType;
import org.dalsavik.ttp.client.commons.model.N_S;
import org.dalsavik.ttp.client.commons.model.token.Common_N_T;
import org.dalsavik.ttp.client.commons.model.token.N_TR;
import org.dalsavik.ttp.client.main.TtpClient;
import org.dalsavik.ttp.fhir.provider.conversion.InteropConverter;
import org.dalsavik.ttp.fhir.terminology.TerminologyManager;
import org.dalsavik.ttp.fhir.util.ConfigManager;
import org.dalsavik.ttp.fhir.util.ParamsHelper;
import org.dalsavik.ttp.fhir.validation.ResourceValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**This abstract class holds the logic shared by the resource providers: <br>
*  connection to the ttp, token creation and validation of resources and POST parameters. <br>
*  The validation is controlled by the system property 'ttp.fhir.validation.enableResourceValidation'. <br>
*
*<ul>
* It contains the following attributes
*    <li>  logger - private static - In-class logger</li>
*    <li>  ttpClient - protected static - this value is used in the children classes </li>
*</ul>
*
*<ul>
* It contains the following methods:
*    <li>  processProfileSpecific - public static method. </li>
*    <li>  validateResourceWithBuiltinValidation / validateResourceWithPackageValidation - protected methods. </li>
*    <li>  validatePOSTparam     - methods validating the POST parameters.  </li>
*</ul>
*/
public abstract class AbstractProvider {
    private static final Logger logger = LoggerFactory.getLogger(AbstractProvider.class);
    
    /** Keyword for unknown elements */
    public static final String UNKNOWN = "unknown";
    /**The connection client between ths-library and ths-ttp*/
    protected static TtpClient ttpClient = TtpClient.INST();
    /** configured dispatcher event for adding a patient*/
    protected static final String ADD_PATIENT_EVENT = ConfigManager.getString("dispatcher.function.addPatient.event", "");
    /** Description of a Message */
    public static final String MSG_INVALID_PROFILE_PARAM = "Invalid parameter _profile.";
    public static final String MSG_PROFILE_NOT_SUPPORTED = "Specified profile not supported: ";
    protected static final String ERROR_UNKNOWN_ID = "Resource not found";
    public static final String MSG_PATIENT_RESOURCES_ARE_INVALID_OR_NULL = "One or more  Patient resources are invalid or null.";
    private static final String MSG_DOCREF_RESOURCES_ARE_INVALID_OR_NULL = "One or more DocumentReference resource is invalid or null.";
    private static final String MSG_PROVENANCE_RESOURCES_ARE_INVALID_OR_NULL = "Provenance resource is invalid or null.";
    private static final String MSG_QUEST_RESP_RESOURCES_ARE_INVALID_OR_NULL = "QuestionnaireResponse resource is invalid or null.";
    protected static final String MSG_GET_NOT_SUPPORTED = "Unsupported GET-operation. Try POST-operation instead.";

    /**
     * HTTP Status codes
     */
    public static final String STATUS_CODE_NOT_FOUND = "404";
    public static final String STATUS_CODE_SUCCESS = "200";
    public static final String STATUS_CODE_BAD_REQUEST = "400";

    // The base url of this server
    private static String endpointBaseUrl = null;

    /** Initializes a new ths-ttp-connected, therefore empty Resource Provider. */

    protected AbstractProvider() {

    }

    /**
     * returns the ths-ttp-connected client, based on the configurations specified in {@link org.dalsavik.ttp.client.main.TtpClient} and the {@link ConfigManager}.
     * */
    protected static synchronized TtpClient getDispatcherClient() {
        return ttpClient;
    }

    /**
     * creats a token based on a given tokenrequest, and a given username that equals to authZ
     */
    protected N_TR createToken(Common_N_T tRequest, String username) throws Exception {
        // Links token to internal user used for requests to dispatcher-cms.
        N_S session = new N_S(username, username, UNKNOWN, UNKNOWN, UNKNOWN);
        return ttpClient.getSessionAndToken(session, tRequest);
    }

    /**
     * creats a token based on a given tokenrequest, and a given username that equals to authZ
     */
    protected N_TR createToken(Common_N_T tRequest, String username, String apiKey) throws Exception {
        // Links token to internal user used for requests to dispatcher-cms.
        N_S session = new N_S(username, username, UNKNOWN, UNKNOWN, UNKNOWN);
        return ttpClient.getSessionAndToken(session, tRequest, apiKey);
    }

    /**<p>
     *  Processes the specific FHIR profile from the web request.</p>
     *
     *  <li>
     * If no specification is done in the @param {@code reference} the @param{@code defaultResource} is returned
     * </li>
     *  <li>
     * If the @param{@code reference} profile does not match with the defined default or alternative profile, an {@link InvalidRequestException} is thrown
     * </li>
     * <li>
     * If the profile matches an entry the appropriate Resource is returned.
     * </li>
     *
     */
    public static Resource processProfileSpecific(ReferenceParam reference, String defaultProfile, String alternativeProfile,
                                                  Resource defaultResource, Resource alternativeResource) {
        boolean useSpecificProfile = false;
        String uriProfileString = null;

        // Without a _profile parameter the default resource is used; with one, ParamsHelper checks
        // it as a reference first, using MSG_INVALID_PROFILE_PARAM.
        if (reference != null) {
            ParamsHelper.validateParamAsReference(reference, MSG_INVALID_PROFILE_PARAM);
            useSpecificProfile = true;
            // From here on the reference value itself is compared, while the exception message
            // below appends the whole parameter object.
            uriProfileString = reference.getValue();

        }

        if (!useSpecificProfile) {
            // no configuration given
            logger.debug("processing request as {} by default", defaultProfile);
            return defaultResource;
        }

        // validate configuration
        if (!uriProfileString.equals(defaultProfile) && !uriProfileString.equals(alternativeProfile))
            throw new InvalidRequestException(MSG_PROFILE_NOT_SUPPORTED + reference);

        // identify and return profile-specific Resource
        if (uriProfileString.equals(defaultProfile)) {
            logger.debug("processing request as {}", defaultProfile);
            return defaultResource;
        }

        logger.info("processing request as {}", alternativeProfile);
        return alternativeResource;
    }

    /**
     * Checks if the system property 'ttp.fhir.validation.enableResourceValidation' is 'true'.
     * If true, validation is enabled, otherweise it is disabled.
     * @return Boolean value whether the configured validator can be used or not.
     */
    protected boolean enableValidation() {
        // Boolean.getBoolean reads a JVM system property, not the ConfigManager settings; an
        // absent property or any value other than "true" (case-insensitive) yields false, so
        // validation is off by default.
        return Boolean.getBoolean("ttp.fhir.validation.enableResourceValidation");
    }

    /**
     * Builtin and package validation differ only in the flag handed to ResourceValidator; the
     * overloads taking msg reject a null resource with that message when validation is enabled.
     */
    protected void validateResourceWithBuiltinValidation(Resource res, String msg) throws UnprocessableEntityException {
        validateResource(res, msg, false);
    }

    protected void validateResourceWithBuiltinValidation(Resource res) throws UnprocessableEntityException {
        validateResource(res, false);
    }

    protected void validateResourceWithPackageValidation(Resource res, String msg) throws UnprocessableEntityException {
        validateResource(res, msg, true);

    }

    protected void validateResourceWithPackageValidation(Resource res) throws UnprocessableEntityException {
        validateResource(res, true);
    }

    /**
     * Validates a resource based on the provided Message-String.
     * If the Resource is {@code null}, an {@link UnprocessableEntityException} with the Message String is thrown,
     * which will be send with a status code <code>422</code>  back to the client.
     * @param res The Resource to validate
     * @param msg The Message for the @throws
     *             {@link UnprocessableEntityException}, to be send, in case of the Resource is {@code null}, with a status code <code>422</code>
     *             back to the client.
     * @param packageSpecific States whether the resource was defined by a package, or not.
     * @throws UnprocessableEntityException if the Resource is <code>null</code> or the resource is not valid
     */
    private void validateResource(Resource res, String msg, Boolean packageSpecific ) throws UnprocessableEntityException {
        // The switch is read before the null test, so with validation disabled even a null
        // resource returns here without an exception.
        if(!enableValidation()) {
            logger.debug("Validation skipped during development");
            return;
        }
        if (res == null) {
            throw new UnprocessableEntityException(msg);
        }
        validateResource(res, packageSpecific);
    }

    /**
     * Validates a resource.
     * @param res Resource to validate
     * @throws UnprocessableEntityException if the resource is not valid
     */
    private void validateResource(Resource res, Boolean packageSpecific) throws UnprocessableEntityException {
        validateResource(res, packageSpecific, false);
    }

    /**
     * Validates a resource with the given validation type
     * @param res Resource to validate
     * @param packageSpecific States whether the resource was defined by a package, or not.
     * @throws UnprocessableEntityException if the resource is not valid
     */
    private void validateResource(Resource res, Boolean packageSpecific, boolean logResourceString) throws UnprocessableEntityException {
        // Checked again because the overloads without a message enter here directly; with
        // validation enabled they hand the resource to the validator with no null test.
        if(!enableValidation()) {
            logger.debug("Validation skipped due to configuration");
            return;
        }

        // Fetches the validation results from the input resource
        ResourceValidator validator = ResourceValidator.getInstance();
        // packageSpecific selects the validator mode; any ERROR or FATAL message in the result
        // ends the request with 422.
        ValidationResult result = validator.validate(res, packageSpecific);
        if (!result.isSuccessful()) {
            if(logResourceString) {
                String resultString = FhirContext.forR4().newXmlParser().encodeResourceToString(res);
                logger.error(resultString);
            }
            List<SingleValidationMessage> errorList = internallyProcessValidationResults(result);
            notifyErrorsAsException(errorList);
        }
    }

    /** Handles the validation results that could be occurred while validating the resource*/
    private static List<SingleValidationMessage> internallyProcessValidationResults(ValidationResult result) {
        SingleValidationMessage message;
        List<SingleValidationMessage> errorList = new ArrayList<>();
        Iterator<SingleValidationMessage> messages = result.getMessages().iterator();
        while (messages.hasNext()) {
            message = messages.next();

            ResultSeverityEnum severity = message.getSeverity();
            // Only ERROR and FATAL messages are collected and fail the request; every other
            // severity is logged at debug level and ignored.
            switch (severity) {
                case ERROR:
                case FATAL:
                    // SLF4J takes the RuntimeException after the three placeholders as the
                    // throwable, so each error is logged with a stack trace.
                    logger.error("{} : {} : {}; ", message.getSeverity(), message.getLocationString(), message.getMessage(), new RuntimeException(message.getMessage()));
                    errorList.add(message);
                    break;
                default:
                    logger.debug(message.getSeverity() + " : " + message.getLocationString() + " : " + message.getMessage() + "; ");
            }
        }
        return errorList;

    }

    /** Creates the exception to be notified to the client as HTTP code*/
    private static void notifyErrorsAsException(List<SingleValidationMessage> errorList) {
        // An empty list returns without throwing, so a failed result that holds no ERROR or FATAL
        // message does not reject the resource.
        if (!errorList.isEmpty()) {
            UnprocessableEntityException response = new UnprocessableEntityException("Invalid incoming resource.");
            OperationOutcome outcome = new OperationOutcome();
            SingleValidationMessage error;
            Iterator<SingleValidationMessage> errors = errorList.iterator();
            while (errors.hasNext()) {
                error = errors.next();
                // Each collected message becomes one issue with code PROCESSING and severity
                // ERROR, FATAL included; diagnostics read "location : message".
                outcome.addIssue()
                        .setCode(OperationOutcome.IssueType.PROCESSING)
                        .setSeverity(OperationOutcome.IssueSeverity.ERROR)
                        .setDiagnostics(error.getLocationString() + " : " + error.getMessage());
            }
            // The attached OperationOutcome is sent as the response body with status 422.
            response.setOperationOutcome(outcome);
            throw response;
        }
    }

    /**
     * Checks whether the {@code Object o} is {@code null}.
     * If the {@code Object o} is null the {@code msg}, preferably Error message for an {@link InvalidRequestException}, is thrown.
     * @param o {@link Object} to check for {@code null}. Can be any Type of Object (e.g.) String, Resource, etc.
     * @param msg Custom message be thrown with the {@link InvalidRequestException}, if {@code Object o} is {@code null}.
     */
    protected void checkNullThrowException(Object o, String msg){
        if(Objects.isNull(o)){
            throw new InvalidRequestException(msg);
        }
    }
/* validate POST parameter methods*/
    protected void validatePOSTparam(StringType value, String msg) throws InvalidRequestException{
        checkNullThrowException(value, msg);
        // Beyond null, an element that holds no value is rejected with the same message.
        if(value.isEmpty()){
            throw new InvalidRequestException(msg);
        }
    }

    protected void validatePOSTparam(BooleanType value, String msg) throws InvalidRequestException{
        checkNullThrowException(value, msg);
    }
    
    protected void validatePOSTparamIdentifiers(List<Identifier> identifiers, String msg) throws InvalidRequestException{
        checkNullThrowException(identifiers, msg);
        // A null list is rejected with msg; an empty list passes.
        for (Identifier identifier: identifiers) {
            validatePOSTparam(identifier, msg);            
        }
    }

    protected void validatePOSTparam(Identifier identifier, String msg) throws InvalidRequestException {
        checkNullThrowException(identifier, msg);
        // Only null is tested, so an empty system or value passes; the failure message is fixed
        // and ignores msg.
        if(identifier.getSystem() == null || identifier.getValue() == null){
            throw new InvalidRequestException("One or more"+ " " + " identifiers including identifier.system and identifier.value are null.");
        }
    }    
    
    
    public static void validatePOSTparam(Coding code, String missingMsg, String invalidMsg) throws InvalidRequestException, ResourceNotFoundException  {
        // Missing system or code gives status 400; a coding found neither in a code system nor in
        // a value set gives status 404. Either lookup is enough, and the code system is asked
        // first.
        if (Objects.isNull(code) || StringUtils.isEmpty(code.getSystem()) || StringUtils.isEmpty(code.getCode())) {
            throw new InvalidRequestException(missingMsg);
        }
        //validate on existing system or code which are strongly bound
        TerminologyManager tm = TerminologyManager.getInstance();

        // the coding must be known either from a code system or from a value set
        if (
            !tm.hasCodingFromCodeSystemByUrlAndCode(code.getSystem(), code.getCode()) &&
                        !tm.hasCodingFromValueSetBySystemAndCode(code.getSystem(), code.getCode())
        ) {
            throw new ResourceNotFoundException(invalidMsg);
        }
    }

    protected void validatePOSTparam(Patient patient, String msg){
        checkNullThrowException(patient, msg);
        // A patient claiming either listed profile goes through package validation, any other
        // through builtin validation. msg is used only for the null check; validation failures
        // carry the class constant.
        if (!hasSpecificProfile(patient, "https://ths-greifswald.de/fhir/StructureDefinition/epix/Patient") && !hasSpecificProfile(patient, "http://fhir.de/ConsentManagement/StructureDefinition/Patient")) {
            validateResourceWithBuiltinValidation(patient, MSG_PATIENT_RESOURCES_ARE_INVALID_OR_NULL);
        } else {
            validateResourceWithPackageValidation(patient, MSG_PATIENT_RESOURCES_ARE_INVALID_OR_NULL);
        }
   }

    protected void validatePOSTparam(CanonicalType canonicalType, String msg){
        checkNullThrowException(canonicalType, msg);
    }


    public void validatePOSTparam(Provenance signatures, String msg){
        checkNullThrowException(signatures, msg);
        // Same split as for Patient: either listed Provenance profile selects package validation.
        if(!hasSpecificProfile(signatures, "http://fhir.de/ConsentManagement/StructureDefinition/Provenance") && !hasSpecificProfile(signatures, "https://ths-greifswald.de/fhir/StructureDefinition/gics/Provenance")){
            validateResourceWithBuiltinValidation(signatures, MSG_PROVENANCE_RESOURCES_ARE_INVALID_OR_NULL);
        }else{
            validateResourceWithPackageValidation(signatures, MSG_PROVENANCE_RESOURCES_ARE_INVALID_OR_NULL);
        }

    }


    public void validatePOSTparamDocRefs(List<DocumentReference> doc, String msg){
        for (DocumentReference d: doc) {
            checkNullThrowException(d, msg);
            // A null element is rejected with msg; an empty list passes without any validation.
            // Only this one profile selects package validation.
            if(hasSpecificProfile(d, "http://fhir.de/ConsentManagement/StructureDefinition/DocumentReference")){
                validateResourceWithPackageValidation(d,MSG_DOCREF_RESOURCES_ARE_INVALID_OR_NULL);
            }else{
                validateResourceWithBuiltinValidation(d, MSG_DOCREF_RESOURCES_ARE_INVALID_OR_NULL);
            }
        }

    }

    protected void validatePOSTparam(QuestionnaireResponse consentFilled, String msg){
        checkNullThrowException(consentFilled, msg);
        // Only this profile selects package validation; msg again covers just the null check.
        if(hasSpecificProfile(consentFilled, "http://fhir.de/ConsentManagement/StructureDefinition/QuestionnaireResponse")){
            validateResourceWithPackageValidation(consentFilled,MSG_QUEST_RESP_RESOURCES_ARE_INVALID_OR_NULL);
        }else{
            validateResourceWithBuiltinValidation(consentFilled, MSG_QUEST_RESP_RESOURCES_ARE_INVALID_OR_NULL);
        }

    }

    private static boolean hasSpecificProfile(Resource r, String profileUrl){
        boolean isProfileVersion = false;
        if(r.hasMeta()) {
            List<CanonicalType> profiles = r.getMeta().getProfile();
            for (CanonicalType canonical : profiles) {
                // Matching is exact string equality against meta.profile; a resource without meta
                // never matches.
                if (canonical.getValueAsString().equals(profileUrl)) {
                    isProfileVersion = true;
                    break;
                }
            }
        }
        return isProfileVersion;
    }


    /**Creates a brand new {@link Bundle} with the provided List of {@link BundleEntryComponent}
     * @param bundleType BundleType that defines the bundle is created for. If the BundleType is null not BundleEntries are set.*/
    public static Bundle createBundleFrom(List<BundleEntryComponent> entries, BundleType bundleType, String baseUrl) {
        BundleEntryComponent bundleEntryComponent;
        Bundle returnSet = new Bundle();
        // A null type yields a bare Bundle with neither type nor entries, whatever the entries
        // list holds.
        if (bundleType == null) {
            return returnSet;
        }
        returnSet.setType(bundleType);
        if (entries == null || entries.isEmpty()) {
            return returnSet;
        }
        Iterator<BundleEntryComponent> entryComponents = entries.iterator();
        while (entryComponents.hasNext()) {
            bundleEntryComponent = entryComponents.next();
            // The fullUrl of every entry is overwritten in place, so the caller's entry objects
            // change; each entry must carry a resource, whose type and id build the URL.
            bundleEntryComponent.setFullUrl(InteropConverter.generateBundleEntryFullUrl(baseUrl, bundleEntryComponent.getResource().getResourceType().name(), bundleEntryComponent.getResource().getId()));
            returnSet.addEntry(bundleEntryComponent);
        }
        // The total counts the added entries, e.g. three entries give total 3. It is set only on
        // this path; both early returns leave it unset.
        returnSet.setTotal(returnSet.getEntry().size());
        return returnSet;
    }

    protected static void initEndpointBaseUrl(RequestDetails theRequestDetails) {
        // The base URL is static and shared by all providers: the first request with a non-empty
        // server base sets it, and later requests do not change it.
        if (StringUtils.isEmpty(endpointBaseUrl) && theRequestDetails != null) {
            endpointBaseUrl = theRequestDetails.getFhirServerBase();
        }
    }

    protected void checkForPostMethodeNotallowed(RequestDetails theRequestDetails,String errorMsg){
        // A POST is rejected with status 405; null request details pass.
        if (theRequestDetails != null &&
            theRequestDetails.getRequestType().equals(RequestTypeEnum.POST)) {
            logger.debug(errorMsg);
            throw new MethodNotAllowedException(errorMsg);
        }
    }

    protected void checkForGetMethodeNotSupported(RequestDetails theRequestDetails)  throws MethodNotAllowedException {
        // A GET is rejected with status 405; null request details pass.
        if (theRequestDetails != null && theRequestDetails.getRequestType().equals(RequestTypeEnum.GET)) {
            logger.debug(MSG_GET_NOT_SUPPORTED);
            throw new MethodNotAllowedException(MSG_GET_NOT_SUPPORTED);
        }
    }

    protected void checkForParameterCountEmpty(RequestDetails theRequestDetails,String errorMsg){
        // Null request details pass; only an empty parameter map is rejected.
        if (theRequestDetails != null &&
            theRequestDetails.getParameters().isEmpty()) {
            throw new InvalidRequestException(errorMsg);
        }
    }

    public String getEndpointBaseUrl() {
        // Fails with status 500 until some request has passed through initEndpointBaseUrl.
        if(StringUtils.isEmpty(endpointBaseUrl)){
            throw new InternalErrorException("BaseUrl of Endpoint not set.");
        }
        return endpointBaseUrl;
    }

}
