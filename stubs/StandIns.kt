// Stand-ins for Mojang's servers (on 127.0.0.1) and the BungeeCord proxy's part: loading target/'s
// jar, scheduling, firing the login events. main logs offline players in by name.
package stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.*
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.event.*
import net.md_5.bungee.api.plugin.*
import net.md_5.bungee.api.scheduler.TaskScheduler
import net.md_5.bungee.connection.InitialHandler
import org.mockito.Mockito.*
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.*
import java.util.concurrent.*
import java.util.logging.*

fun id(name: String) = UUID.nameUUIDFromBytes(name.toByteArray()).toString().replace("-", "")

fun textures(id: String) = Base64.getEncoder().run {
    val value = encodeToString("""{"textures":{"SKIN":{"url":"http://textures.test/$id"}}}""".toByteArray())
    listOf(value, encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray())))
}

private fun HttpExchange.reply(body: String) {
    sendResponseHeaders(200, body.length.toLong())
    responseBody.use { it.write(body.toByteArray()) }
}

private val mojang = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/profiles/minecraft") { exchange ->
        val names = JsonParser().parse(exchange.requestBody.reader()).asJsonArray.map { it.asString }
        // Names that cannot be an account are left out, as Mojang does.
        exchange.reply(names.filter { it.matches(Regex("\\w{3,16}")) }
            .joinToString(",", "[", "]") { """{"id":"${id(it)}","name":"$it"}""" })
    }
    createContext("/session/minecraft/profile/") { exchange ->
        val id = exchange.requestURI.path.substringAfterLast('/')
        val (value, signature) = textures(id)
        exchange.reply("""{"id":"$id","properties":[{"name":"textures","value":"$value","signature":"$signature"}]}""")
    }
    start()
    val url = "http://127.0.0.1:${address.port}"
    System.setProperty("skinfetcher.api", url)
    System.setProperty("skinfetcher.session", "$url/session/minecraft/profile/%s?unsigned=false")
}

private val logger = Logger.getLogger("Proxy")
private val pool = Executors.newScheduledThreadPool(4)

// As in the proxy, a task that throws is logged and keeps its schedule.
private fun logged(task: Runnable) = Runnable {
    runCatching(task::run).onFailure { logger.log(Level.SEVERE, "Task threw", it) }
}

/**
 * Members not overridden go to a Mockito mock, so they do nothing and return null or zero instead
 * of acting as BungeeCord's scheduler does.
 */
private val scheduler = object : TaskScheduler by mock(TaskScheduler::class.java) {
    // Returns null, where BungeeCord returns a ScheduledTask.
    override fun runAsync(owner: Plugin, task: Runnable) = null.also { pool.execute(logged(task)) }

    // Also returns null instead of a ScheduledTask. The delay and period are passed to a
    // fixed-rate schedule on the four-thread pool.
    override fun schedule(owner: Plugin, task: Runnable, delay: Long, period: Long, unit: TimeUnit) =
        null.also { pool.scheduleAtFixedRate(logged(task), delay, period, unit) }
}

private val plugins = mock(ProxyServer::class.java).let { proxy ->
    `when`(proxy.logger).thenReturn(logger)
    `when`(proxy.scheduler).thenReturn(scheduler)
    ProxyServer.setInstance(proxy)
    PluginManager(proxy).also {
        `when`(proxy.pluginManager).thenReturn(it)
        it.detectPlugins(File("target"))
        it.loadPlugins()
        it.enablePlugins()
    }
}

// Fires the connection's pre-login, then its login; gives the cancel reason, or null once logged in.
fun login(handler: InitialHandler) = CompletableFuture<String?>().also { result ->
    plugins.callEvent(PreLoginEvent(handler) { pre, _ ->
        if (pre.isCancelled) result.complete(pre.reason.toPlainText())
        else plugins.callEvent(LoginEvent(handler) { _, _ -> result.complete(null) })
    })
}

fun main(args: Array<String>) {
    val handlers = args.map { InitialHandler(it, false) }
    handlers.map(::login).forEachIndexed { i, refused ->
        println("${args[i]}: " + (refused.get() ?: handlers[i].loginProfile?.run {
            "$id $name " + properties.joinToString { "${it.name}=${it.value} signed ${it.signature}" }
        } ?: "no profile"))
    }
    System.exit(0)
}
