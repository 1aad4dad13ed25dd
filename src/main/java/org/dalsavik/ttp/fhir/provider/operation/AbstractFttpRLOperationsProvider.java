/*
 * Maps dotted identity-data field names to IdatElements values, derives a REST base path from a
 * client URL constant, and reads the API key from incoming requests. The map and the path are
 * static and are filled once when the class loads, so every instance shares them.
 * getApiKeyFromRequest throws an AuthenticationException with the inherited missing-apikey message
 * when no usable apikey header is present.
 */
package org.dalsavik.ttp.fhir.provider.operation;

import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.dalsavik.ttp.client.http.UrlConstants;
import org.dalsavik.ttp.fhir.provider.enums.IdatElements;

@Dependent
@Named
public class AbstractFttpRLOperationsProvider extends AbstractDispatcherProvider {

    /**
     * Bidirectional, so lookups work by field name or by element. A BidiMap also keeps values
     * unique, so putting an element that is already present drops its earlier key.
     */
    public static final BidiMap<String, IdatElements> idatFieldsMap = new DualHashBidiMap<>();

    /**
     * Cuts path_N_S before its last '/', so "a/b/c" becomes "a/b". The constant must contain a
     * '/', or substring(0, -1) fails during class initialization.
     */
    public  static final String REST_URL = UrlConstants.path_N_S.substring(0, UrlConstants.path_N_S.lastIndexOf('/'));
    public static final String HEADER_API_KEY = "apikey";

    static {
        idatFieldsMap.put("person.firstName", IdatElements.given);
        idatFieldsMap.put("person.lastName", IdatElements.family);
        idatFieldsMap.put("person.gender", IdatElements.gender);
        idatFieldsMap.put("person.birthplace", IdatElements.birthplace);
        idatFieldsMap.put("person.birthdate", IdatElements.birthdate);
        idatFieldsMap.put("person.nationality", IdatElements.nationality);
        idatFieldsMap.put("person.degree", IdatElements.prefix);
        idatFieldsMap.put("person.mothersMaidenName", IdatElements.maidenname);

        idatFieldsMap.put("contact.city", IdatElements.addresscity);
        idatFieldsMap.put("contact.zip", IdatElements.addresspostalcode);
        idatFieldsMap.put("contact.street", IdatElements.addressline);

        idatFieldsMap.put("contact.civilstatus", IdatElements.maritalstatus);
    }

    public static String getApiKeyFromRequest(RequestDetails requestDetails) throws AuthenticationException {
        String result = null;
        // A null request is treated like a missing header. Only an absent or empty value is
        // rejected; a whitespace-only key passes through.
        if (requestDetails != null) {
            result = requestDetails.getHeader(HEADER_API_KEY);
            if (StringUtils.isEmpty(result)) {
                result = null;
            }
        }

        if (result == null) {
            throw new AuthenticationException(ERROR_MSG_MISSING_APIKEY);
        }
        return result;
    }
}
