/*
 * Checks the wizard install of the shared environment, its effects on AR and on the running
 * application, and how DataMigrator chooses data for install versus upgrade. Each test calls
 * installed, which installs only on its first call and returns at once afterwards, so any of these
 * tests may be the one that installs.
 */
package com.norlelio.ksr.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bmc.arsys.api.ARServerUser;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.Version;
import com.norlelio.ksr.config.AdapterFactoryManager;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Test;

import stub.ar.ArServer;

/** The setup wizard installs the application on an empty AR server; a second run offers add-web-server. */
public class SetupWizardInstallTest {

    private static ARServerUser admin(int port) {
        return new ARServerUser("Demo", "demo", "", "localhost", port);
    }

    @Test
    public void wizardInstallsIntoNormalMode() throws Exception {
        TestEnvironment env = TestEnvironment.get();
        // Before: an empty server reports no installation.
        ArServer empty = ArServer.start(0, "Demo", "demo");
        try {
            assertTrue(ExistingInstallation.getVersionInformation(admin(empty.getPort())).isEmpty());
            assertFalse(ExistingInstallation.checkExistingForm(admin(empty.getPort()), "KS_SRV_CustomerSurvey_base"));
        } finally {
            empty.stop();
        }

        env.installed();

        Map<?, ?> state = (Map<?, ?>) JSONValue.parse(env.installationState);
        assertEquals("Complete", state.get("status"));
        for (Object step : (List<?>) state.get("steps")) {
            Map<?, ?> s = (Map<?, ?>) step;
            // Only steps that report substeps must be Complete; a step whose substepTotal is 0 is
            // not checked.
            if (((Number) s.get("substepTotal")).intValue() > 0) {
                assertEquals(s.toString(), "Complete", s.get("status"));
            }
        }
        // The version check of StartupListener passes, and the app left the wizard with its caches loaded.
        assertEquals(Collections.singletonMap(Version.getReleaseDate(), Version.getVersion()),
            ExistingInstallation.getVersionInformation(admin(env.ar.getPort())));
        // These read static state of the application in this JVM: after finish it is past initial
        // startup, and the Default Web Server item holds the app's own root URL.
        assertFalse(RemedyHandler.isInitialStartup());
        assertEquals(env.url("/"),
            AdapterFactoryManager.getAdapterFactory().getSystemAdapter().getConfigurationItemValue("Default Web Server"));
    }

    @Test
    public void secondWizardRunOffersAddWebServer() throws Exception {
        TestEnvironment env = TestEnvironment.get();
        env.installed();
        TestEnvironment.Browser browser = env.browser();
        // With an installation present, the AR server step leads to Add Web Server instead of
        // Install.
        assertTrue(env.startWizard(browser).body().contains("<h1>Add Web Server</h1>"));
        HttpResponse<String> done = browser.post("/app/installer/addWebServer", "confirmedAction", "Continue");
        // The browser follows no redirects, so where Continue leads is read from the Location
        // header: the admin console.
        assertEquals(env.url("/app/admin"), done.headers().firstValue("Location").orElse(null));
    }

    @Test
    public void taskServerDataIsLoadedOnlyOnInstall() throws Exception {
        TestEnvironment env = TestEnvironment.get();
        env.installed();
        Map<String, String> taskServer = new LinkedHashMap<>();
        taskServer.put("serverName", "Default");
        for (String action : new String[] {"install", "upgrade"}) {
            // An empty configuration map and a task server named Default; only the action differs
            // between the two runs.
            DataMigrator migrator = new DataMigrator(admin(env.ar.getPort()), new LinkedHashMap<>(), taskServer, action);
            migrator.load("src/main/webapp/WEB-INF/app/installer");
            long taskServers = migrator.getDataObjects().stream()
                .filter(data -> "KS_RQT_TaskServer".equals(data.getFormName())).count();
            // The action is the assertion message; install must load exactly one KS_RQT_TaskServer
            // object and upgrade none.
            assertEquals(action, "install".equals(action) ? 1 : 0, taskServers);
        }
    }
}
