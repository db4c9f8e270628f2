/*
 * Turns a bound receiver into a one-argument function value for search input. The base class
 * records arity 1, the owner type, the method name and its JVM signature, while invoke forwards
 * each query.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the query to updateSearchQuery. The receiver must be a LazerGatewayController, or the
 * cast throws.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
internal class SearchPageUpdateQuery(
  receiver: Any?,
) : FunctionReferenceImpl(
  1,
  receiver,
  LazerGatewayController::class.java,
  "updateSearchQuery",
  "updateSearchQuery(Ljava/lang/String;)V",
  0,
),
  Function1<String, Unit> {
  override fun invoke(query: String) {
    (this.receiver as LazerGatewayController).updateSearchQuery(query)
  }
}
