/*
 * Console prompts for the CLI that ask again until a usable answer is read, using the default when
 * the input is empty.
 */
package quarivia.client.cli

import java.util.regex.Pattern

object InteractionUtil {
	// valid is a validator.
	// If null, empty guard is used instead
	fun askForString(
		question: String,
		defaultValue: String = "",
		valid: ((String) -> Boolean)? = null,
		password: Boolean = false
	): String {
		while(true) {
			val q = question + (if(defaultValue != "") " [$defaultValue]" else "") + ": "
			print(q)

			val console = System.console()
			// Input is read without echo only when a password is asked for and a console exists;
			// otherwise a plain line is read, and end of input counts as empty.
			val input = if(password && console != null) console.readPassword()?.joinToString("") else readLine()
			val response = input ?: ""
			// An empty answer takes the default, so when there is no default the empty-input guard
			// or the validator decides.
			val value = if(response == "") defaultValue else response

			if (valid != null && !valid(value)) {
				println("Please enter valid input")
			} else if(valid == null && value.trim() == "") {
				println("Input is required")
			} else {
				return value
			}
		}
	}

	fun askForInt(question: String, defaultValue: Int? = null): Int {
		while (true) {
			val q = question + (if (defaultValue != null) " [$defaultValue]" else "") + ": "
			print(q)
			(readLine()?.toIntOrNull() ?: defaultValue)?.let { return it }
			println("Please enter a number")
		}
	}

	fun askClientName(defaultClientName: String): String {
		// The whole answer must match 2 to 16 word characters, so "a" or a 17-character name is
		// rejected.
		val clientNamePattern = Pattern.compile("\\w{2,16}")
		return askForString(
			"Please choose a name for this client (2 to 16 letters and numbers, without special characters or whitespaces)",
			defaultClientName, { answer -> clientNamePattern.matcher(answer).matches() }
		)
	}
}
