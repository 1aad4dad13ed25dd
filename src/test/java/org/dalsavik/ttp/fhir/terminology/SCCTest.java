/*
 * Checks how SCC parses and builds policies. A policy string is split on underscores into
 * perspective, activities, contexts and actors, with codes resolved in the terminology and
 * optional dialect words translated. Unknown syllables are kept aside unless a system property
 * makes them an error. Policies built from codes, from codings and from parsed strings must be
 * equal and have equal hashes.
 */
package org.dalsavik.ttp.fhir.terminology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dalsavik.ttp.fhir.terminology.SCC.Axis;
import org.dalsavik.ttp.fhir.terminology.SCC.Policy;
import org.hl7.fhir.r4.model.Coding;
import org.junit.jupiter.api.Test;

class SCCTest {

    @Test
    void findPolicyParsesPolicyStrings() {
        // dc8_rex_dup gives one code per axis, and its context carries the Context axis system.
        // With no unknown parts, getUnknownParts is null.
        Policy example = SCC.findPolicy("dc8_rex_dup", null);
        assertEquals("dc8", example.getPerspective().getCode());
        assertEquals(List.of("rex"), example.getActivities().stream().map(Coding::getCode).toList());
        assertEquals(Axis.Context.getCodeSystemUrl(), example.getContexts().get(0).getSystem());
        assertNull(example.getUnknownParts());

        // Syllables join into one code when together they form one, such as tr_ext. So ext is part
        // of an activity here, while the final ext stands alone as an actor.
        Policy twoSyllables = SCC.findPolicy("dc1_tr_ext_st_reg_int_ext", null);
        assertEquals("Policy[perspective=dc1, activities=tr_ext|st, contexts=reg, actors=int|ext]", twoSyllables.toString());

        // With dialect en, export maps to rex and the policy equals the one parsed from codes. In
        // a dialect without that word, the word is returned unchanged.
        assertEquals(example, SCC.findPolicy("dc8_export_dup", "en"));
        assertEquals("rex", Axis.Activity.translateDialect("export", "en"));
        assertEquals("export", Axis.Activity.translateDialect("export", "fr"));
    }

    @Test
    void unknownPartsAndMissingActivities() {
        // Unknown syllables are skipped and collected in order. toSCCString and
        // withoutUnknownParts leave them out, and the stripped policy differs from the original
        // only by those parts.
        Policy withUnknown = SCC.findPolicy("bm_st_foo_bar_tc", null);
        assertEquals("foo_bar", withUnknown.getUnknownParts());
        assertEquals(List.of("foo", "bar"), withUnknown.getUnknownSyllables());
        assertEquals("bm_st_tc", withUnknown.toSCCString('_', '_'));
        assertNotEquals(withUnknown.withoutUnknownParts(), withUnknown);
        assertEquals(SCC.findPolicy("bm_st_tc", null), withUnknown.withoutUnknownParts());

        // Set to false, the property turns unknown parts into an error; it is cleared in finally.
        System.setProperty(SCC.PROPERTY_KEY_IGNORE_UNKNOWN_POLICY_PARTS, "false");
        try {
            assertThrows(IllegalArgumentException.class, () -> SCC.findPolicy("bm_st_foo_tc", null));
        } finally {
            System.clearProperty(SCC.PROPERTY_KEY_IGNORE_UNKNOWN_POLICY_PARTS);
        }
        // A policy needs at least one activity, so a perspective and a context alone fail.
        assertThrows(IllegalArgumentException.class, () -> SCC.findPolicy("dc8_dup", null));
    }

    @Test
    void policiesFromCodesAndCodings() {
        // The first separator joins axes and the second joins codes within one axis, and empty
        // axes are left out, as dc1_st+del shows.
        Policy fromCodes = new Policy("dc8", "rex", "dup", "int");
        assertEquals("dc8-rex-dup-int", fromCodes.toSCCString('-', '+'));
        assertEquals("dc1_st+del", new Policy("dc1", List.of("st", "del"), List.of(), List.of()).toSCCString('_', '+'));

        Policy fromCodings = new Policy(Axis.Perspective.getCoding("dc8"), Axis.Activity.getCoding("rex"),
            Axis.Context.getCoding("dup"), Axis.Actor.getCoding("int"));
        assertEquals(fromCodes, fromCodings);
        assertEquals(fromCodes.hashCode(), fromCodings.hashCode());
        assertEquals(fromCodes, SCC.findPolicy("dc8_rex_dup_int", null));

        assertThrows(IllegalArgumentException.class, () -> new Policy("dc8", "nope", null));
        // findPolicy tolerates zz here, while the constructor rejects it as a perspective code.
        SCC.findPolicy("zz_rex", null);
        assertThrows(IllegalArgumentException.class, () -> new Policy("zz", "rex", null));
        // A null activity fails, and so does a coding from the wrong axis in the perspective
        // position.
        assertThrows(IllegalArgumentException.class, () -> new Policy("dc8", null, "dup"));
        assertThrows(IllegalArgumentException.class,
            () -> new Policy(Axis.Activity.getCoding("rex"), Axis.Activity.getCoding("st"), null));

        // With the flag true, rex yields the German designation. An unknown code gives an empty
        // list rather than an exception.
        assertEquals("Lesen und Exportieren", Axis.Activity.getCodingDesignation("rex", null, true).get(0).getValue());
        assertTrue(Axis.Activity.getCodingDesignation("nope", null, false).isEmpty());
    }
}
