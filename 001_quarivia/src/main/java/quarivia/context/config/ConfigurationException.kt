/*
 * An Exception subclass that carries only a message and no cause.
 */
package quarivia.context.config

class ConfigurationException(message: String) : Exception(message)
