package uk.co.weltevik.minerva.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Configuration class to handle parsing of command line arguments and holds paths to various directories
 */
public class Config {
    /**
     * File separator for current system (i.e. '\\' on Windows or '/' on Posix).
     */
    public static final String FS = System.getProperty("file.separator");
    /**
     * Captured once at class load, so later changes to the JVM default zone are not seen by
     * logging or getCurrentTimeFormatted.
     */
    public static final ZoneId TIMEZONE = ZoneId.systemDefault();
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
    public static final DateTimeFormatter DATE_TIME_DETAILED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

    /**
     * Environment variable / property key enum values.
     */
    public enum ENV {
        /**
         * Propagation thread count. Resolved as {@code WELTEVIK_ENGINE_THREADS}
         * environment variable with {@code com.valsafen.core.propagationThreads}
         * as fallback property key.
         */
        WELTEVIK_ENGINE_THREADS("com.valsafen.core.propagationThreads"),

        /**
         * Whether expression sandboxing is enabled.
         * Resolved against {@code com.valsafen.core.sandboxExpressions}.
         */
        WELTEVIK_ENGINE_SANDBOX_EXPRESSIONS("com.valsafen.core.sandboxExpressions"),

        /**
         * Resolved against {@code com.valsafen.core.jtPreflight}.
         */
        WELTEVIK_ENGINE_JT_PREFLIGHT("com.valsafen.core.jtPreflight"),

        /**
         * Resolved against {@code com.valsafen.core.nptPreflight}.
         */
        WELTEVIK_ENGINE_NPT_PREFLIGHT("com.valsafen.core.nptPreflight"),

        /**
         * Resolved against {@code com.valsafen.core.compoundSum}.
         */
        WELTEVIK_ENGINE_COMPOUND_SUM("com.valsafen.core.compoundSum"),

        /**
         * Resolved against {@code com.valsafen.core.ddAffineBounds}.
         */
        WELTEVIK_ENGINE_DD_AFFINE_BOUNDS("com.valsafen.core.ddAffineBounds"),

        /**
         * Resolved against {@code com.valsafen.core.ddSingularityFactor}.
         */
        WELTEVIK_ENGINE_DD_SINGULARITY_FACTOR("com.valsafen.core.ddSingularityFactor"),

        /**
         * Resolved against {@code com.valsafen.core.ddParentConstraintVeto}.
         */
        WELTEVIK_ENGINE_DD_PARENT_CONSTRAINT_VETO("com.valsafen.core.ddParentConstraintVeto"),

        /**
         * Per-instance lease override. Resolved against
         * {@code com.valsafen.core.leasePerInstance}. Truthy values are
         * {@code true} / {@code 1} / {@code yes}, case-insensitive.
         */
        WELTEVIK_LEASE_PER_INSTANCE("com.valsafen.core.leasePerInstance");

        /**
         * String of a corresponding property key
         */
        private final String propertyKey;

        /**
         * Constructor setting propertyKey from {@code propertyKey} parameter
         *
         * @param propertyKey propertyKey's desired value
         */
        ENV(String propertyKey) {
            this.propertyKey = propertyKey;
        }

        /**
         * Property key getter
         *
         * @return property key string
         */
        public String getPropertyKey() {
            return this.propertyKey;
        }

    }

    /**
     * Gets a setting value from an environment variable or a Minerva property
     *
     * @param env env variable with the same name as its toString takes priority
     * @return setting value or null
     */
    public static String getSetting(ENV env) {
        // The enum constant's name doubles as the environment variable name, so renaming a
        // constant changes which variable is read.
        return getSetting(env.toString(), env.getPropertyKey());
    }

