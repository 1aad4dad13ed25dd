package org.dalsavik.ttp.fhir.terminology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.Coding;
import org.dalsavik.ttp.fhir.util.UrlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helperclasses for working with SCC-Codings and policies
 */
public class SCC {
    private static final Logger logger = LoggerFactory.getLogger(SCC.class);

    static boolean logging = true;

    /**
     * Name to control the behavior of a rule when receiving unknown parts in a policy string
     * <p>
     * If the propertiy value is not "true" (case ignorant) the rule leads to an IllegalArgumentException
     * </p>
     */
    public static final String PROPERTY_KEY_IGNORE_UNKNOWN_POLICY_PARTS = "ignore_unknown_policy_parts";

    /**
     * Model defining each axis in SCC
     */
    public enum Axis {
        Perspective("Class"),
        Activity("Action"),
        Context("Purpose"),
        Actor("Actor");

        private final String alternateName;
        private final Map<String, TerminologyManager.CodingInfo> cachedCodingInfo = new HashMap<>();

        Axis(String alternateName){
            this.alternateName = alternateName;
        }

        /**
         * Returns the alternate name used for the axis
         * @return alternate name used for the axis
         */
        public String getAlternateName() {
            return this.alternateName;
        }

        /**
         * Returns the FHIR url of the FHIR CodeSystem linked to the enum
         * @return FHIR url of the FHIR CodeSystem linked to the enum
         */
        public String getCodeSystemUrl(){
            return "https://ths-greifswald.de/fhir/CodeSystem/ConsentPolicy" + getAlternateName() + "CS";
        }

        /**
         * Returns the FHIR CodeSystem linked to the enum
         * @return FHIR CodeSystem linked to the enum
         */
        public CodeSystem getCodeSystem(){
            return TerminologyManager.getInstance().getCodeSystemByUrl(getCodeSystemUrl());
        }

        /**
         * Tries to read a coding matching the code value
         * @param codeValue the code value
         * @return coding if found otherwise null
         */
        public Coding getCoding(String codeValue) {
            return getCoding(codeValue, false);
        }

        /**
         * Tries to read a coding matching the code value
         * @param codeValue the code value
         * @param assertExists definies if the method should throw an exception if the code does not exist
         * @return coding if found otherwise null
         */
        public Coding getCoding(String codeValue, boolean assertExists) {
            return getCoding(codeValue, null, assertExists);
        }

        /**
         * Tries to read a coding for each given code value and returns them as list
         * @param codeValues list of code values
         * @param assertExists definies if the method should throw an exception if the code does not exist
         * @return list of codings in the same order as provided by the code values list
         */
        public List<Coding> getCodings(Collection<String> codeValues, boolean assertExists) {
            return codeValues.stream().map(v -> this.getCoding(v, assertExists)).toList();
        }

        /**
         * Tries to read a coding matching the code value
         * @param codeValue the code value
         * @return coding if found otherwise null
         */
        public Coding getCodingForDialect(String codeValue, String dialect) {
            return getCodingForDialect(codeValue, dialect, false);
        }

        /**
         * Tries to read a coding matching the code value
         * @param codeValue the code value
         * @param dialect the dialect to translate the code value into the main language
         * @param assertExists definies if the method should throw an exception if the code does not exist
         * @return coding if found otherwise null
         */
        public Coding getCodingForDialect(String codeValue, String dialect, boolean assertExists) {
            return getCoding(codeValue, dialect, assertExists);
        }

        /**
         * Tries to read a coding for each given code value and returns them as list
         * @param codeValues list of code values
         * @param dialect the dialect to translate the code value into the main language
         * @param assertExists definies if the method should throw an exception if the code does not exist
         * @return list of codings in the same order as provided by the code values list
         */
        public List<Coding> getCodingsForDialect(Collection<String> codeValues, String dialect, boolean assertExists) {
            return codeValues.stream().map(v -> this.getCodingForDialect(v, dialect, assertExists)).toList();
        }

        /**
         * Tries to read a coding matching the code value
         * @param codeValue the code value
         * @param dialect the dialect to translate the code value into the main language
         * @param assertExists definies if the method should throw an exception if the code does not exist
         * @return coding if found otherwise null
         */
        public Coding getCoding(String codeValue, String dialect, boolean assertExists) {
            TerminologyManager.CodingInfo ci = getCodingInfo(codeValue, dialect, assertExists);
            return ci == null?null:ci.coding();
        }

