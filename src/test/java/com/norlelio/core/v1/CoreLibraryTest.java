package com.norlelio.core.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.Test;

import com.norlelio.ksr.TestEnvironment;

/**
 * The core library as the setup wizard joins it: ActionRequest routes ("/{ACTION}") and bracketed
 * parameters (ParameterObjectBuilder), the pages built from ConfigurablePropertyMap, and the
 * passwords that RemedyHandler.storeProperties encrypts (StringEncrypter, PropertyManager) and
 * loadProperties reads back.
 */
public class CoreLibraryTest {

    @Test
    public void wizardRoutesRenderTheConfigurableProperties() throws Exception {
        TestEnvironment.Browser browser = loggedIn("admin", "admin");
        assertTrue(browser.get("/app/installer/welcome").body().contains("<title>Setup: Welcome</title>"));

        // GET /{ACTION}: the local-admin page, its properties as bracketed inputs
        String page = browser.get("/app/installer/local-admin").body();
        assertTrue(page, page.contains("Login ID *"));
        // The property renders as a password input whose name has the Map[KEY] form that the
        // bracketed-parameter builder reads.
        assertTrue(page, page.contains("<input type=\"password\" name=\"ConfigurationUser[CONFIG_ADMIN_PWD]\""));

        // Two segments match no "/{ACTION}" route: back to the welcome page
        HttpResponse<String> response = browser.get("/app/installer/local-admin/extra");
        // The browser follows no redirects, so the 302 and its Location can be checked directly.
        assertEquals(302, response.statusCode());
        // The path includes the "/kinetic" context the environment deploys under.
        assertTrue(response.headers().firstValue("Location").get().endsWith("/kinetic/app/installer/welcome"));
    }

    @Test
    public void localAdministratorIsStoredEncryptedAndReadBack() throws Exception {
        TestEnvironment env = TestEnvironment.get();
        // The '=', space, '+' and '/' all change under form encoding and encryption; the login
        // below checks that they survive the round trip.
        String password = "p=ss word+/";
        TestEnvironment.Browser browser = loggedIn("admin", "admin");
        try {
            HttpResponse<String> response = browser.post("/app/installer/local-admin", "confirmedAction", "Continue",
                "ConfigurationUser[CONFIG_ADMIN_USER]", "cfgadmin", "ConfigurationUser[CONFIG_ADMIN_PWD]", password);
            assertEquals(200, response.statusCode());
            assertTrue(response.body(), response.body().contains("The local administrator \"cfgadmin\" was saved."));

            Properties stored = new Properties();
            try (FileInputStream in = new FileInputStream(new File(env.dataDirectory, "config/ksrconfig.properties"))) {
                stored.load(in);
            }
            assertEquals("cfgadmin", stored.getProperty("CONFIG_ADMIN_USER"));
            // The stored value must not hold the plain text.
            assertFalse(stored.getProperty("CONFIG_ADMIN_PWD").contains("ss word"));

            // The reloaded properties hold the decrypted password: it logs in, the old one no longer does
            assertTrue(isWizardOpen(loggedIn("cfgadmin", password)));
            assertFalse(isWizardOpen(loggedIn("admin", "admin")));
        } finally {
            browser.post("/app/installer/local-admin", "confirmedAction", "Continue",
                "ConfigurationUser[CONFIG_ADMIN_USER]", "admin", "ConfigurationUser[CONFIG_ADMIN_PWD]", "admin");
        }
        assertTrue(isWizardOpen(loggedIn("admin", "admin")));
    }

    /** A new browser that has logged in as the configuration user through the console login form. */
    private static TestEnvironment.Browser loggedIn(String user, String password) throws Exception {
        TestEnvironment env = TestEnvironment.get();
        TestEnvironment.Browser browser = env.browser();
        browser.get("/app/installer/welcome");
        browser.post("/KSAuthenticationServlet", "authenticationType", "Config", "Authentication", "",
            "UserName", user, "Password", password, "originatingPage", env.url("/app/installer/welcome"));
        return browser;
    }

    private static boolean isWizardOpen(TestEnvironment.Browser browser) throws Exception {
        // A refused login does not reach this title, as the check after the password change shows.
        return browser.get("/app/installer/welcome").body().contains("<title>Setup: Welcome</title>");
    }
}
