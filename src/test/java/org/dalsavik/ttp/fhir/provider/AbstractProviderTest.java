/*
 * Exercises the shared provider checks through a plain CommonDispatcherOperationsProvider built
 * without a container. The tests cover token and session creation, parameter presence checks,
 * coding checks against the loaded terminology, profile-driven resource selection, bundle building
 * with full URLs, and request method checks. Resource validation depends on a system property, so
 * the one test that turns it on clears it in a finally block. The endpoint base URL is set through
 * a static method, so the bundle test's expectation that it starts unset holds only while nothing
 * else in the same JVM has set it.
 */
package org.dalsavik.ttp.fhir.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.rest.api.RequestTypeEnum;
import ca.uhn.fhir.rest.api.server.SystemRequestDetails;
import ca.uhn.fhir.rest.param.ReferenceParam;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;
import ca.uhn.fhir.rest.server.exceptions.MethodNotAllowedException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;
import ca.uhn.fhir.rest.server.exceptions.UnprocessableEntityException;
import ca.uhn.fhir.validation.ResultSeverityEnum;

import java.util.Arrays;
import java.util.List;

import org.dalsavik.ttp.client.commons.model.token.Common_N_T;
import org.dalsavik.ttp.client.commons.model.token.N_TR;
import org.dalsavik.ttp.fhir.provider.operation.CommonDispatcherOperationsProvider;
import org.dalsavik.ttp.fhir.validation.ResourceValidator;
import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Bundle.BundleEntryComponent;
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.DateType;
import org.hl7.fhir.r4.model.DocumentReference;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Provenance;
import org.hl7.fhir.r4.model.QuestionnaireResponse;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.StringType;
import org.junit.jupiter.api.Test;

class AbstractProviderTest {

    /**
     * The provider's POST checks read this property; while it is unset, resources are not
     * validated.
     */
    private static final String ENABLE_VALIDATION = "ttp.fhir.validation.enableResourceValidation";
    // defined by the test package in src/test/resources/fhir-packages, with birthDate required
    private static final String PACKAGE_PATIENT_PROFILE = "http://fhir.de/ConsentManagement/StructureDefinition/Patient";

    /**
     * JUnit creates a new test instance per method by default, so each test gets a fresh provider,
     * but static state in the provider classes is shared.
     */
    private final CommonDispatcherOperationsProvider provider = new CommonDispatcherOperationsProvider();

    @Test
    void createTokenIssuesANewSessionAndTokenForTheUser() throws Exception {
        Common_N_T request = new Common_N_T();
        // Both calls use the same request object; the second also passes an API key. Each call
        // must still get its own session id and token id.
        N_TR first = provider.createToken(request, "alice");
        N_TR second = provider.createToken(request, "alice", "key-1");

        assertEquals("alice", first.getSession().getUser());
        assertSame(request, first.getTokenRequest());
        assertEquals("key-1", second.getApiKey());
        assertNotEquals(first.getSessionId(), second.getSessionId());
        assertNotEquals(first.getTokenId(), second.getTokenId());
    }

    @Test
    void resourceValidationIsSwitchedBySystemProperty() {
        // A QuestionnaireResponse without status lacks a required element of the core definition.
        // It passes here only because validation is still off, and the null check below is
        // likewise accepted.
        QuestionnaireResponse withoutStatus = new QuestionnaireResponse();
        provider.validatePOSTparam(withoutStatus, "msg");
        provider.validateResourceWithBuiltinValidation(null, "msg");

        System.setProperty(ENABLE_VALIDATION, "true");
        try {
            UnprocessableEntityException invalid = assertThrows(UnprocessableEntityException.class,
                    () -> provider.validatePOSTparam(withoutStatus, "msg"));
            // The test counts the ERROR messages from the validator and expects exactly that many
            // issues in the outcome, so warnings and information must not appear as issues.
            long errors = ResourceValidator.getInstance().validate(withoutStatus, false).getMessages().stream()
                    .filter(m -> m.getSeverity() == ResultSeverityEnum.ERROR).count();
            assertTrue(errors > 0);
            assertEquals(errors, ((OperationOutcome) invalid.getOperationOutcome()).getIssue().size());
            // With validation on, a null resource is rejected as an unprocessable entity carrying
            // the caller's message, not as a bad request.
            assertEquals("msg", assertThrows(UnprocessableEntityException.class,
                    () -> provider.validateResourceWithBuiltinValidation(null, "msg")).getMessage());

            // a listed profile selects package validation, where the test package requires a birth date
            Patient patient = new Patient();
            patient.getMeta().addProfile(PACKAGE_PATIENT_PROFILE);
            // Builtin validation still passes, since the core Patient does not require a birth
            // date.
            provider.validateResourceWithBuiltinValidation(patient);
            assertThrows(UnprocessableEntityException.class, () -> provider.validatePOSTparam(patient, "msg"));
            // The birth date is the only change, so the following pass shows that the earlier
            // failure came from the package rule.
            patient.setBirthDateElement(new DateType("1970-01-01"));
            provider.validatePOSTparam(patient, "msg");

            // a profile that no loaded package defines is an error in package validation only
            Provenance provenance = new Provenance();
            // Target, recorded time and agent with who are the required parts of a core
            // Provenance, so this one passes while it names no profile.
            provenance.addTarget().setReference("Patient/1");
            provenance.getRecordedElement().setValueAsString("2026-01-01T00:00:00Z");
            provenance.addAgent().getWho().setReference("Organization/1");
            provider.validatePOSTparam(provenance, "msg");
            provenance.getMeta().addProfile("http://fhir.de/ConsentManagement/StructureDefinition/Provenance");
            assertThrows(UnprocessableEntityException.class, () -> provider.validatePOSTparam(provenance, "msg"));
        } finally {
            // The property is cleared in finally so that a failed assertion does not leave
            // validation on for later tests.
            System.clearProperty(ENABLE_VALIDATION);
        }
    }

