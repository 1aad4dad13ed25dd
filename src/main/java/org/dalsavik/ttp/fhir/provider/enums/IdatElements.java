package org.dalsavik.ttp.fhir.provider.enums;

/**
 * The identifying data (IDAT) of a person that the dispatcher exchanges.
 */
public enum IdatElements {
    given,
    family,
    gender,
    birthplace,
    birthdate,
    nationality,
    prefix,
    maidenname,
    addresscity,
    addresspostalcode,
    addressline,
    maritalstatus
}
