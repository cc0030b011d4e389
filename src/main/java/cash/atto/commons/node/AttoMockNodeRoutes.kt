/*
 * Handles a mock-node POST by reading one transaction from the body, emitting it on the node's
 * transaction flow, then echoing it back as one NDJSON line.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoTransaction
import io.ktor.http.ContentType
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

internal suspend inline fun AttoMockNode.handlePost(context: RoutingContext) {
    context.call.response.headers.append("Content-Type", "application/x-ndjson")

    // A null body raises the conversion exception, so nothing is emitted.
    val transaction = context.call.receiveNullable<AttoTransaction>()
        ?: throw CannotTransformContentToTypeException(typeOf<AttoTransaction>())

    transactionFlow.emit(transaction)

    // The trailing newline makes the body one complete NDJSON record.
    val ndjsonLine = Json.encodeToString(AttoTransaction.serializer(), transaction) + '\n'

    context.call.respondText(ndjsonLine, ContentType.parse("application/x-ndjson"))
}
