/*
 * Runs an embedded CIO HTTP server with three POST streaming routes. Their handlers are extension
 * functions on this class and share its two replaying flows. Call start before sending requests
 * and close to stop the server.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoAccountEntry
import cash.atto.commons.AttoTransaction
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Mock node: an HTTP server on [port]; its flows replay all emitted.
 */
class AttoMockNode(
    port: Int,
) : AutoCloseable {
    val logger = KotlinLogging.logger {}
    /**
     * Replay of Int.MAX_VALUE keeps every emitted transaction, so a handler that subscribes later
     * still sees the earlier ones.
     */
    val transactionFlow = MutableSharedFlow<AttoTransaction>(replay = Int.MAX_VALUE)
    val accountEntryFlow = MutableSharedFlow<AttoAccountEntry>(replay = Int.MAX_VALUE)

    private val server =
        embeddedServer(CIO, port) {
            // Needed so that JSON request bodies can be received as types such as HeightSearch.
            install(ContentNegotiation) { json() }
            routing {
                post("/transactions/stream") { handlePost(this) }
                post("/accounts/entries/stream") { streamAccountEntries(this) }
                post("/accounts/transactions/stream") { streamTransactions(this) }
            }
        }

    fun start() {
        server.start()
    }

    override fun close() = server.stop()
}
