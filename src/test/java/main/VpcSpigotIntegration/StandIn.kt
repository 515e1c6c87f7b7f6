package main.VpcSpigotIntegration

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.fail

/**
 * The stand-in server (stubs/) with the packaged plugin jar, started in a new folder as the README starts it,
 * with the VPC accounts test:test:1000 Steve:Steve:50 Alex:Alex:0 on a free port that [config] points at.
 */
class StandIn(config: String? = null, linked: Boolean = false) : AutoCloseable {
    /**
     * The server runs two folders up, so the plugin's relative plugins/<name> folder lands here.
     */
    val dataFolder = File(Files.createTempDirectory("stand-in").toFile(), "plugins/VpcSpigotIntegration")
    /**
     * A port free at this moment; the socket is closed at once so the server can bind it.
     */
    private val apiPort = ServerSocket(0).use { it.localPort }
    private val apiUrl = "http://127.0.0.1:$apiPort/api/"
    private val output = LinkedBlockingQueue<String>()
    private val process: Process

    init {
        dataFolder.mkdirs()
        // user_api_url comes first so the plugin talks to this port; with a null config the plugin
        // writes its own.
        if (config != null) File(dataFolder, "config.properties").writeText("user_api_url=$apiUrl\n$config")
        if (linked) File(dataFolder, "player_data.yml").writeText("Steve: Steve\n")
        process = ProcessBuilder("java", "-jar", System.getProperty("server.jar"), "--api-port=$apiPort",
            System.getProperty("plugin.jar"), "test:test:1000", "Steve:Steve:50", "Alex:Alex:0")
            .directory(dataFolder.parentFile.parentFile).redirectError(File(dataFolder.parentFile, "server.log")).start()
        // A daemon thread, so a server that never exits cannot keep the JVM alive; lines queue up
        // for expect.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output.add(it) } }
        // No command is typed before the server reports Done.
        expect("[server] Done")
    }

    fun type(line: String) {
        process.outputStream.write("$line\n".toByteArray())
        // Without the flush, the line stays buffered and the server never sees it.
        process.outputStream.flush()
    }

    /** The next printed line that contains [text]; the lines before it are passed over. */
    fun expect(text: String, seconds: Long = 20): String {
        // One deadline covers the whole search, however many lines are passed over; passed-over
        // lines are gone for later calls.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: fail("no line with \"$text\" within $seconds s")
            if (text in line) return line
        }
    }

    /** Types the command of a clickable line as [player], as clicking it does. */
    fun click(player: String, line: String) = type("$player " + line.substringAfter("{click: ").removeSuffix("}"))

    /** Waits until [read] gives [expected], or gives the last value read after [seconds]. */
    fun <T> awaitValue(expected: T, seconds: Long = 20, read: () -> T): T {
        val end = System.currentTimeMillis() + seconds * 1000
        var value = read()
        while (value != expected && System.currentTimeMillis() < end) {
            Thread.sleep(500)
            value = read()
        }
        return value
    }

    fun lcBalance(player: String): String {
        type("console /balance $player")
        // The console replies "[console] 4000.0"; the text after the first "] " is the amount.
        return expect("[console] ").substringAfter("] ")
    }

    /**
     * Asks the VPC API directly; each account's user name is also its token.
     */
    fun vpcBalance(account: String): Double =
        VpcApi.sendPost("user_in_db/", VpcApi.jsonify(listOf("username", account, "user_token", account)), true, apiUrl)
            .get("balance").toString().toDouble()

    override fun close() {
        type("stop")
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
