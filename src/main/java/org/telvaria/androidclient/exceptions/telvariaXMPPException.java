/*
 * Checked exception for failed XMPP operations, carrying a message and, optionally, the underlying
 * cause.
 */
package org.telvaria.androidclient.exceptions;

public class telvariaXMPPException extends Exception {

    private static final long serialVersionUID = 1L;

    public telvariaXMPPException(String msg) {
        super(msg);
    }

    public telvariaXMPPException(String msg, Throwable t) {
        super(msg, t);
    }

}
