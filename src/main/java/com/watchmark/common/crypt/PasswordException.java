/*
 * Checked exception that PasswordManager throws for every store, key and decrypt failure, carrying
 * the underlying cause where there is one.
 */
package com.watchmark.common.crypt;

//
// Thrown when the password store can't be read or written, or a stored value does not decrypt.
//
public class PasswordException extends Exception {

    public PasswordException ( String message , Throwable cause ) {
        super ( message , cause );
    }
}

// end of class PasswordException
