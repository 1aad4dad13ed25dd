/*
 * Guards operation parameters. Every public check funnels into validatePrimitive or validateList,
 * which throw InvalidRequestException with the caller's message. A handler can run these first and
 * then use its parameters without further null checks.
 */
package org.dalsavik.ttp.fhir.util;

import ca.uhn.fhir.rest.param.ReferenceParam;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.PrimitiveType;
import org.hl7.fhir.r4.model.StringType;

/**
 * Checks of operation parameters: a missing or empty parameter ends the request with status 400.
 */
public final class ParamsHelper {

    private ParamsHelper() {
    }

    /**
     * A reference counts as missing when the parameter is absent or its value string is null or
     * empty. The value itself is not parsed or resolved.
     */
    public static void validateParamAsReference(ReferenceParam reference, String msg) throws InvalidRequestException {
        if (reference == null || StringUtils.isEmpty(reference.getValue())) {
            throw new InvalidRequestException(msg);
        }
    }

    public static void validate(StringType value, String msg) throws InvalidRequestException {
        validatePrimitive(value, msg);
    }

    public static void validate(Base64BinaryType value, String msg) throws InvalidRequestException {
        validatePrimitive(value, msg);
    }

    public static void validateListBinary64Type(List<Base64BinaryType> values, String msg) throws InvalidRequestException {
        validateList(values, msg);
    }

    public static void validateListStringType(List<StringType> values, String msg) throws InvalidRequestException {
        validateList(values, msg);
    }

    /**
     * A null or empty list fails before any element is looked at. Otherwise the first null or
     * empty element stops the loop, so one message covers both the list and its items.
     */
    private static void validateList(List<? extends PrimitiveType<?>> values, String msg) {
        if (values == null || values.isEmpty()) {
            throw new InvalidRequestException(msg);
        }
        for (PrimitiveType<?> value : values) {
            validatePrimitive(value, msg);
        }
    }

    private static void validatePrimitive(PrimitiveType<?> value, String msg) {
        // Both null and a value that reports itself empty end the request with the same message.
        if (value == null || value.isEmpty()) {
            throw new InvalidRequestException(msg);
        }
    }
}
