package org.dalsavik.ttp.fhir.terminology;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.DataFormatException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Resource;
import org.hl7.fhir.r4.model.ValueSet;
import org.dalsavik.ttp.fhir.util.UrlHelper;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;

@Slf4j
public class TerminologyManager {

  private static final String FOLDER_SEPARATOR = "/";

  private static final String TERMINOLOGY_PREFIX = "ttp.fhir.terminology.import.";

  // targeting the terminology folder
  private static final String TERMINOLOGY_FOLDER = (System
      .getProperty(TERMINOLOGY_PREFIX + "folder"));
  // we update each start of the webservice, disabled by default
  private static final String TERMINOLOGY_UPDATE_ON_STARTUP = (System
      .getProperty(TERMINOLOGY_PREFIX + "forceUpdateOnStartUp"));

  // assuming that there is a "codesystem"-subfolder and a "valueset"-subfolder
  private static final String TERMINOLOGY_FOLDER_CODE_SYSTEM = TERMINOLOGY_FOLDER + "/codesystem";
  private static final String TERMINOLOGY_FOLDER_VALUE_SET = TERMINOLOGY_FOLDER + "/valueset";

  private static final String MSG_IMPORT_DISABLED =
      "File-based import and update of terminologies is disabled.";
  private static final String MSG_IMPORT_ENABLED =
      "File-based import and update of terminologies is enabled.";
  private static final String MSG_IMPORT_SUCCESS = "Successfully imported {}";
  private static final String MSG_DEFAULTS =
      "Default mode: working with build-in valuesets and codesystems.";
  private static final String MSG_ERROR_FILE =
      "Unable to load terminology. Invalid folder or filename: %s.";
  private static final String MSG_ERROR_UNSUPPORTED_FILE_FORMAT =
      "Unsupported file-format in '%s'. Supported are XML and JSON.";
  private static final String MSG_ERROR_PARSE_VALIDATE =
      "Unable to parse or validate file %s.";

  private static final String XML_PATTERN =
      "([^\\s]+(\\.(?i)(xml|XML))$)";
  private static final String JSON_PATTERN =
      "([^\\s]+(\\.(?i)(json|JSON))$)";
  public static final String PROPERTIES_FILE_EXT = ".properties";


  public record CodingInfo(
      CodeSystem.ConceptDefinitionComponent conceptDefinitionComponent, Coding coding
  ) {

  }

  private static final CodingInfo NULL_CODING_INFO = new CodingInfo(null, null);

  private final List<CodeSystem> importedCodeSystems = new ArrayList<>();
  private final List<ValueSet> importedValueSets = new ArrayList<>();

  private final FhirContext ctx = FhirContext.forR4();

  private static class LazyHolder {

    static final TerminologyManager INSTANCE = new TerminologyManager();
  }

  /**
   * Provides a TerminologyManager instance. Uses lazy initialisation via a static holder class.
   *
   * @return TerminologyManager instance
   */
  public static TerminologyManager getInstance() {
    return LazyHolder.INSTANCE;
  }

  /**
   * This method serves supported code system resources.
   *
   * @return List<CodeSystem>
   */
  public List<CodeSystem> getSupportedCodeSystems() {
    return importedCodeSystems;
  }

  /**
   * This method adds supported code system URLs from resources.
   *
   * @return cs
   */
  public List<String> listUrlsFromSupportedCodeSystems() {
    List<String> cs = new ArrayList<>();
    for (CodeSystem c : getSupportedCodeSystems()) {
      cs.add(c.getUrl());
    }
    return cs;
  }

  /**
   * This method serves supported code system resources by URL.
   *
   * @param url as String
   * @return CodeSystem
   */
  public CodeSystem getCodeSystemByUrl(String url)
      throws IllegalArgumentException {
    for (CodeSystem c : getSupportedCodeSystems()) {
      if (UrlHelper.equalsIgnoreCaseAndHttpMismatch(url, c.getUrl())) {
        return c;
      }
    }

    throw new IllegalArgumentException(
        String.format("Specified codesystem %s unavailable.", url));
  }

