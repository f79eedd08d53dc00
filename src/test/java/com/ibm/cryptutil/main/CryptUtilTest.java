/*
 * Drives crypt_util.ksh as a child process against a fresh conf folder per test, checking its
 * stdout, stderr, exit code and the store file it leaves. Some tests also call PasswordManager in
 * this JVM to seed or inspect entries. setUp points conf.dir at the same folder the script gets as
 * CONF_DIR, so both share one store and key file. _exit, _out and _err hold only the last run's
 * results, so each assertion must follow the run it checks.
 */
package com.ibm.cryptutil.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.watchmark.common.crypt.PasswordManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//
// Runs bin/crypt_util.ksh as its users do, with DBUSER=app DBSID=DB1 DBPORT=1521 DBHOST=dbhost
// and CONF_DIR pointing at a temporary folder that holds a copy of conf/log4j.xml.
//
public class CryptUtilTest {

    /**
     * A new folder for each test, so no store or key file carries over between tests.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    private Path _conf;
    private int _exit;
    private String _out;
    private String _err;

    @Before
    public void setUp() throws Exception {
        _conf = _folder.getRoot().toPath();
        // Both this copy and the script path below are relative, so tests must run from the
        // project root.
        Files.copy ( Paths.get ( "conf" , "log4j.xml" ) , _conf.resolve ( "log4j.xml" ) );
        // Same folder as CONF_DIR below, so direct PasswordManager calls and the script read and
        // write one store.
        System.setProperty ( "conf.dir" , _conf.toString() );
    }

    private String run ( String... args ) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File ( "bin/crypt_util.ksh" ).getAbsolutePath();
        System.arraycopy ( args , 0 , command , 1 , args.length );
        ProcessBuilder builder = new ProcessBuilder ( command );
        // Fixed defaults for every run; the tests override sid and port with -s and -t.
        builder.environment().put ( "CONF_DIR" , _conf.toString() );
        builder.environment().put ( "DBUSER" , "app" );
        builder.environment().put ( "DBSID" , "DB1" );
        builder.environment().put ( "DBPORT" , "1521" );
        builder.environment().put ( "DBHOST" , "dbhost" );
        Process process = builder.start();
        // Output is kept untrimmed, so the equality checks below expect values printed with no
        // trailing newline.
        _out = new String ( process.getInputStream().readAllBytes() , StandardCharsets.UTF_8 );
        _err = new String ( process.getErrorStream().readAllBytes() , StandardCharsets.UTF_8 );
        // _exit is set only after both streams are read to the end.
        _exit = process.waitFor();
        return _out;
    }

    private String store() throws Exception {
        return new String ( Files.readAllBytes ( _conf.resolve ( "passwords.properties" ) ) , StandardCharsets.UTF_8 );
    }

    @Test
    public void storesRetrievesAndPrintsConnectString() throws Exception {
        run ( "-p" , "app" , "secret1" );
        assertEquals ( 0 , _exit );
        // The plain password must not appear anywhere in the file.
        assertFalse ( store().contains ( "secret1" ) );
        assertEquals ( "secret1" , run ( "-g" , "app" ) );
        String encrypted = run ( "-e" , "app" );
        // The -e output must be Base64 and appear in the file; because Properties.store writes '='
        // as "\=", the padding is escaped before searching.
        assertTrue ( encrypted.matches ( "[A-Za-z0-9+/]+=*" ) && store().contains ( encrypted.replace ( "=" , "\\=" ) ) );
        // -c prints user/password@sid; with -e the password part is the stored Base64 text.
        assertEquals ( "app/secret1@DB1" , run ( "-c" , "-g" , "app" ) );
        assertEquals ( "app/" + encrypted + "@DB1" , run ( "-c" , "-e" , "app" ) );
        // kept per sid: nothing for DB2, logged to stderr alone
        assertEquals ( "" , run ( "-g" , "app" , "-s" , "DB2" ) );
        assertEquals ( 1 , _exit );
        assertTrue ( _err.contains ( "Password not found" ) );
    }

    @Test
    public void storeWithNoPasswordRemoves() throws Exception {
        run ( "-p" , "app" , "secret1" );
        // -p with no password removes the entry, so the next -g misses and exits 1.
        run ( "-p" , "app" );
        assertEquals ( 0 , _exit );
        run ( "-g" , "app" );
        assertEquals ( 1 , _exit );
    }

    @Test
    public void bareUserNameIsFallbackAndRemovedOnStore() throws Exception {
        // Seeded directly under the bare user name, which -g app then returns.
        PasswordManager.putValue ( "app" , "bare" );
        assertEquals ( "bare" , run ( "-g" , "app" ) );
        // Storing under DB2 still removes the bare entry, even though the sid is not the default.
        run ( "-p" , "app" , "secret2" , "-s" , "DB2" );
        assertNull ( PasswordManager.getValue ( "app" , false ) );
    }

    @Test
    public void legacyKeysReadDefaultUserOrTheirOwnValue() throws Exception {
        // DB_CONNECT is seeded as a legacy entry that -g returns as stored.
        PasswordManager.putValue ( "DB_CONNECT" , "old" );
        assertEquals ( "old" , run ( "-g" , "DB_CONNECT" ) );
        // stored away from the defaults: the legacy entries stay
        run ( "-p" , "app" , "secret1" , "-t" , "1522" );
        assertEquals ( "old" , PasswordManager.getValue ( "DB_CONNECT" , false ) );
        // Storing for the default user, sid, port and host removes the legacy entry; from then on
        // DB_CONNECT yields the connect string, and DBUSER and DBPASSWD yield the password.
        run ( "-p" , "app" , "secret1" );
        assertNull ( PasswordManager.getValue ( "DB_CONNECT" , false ) );
        assertEquals ( "app/secret1@DB1" , run ( "-g" , "DB_CONNECT" ) );
        assertEquals ( "secret1" , run ( "-g" , "DBUSER" ) );
        assertEquals ( "secret1" , run ( "-g" , "DBPASSWD" ) );
    }

    @Test
    public void legacyKeysCannotBeStored() throws Exception {
        run ( "-p" , "DBPASSWD" , "x" );
        assertEquals ( 1 , _exit );
        assertTrue ( _err.contains ( "The key DBPASSWD is no longer supported for storing passwords" ) );
        // Refused before any write, so no store file is ever created.
        assertFalse ( Files.exists ( _conf.resolve ( "passwords.properties" ) ) );
    }

    @Test
    public void usage() throws Exception {
        // No arguments prints usage and exits 2, while -g and -e together print usage but exit 1.
        assertTrue ( run().startsWith ( "usage: crypt_util.ksh" ) );
        assertEquals ( 2 , _exit );
        assertTrue ( run ( "-g" , "app" , "-e" , "app" ).startsWith ( "usage: crypt_util.ksh" ) );
        assertEquals ( 1 , _exit );
        run ( "-p" );
        assertEquals ( 1 , _exit );
        // -p with no key fails with exit 1 and names the option on stderr.
        assertTrue ( _err.contains ( "Missing argument for option: p" ) );
    }

    @Test
    public void valueThatDoesNotDecryptFails() throws Exception {
        run ( "-p" , "app" , "secret1" );
        // The same length as a generated 256-bit key, so the key is accepted and the failure comes
        // from decrypting the stored value rather than from its size.
        Files.write ( _conf.resolve ( "passwords.key" ) , new byte[32] );
        run ( "-g" , "app" );
        assertEquals ( 1 , _exit );
        assertTrue ( _err.contains ( "does not decrypt" ) );
    }
}

// end of class CryptUtilTest
