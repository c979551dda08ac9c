package com.kd.ksr.ksl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.bmc.arsys.api.ARServerUser;
import com.kd.arsHelpers.HelperContext;
import com.norlelio.ksl.Evaluator;
import com.norlelio.ksr.TestEnvironment;

/**
 * The template access policies of WEB-INF/policies.rb (with its helpers from WEB-INF/policies-lib),
 * through the evaluator that StartupListener prepares in the web application, called the way
 * DisplayPage calls it.
 */
public class TemplateAccessEvaluatorTest {

    @Test
    public void policiesAllowOrDenyWithTheirReasons() throws Exception {
        TestEnvironment env = TestEnvironment.get();
        Evaluator evaluator = TemplateAccessEvaluator.get();
        Map<String,Object> variables = new LinkedHashMap<String,Object>();
        // The policies get null catalog and template. Only the user is filled in, as a context
        // signed in as Demo.
        variables.put("catalog", null);
        variables.put("template", null);
        variables.put("user", new HelperContext(new ARServerUser("Demo", "demo", "", "127.0.0.1", env.ar.getPort())));

        assertTrue(evaluator.checkAccess(Arrays.asList("Authenticated Users", "Administrators"), variables));
        assertTrue(evaluator.getReasonsForDenial().isEmpty());

        // A null user stands for a visitor who is not logged in.
        variables.put("user", null);
        assertFalse(evaluator.checkAccess(Arrays.asList("Authenticated Users"), variables));
        assertEquals(Arrays.asList("You must be logged in to access this page."), evaluator.getReasonsForDenial());

        // A name that policies.rb does not define denies access too
        assertFalse(evaluator.checkAccess(Arrays.asList("No Such Policy"), variables));
        // Exactly one reason, so reasons from the previous call are not carried over.
        assertEquals(Arrays.asList("Unknown policy \"No Such Policy\"."), evaluator.getReasonsForDenial());
    }
}
