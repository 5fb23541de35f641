package quarivia.core.util

import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

/**
 * Retries the given block of code up to [maxAttempts] times if it throws the specified [expectedException].
 *
 * A blocking version of [retryOn].
 *
 * @param T the return type of the block.
 * @param expectedException the exception type that should trigger a retry. Defaults to [Exception].
 * @param maxAttempts the maximum number of attempts, including the first one. Defaults to 3.
 * @param action the code block to execute and potentially retry.
 *
 * @return the result of the block if it executes successfully.
 *
 * @throws Exception the last thrown exception if all attempts fail, or any other encountered exception.
 *
 * @see retryOn
 */
public fun <T> retry(
  expectedException: KClass<*> = Exception::class,
  maxAttempts: Int = 3,
  action: () -> T
): T {
  var attempt = 1
  var caughtException: Exception? = null

  while (attempt <= maxAttempts) {
    try {
      return action()
    } catch (e: Exception) {
      if (expectedException.isInstance(e)) {
        attempt++
        caughtException = e
      } else {
        throw e
      }
    }
  }
  throw caughtException!!
}

/**
 * Retries the given suspending block of code up to the [maxAttempts] times if it throws the specified [expectedException].
 *
 * This function allows to define the expected exception type using the [expectedException] parameter.
 * If the specified exception is thrown during the execution of the [action], the function will retry the
 * execution up to [maxAttempts] times (1st run + [maxAttempts] - 1 retries). If the maximum number of
 * attempts is reached, the last thrown exception will be re-thrown.
 *
 * A suspended version of [retry].
 *
 * @param T the return type of the suspending function [action].
 * @param expectedException the exception type that should trigger a retry. Defaults to [Exception].
 * Note that by default we retry on all exceptions derived from [Exception], except a cancellation.
 * @param maxAttempts the maximum number of attempts, including the first one. Defaults to 3.
 * @param action the suspended code block to execute and potentially retry.
 *
 * @return the result of the [action] if it executes successfully.
 *
 * @throws Exception the last thrown exception if all attempts fail, or any other encountered exception.
 *
 * @see retry
 **/
public suspend fun <T> retryOn(
  expectedException: KClass<*> = Exception::class,
  maxAttempts: Int = 3,
  action: suspend () -> T
): T {
  var attempt = 1
  var caughtException: Exception? = null

  while (attempt <= maxAttempts) {
    try {
      return action()
    } catch (e: Exception) {
      if (expectedException.isInstance(e) && e !is CancellationException) {
        attempt++
        caughtException = e
      } else {
        throw e
      }
    }
  }
  throw caughtException!!
}
