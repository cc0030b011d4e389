/*
 * Starts a real node on a free local port for each test and drives its routes with blocking
 * HttpURLConnection posts. The tests check the NDJSON bodies and the node's replay cache, and
 * close stops the node after each test.
 */
package cash.atto.commons.node

import cash.atto.commons.AttoAccountEntry
import cash.atto.commons.AttoTransaction
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class AttoMockNodeTest {
    /**
     * Binding port 0 lets the OS pick a free port, and the socket is released at once so that the
     * node can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val node = AttoMockNode(port).apply { start() }

    @AfterTest
    fun close() = node.close()

    private fun post(
        path: String,
        body: String,
    ) = (URI("http://localhost:$port$path").toURL().openConnection() as HttpURLConnection).apply {
        // A stream whose search never matches would block forever, so reads fail after five
        // seconds instead.
        readTimeout = 5000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.write(body.toByteArray())
    }

    private fun HttpURLConnection.body() = inputStream.reader().readText()

    @Test
    fun publishesTransaction() {
        val response = post("/transactions/stream", """{"height":3}""")
        assertEquals("application/x-ndjson", response.contentType)
        assertEquals("{\"height\":3}\n", response.body())
        assertEquals(listOf(AttoTransaction(3u)), node.transactionFlow.replayCache)
    }

    @Test
    fun streamsAccountEntriesOnBounds() {
        listOf(2uL, 5uL).forEach { node.accountEntryFlow.tryEmit(AttoAccountEntry(it)) }
        val search = """{"search":[{"fromHeight":2,"toHeight":4},{"fromHeight":3,"toHeight":5}]}"""
        assertEquals("{\"height\":2}\n{\"height\":5}\n", post("/accounts/entries/stream", search).body())
    }

    @Test
    fun streamsTransactionsOnBounds() {
        // Reading each body waits for that publish to finish, so both transactions are in the
        // replay cache before the search.
        listOf(3, 6).forEach { post("/transactions/stream", """{"height":$it}""").body() }
        val search = """{"search":[{"fromHeight":6,"toHeight":9},{"fromHeight":1,"toHeight":3}]}"""
        assertEquals("{\"height\":6}\n{\"height\":3}\n", post("/accounts/transactions/stream", search).body())
    }

    @Test
    fun rejectsNullBody() {
        listOf("/transactions/stream", "/accounts/entries/stream", "/accounts/transactions/stream").forEach {
            // A JSON null body must be refused with 400 on every route.
            assertEquals(400, post(it, "null").responseCode, it)
        }
    }
}
