/*
 * Reads a HeightSearch from the JSON body and answers each search in request order. Each answer is
 * one NDJSON line holding the first transaction from transactionFlow that isInHeightRange accepts.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoTransaction
import io.ktor.http.ContentType
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Streams, as NDJSON, the first published transaction within each search.
 */
suspend fun AttoMockNode.streamTransactions(routing: RoutingContext) {
    val heightSearch = routing.call.receive<HeightSearch>()
    routing.call.respondBytesWriter(ContentType.parse("application/x-ndjson")) {
        logTransactionsStreamStart(heightSearch)
        heightSearch.search.forEach { search ->
            val transaction = transactionFlow.first { isInHeightRange(it, search) }
            writeStringUtf8(Json.encodeToString(AttoTransaction.serializer(), transaction) + '\n')
        }
    }
}
