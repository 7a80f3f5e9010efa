/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.security;

public class SecurityException extends Exception {

    public SecurityException(String message) {
        super(message);
    }
}
