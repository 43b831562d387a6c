package com.example.ctrl891

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.messaging.rsocket.RSocketRequester
import org.springframework.messaging.rsocket.retrieveFlux
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.util.MimeTypeUtils

/** Waits until what holds, at most seconds. */
fun await(seconds: Int = 20, what: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(100)
    }
}

/** The stand-in radio (stubs/ft891.py) at path; received() lists the commands it got. */
class Radio(val path: String, vararg args: String) {
    private val log = File.createTempFile("ft891", ".log")
    private val process = ProcessBuilder("python3", "stubs/ft891.py", path, *args).redirectErrorStream(true)
        .redirectOutput(log).start()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        await { log.readText().contains("stand-in") }
    }

    fun received(): List<String> = log.readLines().filter { it.startsWith("<< ") }.map { it.drop(3) }

    /** The startup blink's settings of menu item 0203; eleven once it is over. */
    fun blinks() = received().filter { it.startsWith("EX0203") && it.length > 6 }

    /** What it receives while action runs and after, until until holds. */
    fun receivedBy(action: () -> Unit, until: (List<String>) -> Boolean = { true }): List<String> {
        val mark = received().size
        action()
        await { until(received().drop(mark)) }
        return received().drop(mark)
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }
}

/** The program as the README starts it, with a client of its stream. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ProgramTest {
    companion object {
        /** The stand-in radio of the test class; each test class runs in a JVM of its own. */
        var radio = Radio("/tmp/ft891-test")

        @JvmStatic
        @DynamicPropertySource
        fun radioPort(r: DynamicPropertyRegistry) = r.add("serial.port") { radio.path }
    }

    @LocalServerPort
    var port = 0

    @Autowired
    lateinit var requesters: RSocketRequester.Builder

    val http: HttpClient = HttpClient.newHttpClient()
    val json = jacksonObjectMapper()

    /** Every message of the stream since the test class began, as JSON. */
    val messages = CopyOnWriteArrayList<JsonNode>()

    @BeforeAll
    fun subscribe() {
        subscribe(messages)
    }

    fun subscribe(to: MutableList<JsonNode>, port: Int = this.port) {
        requesters.dataMimeType(MimeTypeUtils.APPLICATION_JSON).websocket(URI("ws://localhost:$port/rsocket"))
            .route("api.v1.messages.stream").retrieveFlux<JsonNode>().subscribe { to.add(it["catCommand"]) }
    }

    fun request(path: String, body: String? = null, type: String = "application/json", port: Int = this.port): HttpResponse<String> {
        val r = HttpRequest.newBuilder(URI("http://localhost:$port$path")).header("Content-Type", type)
        val publisher = if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)
        return http.send((if (body == null) r.GET() else r.POST(publisher)).build(), HttpResponse.BodyHandlers.ofString())
    }

    fun get(path: String, port: Int = this.port): JsonNode = json.readTree(request(path, port = port).body())

    fun post(path: String, body: String = "{}"): JsonNode = json.readTree(request(path, body).body())

    /** The first stream message of cmd since the index from, that matches. */
    fun message(cmd: String, from: Int = 0, seconds: Int = 20, matches: (JsonNode) -> Boolean = { true }): JsonNode {
        var m: JsonNode? = null
        await(seconds) {
            m = messages.drop(from).firstOrNull { it["cmd"].asText() == cmd && matches(it) }
            m != null
        }
        return m!!
    }

    fun awaitConnected() = await(30) { get("/admin/state-info")["connected"].asBoolean() }

    /** Connected, and the startup blink over: it ends about ten seconds after the link opens. */
    fun awaitStartup() {
        awaitConnected()
        await(30) { radio.blinks().size >= 11 }
        Thread.sleep(300)
    }

    /** A second instance of the program, with these settings. */
    fun startProgram(vararg args: String): ConfigurableApplicationContext =
        SpringApplicationBuilder(Ctrl891Application::class.java).run("--server.port=0", *args)
}