        /**
         * Tries to read the designation of a coding for the code value
         * @param codeValue the code value
         * @param dialect the dialect to translate the code value into the main language
         * @param assertExists definies if the method should throw an exception if the code does not exist
         * @return the designation if found otherwise a empty list
         */
        public List<CodeSystem.ConceptDefinitionDesignationComponent> getCodingDesignation(String codeValue, String dialect, boolean assertExists) {
            TerminologyManager.CodingInfo ci = getCodingInfo(codeValue, dialect, assertExists);
            return ci == null?List.of():ci.conceptDefinitionComponent().getDesignation();
        }

        /**
         * Tries to read the coding info matching the code value
         * @param codeValue the code value
         * @param dialect the dialect to translate the code value into the main language
         * @param assertExists definies if the method should throw an exception if the code does not exist
         * @return coding info if found otherwise null
         */
        private TerminologyManager.CodingInfo getCodingInfo(String codeValue, String dialect, boolean assertExists) {
            if (codeValue == null || StringUtils.isBlank(codeValue)){
                if (assertExists) {
                    throw new IllegalArgumentException("Null never is a valid code value");
                }
                return null;
            }

            if (StringUtils.isNotBlank(dialect)){
                codeValue = translateDialect(codeValue, dialect);
            }

            return cachedCodingInfo.computeIfAbsent(
                    codeValue.toLowerCase(),
                    v-> {
                        TerminologyManager.CodingInfo ci = TerminologyManager.getInstance().getCodingInfoFromCodeSystemBySystemAndCode(
                            getCodeSystem(),
                            v,
                            assertExists
                        );
                        // null when not found, so that no miss is cached and a later assertExists still throws
                        return ci.coding() == null?null:ci;
                    }
            );
        }

        /**
         * Ensures the given coding exists and is from the expected codesystem
         *
         * @param coding the coding to check
         * @return the true coding connected to the coding
         * @throws IllegalArgumentException if the coding does not exist
         * or has not the codesystem of this axis
         */
        public Coding assertExists(Coding coding) {
            String codeValue = coding.getCode();
            String codeSystemUrl = coding.getSystem();

            if (!UrlHelper.equalsIgnoreCaseAndHttpMismatch(codeSystemUrl, getCodeSystemUrl())){
                throw new IllegalArgumentException(String.format(
                        "Invalid code detected: %s NOT PART OF %s (Version: %s)",
                        codeValue,
                        getCodeSystemUrl(),
                        coding.getVersion()
                ));
            }

            return getCoding(codeValue, true);
        }

        /**
         * Translate the codeValue in the dialect into the main language
         *
         * @param codeValue the code value itself
         * @param dialect the dialect for the translation
         * @return the main language value corresponding to the provided code value or the code value itself
         */
        public String translateDialect(String codeValue, String dialect) {
            ResourceBundle bundle = getBundleForDialect(dialect);
            return bundle != null && bundle.containsKey(codeValue)?bundle.getString(codeValue):codeValue;
        }

        /**
         * Returns the resource bundle for the given dialect or null
         *
         * @param dialect the dialect to load
         * @return the resource bundle for the given dialect or null
         */
        public ResourceBundle getBundleForDialect(String dialect){
            try {
                return ResourceBundle
                        .getBundle(
                                "terminology.codesystem.CodeSystem-ConsentPolicy" + getAlternateName() + "Dialect_"
                                        + dialect,
                                new Locale("de")
                        );
            } catch (MissingResourceException e) {
                return null;
            }
        }
    }

    /**
     * Enables the fallback of ignoring unknown parts in a policy
     *
     * @return true if the fallback is enabled otherwise false
     */
    public static boolean isIgnoreUnknownPolicyParts(){
        return "true".equalsIgnoreCase(System.getProperty(PROPERTY_KEY_IGNORE_UNKNOWN_POLICY_PARTS, "true"));
    }

    /**
     * Helper class to encapsulate parsing policy strings.
     *
     * It only provides the codings of each axis
     */
    public static class Policy {
        private final Coding perspective;
        private final List<Coding> activities;
        private final List<Coding> contexts;
        private final List<Coding> actors;
        private final String unknownParts;

