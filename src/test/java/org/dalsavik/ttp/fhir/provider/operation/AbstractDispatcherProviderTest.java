/*
 * Checks the dispatcher base classes through CommonDispatcherOperationsProvider. The tests cover
 * what init reads from the test configuration, the two-way map between IDAT field names and
 * IdatElements, and which message each validateParams overload gives when values are missing. They
 * also cover how HTTP errors and the API key header become FHIR server exceptions.
 */
package org.dalsavik.ttp.fhir.provider.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.uhn.fhir.rest.api.server.SystemRequestDetails;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;
import ca.uhn.fhir.rest.server.exceptions.InternalErrorException;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;

import java.util.List;

import org.dalsavik.ttp.client.exception.HttpException;
import org.dalsavik.ttp.client.http.UrlConstants;
import org.dalsavik.ttp.fhir.provider.enums.IdatElements;
import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.StringType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AbstractDispatcherProviderTest {

    private final CommonDispatcherOperationsProvider provider = new CommonDispatcherOperationsProvider();

    @Test
    void setUpReadsTheConfigurationAndMapsIdatFields() {
        // The property is cleared first, so the value seen after init must come from the test
        // configuration and not from an earlier test.
        System.clearProperty("ttp.client.context");
        provider.init();
        assertEquals("ttp-test", System.getProperty("ttp.client.context"));
        assertEquals("", AbstractDispatcherProvider.REQUEST_PSN_EVENT);

        assertEquals(UrlConstants.path_N_S, AbstractFttpRLOperationsProvider.REST_URL + "/session");
        // The map has twelve entries, one per IdatElements constant, and it can be read both ways:
        // by field name and by element.
        assertEquals(12, AbstractFttpRLOperationsProvider.idatFieldsMap.size());
        assertEquals(IdatElements.maidenname, AbstractFttpRLOperationsProvider.idatFieldsMap.get("person.mothersMaidenName"));
        assertEquals("contact.civilstatus", AbstractFttpRLOperationsProvider.idatFieldsMap.getKey(IdatElements.maritalstatus));
    }

    @Test
    void validateParamsReportsTheFirstMissingParameter() {
        StringType s = new StringType("s");
        List<Base64BinaryType> bfs = List.of(new Base64BinaryType("AQI="));
        // Each overload is first called with every value present, and none may throw.
        provider.validateParams(s, bfs, s);
        provider.validateParams(s, bfs.get(0), s, s, s);
        provider.validateParams(List.of(s), s, s, s);
        provider.validateParams(s, s);

        // When several values are missing, only one message is reported, chosen by a fixed check
        // order rather than argument order. For example, with the list null and the target empty,
        // the target message wins over ERROR_MSG_MISSING_BF.
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_STUDY, () -> provider.validateParams(null, null, null));
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_TARGET, () -> provider.validateParams(s, null, new StringType("")));
        // An empty list and a list with one empty value both count as missing.
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_BF, () -> provider.validateParams(s, List.of(), s));
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_BF, () -> provider.validateParams(s, List.of(new Base64BinaryType()), s));
        // The five-argument form reports a missing pseudonym with a literal message, before the
        // null list is looked at.
        assertMissing("Missing pseudonym parameter", () -> provider.validateParams(s, null, s, null, s));
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_BF, () -> provider.validateParams(s, null, s, s, s));
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_SOURCE, () -> provider.validateParams(null, s, null, null));
        // One empty entry in the original list is enough to fail.
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_ORIGINAL, () -> provider.validateParams(List.of(s, new StringType()), s, s, s));
        assertMissing(AbstractDispatcherProvider.ERROR_MSG_MISSING_TARGET, () -> provider.validateParams(s, null));
    }

    @Test
    void httpErrorsAndApiKeysAreChecked() {
        // Status 403 becomes an authentication error and 500 an internal error, while 404 passes
        // without throwing.
        assertThrows(AuthenticationException.class, () -> provider.checkHttpException(new HttpException(403, "forbidden")));
        assertThrows(InternalErrorException.class, () -> provider.checkHttpException(new HttpException(500, "failed")));
        provider.checkHttpException(new HttpException(404, "not found"));

        SystemRequestDetails request = new SystemRequestDetails();
        // A missing header and a null request both fail authentication; once the header is set,
        // its value is returned unchanged.
        assertThrows(AuthenticationException.class, () -> AbstractFttpRLOperationsProvider.getApiKeyFromRequest(request));
        assertThrows(AuthenticationException.class, () -> AbstractFttpRLOperationsProvider.getApiKeyFromRequest(null));
        request.addHeader(AbstractFttpRLOperationsProvider.HEADER_API_KEY, "key-1");
        assertEquals("key-1", AbstractFttpRLOperationsProvider.getApiKeyFromRequest(request));
    }

    /**
     * This checks both the exception type and that the message is exactly the expected one.
     */
    private static void assertMissing(String message, Executable check) {
        assertEquals(message, assertThrows(InvalidRequestException.class, check).getMessage());
    }
}
