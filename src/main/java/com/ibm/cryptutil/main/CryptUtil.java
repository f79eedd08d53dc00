/*
 * Command-line tool that stores or retrieves a database user's password through PasswordManager,
 * keyed by user plus sid, port and host. main configures log4j from the conf.dir directory. The
 * constructor then parses the arguments with commons-cli, lets -t, -h, -s and -c override the
 * DBPORT, DBHOST and DBSID environment defaults, and dispatches to exactly one of getPassword or
 * storePassword. A retrieved password goes to standard output with no trailing newline. Failures
 * are logged and end the process with a nonzero exit status.
 */
package com.ibm.cryptutil.main;

import com.watchmark.common.crypt.PasswordException;
import com.watchmark.common.crypt.PasswordManager;

import java.io.File;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class CryptUtil {

    private final static Logger _logger = Logger.getLogger ( CryptUtil.class );
    /**
     * Built once in the static block and shared by the parser and printUsage.
     */
    private static Options _options = new Options ();
    private CommandLine _commandLine;
    /**
     * log4j.xml is read from this directory.
     */
    private static final String CONF_DIR = System.getProperty ( "conf.dir" );
    private static final String DBUSER = "DBUSER";
    private static final String DBPASSWD = "DBPASSWD";
    private static final String DB_CONNECT = "DB_CONNECT";

    /**
     * These defaults come from the environment; -t, -h and -s replace port, host and sid in the
     * constructor. _dbUser is the default database user that the legacy keys resolve to.
     */
    private String _dbUser = System.getenv ( DBUSER );
    private String _user = null;
    private String _password = null;
    private String _port = System.getenv ( "DBPORT" );
    private String _host = System.getenv ( "DBHOST" );
    private String _sid = System.getenv ( "DBSID" );
    /**
     * Set by -c, or by getPassword when the DB_CONNECT key resolves to the default user.
     */
    private boolean _dbConnectFormat = false;
    private boolean _encrypted = false;

    static {
        // Grouping makes -p, -g and -e mutually exclusive, so giving two of them makes parse throw
        // a ParseException.
        OptionGroup group = new OptionGroup();

        Option putOption = new Option ( "p" , "put" , true , "store password.  No password removes\noptions: <dbuser> [password]");
        // Lets -p take the user plus an optional password; with only the user, _password stays
        // null and null is passed to putPassword.
        putOption.setArgs ( 2 );
        group.addOption ( putOption );

        Option getOption = new Option ( "g" , "get" , true , "retrieve password.  option: <dbuser>");
        group.addOption ( getOption );

        Option getEncryptedOption = new Option ( "e" , "encrypted" , true, "retrieve encrypted password.  option: <dbuser>");
        group.addOption ( getEncryptedOption );
        _options.addOptionGroup ( group );


        Option portOption = new Option ( "t" , "tnsport" , true , "tns port of the database.  default: <DBPORT>");
        _options.addOption ( portOption );

        Option hostOption = new Option ( "h" , "host" , true , "database host name.  default: <DBHOST>");
        _options.addOption ( hostOption );

        Option sidOption = new Option ( "s" , "sid" , true , "database sid.  default: <DBSID>");
        _options.addOption ( sidOption );

        Option dbConnectOption = new Option ( "c" , "c" , false , "retrieve password in format: user/password@sid");
        _options.addOption ( dbConnectOption );
    }

    CryptUtil ( String[] args ) throws PasswordException {

        //
        // parse the command line arguments
        //
        CommandLineParser parser = new BasicParser();

        try {
            // With true, parsing stops at the first token that is not a known option instead of
            // failing on it.
            _commandLine = parser.parse ( _options , args , true );
        }
        catch ( ParseException pe ) {
            _logger.error ( pe.getMessage() );
            printUsage();
            // Exit status 1 means a parse error; 2 means the action option is missing or has the
            // wrong number of values.
            System.exit ( 1 );
        }

        // Host, port, sid and format are settled before the action runs, because getPassword and
        // storePassword read these fields.
        if ( _commandLine.hasOption ( "t" ) ) {
            _port = _commandLine.getOptionValue ( "t" );
        }
        if ( _commandLine.hasOption ( "h" ) ) {
            _host = _commandLine.getOptionValue ( "h" );
        }
        if ( _commandLine.hasOption ( "s" ) ) {
            _sid = _commandLine.getOptionValue ( "s" );
        }
        if ( _commandLine.hasOption ( "c" ) ) {
            _dbConnectFormat = true;
        }

        if ( _commandLine.hasOption ( "g" ) ) {
            _user = _commandLine.getOptionValue ( "g" );
            getPassword();
        }
        else if ( _commandLine.hasOption ( "p" ) ) {
            String[] values = _commandLine.getOptionValues ( "p" );
            switch ( values.length ) {
                // Falls through on purpose: "-p scott tiger" sets password tiger and then user
                // scott in case 1, while "-p scott" sets only the user.
                case 2: _password = values[1];
                case 1: _user = values[0];
                    break;
                default:
                    _logger.error ( "-p requires <dbuser> and optional password" );
                    printUsage();
                    System.exit ( 2 );
                    break;
            }
            storePassword();
        }
        else if ( _commandLine.hasOption ( "e" ) ) {
            _user = _commandLine.getOptionValue ( "e" );
            _encrypted = true;
            getPassword();
        }
        else {
            _logger.error ( "Option -g, -e, or -p must be specified" );
            printUsage();
            System.exit ( 2 );
        }
    }

    private static void printUsage() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp ( "crypt_util.ksh" , _options );
    }

    private static void initializeLog4j() {

        DOMConfigurator.configure ( new StringBuffer ( CONF_DIR ).append ( File.separatorChar ).append ( "log4j.xml" ).toString() );
        // throws NoSuchElementException when log4j.xml gives the root logger no appender
        Logger.getRootLogger().getAllAppenders().nextElement();
    }

    /**
     * For the legacy keys DBUSER, DBPASSWD and DB_CONNECT, it first looks up the environment's
     * default user at the current sid, port and host. If that is blank, it falls back to the plain
     * value stored under the key itself. Any other user gets the same two-step lookup under its
     * own name. If the result is still blank, an IllegalStateException is thrown, which main logs
     * before exiting with 1.
     */
    private void getPassword() throws PasswordException {

        String password = null;

        if ( DBUSER.equals ( _user ) || DBPASSWD.equals ( _user ) || DB_CONNECT.equals ( _user ) ) {
            password = PasswordManager.getPassword ( _dbUser , _sid, _port, _host, _encrypted );
            if ( StringUtils.isNotBlank ( password ) ) {
                // the default database user was found; DB_CONNECT asks for the user/password@sid format
                _dbConnectFormat = DB_CONNECT.equals ( _user );
                // Makes the connect string show the real account; for example, key DB_CONNECT with
                // DBUSER=scott and sid ORCL prints scott/secret@ORCL.
                _user = _dbUser;
            }
            else {
                password = PasswordManager.getValue ( _user ,_encrypted );
            }
        }
        else {
            password = PasswordManager.getPassword ( _user , _sid, _port, _host, _encrypted );
            if ( StringUtils.isBlank ( password ) ) {
                password = PasswordManager.getValue ( _user ,_encrypted );
            }
        }

        if ( StringUtils.isBlank ( password ) ) {
            throw new IllegalStateException ( "Password not found" );
        }

        if ( _dbConnectFormat ) {
            // Uses print, not println, so a shell capturing the output gets exactly the value.
            System.out.print ( _user + "/" + password + "@" + _sid );
        }
        else {
            System.out.print ( password );
        }
    }

    /**
     * Writes the database-specific entry for the user, then clears older plain entries that the
     * same credentials used to occupy.
     */
    private void storePassword() throws PasswordException {

        //
        // the legacy database keys can no longer be stored
        //
        if ( DB_CONNECT.equals ( _user ) ||
             DBUSER.equals ( _user ) ||
             DBPASSWD.equals ( _user ) )
        {
            throw new IllegalArgumentException ( "The key " + _user + " is no longer supported for storing passwords" );
        }

        //
        // store the password of the user for the given database
        //
        PasswordManager.putPassword ( _user , _sid, _port, _host, _password );

        // Only when user, sid, port and host all match the environment defaults (ignoring case)
        // are the legacy keys overwritten with null.
        if ( _user.equalsIgnoreCase ( _dbUser ) &&
             _sid.equalsIgnoreCase ( System.getenv ( "DBSID" ) ) &&
             _port.equalsIgnoreCase ( System.getenv ( "DBPORT" ) ) &&
             _host.equalsIgnoreCase ( System.getenv ( "DBHOST" ) ) )
        {
            // delete old database connection information
            PasswordManager.putValue ( DB_CONNECT , null );
            PasswordManager.putValue ( DBUSER , null );
            PasswordManager.putValue ( "DEFAULT_DBCONNECT" , null );
            PasswordManager.putValue ( DBPASSWD , null );
        }

        // A non-blank plain value stored under the user's own name is also overwritten with null
        // once the database-specific entry exists.
        if ( StringUtils.isNotBlank ( PasswordManager.getValue ( _user , false ) ) ) {
            PasswordManager.putValue ( _user , null );
        }
    }


    public static void main ( String[] args ) {
        int result = 0;
        initializeLog4j();

        try {
            // The constructor does all the work; the instance itself is not kept.
            new CryptUtil ( args );
        }
        catch ( NullPointerException npe ) {
            // A NullPointerException is logged with its stack trace, while other exceptions are
            // logged by message only.
            _logger.error ( "NullPointerException" , npe );
            result = 1;

        }
        catch ( Exception e ) {
            _logger.error ( e.getMessage() );
            result = 1;
        }

        // Exits with 0 on success and 1 when any exception reached main.
        System.exit ( result );
    }
}

// end of class CryptUtil
