/*
 * Streams account entries to an HTTP client as newline-delimited JSON, with one line per requested
 * height range, in range order. For each range, it waits on the node's accountEntryFlow for the
 * first entry whose height falls inside that range, inclusively.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoAccountEntry
import io.ktor.http.ContentType
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

suspend fun AttoMockNode.streamAccountEntries(routing: RoutingContext) {
    // A missing body gives null, which leads to the exception at the end.
    routing.call.receiveNullable<HeightSearch>()
        ?.let { heightSearch ->
            try {
                routing.call.respondBytesWriter(contentType = ContentType.parse("application/x-ndjson")) {
                    // first suspends until a match arrives; if the flow ends without one, it
                    // throws NoSuchElementException, which the catch below logs.
                    heightSearch
                        .search
                        .asFlow()
                        .map { search -> accountEntryFlow.first { it.height >= search.fromHeight && it.height <= search.toHeight } }
                        .onStart { logEntriesStreamStart(heightSearch) }
                        .onCompletion { logEntriesStreamCompletion(heightSearch) }
                        .collect { entry ->
                            val ndjsonLine = Json.encodeToString(AttoAccountEntry.serializer(), entry) + '\n'
                            writeStringUtf8(ndjsonLine)
                            // Flushing after each line lets the client read entries as they are
                            // found.
                            flush()
                            logger.info { "Emitted $entry" }
                        }
                }
            } catch (e: Exception) {
                // Errors are logged here and not rethrown.
                logger.error(e) { "Error /accounts/entries/stream $heightSearch" }
            }
        }
        ?: throw CannotTransformContentToTypeException(typeOf<HeightSearch>())
}
