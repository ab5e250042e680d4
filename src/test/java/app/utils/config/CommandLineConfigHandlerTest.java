/*
 * Tests that --key=value options become configuration, that the additional-location option loads
 * its files in order, and that the banner named by --banner is printed. Standard output is
 * captured for the banner check.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CommandLineConfigHandlerTest {

    @Test
    void optionsBecomeConfigurationAndTheBannerIsPrinted() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The autoflushing stream captures the banner, and the finally block puts the real
        // System.out back even if parsing throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CommandLineConfigHandler.parseCmdLineAndPrintBanner(new String[] {
                "--server.port=9191",
                "--config.additional-location=classpath:config/additional.properties,classpath:config/second.properties",
                "--management.endpoints.web.exposure.include=health, info",
                "--some.key=a=b",
                "--banner=classpath:config/test-banner.txt"});
        } finally {
            System.setOut(out);
        }

        assertEquals(9191, ServerConfig.getPort());
        assertEquals(java.util.List.of("health", "info"), ServerConfig.getMgmtEndpointsToAdd());
        assertEquals("from-second", AppConfig.getString("layer.key"));
        // Only the first = separates key from value, so a=b stays the value.
        assertEquals("a=b", AppConfig.getContextParamsOverride().get("some.key"));
        assertTrue(printed.toString().contains("TEST BANNER"));
    }

    @Test
    void legacyAdditionalLocationAliasIsRead() {
        // The legacy option name is accepted and is also copied into a system property of the same
        // name.
        CommandLineConfigHandler.parseCmdLineAndPrintBanner(new String[] {"--spring.config.additional-location=config/second.properties"});
        assertEquals("fileuser", AppConfig.getString("security.user.name"));
        assertEquals("config/second.properties", System.getProperty("spring.config.additional-location"));
    }
}
