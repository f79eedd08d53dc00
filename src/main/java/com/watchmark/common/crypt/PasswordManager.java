/*
 * Keeps passwords encrypted in a properties file under the directory named by conf.dir, keyed
 * either by a user@host:port/sid string built from four parts or by a raw key given as is. Nothing
 * is cached: every read and write reloads the whole file through load, and every write rewrites it
 * whole. Writes go through putValue, which encrypts, creates the key file on first use, then
 * stores. Reads go through getValue, which decodes and decrypts with the existing key and never
 * creates one. conf.dir must be set before any call, since every path is resolved from it.
 */
package com.watchmark.common.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//
// The password store: the properties file passwords.properties in the directory that the conf.dir
// system property names. Each value is encrypted with AES-GCM under its own random IV and kept as
// Base64 text of the IV and the cipher text. The AES key is kept in passwords.key beside the store.
// Both files are made on the first write.
//
public class PasswordManager {

    private static final String STORE = "passwords.properties";
    private static final String KEY = "passwords.key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * This is GCM's 96-bit nonce size; getValue splits exactly this many leading bytes off the
     * decoded value as the IV, so writer and reader must agree on it.
     */
    private static final int IV_LENGTH = 12;

    private PasswordManager() {
    }

    /**
     * Any missing part returns null rather than failing, unlike putPassword; otherwise the parts
     * are joined into one store key and looked up like any raw key.
     */
    public static String getPassword ( String user , String sid , String port , String host , boolean encrypted ) throws PasswordException {
        if ( user == null || sid == null || port == null || host == null ) {
            return null;
        }
        return getValue ( key ( user , sid , port , host ) , encrypted );
    }

    /**
     * All four parts are required so no entry is stored under a key containing "null"; a null
     * password passes through and removes the entry.
     */
    public static void putPassword ( String user , String sid , String port , String host , String password ) throws PasswordException {
        if ( user == null || sid == null || port == null || host == null ) {
            throw new PasswordException ( "A password is stored for a user, sid, port and host: set DBSID, DBPORT and DBHOST or give -s, -t and -h" , null );
        }
        putValue ( key ( user , sid , port , host ) , password );
    }

    //
    // The key is used as given: a legacy entry such as DB_CONNECT, or a bare user name. With
    // encrypted the stored text is returned as it is. No entry returns null.
    //
    public static String getValue ( String key , boolean encrypted ) throws PasswordException {
        String stored = load().getProperty ( key );
        // An absent entry is null either way; with encrypted the raw Base64 text is returned
        // without touching the key file.
        if ( stored == null || encrypted ) {
            return stored;
        }
        try {
            // The decoded layout is the IV followed by cipher text with the 128-bit tag appended,
            // so a 5-byte password decodes to 12 + 5 + 16 = 33 bytes.
            byte[] all = Base64.getDecoder().decode ( stored );
            Cipher cipher = Cipher.getInstance ( CIPHER );
            // secretKey(false) only reads the key file, so a read never creates a key; a missing
            // key file fails as an IOException.
            cipher.init ( Cipher.DECRYPT_MODE , secretKey ( false ) , new GCMParameterSpec ( 128 , all , 0 , IV_LENGTH ) );
            // doFinal checks the tag, so a different key or altered text fails here instead of
            // returning wrong text.
            return new String ( cipher.doFinal ( all , IV_LENGTH , all.length - IV_LENGTH ) , StandardCharsets.UTF_8 );
        }
        catch ( GeneralSecurityException | IOException | RuntimeException e ) {
            throw new PasswordException ( "The value of " + key + " does not decrypt: " + e , e );
        }
    }

    //
    // A null value removes the entry.
    //
    public static void putValue ( String key , String value ) throws PasswordException {
        // The whole store is loaded first so the rewrite below keeps every other entry.
        Properties store = load();
        Path file = file ( STORE );
        try {
            if ( value != null ) {
                byte[] iv = new byte[IV_LENGTH];
                // A fresh IV for every write, since one IV must never be reused under the same GCM
                // key.
                new SecureRandom().nextBytes ( iv );
                Cipher cipher = Cipher.getInstance ( CIPHER );
                // secretKey(true) makes and writes a 256-bit key file on the first write, before
                // the store itself is written.
                cipher.init ( Cipher.ENCRYPT_MODE , secretKey ( true ) , new GCMParameterSpec ( 128 , iv ) );
                byte[] text = cipher.doFinal ( value.getBytes ( StandardCharsets.UTF_8 ) );
                // IV first, then cipher text: the layout getValue splits at IV_LENGTH.
                byte[] all = new byte[IV_LENGTH + text.length];
                System.arraycopy ( iv , 0 , all , 0 , IV_LENGTH );
                System.arraycopy ( text , 0 , all , IV_LENGTH , text.length );
                store.setProperty ( key , Base64.getEncoder().encodeToString ( all ) );
            }
            else if ( store.remove ( key ) == null ) {
                // nothing to remove, so nothing to write
                return;
            }
            // newOutputStream truncates and rewrites the file; removal reaches here without
            // touching the key file.
            try ( OutputStream out = Files.newOutputStream ( file ) ) {
                // Properties.store escapes '=' and ':', so app@dbhost:1521/DB1 is written with
                // "\:" and Base64 padding as "\=".
                store.store ( out , "crypt_util password store" );
            }
        }
        catch ( GeneralSecurityException | IOException e ) {
            throw new PasswordException ( "Cannot write " + file + ": " + e , e );
        }
    }

    /**
     * An absent file gives an empty Properties, so the first read finds nothing and the first
     * write starts empty.
     */
    private static Properties load() throws PasswordException {
        Properties store = new Properties();
        Path file = file ( STORE );
        if ( Files.exists ( file ) ) {
            try ( InputStream in = Files.newInputStream ( file ) ) {
                store.load ( in );
            }
            catch ( IOException e ) {
                throw new PasswordException ( "Cannot read " + file + ": " + e , e );
            }
        }
        return store;
    }

    /**
     * With create, a key is made only when none exists, so an existing key is never replaced and
     * stored values stay readable; the file's bytes are used as the key as they stand.
     */
    private static SecretKey secretKey ( boolean create ) throws GeneralSecurityException , IOException {
        Path file = file ( KEY );
        if ( create && !Files.exists ( file ) ) {
            KeyGenerator generator = KeyGenerator.getInstance ( "AES" );
            generator.init ( 256 );
            Files.write ( file , generator.generateKey().getEncoded() );
        }
        return new SecretKeySpec ( Files.readAllBytes ( file ) , "AES" );
    }

    private static String key ( String user , String sid , String port , String host ) {
        // For example app, DB1, 1521 and dbhost give app@dbhost:1521/DB1.
        return user + "@" + host + ":" + port + "/" + sid;
    }

    private static Path file ( String name ) {
        // Read on every call, so changing conf.dir, as the tests do, moves both files.
        return Paths.get ( System.getProperty ( "conf.dir" ) , name );
    }
}

// end of class PasswordManager
