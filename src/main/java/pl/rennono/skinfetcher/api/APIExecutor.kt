package pl.rennono.skinfetcher.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import net.md_5.bungee.api.event.PreLoginEvent
import pl.rennono.skinfetcher.SFPlugin
import pl.rennono.skinfetcher.fetch
import pl.rennono.skinfetcher.toUUID
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Batches the names of queued pre-login events into one UUID lookup per run, then lets each held
 * login continue.
 */
class APIExecutor(private val plugin: SFPlugin) : Runnable {

    private val service      = plugin.service(APIService::class.java)
    private val pendings     = mutableListOf<PreLoginEvent>()
    private val results      = ConcurrentHashMap<String, UUID>()

    // Runs and queuing exclude each other: a run completes just the logins it looked up.
    @Synchronized
    override fun run() {
        // With nothing queued no request is sent and earlier results stay readable.
        if (pendings.isEmpty()) return
        val request = JsonArray()
        pendings.forEach { request.add(it.connection.name) }
        val call = service.uuid(request)
        // On a cancelled call or a null result the queue is kept, so those logins stay held until
        // a later run succeeds.
        if (call.isCanceled) return
        val result = fetch(call) as JsonArray? ?: return
        // Results hold only the latest batch, so a lookup for an earlier batch's name misses.
        results.clear()
        result.forEach {
            val obj  = it as JsonObject
            val name = obj["name"].asString
            val id   = obj["id"].asString.toUUID()
            results[name.lowercase()] = id
        }
        pendings.forEach { it.completeIntent(plugin) }
        pendings.clear()
    }

    /**
     * Caps a batch at 100 names; past that the event is not queued and false is returned. A queued
     * event's login is held until a run.
     */
    @Synchronized
    fun addPending(event: PreLoginEvent) =
        if (pendings.size < 100) pendings.add(event).also { event.registerIntent(plugin) } else false
    fun getUUID(name: String) = results[name.lowercase()]

}
