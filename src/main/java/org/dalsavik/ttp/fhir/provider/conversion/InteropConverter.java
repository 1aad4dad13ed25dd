package org.dalsavik.ttp.fhir.provider.conversion;

import org.hl7.fhir.r4.model.IdType;

/**
 * Conversions shared by the providers.
 */
public final class InteropConverter {

    private InteropConverter() {
    }

    /**
     * @return {@code <baseUrl>/<resourceType>/<id part of id>}, e.g. the id "Patient/7/_history/2" gives ".../Patient/7"
     */
    public static String generateBundleEntryFullUrl(String baseUrl, String resourceType, String id) {
        return baseUrl + "/" + resourceType + "/" + new IdType(id).getIdPart();
    }
}
