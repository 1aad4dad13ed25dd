/*
 * Keeps one shared instance holding two HAPI validators over the same cached R4 context, each
 * built on first use. One uses only the core definitions and common terminology. The other also
 * holds the resources of the .tgz packages in the configured folder and reports unknown profiles
 * as errors. validate picks one by the flag and returns the findings without throwing, so the
 * caller decides what counts as failure. Package files are read once, when the package validator
 * is first built, so files added to the folder later are not seen by this instance.
 */
package org.dalsavik.ttp.fhir.validation;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.support.DefaultProfileValidationSupport;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.parser.LenientErrorHandler;
import ca.uhn.fhir.validation.FhirValidator;
import ca.uhn.fhir.validation.ValidationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.hl7.fhir.common.hapi.validation.support.CommonCodeSystemsTerminologyService;
import org.hl7.fhir.common.hapi.validation.support.InMemoryTerminologyServerValidationSupport;
import org.hl7.fhir.common.hapi.validation.support.PrePopulatedValidationSupport;
import org.hl7.fhir.common.hapi.validation.support.SnapshotGeneratingValidationSupport;
import org.hl7.fhir.common.hapi.validation.support.ValidationSupportChain;
import org.hl7.fhir.common.hapi.validation.validator.FhirInstanceValidator;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.utilities.npm.NpmPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates resources against the FHIR R4 core definitions (builtin) or, in addition, against the
 * FHIR packages (.tgz) found in the folder named by the system property {@value #PACKAGE_FOLDER_PROPERTY}.
 * Each validator is built once, on first use.
 */
public final class ResourceValidator {
    private static final Logger logger = LoggerFactory.getLogger(ResourceValidator.class);

    public static final String PACKAGE_FOLDER_PROPERTY = "ttp.fhir.validation.packageFolder";

    private static final ResourceValidator INSTANCE = new ResourceValidator();

    private final FhirContext ctx = FhirContext.forR4Cached();
    private FhirValidator builtinValidator;
    private FhirValidator packageValidator;

    private ResourceValidator() {
    }

    public static ResourceValidator getInstance() {
        return INSTANCE;
    }

    /**
     * @param packageSpecific true to validate against the loaded packages too, where an unknown profile is an error
     */
    public ValidationResult validate(Resource resource, Boolean packageSpecific) {
        // Only Boolean.TRUE selects the package validator; null and false both fall back to the
        // builtin one.
        return (Boolean.TRUE.equals(packageSpecific) ? getPackageValidator() : getBuiltinValidator()).validateWithResult(resource);
    }

    /**
     * The method is synchronized so two first calls cannot build two validators; later calls just
     * take the lock and return the cached one.
     */
    private synchronized FhirValidator getBuiltinValidator() {
        if (builtinValidator == null) {
            builtinValidator = createValidator(false);
        }
        return builtinValidator;
    }

    private synchronized FhirValidator getPackageValidator() {
        if (packageValidator == null) {
            packageValidator = createValidator(true);
        }
        return packageValidator;
    }

    private FhirValidator createValidator(boolean packageSpecific) {
        // The chain asks its members in this order: core definitions, in-memory terminology,
        // common code systems, and snapshot generation for profiles given as differentials.
        ValidationSupportChain chain = new ValidationSupportChain(
                new DefaultProfileValidationSupport(ctx),
                new InMemoryTerminologyServerValidationSupport(ctx),
                new CommonCodeSystemsTerminologyService(ctx),
                new SnapshotGeneratingValidationSupport(ctx));
        if (packageSpecific) {
            chain.addValidationSupport(loadPackages());
        }
        FhirInstanceValidator instanceValidator = new FhirInstanceValidator(chain);
        // Only in package mode is an unknown profile URL raised as an error. This lets resources
        // that name profiles from no loaded package still pass builtin validation.
        instanceValidator.setErrorForUnknownProfiles(packageSpecific);
        return ctx.newValidator().registerValidatorModule(instanceValidator);
    }

    private PrePopulatedValidationSupport loadPackages() {
        PrePopulatedValidationSupport packages = new PrePopulatedValidationSupport(ctx);
        String folder = System.getProperty(PACKAGE_FOLDER_PROPERTY);
        // The array is null when the property is unset, or when listFiles cannot read the folder.
        // Each of these cases ends in an empty support, not a failure.
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".tgz"));
        if (files == null) {
            logger.info("No FHIR package folder set ({}), validating against the core definitions only", PACKAGE_FOLDER_PROPERTY);
            return packages;
        }
        // Parsing is lenient and its logging is turned off, so odd content in package JSON does
        // not stop the load.
        IParser parser = ctx.newJsonParser().setParserErrorHandler(new LenientErrorHandler(false));
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                NpmPackage npmPackage = NpmPackage.fromPackage(in);
                // Only the folder named package in each archive is read, and within it only
                // entries ending in .json, compared case-insensitively.
                NpmPackage.NpmPackageFolder packageFolder = npmPackage.getFolders().get("package");
                for (String name : packageFolder.listFiles()) {
                    if (name.toLowerCase().endsWith(".json")) {
                        String json = new String(packageFolder.getContent().get(name), StandardCharsets.UTF_8);
                        packages.addResource(parser.parseResource(json));
                    }
                }
                logger.info("Loaded FHIR package {}", file.getName());
            } catch (IOException e) {
                logger.error("Unable to load FHIR package " + file, e);
            }
        }
        return packages;
    }
}
