/*
 * Parses the process arguments with Apache Commons CLI and turns them into configuration. Known
 * options become JVM system properties or additional file locations in AppConfig, and unknown
 * --key=value arguments become context parameter overrides. A subclassed parser first splits the
 * arguments: it passes only recognised options to the standard parser and keeps the rest in a list
 * that the method reads after parsing. Once everything is stored, AppConfig is rebuilt so the new
 * system properties take effect, and a banner file is printed. A help request prints usage and
 * exits the JVM before any of that.
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineConfigHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CommandLineConfigHandler.class);

    /**
     * Used as a long option name, so the help output shows this text as a --<key>=<value> entry.
     */
    private static final String CONTEXT_PARAM = "<key>=<value>";
    private static final String CONTEXT = "context";
    private static final String STAT_PORT = "stat.port";
    private static final String PID = "pid";
    private static final String CONFIG_ADDITIONAL_LOCATION = "config.additional-location";
    private static final String CBP_AGENT_CONFIG_LOCATION = "cbp.agent.config-location";
    private static final String SPRING_CONFIG_ADDITIONAL_LOCATION = "spring.config.additional-location";
    private static final String SERVER_PORT = "server.port";
    private static final String MANAGEMENT_ENDPOINTS_SECURED = "management.endpoints.secured";
    private static final String SECURITY_USER_NAME = "security.user.name";
    private static final String SECURITY_USER_PASSWORD = "security.user.password";
    private static final String MANAGEMENT_SERVER_BASE_PATH = "management.server.base-path";
    private static final String MANAGEMENT_ENDPOINTS_WEB_EXPOSURE_INCLUDE = "management.endpoints.web.exposure.include";
    private static final String LOGGING_CONFIG = "logging.config";
    private static final String BANNER = "banner";

    /**
     * Call this before anything reads the AppConfig values the arguments override, since the
     * rebuild at the end is what makes them visible. It exits the JVM on help and throws
     * RuntimeException on a parse error.
     */
    public static void parseCmdLineAndPrintBanner(String[] args) {
        // initialize potential command line options
        Option help = Option.builder("h").longOpt("help")
                .desc("print this message")
                .build();
        Option contextParam = Option.builder()
                .longOpt(CONTEXT_PARAM)
                .desc("To override a context parameter or a property")
                .build();
        Option context = Option.builder()
                .longOpt(CONTEXT)
                .desc("To set the context name")
                .hasArg()
                .build();
        Option statPort = Option.builder()
                .longOpt(STAT_PORT)
                .desc("To set statistic port number")
                .hasArg()
                .build();
        Option pid = Option.builder()
                .longOpt(PID)
                .desc("To force pid of the job")
                .hasArg()
                .build();
        // valueSeparator splits one argument into several values:
        // --config.additional-location=a.properties,b.properties yields a.properties and
        // b.properties.
        Option configAdditionalLoc = Option.builder()
                .longOpt(CONFIG_ADDITIONAL_LOCATION)
                .desc("To set the additional configuration files to read, separated by ','")
                .hasArgs()
                .valueSeparator(',')
                .build();
        Option cbpAgentConfigLoc = Option.builder()
                .longOpt(CBP_AGENT_CONFIG_LOCATION)
                .desc("File location of CBP agent config file, separated by ','")
                .hasArgs()
                .valueSeparator(',')
                .build();
        // Parsed like config.additional-location but left out of the help output.
        Option configAdditionalLocLegacy = Option.builder()
                .longOpt(SPRING_CONFIG_ADDITIONAL_LOCATION)
                .desc(String.format(
                        "Alias for %s. To set the additional configuration files to read, separated by ','",
                        CONFIG_ADDITIONAL_LOCATION))
                .hasArgs()
                .valueSeparator(',')
                .build();
        // hasArgs allows several values, but each handler below reads only the first through
        // getOptionValue.
        Option serverPort = Option.builder()
                .longOpt(SERVER_PORT)
                .desc("The port on which the server will listen")
                .hasArgs()
                .build();
        Option managementEndpointsSecured = Option.builder()
                .longOpt(MANAGEMENT_ENDPOINTS_SECURED)
                .desc("Disable security for the mannagement endpoints")
                .hasArgs()
                .build();
        Option securityUserName = Option.builder()
                .longOpt(SECURITY_USER_NAME)
                .desc("Security user name for management endpoints")
                .hasArgs()
                .build();
        Option securityUserPassword = Option.builder()
                .longOpt(SECURITY_USER_PASSWORD)
                .desc("Security user password for management endpoints")
                .hasArgs()
                .build();
        Option managementServerBasePath = Option.builder()
                .longOpt(MANAGEMENT_SERVER_BASE_PATH)
                .desc("Management server base path")
                .hasArgs()
                .build();
        Option managementEndpointsWebExposureInclude = Option.builder()
                .longOpt(MANAGEMENT_ENDPOINTS_WEB_EXPOSURE_INCLUDE)
                .desc("Management server base path")
                .hasArgs()
                .build();
        Option loggingConfig = Option.builder()
                .longOpt(LOGGING_CONFIG)
                .desc("Location of the logging configuration file")
                .hasArgs()
                .build();
        Option banner = Option.builder()
                .longOpt(BANNER)
                .desc("To set the location of the banner file")
                .hasArg()
                .build();
        // add all options to the help options only
        Options helpOptions = new Options(); // for help, no legacy aliases will show up
        helpOptions
                .addOption(help).addOption(contextParam)
                .addOption(context).addOption(statPort).addOption(pid)
                .addOption(configAdditionalLoc)
                .addOption(cbpAgentConfigLoc)
                .addOption(serverPort)
                .addOption(securityUserName)
                .addOption(securityUserPassword)
                .addOption(managementEndpointsSecured)
                .addOption(managementServerBasePath)
                .addOption(managementEndpointsWebExposureInclude)
                .addOption(loggingConfig)
                .addOption(banner);
        // parse options are the help options plus the legacy aliases
        Options allOptions = new Options();
        // Copies every help option, so the two sets stay in step and the legacy alias is the only
        // extra.
        for (Option op : helpOptions.getOptions()) {
            allOptions.addOption(op);
        }
        allOptions.addOption(configAdditionalLocLegacy);
        // Filled by the parser below during parse and read after it returns.
        List<String> extraArgs = new ArrayList<>();

        // if there are additional arguments, we don't want it to fail hard, we'll look at it later
        CommandLineParser parser = new DefaultParser() {
            @Override
            public CommandLine parse(Options options, String[] arguments) throws ParseException {

                // A null argument array gives an empty command line, so no option is applied.
                if (null == arguments) { return new CommandLine.Builder().build(); }

                List<String> knownArgs = new ArrayList<>();

                for (int i = 0; i < arguments.length; i++) {
                    String a = arguments[i];
                    // For name=value arguments, only the text before the first = is looked up.
                    // Options.hasOption ignores leading hyphens, so --server.port=8080 is kept
                    // while --my.key=1 goes to extraArgs.
                    if (a.contains("=")) {
                        String aName = a.split("=")[0];
                        if (options.hasOption(aName)) {
                            knownArgs.add(a);
                        } else {
                            extraArgs.add(a);
                        }
                    } else {
                        if (options.hasOption(a)) {
                            knownArgs.add(a);
                            // A separate value token is copied only for options that take one, so
                            // --context prod keeps both. The loop still visits prod on its own; it
                            // matches no option and lands in extraArgs, where the final loop
                            // ignores it because it has no =.
                            if ((i + 1 < arguments.length) && options.getOption(a).hasArg()) {
                                knownArgs.add(arguments[i + 1]);
                            }
                        } else {
                            extraArgs.add(a);
                        }
                    }
                }

                // The standard parser sees only recognised options, so unknown ones cannot make it
                // throw. It can still throw, for example when --context is the last argument and
                // has no value.
                return super.parse(options, knownArgs.toArray(new String[0]));
            }
        };
        HelpFormatter helper = new HelpFormatter();
        helper.setSyntaxPrefix("Usage: ");
        // Help lists options as --name=<arg>, and a width of 300 columns limits wrapping of the
        // long option names.
        helper.setLongOptSeparator("=");
        helper.setWidth(300);
        try {
            CommandLine cmd = parser.parse(allOptions, args);

            // options are stored as system properties, which take priority over env vars in AppConfig
            if (cmd.hasOption(help)) {
                // Prints helpOptions rather than allOptions, so the legacy alias stays hidden;
                // killJVM then ends the process, so nothing below runs.
                helper.printHelp(" ", helpOptions);
                // terminate the JVM instance when help is requested
                killJVM();
            }
            if (cmd.hasOption(configAdditionalLoc)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLoc);
                // Passed to AppConfig, which puts these ahead of earlier locations, and also
                // recorded as one comma-joined system property.
                AppConfig.addAdditinalConfigFileLocation(configFiles);
                System.setProperty(CONFIG_ADDITIONAL_LOCATION, String.join(AppConfig.LIST_DELIMITER, configFiles));
            }
            if (cmd.hasOption(cbpAgentConfigLoc)) {
                // Only the first comma-separated value is used, and it is stored under
                // cbp.agent.config rather than under the option name.
                String configFile = cmd.getOptionValue(cbpAgentConfigLoc);
                System.setProperty("cbp.agent.config", configFile);
            }
            if (cmd.hasOption(configAdditionalLocLegacy)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLocLegacy);
                AppConfig.addAdditinalConfigFileLocation(configFiles);
                System.setProperty(SPRING_CONFIG_ADDITIONAL_LOCATION, String.join(AppConfig.LIST_DELIMITER, configFiles));
            }
            if (cmd.hasOption(serverPort)) {
                System.setProperty(SERVER_PORT, cmd.getOptionValue(serverPort));
            }
            if (cmd.hasOption(securityUserName)) {
                System.setProperty(SECURITY_USER_NAME, cmd.getOptionValue(securityUserName));
            }
            if (cmd.hasOption(securityUserPassword)) {
                System.setProperty(SECURITY_USER_PASSWORD, cmd.getOptionValue(securityUserPassword));
            }
            if (cmd.hasOption(managementEndpointsSecured)) {
                System.setProperty(MANAGEMENT_ENDPOINTS_SECURED, cmd.getOptionValue(managementEndpointsSecured));
            }
            if (cmd.hasOption(managementServerBasePath)) {
                System.setProperty(MANAGEMENT_SERVER_BASE_PATH, cmd.getOptionValue(managementServerBasePath));
            }
            if (cmd.hasOption(managementEndpointsWebExposureInclude)) {
                System.setProperty(
                        MANAGEMENT_ENDPOINTS_WEB_EXPOSURE_INCLUDE,
                        cmd.getOptionValue(managementEndpointsWebExposureInclude));
            }
            if (cmd.hasOption(loggingConfig)) {
                System.setProperty(LOGGING_CONFIG, cmd.getOptionValue(loggingConfig));
            }
            if (cmd.hasOption(context)) {
                System.setProperty(CONTEXT, cmd.getOptionValue(context));
            }
            if (cmd.hasOption(contextParam)) {
                AppConfig.addContextParamProperty(cmd.getOptionValues(contextParam)[0], cmd.getOptionValues(contextParam)[1]);
            }
            if (cmd.hasOption(banner)) {
                // Stored as banner.location, which printBanner reads back after the reload.
                System.setProperty(BANNER + "." + "location", cmd.getOptionValue(banner));
            }
            if (cmd.hasOption(pid)) {
                System.setProperty(PID, cmd.getOptionValue(pid));
            }
            if (cmd.hasOption(statPort)) {
                // Stored as stat_port, with an underscore, not under the option name.
                System.setProperty("stat_port", cmd.getOptionValue(statPort));
            }

            // only handles context params/properties specified on cmd line in --<property_key_with_dots>=<value> format
            for (String arg: extraArgs) {
                // Only the --key=value form counts. For --a.b=x=y, the leading -- is removed and a
                // split limit of 2 gives the key a.b and the value x=y. Single-dash arguments and
                // arguments without = are ignored.
                if (arg.contains("=") && arg.startsWith("--")) {
                    arg = arg.replaceFirst("--", "");
                    String[] param = arg.split("=", 2);
                    AppConfig.addContextParamProperty(param[0], param[1]);
                }
            }

            // system properties were set above, so the configuration has to be rebuilt
            AppConfig.reload();

            // if help was not requested print a banner
            printBanner();
        } catch (ParseException e) {
            // A parse failure prints usage and then stops startup with an unchecked exception.
            helper.printHelp(" ", helpOptions);
            throw new RuntimeException(e); // can't proceed to running anything
        }
    }

    /**
     * A separate package-private method; calling it ends the process with status 0 right after
     * help is printed.
     */
    static void killJVM() {
        System.exit(0);
    }

    /**
     * The location comes from banner.location and falls back to config/banner.txt when that is
     * unset or empty; it is resolved like a configuration file, on disk or on the class path.
     */
    private static void printBanner() {
        String bannerFileLocation = AppConfig.getNonEmptyString(BANNER + "." + "location", "config/banner.txt");
        try (InputStream resourceAsStream = AppConfig.getFileInputStream(bannerFileLocation)) {
            if (resourceAsStream != null) {
                // The \A delimiter matches only at the start of input, so next returns the whole
                // file as one token; an empty file has no token and prints nothing.
                try (Scanner scanner = new Scanner(resourceAsStream).useDelimiter("\\A")) {
                    if (scanner.hasNext()) {
                        System.out.println(scanner.next());
                    }
                }
            } else {
                LOG.error("Failed to load banner file " + bannerFileLocation);
            }
        } catch (IOException e) {
            // Only the message is logged, and the error does not stop startup.
            LOG.error("Error while reading banner file {}", e.getMessage());
        }
    }
}
