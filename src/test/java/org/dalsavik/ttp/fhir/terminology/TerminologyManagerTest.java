/*
 * Checks the TerminologyManager singleton as the test JVM leaves it after start-up. The builtin
 * consent code systems and value sets must be present. The test import must add a value set and
 * replace ActorCS with its own version without duplicating it. Lookups must match URLs regardless
 * of case and of http against https, and codes regardless of case while returning the stored form.
 * They must also find concepts nested two levels deep. A missing value set or code makes the get
 * methods throw, while the has methods return false.
 */
package org.dalsavik.ttp.fhir.terminology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import org.hl7.fhir.r4.model.Coding;
import org.junit.jupiter.api.Test;

// The test JVM imports src/test/resources/terminology-import on start-up (see the surefire settings).
class TerminologyManagerTest {

  private static final String CS = "https://ths-greifswald.de/fhir/CodeSystem/ConsentPolicy";
  private static final String POLICY_VS =
      "https://www.medizininformatik-initiative.de/fhir/modul-consent/ValueSet/mii-vs-consent-policy";
  private static final String LISTED_SYSTEM = "https://ttp-provider.example/fhir/CodeSystem/consent-policy";

  private final TerminologyManager tm = TerminologyManager.getInstance();

  @Test
  void builtinTerminologyIsLoaded() {
    for (String axis : new String[] {"Class", "Action", "Purpose", "Actor"}) {
      // The axis name is passed as the assertion message, so a failure names the missing code
      // system.
      assertTrue(tm.listUrlsFromSupportedCodeSystems().contains(CS + axis + "CS"), axis);
    }
    assertTrue(tm.listUrlsFromSupportedValueSets().contains(POLICY_VS));
  }

  @Test
  void importFolderAddsAndReplacesTerminology() {
    assertTrue(tm.listUrlsFromSupportedValueSets()
        .contains("https://ttp-provider.example/fhir/ValueSet/consent-policy-actor"));
    // Exactly one ActorCS remains and it carries the imported version and code, so the import
    // replaced it rather than adding a second.
    assertEquals(1, tm.listUrlsFromSupportedCodeSystems().stream()
        .filter(url -> url.equals(CS + "ActorCS")).count());
    assertEquals("2.0.0", tm.getCodeSystemByUrl(CS + "ActorCS").getVersion());
    assertTrue(tm.hasCodingFromCodeSystemByUrlAndCode(CS + "ActorCS", "pat"));
  }

  @Test
  void codeSystemLookups() {
    // An uppercase host and an http scheme still find the https system, and the returned URL is
    // the stored one.
    assertEquals(CS + "ClassCS", tm.getCodeSystemByUrl("HTTP://THS-GREIFSWALD.DE/fhir/CodeSystem/ConsentPolicyClassCS").getUrl());
    // The code DUP finds dup: matching ignores case, but the coding carries the stored code,
    // display and system.
    Coding child = tm.getCodingFromCodeSystemBySystemAndCode(CS + "PurposeCS", "DUP");
    assertEquals("dup", child.getCode());
    assertEquals("Data use in projects", child.getDisplay());
    assertEquals(CS + "PurposeCS", child.getSystem());
    // a root concept that groups others, and a concept two levels below its root
    assertEquals("Research", tm.getCodingFromCodeSystemBySystemAndCode(CS + "PurposeCS", "res").getDisplay());
    assertEquals("Legal guardian", tm.getCodingFromCodeSystemBySystemAndCode(CS + "ActorCS", "gdn").getDisplay());

    // An unknown code and an unknown system both give false, while the get method throws for the
    // same miss.
    assertFalse(tm.hasCodingFromCodeSystemByUrlAndCode(CS + "PurposeCS", "nope"));
    assertFalse(tm.hasCodingFromCodeSystemByUrlAndCode(CS + "NoSuchCS", "dup"));
    assertThrows(IllegalArgumentException.class, () -> tm.getCodingFromCodeSystemBySystemAndCode(CS + "PurposeCS", "nope"));
    // For an unknown code, the info variant with false returns a holder whose coding is null. A
    // null code, however, is an argument error.
    assertNull(tm.getCodingInfoFromCodeSystemBySystemAndCode(CS + "PurposeCS", "nope", false).coding());
    assertThrows(IllegalArgumentException.class, () -> tm.getCodingInfoFromCodeSystemBySystemAndCode(CS + "PurposeCS", null, false));
  }

  @Test
  void valueSetLookups() {
    // A second URL resolves to the same value set, which still reports POLICY_VS as its own URL.
    assertEquals(POLICY_VS, tm.getValueSetByUrl(
        "https://www.medizininformatik-initiative.de/fhir/ValueSet/MiiConsentPolicyValueSet").getUrl());

    // A value set can list concepts of another system, and the coding then carries that system and
    // its display. st from the same value set resolves to ActionCS.
    Coding listed = tm.getCodingFromValueSetByUrlAndCode(POLICY_VS, "patdata-use");
    assertEquals(LISTED_SYSTEM, listed.getSystem());
    assertEquals("Use patient data", listed.getDisplay());
    assertEquals(CS + "ActionCS", tm.getCodingFromValueSetByUrlAndCode(POLICY_VS, "st").getSystem());

    assertTrue(tm.hasCodingFromValueSetBySystemAndCode(LISTED_SYSTEM, "patdata-store"));
    assertTrue(tm.hasCodingFromValueSetBySystemAndCode(CS + "ActionCS", "del"));
    // System and code must match as a pair, so dup under the listed system is false.
    assertFalse(tm.hasCodingFromValueSetBySystemAndCode(LISTED_SYSTEM, "dup"));

    // a code of a later whole-system include is found after a miss in the first one
    String actorVs = "https://ttp-provider.example/fhir/ValueSet/consent-policy-actor";
    assertEquals(CS + "ActorCS", tm.getCodingFromValueSetByUrlAndCode(actorVs, "int").getSystem());
    assertEquals(CS + "ClassCS", tm.getCodingFromValueSetByUrlAndCode(actorVs, "dc8").getSystem());
    assertTrue(tm.hasCodingFromValueSetBySystemAndCode(CS + "ClassCS", "dc8"));

    // An unknown value set URL makes the get methods throw but gives false from the has method.
    assertThrows(ResourceNotFoundException.class, () -> tm.getValueSetByUrl("https://ttp-provider.example/fhir/ValueSet/none"));
    assertThrows(ResourceNotFoundException.class, () -> tm.getCodingFromValueSetByUrlAndCode(POLICY_VS, "nope"));
    assertFalse(tm.hasCodingFromValueSetByUrlAndCode("https://ttp-provider.example/fhir/ValueSet/none", "st"));
  }
}
