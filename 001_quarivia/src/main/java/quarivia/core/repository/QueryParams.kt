/*
 * Collects name/value pairs in insertion order and renders them as quoted snake-case SQL fragments
 * with positional $n placeholders. values() returns the bound values in that same order, so
 * placeholder $n matches the nth value.
 */
package quarivia.core.repository

import kotlin.reflect.KProperty1

class QueryParams {

	private val params = mutableListOf<Param>()


	fun add(name: String, value: Any?): QueryParams {
		params += Param(name, value)
		return this
	}

	fun add(classProperty: KProperty1<*, *>, value: Any?): QueryParams {
		params += Param(classProperty.name, value)
		return this
	}


	fun params(): List<Param> = params

	fun values(): List<Any?> = params.map { it.value }


	/** Yields "field1","field2" i.e. quoted SQL column names (snake case). */ 
	fun sqlColumnList(): String
		= params.map { "\"${it.sqlName}\"" }.joinToString(",")


	/**
	 * Placeholders are numbered from $1 by position: params createdAt and ownerId yield
	 * "created_at"=$1,"owner_id"=$2. sqlWhereCondition numbers the same way but joins with AND.
	 */
	fun sqlUpdateSet(): String = params
		.mapIndexed { i, field -> "\"${field.sqlName}\"=$${i + 1}" }
		.joinToString(",")

	
	fun sqlWhereCondition(): String = params
		.mapIndexed { i, field -> "\"${field.sqlName}\"=$${i + 1}" }
		.joinToString(" AND ")


	/** Yields "$1,$2,..." */ 
	fun sqlValueRefList(): String
		= List(params.size) { "$${it + 1}" }.joinToString(",")


	class Param(val name: String, val value: Any?) {
		val sqlName = camelCaseToSnakeCase(name)
	}

	companion object {

		/**
		 * Each uppercase letter becomes an underscore plus its lowercase form: "ownerId" gives
		 * "owner_id", and a leading capital gives a leading underscore, so "Id" gives "_id".
		 */
		fun camelCaseToSnakeCase(input: String): String {
			val result = StringBuilder()
			for (char in input) {
				if (char.isUpperCase()) {
					result.append('_') // Add an underscore before the uppercase letter
					result.append(char.lowercase()) // Convert the uppercase letter to lowercase
				}
				else {
					result.append(char)
				}
			}
			return result.toString()
		}

	}

}
