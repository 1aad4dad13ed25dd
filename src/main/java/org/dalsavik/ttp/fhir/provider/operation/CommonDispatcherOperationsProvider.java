/*
 * Injectable dispatcher provider with no behaviour beyond what it inherits from its base class.
 */
package org.dalsavik.ttp.fhir.provider.operation;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

@Dependent
@Named
public class CommonDispatcherOperationsProvider extends AbstractDispatcherProvider {

    private static String DUMMY = "";
}
