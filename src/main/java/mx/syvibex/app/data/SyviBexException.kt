/*
 * Carries the Spanish message text the repository throws on failures.
 */
package mx.syvibex.app.data

class SyviBexException(message: String) : Exception(message)