        /**
         * Default constructor with perspective, activity and context. It does not support actor.
         *
         * For backwards compatibility
         *
         * @param perspective the perspective
         * @param activity the activity
         * @param context the context
         */
        public Policy(String perspective, String activity, String context) {
            this(perspective, activity, context, null);
        }

        /**
         * Default constructor with perspective, activity, context and actor
         *
         * @param perspective the perspective
         * @param activity the activity
         * @param context the context
         * @param actor the actor
         */
        public Policy(String perspective, String activity, String context, String actor) {
            this(
                    Axis.Perspective.getCoding(perspective, true),
                    Axis.Activity.getCodings(activity != null?List.of(activity):List.of(), true),
                    Axis.Context.getCodings(context != null?List.of(context):List.of(), true),
                    Axis.Actor.getCodings(actor != null?List.of(actor):List.of(), true),
                    null
            );
        }

        /**
         * Constructor to cretate a Policy with more possible actors, activities and contexts
         *
         * @param perspective the perspective
         * @param activities the activities
         * @param contexts the contexts
         * @param actors the actors
         */
        public Policy(String perspective, List<String> activities, List<String> contexts, List<String> actors){
            this(
                    Axis.Perspective.getCoding(perspective, true),
                    Axis.Activity.getCodings(activities, true),
                    Axis.Context.getCodings(contexts, true),
                    Axis.Actor.getCodings(actors, true),
                    null
            );
        }


        /**
         * Default constructor with perspective, activity and context. It does not support actor.
         *
         * For backwards compatibility
         *
         * @param perspective the perspective
         * @param activity the activity
         * @param context the context
         */
        public Policy(Coding perspective, Coding activity, Coding context) {
            this(perspective, activity, context, null);
        }

        /**
         * Default constructor with perspective, activity, context and actor
         *
         * @param perspective the perspective
         * @param activity the activity
         * @param context the context
         * @param actor the actor
         */
        public Policy(Coding perspective, Coding activity, Coding context, Coding actor) {
            this(
                    perspective,
                    activity != null?List.of(activity):null,
                    context != null?List.of(context):null,
                    actor != null?List.of(actor):null
            );
        }

        /**
         * Constructor to cretate a Policy with more possible actors, activities and contexts
         *
         * @param perspective the perspective
         * @param activities the activities
         * @param contexts the contexts
         * @param actors the actors
         */
        public Policy(Coding perspective, Collection<Coding> activities, Collection<Coding> contexts, Collection<Coding> actors){
            this(perspective, activities, contexts, actors, null);
        }

        /**
         * Constructor to cretate a Policy with more possible actors, activities, contexts and
         * reference list of remaining unknown parts
         *
         * @param perspective the perspective
         * @param activities the activities
         * @param contexts the contexts
         * @param actors the actors
         * @param unknownParts the unknown parts
         */
        public Policy(Coding perspective, Collection<Coding> activities, Collection<Coding> contexts, Collection<Coding> actors, String unknownParts){
            this.perspective = perspective == null?null:Axis.Perspective.assertExists(perspective);
            this.activities = asDistinctList(activities, Axis.Activity);
            this.contexts = asDistinctList(contexts, Axis.Context);
            this.actors = asDistinctList(actors, Axis.Actor);
            if (this.activities.isEmpty()){
                throw new IllegalArgumentException(
                        "At least one  activity is mandatory"
                );
            }
            this.unknownParts = StringUtils.isBlank(unknownParts)?null:unknownParts;
        }

        /**
         * Ensures the list is constructed out of substantial and unique coding elements
         * @param codings list of codings
         * @param axis the axis for assartion
         * @return never null but distinct list of codings
         */
        private List<Coding> asDistinctList(Collection<Coding> codings, Axis axis){
            if (codings == null){
                return List.of();
            }
            return codings.stream().filter(Objects::nonNull).map(axis::assertExists).distinct().toList();
        }

        public Coding getPerspective() {
            return perspective;
        }

        public List<Coding> getActivities() {
            return activities;
        }

        public List<Coding> getContexts() {
            return contexts;
        }

        public List<Coding> getActors() {
            return actors;
        }

        /**
         * Gets the part of the policy string, that was not interpreted
         *
         * @return The policy parts forming a single syllable
         */
        public String getUnknownParts() {
            return unknownParts;
        }