    @Test
    void missingPostParametersAreRejected() {
        // The passing cases come first: a non-empty string, and an identifier with both system and
        // value.
        provider.validatePOSTparam(new StringType("x"), "msg");
        provider.validatePOSTparamIdentifiers(List.of(new Identifier().setSystem("s").setValue("v")), "msg");
        // Each entry gives one overload a null or empty value, and every entry must fail with the
        // caller's message unchanged. A list holding a single null document reference counts as
        // missing too.
        List<Runnable> missing = List.of(
                () -> provider.validatePOSTparam((StringType) null, "msg"),
                () -> provider.validatePOSTparam(new StringType(""), "msg"),
                () -> provider.validatePOSTparam((BooleanType) null, "msg"),
                () -> provider.validatePOSTparamIdentifiers(null, "msg"),
                () -> provider.validatePOSTparam((CanonicalType) null, "msg"),
                () -> provider.validatePOSTparam((Patient) null, "msg"),
                () -> provider.validatePOSTparam((Provenance) null, "msg"),
                () -> provider.validatePOSTparamDocRefs(Arrays.asList((DocumentReference) null), "msg"),
                () -> provider.validatePOSTparam((QuestionnaireResponse) null, "msg"));
        for (Runnable check : missing) {
            assertEquals("msg", assertThrows(InvalidRequestException.class, check::run).getMessage());
        }
        // An identifier with a system but no value still fails, so both parts are required.
        assertThrows(InvalidRequestException.class,
                () -> provider.validatePOSTparamIdentifiers(List.of(new Identifier().setSystem("s")), "msg"));
    }

    @Test
    void codingIsCheckedAgainstTheTerminology() {
        // Coding checks take two messages. A missing system or code gives the first as
        // InvalidRequestException, and an unknown code gives the second as
        // ResourceNotFoundException. A code from a builtin system and one listed by an imported
        // value set are both accepted.
        AbstractProvider.validatePOSTparam(new Coding("https://ths-greifswald.de/fhir/CodeSystem/ConsentPolicyActionCS", "rex", null), "missing", "invalid");
        AbstractProvider.validatePOSTparam(new Coding("https://ttp-provider.example/fhir/CodeSystem/consent-policy", "patdata-use", null), "missing", "invalid");

        assertEquals("missing", assertThrows(InvalidRequestException.class,
                () -> AbstractProvider.validatePOSTparam(new Coding().setCode("rex"), "missing", "invalid")).getMessage());
        assertEquals("missing", assertThrows(InvalidRequestException.class,
                () -> AbstractProvider.validatePOSTparam(new Coding().setSystem("https://ths-greifswald.de/fhir/CodeSystem/ConsentPolicyActionCS"), "missing", "invalid")).getMessage());
        // The system is known and the code is present, so only the terminology lookup fails and
        // the second message is used.
        assertEquals("invalid", assertThrows(ResourceNotFoundException.class,
                () -> AbstractProvider.validatePOSTparam(new Coding("https://ttp-provider.example/fhir/CodeSystem/consent-policy", "rex-all", null), "missing", "invalid")).getMessage());
    }

