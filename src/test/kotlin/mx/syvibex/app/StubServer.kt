package mx.syvibex.app

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs stubs/server.py on a free port of 127.0.0.1 and keeps the request lines it logs. */
class StubServer : AutoCloseable {
    private val process = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "0").start()
    val base: String = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
    val requests = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) { process.errorStream.bufferedReader().forEachLine { requests += it } }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
