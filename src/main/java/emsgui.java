/*
 * Starts the client: it parses the command line into the static clargs map and loads the config,
 * falling back to a default Config if loading throws. It then asks an already running instance to
 * show its window, and exits if that instance answers. Next it settles the locale from flags, a
 * stored setting or a language selector dialog, and builds the Xlate translator. It then either
 * runs a console EMS that never returns or builds the GUI. commandline must run before anything
 * reads clargs, and fixup_xl uses config only once it is set.
 */
import de.priritor.CommandLine;
import de.priritor.CommandLineArg;
import de.priritor.LogFacilityStdOut;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsgui.EMSGUI;
import de.priritor.emsgui.LanguageSelector;
import de.priritor.emsgui.RemoteControl;

import java.util.Map;

public class emsgui
{
    /**
     * Boolean flags default to false, so their casts never yield null; the String and Integer
     * entries (configfile, lang, locale, log) are null when not given.
     */
    static Map clargs;
    static Xlate xl;
    static Config config;

    public static void main ( String argv [] )
    {
        commandline( argv );
	String configfile = (String)clargs.get( "configfile" );

        // Get the configuration:
        Exception error = null;
	try {
	    config = Config.readConfig( configfile );
	}
	catch ( Exception ee ) {
	    // The config failure is kept so the GUI can report it through barf once it exists.
	    error = ee;
            ee.printStackTrace();
	    config = new Config();
	}

        // Do we have an EMS-GUI already running?  If so we can use
        // that one:
        String reply =
            RemoteControl.sendCommand( config, "window show" );
        // An "OK" reply means another instance took the command, so this one exits with status 0.
        if ( "OK".equals( reply ))
            System.exit( 0 );

        // The selector is wanted only when no locale is stored yet.
        boolean language_selector = config.getString( "locale" ) == null;

        // Do we need a language selector?
        if (( (Boolean)clargs.get( "language" )).booleanValue())
            language_selector = true;

        // Did the user specify the locale manually?
        if ( clargs.get( "locale" ) != null ) {
            // Stores the locale and clears the stored "language" parameter before saving.
            config.setString( "locale", (String)clargs.get( "locale" ));
            config.setParam( "language", null );
            config.saveAndPublish();
            language_selector = false;
        }

        // Runs after the locale flag, so if both are given the --lang value is the one that stays
        // stored.
        if ( clargs.get( "lang" ) != null ) {
            config.setString( "locale", (String)clargs.get( "lang" ));
            config.saveAndPublish();
            language_selector = false;
        }

        // Show the language selector?
        if ( language_selector && ! ((Boolean)clargs.get( "nogui" )).booleanValue() ) {
            LanguageSelector wiz = new LanguageSelector();
            String lang = wiz.selectedLanguage();
            config.setString( "locale", lang );
            config.saveAndPublish();
            // Clearing xl makes the next fixup_xl build a translator for the newly chosen
            // language.
            xl = null;
        }
        fixup_xl();

	// Will we use the CONSOLE mode?
	if (( ((Boolean)clargs.get( "nogui" )).booleanValue()) ||
            ( ((Boolean)clargs.get( "version" )).booleanValue())) {

	    // The --version flag also takes the console path, because the version string comes from an
	    // initialised EMS.
	    EMS ems = new EMS( config, xl, null );
	    ems.init();

            // Did the user want just the version?
            if ( ((Boolean)clargs.get( "version" )).booleanValue()) {
                System.out.println( xl.get("Version") +
                                    " "+ems.getClientVersion());
                System.exit( 0 );
            }

            // Patch in a logger for stdout:
            ems.log.add( new LogFacilityStdOut( false ));

            // Configure the log:
            int level = config.debuglevel;
            // A --log value overrides config.debuglevel; for example, --log 3 sets the minimum
            // level to 3 whatever the config says.
            if ( clargs.get( "log" ) != null )
                level = ((Integer)clargs.get( "log" )).intValue();
            ems.log.setMinLevel( level );

            // Start the main EMS process:
            ems.start();

            // Sleep a lot:
            while ( true ) {
                // Keeps the main thread alive after ems.start(); interrupts are swallowed, so this
                // loop never ends.
                try {
                    Thread.sleep( 1000 );
                }
                catch ( InterruptedException ie ) {
                    // Ignore and keep sleeping.
                }
            }
        }
        else {

            EMSGUI gui = null;
            try {
                gui = new EMSGUI( config, xl, clargs );
            } catch ( Exception ee ) {
                error = ee;
            }

            // error holds either the config failure or a GUI constructor failure, and the
            // constructor failure replaces the config one.
            if ( error != null ) {
                if ( gui != null ) {
                    gui.barf( "startup", error );
                } else {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Parse the command line, set global <code>clargs</code> containing
     * the parsed arguments.
     */
    static void commandline ( String argv[] )
    {
        CommandLine cl;

	cl = new CommandLine( argv );

	cl.add( new CommandLineArg( "help", "help", 'h', Boolean.class,
                                    Boolean.valueOf( false )));
	cl.add( new CommandLineArg( "version", "version", 'v', Boolean.class,
                                    Boolean.valueOf( false )));
	cl.add( new CommandLineArg( "nogui", "nogui", 0, Boolean.class,
                                    Boolean.valueOf( false )));
	cl.add( new CommandLineArg( "start", "start", 's', Boolean.class,
                                    Boolean.valueOf( false )));
	cl.add( new CommandLineArg(
            "configfile", "configfile", 0, String.class ));

	cl.add( new CommandLineArg( "nowizard", "nowizard", 0,
                                    Boolean.class, Boolean.valueOf( false )));
	cl.add( new CommandLineArg( "notray", "notray", 0,
                                    Boolean.class, Boolean.valueOf( false )));
	cl.add( new CommandLineArg( "noappwizard", "noappwizard", 0,
                                    Boolean.class, Boolean.valueOf( false )));

	cl.add( new CommandLineArg( "dump", "dump", 0, String.class ));
	cl.add( new CommandLineArg( "shortdump", "shortdump", 0, String.class ));
	cl.add( new CommandLineArg( "lang", "lang", 0, String.class ));
	cl.add( new CommandLineArg( "locale", "locale", 0, String.class ));
	cl.add( new CommandLineArg( "log", "log", 'l', Integer.class ));
        cl.add( new CommandLineArg( "sesawe", "sesawe",
                                    0, Boolean.class, Boolean.valueOf( false )));
	cl.add( new CommandLineArg( "language", "language",
                                    0, Boolean.class, Boolean.valueOf( false )));

        // parse() returns true on a problem. Config is still null here, so the message uses the
        // JVM's user.language, and the exit status is 2.
        if ( cl.parse() == true ) {
            fixup_xl();
            System.out.println( xl.get( "CommandLineError", cl.getProblem() ));
	    System.exit( 2 );
        }
	clargs = cl.getArgs();

	// Asking for help prints the help text and exits with status 1.
	if ( ((Boolean)clargs.get("help")).booleanValue() == true )
	    { help(); System.exit( 1 ); }
    }

    /**
     * Builds the translator once and reuses it. The locale is chosen from the config "locale",
     * then the config "language", then the JVM user.language; a bare "en" becomes "en_US", while
     * "de" passes through unchanged.
     */
    private static void fixup_xl() {
        if ( xl != null )
            return;

        String loc = null;
        if ( config != null ) {
            loc = config.getString( "locale" );
            if ( loc == null )
                loc = config.getString( "language" );
        }
        if ( loc == null )
            loc = System.getProperties().getProperty( "user.language" );
        
        if ( "en".equals( loc ))
            loc = "en_US";
        
        // Made through getInstance, which also records it as Xlate.last (the log file chooser reads that).
        xl = Xlate.getInstance( loc );
    }

    static void help ()
    {
        fixup_xl();
        System.out.println( xl.get( "commandlinehelp" ));
    }

}
