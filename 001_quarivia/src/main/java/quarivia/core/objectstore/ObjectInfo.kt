/*
 * Holds an object's size; as a data class, equality compares size only.
 */
package quarivia.core.objectstore

data class ObjectInfo(val size: Long)