        /**
         * Gets the part of the policy string, that was not interpreted but divided in its syllables
         *
         * @return A list of syllables of the unknown remaining parts
         */
        public List<String> getUnknownSyllables() {
            return unknownParts == null?List.of(): Arrays.stream(unknownParts.split("_")).toList();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof Policy p){
                return this.toStrings('|').equals(p.toStrings('|'));
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.toStrings('|').hashCode();
        }

        @Override
        public String toString() {
            StringJoiner joiner = new StringJoiner(
                    ", ",
                    Policy.class.getSimpleName() + "[",
                    "]"
            );
            Map<Axis, String> strings = this.toStrings('|');
            if (strings.containsKey(Axis.Perspective)) {
                joiner.add("perspective=" + strings.get(Axis.Perspective));
            }
            if (strings.containsKey(Axis.Activity)) {
                joiner.add("activities=" + strings.get(Axis.Activity));
            }
            if (strings.containsKey(Axis.Context)) {
                joiner.add("contexts=" + strings.get(Axis.Context));
            }
            if (strings.containsKey(Axis.Actor)) {
                joiner.add("actors=" + strings.get(Axis.Actor));
            }
            if (strings.containsKey(null)) {
                joiner.add("unknown=" + strings.get(null));
            }

            return joiner.toString();
        }

        /**
         * Build a map with axis key and the string formed of multiple codes separated by delim
         * @param delim the deliminator between the codes of the same axis
         * @return a map with axis key and the string formed of multiple codes separated by delim
         */
        public Map<Axis, String> toStrings(char delim){
            Map<Axis, String> strings = new HashMap<>();
            if (this.perspective != null){
                strings.put(Axis.Perspective, this.perspective.getCode());
            }
            if (!this.activities.isEmpty()){
                strings.put(
                    Axis.Activity,
                    this.activities.stream().map(Coding::getCode).collect(Collectors.joining(delim + ""))
                );
            }
            if (!this.contexts.isEmpty()){
                strings.put(
                        Axis.Context,
                        this.contexts.stream().map(Coding::getCode).collect(Collectors.joining(delim + ""))
                );
            }
            if (!this.actors.isEmpty()){
                strings.put(
                        Axis.Actor,
                        this.actors.stream().map(Coding::getCode).collect(Collectors.joining(delim + ""))
                );
            }
            if (StringUtils.isNotBlank(this.unknownParts)){
                strings.put(null, this.unknownParts);
            }
            return strings;
        }

        /**
         * Returns the SCC formated string of this instance with axisDelim between the axis
         * and delim used for splitting the axis into possible parts
         *
         * @param axisDelim the delimiter between the axis in the policy string
         * @param delim the delimiter inside each axis
         * @return The SCC formated string of the policy
         */
        public String toSCCString(char axisDelim, char delim){
            StringJoiner joiner = new StringJoiner(axisDelim + "");
            Map<Axis, String> strings = this.toStrings(delim);
            if (strings.containsKey(Axis.Perspective)) {
                joiner.add(strings.get(Axis.Perspective));
            }
            if (strings.containsKey(Axis.Activity)) {
                joiner.add(strings.get(Axis.Activity));
            }
            if (strings.containsKey(Axis.Context)) {
                joiner.add(strings.get(Axis.Context));
            }
            if (strings.containsKey(Axis.Actor)) {
                joiner.add(strings.get(Axis.Actor));
            }

            return joiner.toString();
        }

        /**
         * Helper method returning the policy without the unknown parts
         * @return a new instance of the policy containing only the interpreted codings and no remaining parts
         */
        public Policy withoutUnknownParts(){
            return new Policy(
                    this.perspective,
                    this.activities,
                    this.contexts,
                    this.actors,
                    null
            );
        }
    }