  /**
   * This method validates a coding information within the codesystem specified by systemUrl.
   *
   * @param url  url as String
   * @param code code as String
   * @return validated coding
   */
  public boolean hasCodingFromCodeSystemByUrlAndCode(String url, String code)
      throws IllegalArgumentException {

    try {
      return getCodingFromCodeSystemBySystemAndCode(url, code) != null;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * This method fetches a coding information within the codesystem specified by system.
   *
   * @param system    as String
   * @param codeValue as String
   * @return validated coding
   */
  public Coding getCodingFromCodeSystemBySystemAndCode(String system, String codeValue)
      throws IllegalArgumentException {
    return getCodingInfoFromCodeSystemBySystemAndCode(system, codeValue, true).coding();
  }

  /**
   * This method validates a coding information within the codesystem specified by system.
   *
   * @param system      as String
   * @param codeValue   as String
   * @param assertExist true if there should be an exception on not found
   * @return validated coding
   * @throws IllegalArgumentException if assertExist is true and not found
   */
  public CodingInfo getCodingInfoFromCodeSystemBySystemAndCode(String system, String codeValue,
      boolean assertExist)
      throws IllegalArgumentException {
    return getCodingInfoFromCodeSystemBySystemAndCode(getCodeSystemByUrl(system), codeValue,
        assertExist);
  }

  /**
   * This method fetches a coding information within the codesystem specified by system.
   *
   * @param codeSystem codeSystem
   * @param codeValue  as String
   * @return validated coding
   */
  public Coding getCodingFromCodeSystemBySystemAndCode(CodeSystem codeSystem, String codeValue)
      throws IllegalArgumentException {
    return getCodingInfoFromCodeSystemBySystemAndCode(codeSystem, codeValue, true).coding();
  }

  /**
   * This method validates a coding information within the codesystem specified by system.
   *
   * @param codeSystem  codeSystem
   * @param codeValue   as String
   * @param assertExist true if there should be an exception on not found
   * @return validated coding
   * @throws IllegalArgumentException if assertExist is true and not found
   */
  public CodingInfo getCodingInfoFromCodeSystemBySystemAndCode(CodeSystem codeSystem,
      String codeValue,
      boolean assertExist)
      throws IllegalArgumentException {

    String codeSystemUrl = codeSystem.getUrl();

    if (codeValue != null) {
      for (CodeSystem.ConceptDefinitionComponent rootConcept : codeSystem.getConcept()) {
        if (rootConcept.hasConcept()) {
          List<CodeSystem.ConceptDefinitionComponent> concepts = new ArrayList<>();
          addConceptChildren(concepts, List.of(rootConcept));
          for (CodeSystem.ConceptDefinitionComponent childConcept : concepts) {
            log.debug(childConcept.getCode());
            if (codeValue.equalsIgnoreCase(
                childConcept.getCode())) {
              //if hierarchical, it is the root-component or nested at any depth below it
              return new CodingInfo(childConcept, new Coding().setDisplay(childConcept.getDisplay())
                  .setCode(childConcept.getCode())
                  .setSystem(codeSystemUrl));
            }
          }
        } else {
          //list with no root - but check anyway
          if (codeValue.equalsIgnoreCase(
              rootConcept.getCode())) {
            //not hierarchical, it is not nested into child of root-component
            return new CodingInfo(rootConcept, new Coding().setDisplay(rootConcept.getDisplay())
                .setCode(rootConcept.getCode())
                .setSystem(codeSystemUrl));
          }
        }

      }

      if (assertExist) {
        throw new IllegalArgumentException(
            String.format("Invalid code detected: %s NOT PART OF %s (Version: %s)", codeValue,
                codeSystemUrl, codeSystem.getVersion()));
      }
    } else {
      throw new IllegalArgumentException("Code value cannot be null.");
    }

    return NULL_CODING_INFO;
  }

  /**
   * This method adds supported value set URLs from resources.
   *
   * @return vs
   */
  public List<String> listUrlsFromSupportedValueSets() {
    List<String> vs = new ArrayList<>();
    for (ValueSet v : importedValueSets) {
      vs.add(v.getUrl());
    }
    return vs;
  }

  /**
   * This method serves supported value set resources.
   *
   * @return List<ValueSet>
   */
  public List<ValueSet> getSupportedValueSets() {
    return importedValueSets;
  }

  /**
   * This method serves supported value set resources by URL.
   *
   * @param url as String
   * @return ValueSet
   */
  public ValueSet getValueSetByUrl(String url)
      throws ResourceNotFoundException {

    if (StringUtils.isNotEmpty(url)) {
      url = replaceKnownDeprecated(url);

      for (ValueSet v : importedValueSets) {
        if (UrlHelper.equalsIgnoreCaseAndHttpMismatch(url, v.getUrl())) {
          return v;
        }
      }
    }
    throw new ResourceNotFoundException(
        String.format("Specified ValueSet %s unavailable.", url));
  }

  /**
   * replaces a known deprecated ValueSet url by its current one
   */
  private String replaceKnownDeprecated(String url) {
    if (StringUtils.equals(url,
        "https://www.medizininformatik-initiative.de/fhir/ValueSet/MiiConsentPolicyValueSet")) {
      return "https://www.medizininformatik-initiative.de/fhir/modul-consent/ValueSet/mii-vs-consent-policy";
    } else {
      return url;
    }
  }

  /**
   * This method getting the corresponding Coding of a code @ValueSet comprising it. Uses the ValueSet to search for the corresponding Coding.
   *
   * @param valueSetURL of @ValueSet that is expected to comprise the returned coding
   * @param code        code included by the @ValueSet
   * @return Coding corresponding Coding
   * @throws ResourceNotFoundException if the ValueSet is unknown or does not comprise any coding with specified code
   */
  public Coding getCodingFromValueSetByUrlAndCode(String valueSetURL, String code)
      throws IllegalArgumentException, ResourceNotFoundException {

    Coding result;

    try {
      ValueSet valueSet = getValueSetByUrl(valueSetURL);

      if (valueSet != null) {
        if (
            valueSet.hasExpansion() && valueSet.getExpansion().hasContains()) {
          for (ValueSet.ValueSetExpansionContainsComponent expansion : valueSet
              .getExpansion().getContains()) {
            if (code.equals(expansion.getCode())) {
              return new Coding().setCode(code).setDisplay(expansion.getDisplay())
                  .setSystem(expansion.getSystem());
            }
          }
        }
        if (valueSet.hasCompose() && valueSet.getCompose().hasInclude()) {
          for (ValueSet.ConceptSetComponent include : valueSet.getCompose().getInclude()) {
            final String includeSystem = include.getSystem();
            for (ValueSet.ConceptReferenceComponent concept : include.getConcept()) {
              if (code.equals(concept.getCode())) {
                return new Coding().setCode(code).setDisplay(concept.getDisplay())
                    .setSystem(includeSystem);
              }
            }
          }
        }

        if (valueSet.hasCompose() && valueSet.getCompose().hasInclude()) {
          for (ValueSet.ConceptSetComponent include : valueSet.getCompose().getInclude()) {
            String cs = include.getSystem();
            try {
              result = getCodingFromCodeSystemBySystemAndCode(cs, code);
            } catch (IllegalArgumentException e) {
              // this include's code system is unknown or lacks the code: try the next include
              continue;
            }
            if (result != null) {
              return result;
            }
          }
        }
      }
    } catch (ResourceNotFoundException | IllegalArgumentException e) {
      log.debug("Unknown valueset: {}, {}", valueSetURL, e.getMessage());
    }
    throw new ResourceNotFoundException(String
        .format("imported valuesets not contain code %s from valueset %s within includes and expansions",
            code, valueSetURL));
  }

  /**
   * This method checks If a concept part of the mentioned is valueset returning either TRUE or FALSE.
   *
   * @param valueSetURL as @String
   * @param code        code included by the @ValueSet that should be checked
   * @return TRUE if the concept is part of the valueset
   */
  public boolean hasCodingFromValueSetByUrlAndCode(String valueSetURL, String code) {
    try {
      return getCodingFromValueSetByUrlAndCode(valueSetURL, code) != null;
    } catch (IllegalArgumentException | ResourceNotFoundException e) {
      log.debug(e.getLocalizedMessage());
    }
    return false;
  }

  /**
   * This method checks If a concept part of any of the given system is also contained at least by
   * one of the available ValueSets.
   *
   * @param system as @String
   * @param code   code included by the @ValueSet that should be checked
   * @return TRUE if the concept is part of at least of the given system
   */
  public boolean hasCodingFromValueSetBySystemAndCode(String system, String code)
      throws IllegalArgumentException, ResourceNotFoundException {
    for (ValueSet vs : getSupportedValueSets()) {
      if (vs.getCompose() != null) {
        for (ValueSet.ConceptSetComponent v : vs.getCompose().getInclude()) {
          if (system.equalsIgnoreCase(v.getSystem())) {
            if (hasCodingFromValueSetByUrlAndCode(vs.getUrl(), code)) {
              return true;
            }
          }
        }
      }
    }
    log.debug("imported value sets do not contain code {} from system {}", code, system);
    return false;
  }

  private TerminologyManager() {
    //preset with build-in defaults
    workWithDefaultsFromInternalResourceFolder();

    if (Boolean.parseBoolean(TERMINOLOGY_UPDATE_ON_STARTUP) && (TERMINOLOGY_FOLDER != null)
        && (!TERMINOLOGY_FOLDER.isEmpty())) {
      log.info(MSG_IMPORT_ENABLED);
      log.debug("Terminology import folder: {}", TERMINOLOGY_FOLDER);
      try {
        log.debug("Terminology import folder for codesystems: {}", TERMINOLOGY_FOLDER_CODE_SYSTEM);
        importCodeSystemsFromFolder();
        log.debug("Terminology import folder for valuesets: {}", TERMINOLOGY_FOLDER_VALUE_SET);
        importValueSetsFromFolder();
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        log.info(MSG_IMPORT_DISABLED);
      }
    } else {
      log.info(MSG_IMPORT_DISABLED);
    }
  }

  /**
   * Immediately fall back on recognized files from folder as XML or JSON, none else
   */
  public void workWithDefaultsFromInternalResourceFolder() {
    log.info(MSG_DEFAULTS);

    importedValueSets.clear();
    importedCodeSystems.clear();

    String codeSystemFolder = "terminology/codesystem";
    String valueSetFolder = "terminology/valueset";

    try {
      List<File> files = loadFilesFromFolder(codeSystemFolder);
      for (File f : files) {
        String path = f.getAbsolutePath();
        if (!path.endsWith(PROPERTIES_FILE_EXT)) {
          importAndUpdateCodeSystem(path);
        }
      }

      files = loadFilesFromFolder(valueSetFolder);
      for (File f : files) {
        importAndUpdateValueSet(f.getAbsolutePath());
      }
    } catch (DataFormatException | IOException e) {
      log.error(e.getMessage(), e);
    }

    log.debug("supported are:");
    for (String s : listUrlsFromSupportedCodeSystems()) {
      log.debug(s);
    }
    for (String s : listUrlsFromSupportedValueSets()) {
      log.debug(s);
    }
  }

  private List<File> loadFilesFromFolder(String folder) throws IOException {
    URL url = getClass().getClassLoader().getResource(folder);

    List<File> files = new ArrayList<>();
    if (url != null) {
      try {
        VirtualFile file = VFS.getChild(url.toURI());

        for (VirtualFile child : file.getChildren()) {
          if (child.isFile()) {
            files.add(child.getPhysicalFile());
          }
        }
      } catch (URISyntaxException e) {
        log.error(e.getMessage(), e);
      }
    }

    return files;
  }

  /**
   * This method imports or updates a single ValueSet resource from the given file
   *
   * @param filename path + filename
   */
  private void importAndUpdateValueSet(String filename) throws IOException {
    ValueSet parseResult = (ValueSet) parseFhirImportFileToFhirResource(filename);
    if (parseResult != null) {
      try {
        String valueSetUrl = parseResult.getUrl();
        // check if a valueSet with the inject valueSet's url already exists
        ValueSet existingVs = getValueSetByUrl(valueSetUrl);
        String existingVersion = existingVs.getVersion();
        String newVersion = parseResult.getVersion();
        if (!StringUtils.equals(existingVersion, newVersion)) {
          // replace
          importedValueSets.remove(existingVs);
          importedValueSets.add(parseResult);
          log.info("ValueSet {} updated. Version {} replaced by version {}.", valueSetUrl,
              existingVersion, newVersion);
        }
      } catch (IllegalArgumentException | ResourceNotFoundException e) {
        // movin along this looks like a totally new valueSet
        importedValueSets.add(parseResult);
        log.debug(MSG_IMPORT_SUCCESS, "ValueSet.");
      }
    }
  }

  /**
   * This method imports all CodeSystem resources from default path ({@link #TERMINOLOGY_FOLDER_CODE_SYSTEM})
   *
   * @throws IOException if imported folder is empty or invalid
   */
  private void importCodeSystemsFromFolder() throws IOException {
    if (TERMINOLOGY_FOLDER_CODE_SYSTEM != null && !TERMINOLOGY_FOLDER_CODE_SYSTEM.isEmpty()) {
      Set<String> files = listFilesUsingFilesList(TERMINOLOGY_FOLDER_CODE_SYSTEM);

      for (String fileName : files) {
        try {
          if (!fileName.endsWith(PROPERTIES_FILE_EXT)) {
            importAndUpdateCodeSystem(TERMINOLOGY_FOLDER_CODE_SYSTEM + FOLDER_SEPARATOR + fileName);
          }
        } catch (DataFormatException e) {
          log.error(e.getMessage(), e);
        }
      }
    } else {
      throw new IOException(String.format(MSG_ERROR_FILE, TERMINOLOGY_FOLDER_CODE_SYSTEM));
    }
  }

  /**
   * This method imports or updates a single CodeSystem resource from the given file
   *
   * @param filename path + filename
   */
  private void importAndUpdateCodeSystem(final String filename) throws IOException {
    CodeSystem parseResult = (CodeSystem) parseFhirImportFileToFhirResource(filename);
    if (parseResult != null) {
      try {
        String codeSystemUrl = parseResult.getUrl();
        // check if a codeSystem with the inject codeSystem's url already exists
        CodeSystem existingCs = getCodeSystemByUrl(codeSystemUrl);
        String existingVersion = existingCs.getVersion();
        String newVersion = parseResult.getVersion();
        if (!StringUtils.equals(existingVersion, newVersion)) {
          // replace
          importedCodeSystems.remove(existingCs);
          importedCodeSystems.add(parseResult);
          log.debug("Codesystem {} updated. Version {} replaced by version {}.", codeSystemUrl,
              existingVersion, newVersion);
        }
      } catch (IllegalArgumentException | ResourceNotFoundException e) {
        // movin along this looks like a totally new codeSystem
        importedCodeSystems.add(parseResult);
        log.debug(MSG_IMPORT_SUCCESS, "CodeSystem.");
      }
    }
  }

  /**
   * This method imports all ValueSet resources from default path ({@link #TERMINOLOGY_FOLDER_VALUE_SET})
   *
   * @throws IOException if imported folder is empty or invalid
   */
  private void importValueSetsFromFolder() throws IOException {
    if (TERMINOLOGY_FOLDER_VALUE_SET != null && !TERMINOLOGY_FOLDER_VALUE_SET.isEmpty()) {
      Set<String> files = listFilesUsingFilesList(TERMINOLOGY_FOLDER_VALUE_SET);

      for (String fileName : files) {
        try {
          importAndUpdateValueSet(
              TERMINOLOGY_FOLDER_VALUE_SET + FOLDER_SEPARATOR + fileName);
        } catch (DataFormatException e) {
          log.error(e.getMessage(), e);
        }
      }
    } else {
      throw new IOException(String.format(MSG_ERROR_FILE, TERMINOLOGY_FOLDER_VALUE_SET));
    }
  }

  /**
   * This method checks whether a filename has an XML extension.
   *
   * @param fileName as @String
   * @return TRUE when pattern matches
   */
  private boolean isXmlFileType(String fileName) {
    return matches(fileName, XML_PATTERN);
  }

  /**
   * This method checks whether a filename has a JSON extension.
   *
   * @param fileName as @String
   * @return TRUE when pattern matches
   */
  private boolean isJsonFileType(String fileName) {
    return matches(fileName, JSON_PATTERN);
  }

  /**
   * This method checks whether a filename matches a specific pattern.
   *
   * @param fileName      as @String
   * @param patternString as @String
   * @return TRUE when pattern matches
   */
  private boolean matches(String fileName, String patternString) {
    Pattern pattern = Pattern.compile(patternString);
    Matcher matcher = pattern.matcher(fileName);
    if (matcher.matches()) {
      log.debug("File {} is supported file type.", fileName);
      return true;
    }
    return false;
  }

  /**
   * Parsing provided file.
   *
   * @param fullFilePath path
   * @return parsed XML or JSON as Resource
   * @throws IOException on file access error
   * @throws DataFormatException on parsing error or unsupported file format
   */
  private Resource parseFhirImportFileToFhirResource(String fullFilePath) throws IOException {

    log.debug("importing from: {}", fullFilePath);
    String content;
    try (FileInputStream in = new FileInputStream(fullFilePath)) {
      content = IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    // terminology import
    try {
      if (isXmlFileType(fullFilePath)) {
        return (Resource) ctx.newXmlParser().parseResource(content);
      } else if (isJsonFileType(fullFilePath)) {
        return (Resource) ctx.newJsonParser().parseResource(content);
      }
    } catch (DataFormatException e) {
      log.error(String.format(MSG_ERROR_PARSE_VALIDATE, fullFilePath), e);
      throw new DataFormatException(String.format(MSG_ERROR_PARSE_VALIDATE, fullFilePath));
    }

    throw new DataFormatException(
        String.format(MSG_ERROR_UNSUPPORTED_FILE_FORMAT, fullFilePath));
  }

  /**
   * This method returns the names of all files found in given folder.
   *
   * @param dir folder as String
   * @return set of file names or an empty set, if nothing found
   * @throws IOException on access error
   */
  private Set<String> listFilesUsingFilesList(String dir) throws IOException {
    try (Stream<Path> stream = Files.list(Paths.get(dir))) {
      return stream.filter(f -> !Files.isDirectory(f)).map(Path::getFileName).map(Object::toString)
          .collect(Collectors.toSet());
    }
  }

  private void addConceptChildren(List<CodeSystem.ConceptDefinitionComponent> target,
      List<CodeSystem.ConceptDefinitionComponent> concepts) {
    if (concepts != null && !concepts.isEmpty()) {
      for (CodeSystem.ConceptDefinitionComponent singleConcept : concepts) {
        target.add(singleConcept);
        if (singleConcept.hasConcept()) {
          addConceptChildren(target, singleConcept.getConcept());
        }
      }
    }
  }

}
