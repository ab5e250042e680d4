/*
 * Tests how AppConfig layers its sources: additional property files over the default file,
 * environment variables and system properties on top, placeholder resolution, typed getters with
 * fallbacks and generated credentials. They also check that ServerConfig follows each reload. Both
 * tests share AppConfig's static state and run in a fixed order.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// the default file can be cleared but not set back, so that test runs last
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppConfigTest {

    @Test
    @Order(1)
    void layersPlaceholdersAndTypedGetters() {
        // Reloading after setting the location rebuilds the configuration from that file, and
        // ServerConfig's port then shows the file's 1111.
        AppConfig.setAdditionalConfigFileLocation("classpath:config/additional.properties");
        AppConfig.reload();

        assertEquals("1111", AppConfig.getString("server.port"));
        assertEquals(1111, ServerConfig.getPort());
        assertEquals("/management", AppConfig.getString("management.server.base-path"));
        // APP_ENV_KEY must be set in the test environment; the system property set next overrides
        // it and is then cleared, so later reads see the environment value again.
        assertEquals("from-env", AppConfig.getString("APP_ENV_KEY"));
        System.setProperty("APP_ENV_KEY", "from-sys");
        assertEquals("from-sys", AppConfig.getString("APP_ENV_KEY"));
        System.clearProperty("APP_ENV_KEY");

        // Placeholder cases: a set variable resolves, an unset one takes its default, an empty
        // default gives "", an unset one without a default stays literal, and two placeholders in
        // one value both resolve.
        assertEquals("from-env", AppConfig.getString("placeholder.set"));
        assertEquals("prefix-fallback", AppConfig.getString("placeholder.unset"));
        assertEquals("", AppConfig.getString("placeholder.null"));
        assertEquals("${APP_UNSET_VARIABLE}", AppConfig.getString("placeholder.no-default"));
        assertEquals("from-env-from-env", AppConfig.getString("placeholder.two"));

        // A value that is neither a number nor a boolean falls back to the given default, and
        // getNonEmptyString also treats an empty value as missing.
        assertEquals(7, AppConfig.getInt("not.a.number", 7));
        assertTrue(AppConfig.getBoolean("not.a.number", true));
        assertEquals("fallback", AppConfig.getNonEmptyString("placeholder.null", "fallback"));

        // no credentials in the files: generated
        assertEquals("user", AppConfig.getString("security.user.name"));
        assertFalse(AppConfig.getString("security.user.password").isEmpty());
    }

    @Test
    @Order(2)
    void additionalLocationsAndClearedDefault() {
        // The later location wins for layer.key, and that file also supplies the credentials.
        AppConfig.setAdditionalConfigFileLocation("classpath:config/additional.properties", "config/second.properties");
        AppConfig.reload();
        assertEquals("from-second", AppConfig.getString("layer.key"));
        assertEquals("fileuser", AppConfig.getString("security.user.name"));
        assertEquals("filepass", AppConfig.getString("security.user.password"));
        assertEquals("from-second", AppConfig.getAdditionalCfg().getString("layer.key"));
        // getAdditionalCfg holds only the keys from the additional files, not those from the
        // default file.
        assertNull(AppConfig.getAdditionalCfg().getString("management.server.base-path"));

        AppConfig.addAdditinalConfigFileLocation("classpath:config/additional.properties");
        AppConfig.reload();
        assertEquals("from-additional", AppConfig.getString("layer.key"));

        // With no additional locations and the default file cleared, no file keys remain, yet
        // ServerConfig still falls back to its built-in /management.
        AppConfig.setAdditionalConfigFileLocation();
        AppConfig.clearDefaultConfigFileLocation();
        AppConfig.reload();
        assertNull(AppConfig.getString("layer.key"));
        assertNull(AppConfig.getString("management.server.base-path"));
        assertEquals("/management", ServerConfig.getMgmtContextPath());
    }
}