    /**
     * Parses the SCC string i.e. 'dc8_rex_dup' and returns a policy<br />
     * <br />
     * Note: The policy string is a sum of the parts for each axis.<br />
     * If a codesystem maps some of a part to multiple syllables
     * then there is a potential for erroneous parsing.
     * In those cases it can be better to avoid the translation by using construct {@link Policy}
     *
     * @param policyString The policy as SCC string representation
     * @param dialect the dialect of the language mixing into the main language
     * @return a constructed policy instance
     * @throws IllegalArgumentException if there is no matching codesystem concept
     * or it was not possible to interpret all syllables of the policy string
     */
    public static Policy findPolicy(String policyString, String dialect) {
        List<String> parts = Arrays.stream(policyString.split("_")).collect(Collectors.toList());
        // used to retry the perspective at second rescue
        List<String> perspectiveParts = new ArrayList<>(parts);

        // Find perspective
        Coding perspective = findCoding(parts, Axis.Perspective, dialect);

        // keep only the parts of the perspective
        perspectiveParts = perspectiveParts.subList(0, perspectiveParts.size() - parts.size());

        // Find activities
        List<Coding> activities = findCodings(parts, Axis.Activity, dialect);

        // Fallback if there is no action
        List<Coding> contexts = new ArrayList<>();
        List<Coding> actors = new ArrayList<>();
        if (activities.isEmpty()){
            contexts.addAll(findCodings(parts, Axis.Context, dialect));
            activities.addAll(findCodings(parts, Axis.Activity, dialect));
        }

        // Unknown parts
        List<String> unknown = new ArrayList<>();

        // iterate remaining parts to extract all missing parts from all axis
        // and separate the unknown parts from them
        while (!parts.isEmpty()){
            boolean changedParts = activities.addAll(findCodings(parts, Axis.Activity, dialect));
            changedParts = contexts.addAll(findCodings(parts, Axis.Context, dialect)) || changedParts;
            changedParts = actors.addAll(findCodings(parts, Axis.Actor, dialect)) || changedParts;

            if (!changedParts && !parts.isEmpty()){
                unknown.add(parts.remove(0));
            }
        }

        // there must be at least one activitiy, because this is mandatory for the policy
        if (activities.isEmpty()){
            throw new IllegalArgumentException("The policy string (" + policyString + ") does not contain valid activities");
        }

        String unknownParts = null;

        // give the unknown parts a second chance with alternate perspective parts (if available)
        if (!unknown.isEmpty()){
            perspectiveParts.addAll(unknown);
            Coding alternatePerspective = findCoding(perspectiveParts, Axis.Perspective, dialect);
            if (alternatePerspective != null && !alternatePerspective.equals(perspective)){
                perspective = alternatePerspective;
                unknown = perspectiveParts;
            }

            // throw exception when not all parts could be interpreted and the ignore policy is disabled
            if (!unknown.isEmpty()){
                unknownParts = StringUtils.join(unknown, "_");
                final String msg = "Not all parts of the policy string (" + policyString +
                        ") could be interpreted: " + unknownParts;

                if (!isIgnoreUnknownPolicyParts()){
                    throw new IllegalArgumentException(msg);
                }

                if (logging) {
                    logger.warn(msg);
                }
            }
        }

        // construct the policy
        return new Policy(perspective, activities, contexts, actors, unknownParts);
    }

    /**
     * Extract all the contigous parts of type axis from the start of the list as codings
     * @param parts the list to extract parts from
     * @param axis the axis to filter the codings
     * @param dialect the dialect for the preferred language to translate into fhir codings
     * @return a list of the converted codings
     */
    private static List<Coding> findCodings(List<String> parts, Axis axis, String dialect) {
        List<Coding> codings = new ArrayList<>();

        if (parts.isEmpty()) return codings;

        do {
            Coding coding = findCoding(parts, axis, dialect);
            if (coding == null){
                break;
            }
            codings.add(coding);
        } while (true);

        return codings;
    }

    /**
     * Extract the first syllable or consecutive syllables as coding for the provided axis
     * @param parts the list to extract parts from
     * @param axis the axis to filter the codings
     * @param dialect the dialect for the preferred language to translate into fhir codings
     * @return the coding if found in the dialect and main language otherwise null
     */
    private static Coding findCoding(List<String> parts, Axis axis, String dialect) {
        // reduces the used syllables and cancels after the full count is reduced
        int count = parts.size();
        do {
            String value = StringUtils.join(parts.subList(0, count), "_");
            Coding coding = axis.getCodingForDialect(value, dialect);
            if (coding != null){
                parts.subList(0, count).clear();
                return coding;
            }
        } while (count-- > 1);

        return null;
    }

    /**
     * Private default constructor to provide just static tool like functionality
     */
    private SCC(){}
}