    /**
     * Gets a setting value from an environment variable or a Minerva property
     * Environment variable takes priority over the property
     *
     * @param environmentVariable takes priority, if it's set and not blank
     * @param propertyKey         check the property only if variable is not set or is blank
     * @return setting value or null
     */
    public static String getSetting(String environmentVariable, String propertyKey) {
        // first check the environment variable
        String value = System.getenv(environmentVariable);
        // A set but blank variable counts as unset and falls through to the property; the returned
        // value is always trimmed.
        if ((value != null && !value.trim().isEmpty())) {
            return value.trim();
        }
        // then check the property
        value = MinervaProperties.getProperty(propertyKey);
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        // Null means neither source gave a non-blank value; callers must handle it or use a
        // defaulted overload.
        return null;
    }

    /**
     * Call {@link #getSetting(java.lang.String, java.lang.String)},
     * but return the default value if a result is null
     *
     * @param environmentVariable takes priority, if it's set and not blank
     * @param propertyKey         check the property only if variable is not set or is blank
     * @param defaultValue        what to return if the result is null
     * @return setting value or the default value
     */
    public static String getSetting(String environmentVariable, String propertyKey, String defaultValue) {
        String value = getSetting(environmentVariable, propertyKey);
        // An empty or whitespace-only setting is already reported as null, so it also yields the
        // default here.
        return value == null ? defaultValue : value;
    }

    /**
     * Returns {@code getSetting(env)}, but returns the default value if a result is null
     * See also {@link #getSetting(java.lang.String, java.lang.String)}
     *
     * @param env          environment variable used as the lookup key
     * @param defaultValue what to return if the result is null
     * @return setting value or the default value
     */
    public static String getSetting(ENV env, String defaultValue) {
        String value = getSetting(env);
        return value == null ? defaultValue : value;
    }

    /**
     * App-wide random generator
     */
    private static final Random random = new Random(Instant.now().getEpochSecond() + (long) (Math.random() * 100_000));

    // --------------------------------------------------
    // Path to directories
    // --------------------------------------------------
    /**
     * String of the system temp directory
     */
    private static String directoryTempSystem;
    /**
     * String of the current working directory (set on startup)
     */
    private static String directoryWorking;
    /**
     * String of the Weltevik temp directory (based on writability)
     */
    private static String directoryTempValsaFen;
    /**
     * String of the Weltevik home directory
     */
    private static String directoryHomeValsaFen;
    /**
     * String of the ValsaFen product directory (containing product.json)
     */
    private static String directoryValsaFenProduct;
    /**
     * String of the ValsaFen native libs dir
     */
    private static String directoryNativeLibs;
    /**
     * String of the path to minerva.properties (including file name)
     */
    private static String filepathMinervaProperties;

    /**
     * Default CLI parser
     */
    private static final CommandLineParser PARSER = new RelaxedCliParser();

    /**
     * CommandLine instance
     */
    private static CommandLine cmd;

    /**
     * Static instance of the CLI options
     */
    private static final Options OPTIONS = new Options();
    static {
        // directoryProduct
        OPTIONS.addOption(Option.builder()
                .longOpt("directoryProduct")
                .hasArg()
                .argName("path")
                .desc("override directory containing product.json [default: ./lib]")
                .build());
        // directoryNativeLibs
        OPTIONS.addOption(Option.builder()
                .longOpt("directoryNativeLibs")
                .hasArg()
                .argName("path")
                .desc("override directory containing native libs [default: ./lib]")
                .build());

        // fileProperties
        OPTIONS.addOption(Option.builder()
                .longOpt("fileProperties")
                .hasArg()
                .argName("path")
                .desc("override full path to minerva.properties file [default: user.home/weltevik.ai modeller/minerva.properties]")
                .build());
        
        // directoryHome
        OPTIONS.addOption(Option.builder()
                .longOpt("directoryHome")
                .hasArg()
                .argName("path")
                .desc("override full path to weltevik.ai modeller home directory [default: user.home/weltevik.ai modeller]")
                .build());
        
        // directoryWorking
        OPTIONS.addOption(Option.builder()
                .longOpt("directoryWorking")
                .hasArg()
                .argName("path")
                .desc("override full path to working directory [default: \"\"]")
                .build());

        // P
        OPTIONS.addOption(Option.builder("P")
                .hasArgs()
                .argName("property=value")
                .valueSeparator('=')
                .desc("permanently sets a property value in minerva.properties")
                .build());

        // Defaults are computed at class load, so every getter returns a usable path even if init
        // is never called.
        initDefaults();
    }

