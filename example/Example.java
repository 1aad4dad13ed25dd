import java.util.Arrays;
import java.util.List;

import org.dalsavik.ttp.fhir.provider.operation.CommonDispatcherOperationsProvider;
import org.dalsavik.ttp.fhir.terminology.SCC;
import org.dalsavik.ttp.fhir.terminology.TerminologyManager;

/**
 * Uses the library as the web service does: creates a provider as the CDI container would,
 * lists the loaded terminology and parses the consent policy strings given as arguments.
 * Usage: Example [--dialect NAME] POLICY...
 */
public class Example {

    public static void main(String[] args) {
        String dialect = null;
        List<String> policies = Arrays.asList(args);
        if (args.length >= 2 && args[0].equals("--dialect")) {
            dialect = args[1];
            policies = policies.subList(2, args.length);
        }

        new CommonDispatcherOperationsProvider().init();
        System.out.println("ttp.client.context = " + System.getProperty("ttp.client.context"));

        TerminologyManager terminology = TerminologyManager.getInstance();
        System.out.println("code systems:");
        terminology.listUrlsFromSupportedCodeSystems().forEach(url -> System.out.println("  " + url));
        System.out.println("value sets:");
        terminology.listUrlsFromSupportedValueSets().forEach(url -> System.out.println("  " + url));

        for (String policyString : policies) {
            try {
                SCC.Policy policy = SCC.findPolicy(policyString, dialect);
                System.out.println(policyString + " -> " + policy + " -> " + policy.toSCCString('_', '_'));
            } catch (IllegalArgumentException e) {
                System.out.println(policyString + " -> error: " + e.getMessage());
            }
        }
    }
}