    @Test
    void profileParameterSelectsTheResource() {
        Resource defaultResource = new Patient();
        Resource alternativeResource = new Patient();
        String defaultProfile = "https://ttp-provider.example/StructureDefinition/Default";
        String alternativeProfile = "https://ttp-provider.example/StructureDefinition/Alternative";

        // A null parameter selects the default. A matching profile URL returns the very resource
        // passed in, checked by identity.
        assertSame(defaultResource, AbstractProvider.processProfileSpecific(null, defaultProfile, alternativeProfile, defaultResource, alternativeResource));
        assertSame(defaultResource, AbstractProvider.processProfileSpecific(new ReferenceParam(defaultProfile), defaultProfile, alternativeProfile, defaultResource, alternativeResource));
        assertSame(alternativeResource, AbstractProvider.processProfileSpecific(new ReferenceParam(alternativeProfile), defaultProfile, alternativeProfile, defaultResource, alternativeResource));
        // Only the prefix of the message is checked, since the message continues past the
        // constant.
        assertTrue(assertThrows(InvalidRequestException.class, () -> AbstractProvider.processProfileSpecific(
                new ReferenceParam("https://ttp-provider.example/StructureDefinition/Other"), defaultProfile, alternativeProfile, defaultResource, alternativeResource))
                .getMessage().startsWith(AbstractProvider.MSG_PROFILE_NOT_SUPPORTED));
        // An empty reference is its own case and gives exactly the invalid-parameter message.
        assertEquals(AbstractProvider.MSG_INVALID_PROFILE_PARAM, assertThrows(InvalidRequestException.class, () -> AbstractProvider.processProfileSpecific(
                new ReferenceParam(""), defaultProfile, alternativeProfile, defaultResource, alternativeResource)).getMessage());
    }

    @Test
    void bundleEntriesGetFullUrlsFromTheEndpointBaseUrl() {
        // Before any request has set the base URL, reading it is an internal error.
        assertThrows(InternalErrorException.class, provider::getEndpointBaseUrl);
        AbstractProvider.initEndpointBaseUrl(request(RequestTypeEnum.POST, "https://ttp.example/fhir"));
        // A second request with another base does not replace the first, so the first value stays.
        AbstractProvider.initEndpointBaseUrl(request(RequestTypeEnum.POST, "https://other.example/fhir"));
        assertEquals("https://ttp.example/fhir", provider.getEndpointBaseUrl());

        List<BundleEntryComponent> entries = List.of(
                new BundleEntryComponent().setResource(new Patient().setId("Patient/7/_history/2")),
                new BundleEntryComponent().setResource(new Provenance().setId("p1")));
        // Full URLs drop the history part of the id. For example, Patient/7/_history/2 becomes
        // base/Patient/7, and the bare id p1 gets its resource type added as base/Provenance/p1.
        Bundle bundle = AbstractProvider.createBundleFrom(entries, Bundle.BundleType.SEARCHSET, provider.getEndpointBaseUrl());

        // The total equals the number of entries given.
        assertEquals(2, bundle.getTotal());
        assertEquals("https://ttp.example/fhir/Patient/7", bundle.getEntry().get(0).getFullUrl());
        assertEquals("https://ttp.example/fhir/Provenance/p1", bundle.getEntry().get(1).getFullUrl());
        // With no bundle type, the test expects a bundle with no entries.
        assertTrue(AbstractProvider.createBundleFrom(entries, null, "https://ttp.example/fhir").getEntry().isEmpty());
    }

    @Test
    void requestChecksRejectMethodsAndEmptyParameters() {
        SystemRequestDetails post = request(RequestTypeEnum.POST, null);
        SystemRequestDetails get = request(RequestTypeEnum.GET, null);

        // Each check runs once with a matching method and once with the other method. POST is
        // refused where it is not allowed and GET where it is not supported, while the other
        // method passes.
        assertThrows(MethodNotAllowedException.class, () -> provider.checkForPostMethodeNotallowed(post, "no POST"));
        provider.checkForPostMethodeNotallowed(get, "no POST");
        assertThrows(MethodNotAllowedException.class, () -> provider.checkForGetMethodeNotSupported(get));
        provider.checkForGetMethodeNotSupported(post);
        // A request with no parameters fails, and a single parameter is enough to pass.
        assertThrows(InvalidRequestException.class, () -> provider.checkForParameterCountEmpty(post, "no parameters"));
        post.addParameter("study", new String[] {"s1"});
        provider.checkForParameterCountEmpty(post, "no parameters");
    }

    /**
     * Only the request type and server base are set, which is all the method and base URL checks
     * need.
     */
    private static SystemRequestDetails request(RequestTypeEnum type, String base) {
        SystemRequestDetails details = new SystemRequestDetails();
        details.setRequestType(type);
        details.setFhirServerBase(base);
        return details;
    }
}