    /**
     * Initializes Weltevik-related paths to their defaults.
     * Overrides from CLI arguments are applied by {@link #init(java.lang.String[])}.
     */
    public static void initDefaults() {
        // set the system temp directory
        setDirectoryTempSystem(System.getProperty("java.io.tmpdir"));
        // set the working directory
        setDirectoryWorking((new File("").getAbsoluteFile().toPath().toString() + FS).replaceAll("//$", "/"));
        // set the home directory (needed as the temp directory fallback)
        setDirectoryHomeValsaFen((new File(System.getProperty("user.home") + FS + "weltevik.ai modeller").getAbsoluteFile().toPath().toString() + FS));
        // set the Weltevik temp directory
        setDirectoryTempValsaFen(findUsableTempPath());
        // set file path: minerva.properties in the Weltevik Home directory
        setFilepathMinervaProperties(new File(getDirectoryHomeValsaFen() + FS + MinervaProperties.DEFAULT_FILENAME).getAbsoluteFile().toPath().toString());
        // set the product directory
        setDirectoryValsaFenProduct((new File(getDirectoryWorking() + FS + "lib").getAbsoluteFile().toPath().toString() + FS));
        // set the native libs directory
        setDirectoryNativeLibs(new File(getDirectoryValsaFenProduct()).getAbsoluteFile().toPath().toString() + FS);
    }

    /**
     * Initialize Weltevik paths based on CLI arguments
     *
     * @param args CLI arguments
     */
    public static void init(String[] args) {
        // With no arguments the defaults from initDefaults stay in place.
        if (args == null || args.length == 0) {
            return;
        }

        // On a parse error no override is applied at all, including the valid ones; the error is
        // only printed in debug mode.
        try {
            // parse the args
            cmd = PARSER.parse(OPTIONS, args, false);
        } catch (ParseException ex) {
            Logger.printThrowableIfDebug(ex);
            return;
        }

        // custom directory for the product.json
        if (cmd.hasOption("directoryProduct")) {
            // Overriding the product directory does not move the native libs directory, which
            // keeps its default unless directoryNativeLibs is also given.
            setDirectoryValsaFenProduct(
                    (new File(cmd.getOptionValue("directoryProduct")).getAbsoluteFile().toPath().toString() + FS));
        }

        // custom directory for home settings
        if (cmd.hasOption("directoryHome")) {
            // Changing home here does not recompute the temp directory or the minerva.properties
            // path, which were derived from the default home in initDefaults.
            setDirectoryHomeValsaFen((new File(cmd.getOptionValue("directoryHome")).getAbsoluteFile().toPath().toString() + FS));
        }
        // custom directory as working directory
        if (cmd.hasOption("directoryWorking")) {
            // The product and native libs defaults were derived from the old working directory and
            // are not recomputed.
            setDirectoryWorking((new File(cmd.getOptionValue("directoryWorking")).getAbsoluteFile().toPath().toString() + FS));
        }
        // custom location of minerva.properties file
        if (cmd.hasOption("fileProperties")) {
            setFilepathMinervaProperties(new File(cmd.getOptionValue("fileProperties")).getAbsoluteFile().toPath().toString());
        }
        // custom directory for native libs
        if (cmd.hasOption("directoryNativeLibs")) {
            setDirectoryNativeLibs(
                    (new File(cmd.getOptionValue("directoryNativeLibs")).getAbsoluteFile().toPath().toString() + FS));
        }
        
        // Each -Pkey=value pair is written through to minerva.properties, so its effect lasts
        // beyond this run.
        if (cmd.hasOption("P")) {
            cmd.getOptionProperties("P").entrySet().forEach(entry -> {
                MinervaProperties.setProperty(entry.getKey().toString(), entry.getValue().toString());
            });
            try {
                MinervaProperties.storeProperties();
            } catch (IOException ex) {
                Logger.printThrowableIfDebug(ex);
            }
        }
    }

