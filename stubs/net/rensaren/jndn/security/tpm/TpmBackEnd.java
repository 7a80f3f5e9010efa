/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.security.tpm;

/**
 * The private key store back end; the project only catches its Error.
 */
public abstract class TpmBackEnd {

    public static class Error extends Exception {

        public Error(String message) {
            super(message);
        }
    }
}
