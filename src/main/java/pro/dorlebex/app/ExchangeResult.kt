/*
 * Pairs a status string with a list of cookie strings, both set once at construction.
 */
package pro.dorlebex.app

class ExchangeResult(val status: String, val cookies: List<String>)
