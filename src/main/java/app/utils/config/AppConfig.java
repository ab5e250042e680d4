/*
 * Builds one process-wide configuration in layers: JVM system properties first, then environment
 * variables, then properties files, so a lookup returns the value from the first layer that has
 * the key. The file layer reads the additional file locations first and the default file after. It
 * then resolves ${NAME:#{default}} placeholders from the environment and generates security
 * credentials if none are set. The additional files are also kept on their own in a second
 * composite. The static file-location setters must be called before getInstance or reload, because
 * the constructor reads them only when the singleton is built.
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppConfig returns the union of the System.getProperties(), the System.getenv(), and the key-value pairs in the
 * additional and default properties files, in that order of precedence. Values in the System.getProperties()
 * override values in System.getenv(), which, in turn, override values in the properties files.
 */

public class AppConfig {

    /**
     * Joins multi-valued settings into one string; the command line handler uses it to store
     * several additional config locations as a single system property.
     */
    public static final String LIST_DELIMITER = ",";
    private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);
    /**
     * Built lazily by getInstance and discarded by reload; every static getter goes through it.
     */
    private static AppConfig instance = null;
   
    /**
     * Read last, so any additional file that has the same key shadows it;
     * clearDefaultConfigFileLocation sets it to null, and then it is skipped.
     */
    private static String defaultSourceFileLocation = "config/application.properties";
    /**
     * Kept newest-first by prioritizeAndAddFileLocations; null means no additional files, and
     * additionalConfigs then stays empty.
     */
    private static List<String> additionalFileLocations = new ArrayList<>();
    /**
     * Shared and mutable, and getContextParamsOverride returns it as it is; this class never
     * merges it into configs.
     */
    private static Properties contextParamsOverride = new Properties();

    private static String CLASSPATH_PREFIX = "classpath:";

    private static String SECURITY_USER_NAME_PROPERTY_NAME = "security.user.name";
    private static String SECURITY_USER_NAME_DEFAULT_VALUE = "user";
    private static String SECURITY_USER_PASSWORD_PROPERTY_NAME = "security.user.password";


    /**
     * Lookup chain of system properties, environment, then files, checked in the order they were
     * added.
     */
    private CompositeConfiguration configs;
    /**
     * Holds only the additional files, without the default file, placeholder resolution or
     * generated credentials.
     */
    private CompositeConfiguration additionalConfigs;

    private AppConfig() throws ConfigurationException {

        this.configs = new CompositeConfiguration();
        this.additionalConfigs = new CompositeConfiguration();

        SystemConfiguration sysConfigs = new SystemConfiguration();
        EnvironmentConfiguration envConfigs = new EnvironmentConfiguration();
        PropertiesConfiguration propsConfigs = new PropertiesConfiguration();

        // CompositeConfiguration returns the value from the first child that contains a key, so
        // adding system before environment before files sets the precedence.
        configs.addConfiguration(sysConfigs);
        configs.addConfiguration(envConfigs);

        if (null != additionalFileLocations) {
            PropertiesConfiguration addtionalPropsConfigs = new PropertiesConfiguration();
            additionalFileLocations.forEach(addtionalSourceFileLocation -> {
                // Each additional file is read into both configurations. Reading into an existing
                // PropertiesConfiguration adds values to duplicate keys, and getString returns the
                // first one, so files read earlier win. With the list [b, a], b overrides a, and
                // both override the default file read below.
                addConfigsFromFile(addtionalPropsConfigs, addtionalSourceFileLocation);
                addConfigsFromFile(propsConfigs, addtionalSourceFileLocation);
            });
            additionalConfigs.addConfiguration(addtionalPropsConfigs);
        }

        if (defaultSourceFileLocation != null) {
            addConfigsFromFile(propsConfigs, defaultSourceFileLocation);
        }

        // Runs after all files are read, so placeholders from every file are resolved. It also
        // runs before validation, so a placeholder used for the credentials is resolved before it
        // is checked.
        reloadValuesFromEnv(propsConfigs);

        // Only the file layer is checked; credentials set as system properties or environment
        // variables are not seen here, and generated ones are added at the lowest precedence.
        validateSecurityConfig(propsConfigs);

        // Added last, so files sit below system properties and environment variables.
        configs.addConfiguration(propsConfigs);
    }

    /**
     * Rewrites values in place. New values are collected in updProps and written after the loop,
     * so setProperty does not change the configuration while its keys are being iterated.
     */
    protected static void reloadValuesFromEnv(PropertiesConfiguration propsConfigs) {
        // resolve ${NAME:#{default}} placeholders from the environment
        Map<String, String> updProps = new HashMap<>();
        Iterator<String> keys = propsConfigs.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = propsConfigs.getString(key);
            if (value != null && value.contains("${") && value.contains("}")) {
                // Matches ${NAME} or ${NAME:#{default}}. Group 1 is the variable name, group 3 the
                // default, which is null when no default is given. For example "${PORT:#{8080}}"
                // with PORT unset becomes "8080", "${X:#{null}}" with X unset becomes an empty
                // string, and "${X}" with X unset is left as it is.
                final String regex = "\\$\\{([^:}]*)(\\:\\#\\{([^}]*)\\})?\\}";
                Matcher m = Pattern.compile(regex).matcher(value);
                while (m.find()) {
                    String envValue = m.group(3) == null ? m.group(0) : "null".equalsIgnoreCase(m.group(3)) ? "" : m.group(3);
                    // The replacement is the environment variable if it is set, otherwise the
                    // default computed above; String.replace swaps every occurrence of that exact
                    // placeholder text in the value.
                    value = value.replace(m.group(0), new EnvironmentConfiguration().getString(m.group(1), envValue));
                }
                updProps.put(key, value);
            }
        }
        for (Map.Entry<String, String> p : updProps.entrySet()) {
            propsConfigs.setProperty(p.getKey(), p.getValue());
        }
    }

    /**
     * Failures are logged, not thrown, so a missing or unreadable file is skipped and the rest of
     * the configuration still loads.
     */
    public static void addConfigsFromFile(PropertiesConfiguration propsConfigs, String sourceFileLocation) {
        try (InputStream resourceAsStream = getFileInputStream(sourceFileLocation)) {
            if (resourceAsStream != null) {
                try (InputStreamReader reader = new InputStreamReader(resourceAsStream)) {
                    propsConfigs.read(reader);
                }
            } else {
                LOG.error("Failed to load configuration file " + sourceFileLocation);
            }
        } catch (IOException | ConfigurationException e) {
            LOG.error("Failed to load configs from file " + sourceFileLocation, e);
        }

    }

    /**
     * Resolves a location in order. A classpath: prefix goes straight to the class loader;
     * otherwise an existing file on disk is used; otherwise the same path is tried as a classpath
     * resource. For example, classpath:/config/a.properties loads config/a.properties from the
     * class path. Any exception, such as an invalid path, yields null, which callers treat as not
     * found. The caller must close the returned stream.
     */
    public static InputStream getFileInputStream(String sourceFileLocation) {
        try {
            if (sourceFileLocation.startsWith(CLASSPATH_PREFIX)) {
                sourceFileLocation = sourceFileLocation.substring(CLASSPATH_PREFIX.length());
                sourceFileLocation = removeLeadingFileSeparator(sourceFileLocation);
                return AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation);
            } else {
                Path filePath = Path.of(sourceFileLocation);
                if (Files.exists(filePath)) {
                    return Files.newInputStream(filePath);
                } else {
                    sourceFileLocation = removeLeadingFileSeparator(sourceFileLocation);
                    return AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Class loader resource names take no leading slash, so /config/x becomes config/x.
     */
    private static String removeLeadingFileSeparator(String path) {
        if (path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * When either value is missing or empty, both are replaced: the name becomes user and the
     * password a random UUID, so each rebuild makes a new password.
     */
    private static void validateSecurityConfig(PropertiesConfiguration config) {

        String springSecurityUserNameValue = config.getString(SECURITY_USER_NAME_PROPERTY_NAME);
        String springSecurityUserPasswordValue = config.getString(SECURITY_USER_PASSWORD_PROPERTY_NAME);
        if (springSecurityUserNameValue == null || springSecurityUserNameValue.isEmpty() || springSecurityUserPasswordValue == null || springSecurityUserPasswordValue.isEmpty()) {
            LOG.warn("microservice security username and password are NOT available, generating");
            springSecurityUserNameValue = SECURITY_USER_NAME_DEFAULT_VALUE;
            springSecurityUserPasswordValue = UUID.randomUUID().toString();
            config.setProperty(SECURITY_USER_NAME_PROPERTY_NAME, springSecurityUserNameValue);
            config.setProperty(SECURITY_USER_PASSWORD_PROPERTY_NAME, springSecurityUserPasswordValue);

            LOG.warn(String.format("%n%nUsing generated security credentials %nusername: %s %npassword: %s%n%nThis generated password is for development use only. %nYour security configuration must be updated before running your application in production.%n", springSecurityUserNameValue, springSecurityUserPasswordValue));
        } else {
            LOG.info("microservice security username and password are available");
        }

    }

    public static void clearDefaultConfigFileLocation() {
        defaultSourceFileLocation = null;
    }

    /**
     * Replaces the whole list. With no locations the list becomes null, which makes the
     * constructor skip additional files.
     */
    public static void setAdditionalConfigFileLocation(String... fileLoactions) {
        if (fileLoactions == null || fileLoactions.length <= 0) {
            additionalFileLocations = null;
            return;
        }
        additionalFileLocations = new ArrayList<>();
        prioritizeAndAddFileLocations(fileLoactions);
    }

    /**
     * Appends to the existing list, creating it if it is null; a null or empty call changes
     * nothing.
     */
    public static void addAdditinalConfigFileLocation(String... fileLoactions) {
        if (fileLoactions == null || fileLoactions.length <= 0) {
            return;
        }
        if (null == additionalFileLocations) {
            additionalFileLocations = new ArrayList<>();
        }
        prioritizeAndAddFileLocations(fileLoactions);
    }

    /**
     * Each location is inserted at index 0, which reverses the order. Adding a then b yields [b,
     * a], so the last location given is read first and takes precedence.
     */
    private static void prioritizeAndAddFileLocations(String... fileLoactions) {
        for (String fileLocation: fileLoactions) {
            additionalFileLocations.add(0, fileLocation);
        }
    }

    /**
     * Properties is a Hashtable, so a null key or value throws NullPointerException; a repeated
     * key keeps the latest value.
     */
    public static void addContextParamProperty(Object key, Object value) {
        contextParamsOverride.remove(key);
        contextParamsOverride.put(key, value);
    }

    public static Properties getContextParamsOverride() {
        return contextParamsOverride;
    }

    /**
     * Singleton
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            try {
                // instance is assigned before getCfg is called below, so that call returns this
                // object instead of building another.
                instance = new AppConfig();

                // Points Log4j at the logging.config value, defaulting to config/log4j2.xml, and
                // reconfigures it so that file takes effect; ServerConfig is reloaded afterward so
                // it reads the new values.
                System.setProperty("log4j.configurationFile", getCfg().getString("logging.config", "config/log4j2.xml"));
                Configurator.reconfigure();
                Configurator.initialize(AppConfig.class.getClassLoader(), (Configuration) null)
                        .reconfigure();

                ServerConfig.reload();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }
        }
        return instance;
    }

    /**
     * Drops the singleton and builds a new one, picking up system properties, environment
     * variables and file locations changed since the last build.
     */
    public static void reload() {
        AppConfig.instance = null;
        getInstance();
    }

    public CompositeConfiguration getConfigs() {
        return configs;
    }

    public CompositeConfiguration getAdditionalConfigs() {
        return additionalConfigs;
    }

    public static CompositeConfiguration getCfg() {
        return getInstance().getConfigs();
    }

    public static CompositeConfiguration getAdditionalCfg() {
        return getInstance().getAdditionalConfigs();
    }

    /**
     * Conversion errors, such as a value of abc, are swallowed and give defaultValue; getBoolean
     * does the same.
     */
    public static int getInt(String name, int defaultValue) {

        int rc;

        try {
            rc = getCfg().getInt(name, defaultValue);
        } catch (Exception e) {
            rc = defaultValue;
        }

        return rc;
    }

    public static boolean getBoolean(String name, boolean defaultValue) {

        boolean rc;

        try {
            rc = getCfg().getBoolean(name, defaultValue);
        } catch (Exception e) {
            rc = defaultValue;
        }
        return rc;
    }

    public static String getString(String name) {
        return getCfg().getString(name);
    }

    public static String getString(String name, String defaultValue) {
        return getCfg().getString(name, defaultValue);
    }

    /**
     * A key that is present with an empty value, such as the empty string an unset ${X:#{null}}
     * placeholder gives, also yields defaultValue.
     */
    public static String getNonEmptyString(String name, String defaultValue) {

        String result = getCfg().getString(name, defaultValue);
        if (result.length() == 0) {
            result = defaultValue;
        }

        return result;
    }

}
