/*
 * Checked exception that the channels use to wrap encryption failures with a message.
 */
package net.rensaren.netty;

public class NettyException extends Exception {

    public NettyException(String message, Throwable cause) {
        super(message, cause);
    }
}
