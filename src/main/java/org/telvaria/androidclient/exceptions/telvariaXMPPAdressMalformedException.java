/*
 * Checked exception signalling a malformed XMPP address, created either from a message or by
 * wrapping an underlying cause.
 */
package org.telvaria.androidclient.exceptions;

public class telvariaXMPPAdressMalformedException extends Exception{

	private static final long serialVersionUID = 1L;

    public telvariaXMPPAdressMalformedException(Throwable cause) {
        super(cause);
    }

    public telvariaXMPPAdressMalformedException(String msg) {
        super(msg);
    }
    
}