    // --------------------------------------------------
    // Getters and helpers
    // --------------------------------------------------
    /**
     * Gets a current time String formatted as dd/MM/yyyy hh:mm:ss.SSS
     *
     * @return as String
     */
    public static String getCurrentTimeFormatted() {
        // Uses a 12-hour clock (hh) with no AM/PM marker, so 13:05 and 01:05 print the same.
        return ZonedDateTime.now(TIMEZONE).format(DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss.SSS"));
    }

    /**
     * Gets the working directory.
     *
     * @return path as String
     */
    public static String getDirectoryWorking() {
        return directoryWorking;
    }

    /**
     * Gets directory of the java temp folder.
     *
     * @return path as String
     */
    public static String getDirectoryTempSystem() {
        return directoryTempSystem;
    }

    /**
     * Gets the ValsaFen temp directory.
     *
     * @return path as String
     */
    public static String getDirectoryTempValsaFen() {
        return directoryTempValsaFen;
    }

    /**
     * ValsaFen temp directory setter.
     *
     * @param directoryTempValsaFen absolute path to the temp directory
     */
    public static void setDirectoryTempValsaFen(String directoryTempValsaFen) {
        Config.directoryTempValsaFen = fixDoubleSlash(directoryTempValsaFen);
    }

    /**
     * System temp directory setter.
     *
     * @param directoryTempSystem absolute path to the temp directory
     */
    private static void setDirectoryTempSystem(String directoryTempSystem) {
        Config.directoryTempSystem = fixDoubleSlash(directoryTempSystem);
    }

    /**
     * Working directory setter.
     *
     * @param directoryWorking absolute path to the directory
     */
    private static void setDirectoryWorking(String directoryWorking) {
        Config.directoryWorking = fixDoubleSlash(directoryWorking);
    }

    /**
     * User home Weltevik directory setter.
     *
     * @param directoryHomeValsaFen absolute path to the home directory
     */
    private static void setDirectoryHomeValsaFen(String directoryHomeValsaFen) {
        Config.directoryHomeValsaFen = fixDoubleSlash(directoryHomeValsaFen);
    }

    /**
     * Minerva properties filepath setter.
     *
     * @param filepathMinervaProperties absolute path + filename to the minerva.properties
     * file
     */
    private static void setFilepathMinervaProperties(String filepathMinervaProperties) {
        Config.filepathMinervaProperties = fixDoubleSlash(filepathMinervaProperties);
    }

    /**
     * Get full absolute path + filename to the minerva.properties
     * file.
     *
     * @return path to the minerva.properties file
     */
    public static String getFilepathMinervaProperties() {
        return filepathMinervaProperties;
    }

    /**
     * Get home Weltevik directory
     *
     * @return path to Weltevik directory in the User Home folder
     */
    public static String getDirectoryHomeValsaFen() {
        return directoryHomeValsaFen;
    }

    /**
     * Finds a writable temp directory
     *
     * @return path of a writeable temp folder, or empty string if none found
     */
    private static String findUsableTempPath() {
        // on all systems, try the default temp directory
        String temp_candidate1 = (new File(getDirectoryTempSystem() + FS + "weltevik.ai modeller").getAbsoluteFile().toPath().toString() + FS);
        // temp 2 is a fallback to the Weltevik home directory
        String temp_candidate2 = (getDirectoryHomeValsaFen());

        // return the first one which is writable either because it exists or while we're at it, try to create it
        if (new File(temp_candidate1).mkdirs() || Files.isWritable(Paths.get(temp_candidate1))) {
            // mkdirs returns false when the directory already exists, so the writability check is
            // what accepts an existing directory.
            return temp_candidate1;
        } else if (new File(temp_candidate2).mkdirs() || Files.isWritable(Paths.get(temp_candidate2))) {
            return (temp_candidate2);
        } else {
            // if both fail, return empty string
            System.err.println("Error: no access to temporary directories `" + temp_candidate1 + "` or `" + temp_candidate2 + "`; using empty path instead");
            // An empty result makes temp files resolve relative to the process working directory.
            return "";
        }
    }

    public static Random getRandom() {
        return random;
    }

    public static String getDirectoryValsaFenProduct() {
        return directoryValsaFenProduct;
    }

    private static void setDirectoryValsaFenProduct(String directoryValsaFenProduct) {
        Config.directoryValsaFenProduct = fixDoubleSlash(directoryValsaFenProduct);
    }

    public static String getDirectoryNativeLibs() {
        return directoryNativeLibs;
    }

    private static void setDirectoryNativeLibs(String directoryNativeLibs) {
        Config.directoryNativeLibs = fixDoubleSlash(directoryNativeLibs);
    }

    private static String fixDoubleSlash(String path) {
        // Only a trailing doubled slash is collapsed, e.g. "/tmp//" becomes "/tmp/"; doubled
        // slashes elsewhere and backslashes are left as is.
        return path.replaceAll("//$", "/");
    }

    /**
     * Resolved propagation thread count for the engine.
     * Reads {@code WELTEVIK_ENGINE_THREADS} (env var) / {@code com.valsafen.core.propagationThreads} (property).
     * Falls back to {@link Concurrency#getDefaultThreadCount()} if unset or not a positive integer.
     *
     * @return positive thread count
     */
    public static int getPropagationThreads() {
        Integer threads = parsePositive(getSetting(ENV.WELTEVIK_ENGINE_THREADS));
        // Zero, negative or unparsable values fall back to the default count rather than failing.
        return threads != null ? threads : Concurrency.getDefaultThreadCount();
    }

    private static Integer parsePositive(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            // For example "8" gives 8, while "0", "-2" or "abc" give null.
            return parsed >= 1 ? parsed : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Whether expression sandboxing is enabled.
     * Reads {@link ENV#WELTEVIK_ENGINE_SANDBOX_EXPRESSIONS}. Default {@code false}.
     *
     * <p>Accepted truthy values (case-insensitive): {@code true}, {@code 1},
     * {@code enforce}. Anything else (including unset, empty, {@code false},
     * {@code 0}, {@code off}) → {@code false}.
     */
    public static boolean isSandboxExpressions() {
        String value = getSetting(ENV.WELTEVIK_ENGINE_SANDBOX_EXPRESSIONS);
        if (value == null) {
            return false;
        }
        // The value arrives already trimmed, so " TRUE " counts as true; "yes" does not count
        // here, unlike isLeasePerInstance.
        return value.equalsIgnoreCase("true")
                || value.equals("1")
                || value.equalsIgnoreCase("enforce");
    }

    /**
     * Per-instance lease override. Reads {@link ENV#WELTEVIK_LEASE_PER_INSTANCE}.
     * Truthy values (case-insensitive {@code true} / {@code 1} / {@code yes});
     * default ({@code false} / unset) is {@code false}.
     */
    public static boolean isLeasePerInstance() {
        String value = getSetting(ENV.WELTEVIK_LEASE_PER_INSTANCE);
        if (value == null) {
            return false;
        }
        // "enforce" is not accepted here, unlike isSandboxExpressions.
        return value.equalsIgnoreCase("true")
                || value.equals("1")
                || value.equalsIgnoreCase("yes");
    }

    /**
     * Gets {@link #OPTIONS} static instance for CLI help output.
     *
     * @return CLI options
     */
    public static Options getOptions() {
        return OPTIONS;
    }

    /**
     * Main for command-line testing.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        // The null element exercises init's handling of a null argument inside the array.
        init(new String[]{"-Pa", null});
    }
}
