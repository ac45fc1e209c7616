/*
 * Gives offline-mode BungeeCord logins a profile fetched from an API. At pre-login, each offline
 * connection is passed to plugin.executor.addPending, and the login is cancelled with a retry
 * message when that returns false. At login, a UUID is looked up by player name. If one is found,
 * the login is held with an intent while an async task fetches the profile, builds LoginResult
 * properties and writes the profile into the handler.
 */
package pl.rennono.skinfetcher

import com.google.gson.JsonObject
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.event.PreLoginEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.connection.InitialHandler
import net.md_5.bungee.connection.LoginResult
import net.md_5.bungee.event.EventHandler
import pl.rennono.skinfetcher.api.APIService

class SFListeners(private val plugin: SFPlugin) : Listener {

    internal val service: APIService = plugin.service(APIService::class.java)

    @EventHandler
    fun onPreLogin(event: PreLoginEvent) {
        val connection = event.connection
        // Because of short-circuiting, addPending is only called for offline-mode connections.
        if (!connection.isOnlineMode && !plugin.executor.addPending(event)) {
            event.setCancelReason(SFPlugin.TRY_AGAIN_MESSAGE)
            event.isCancelled = true
        }
    }

    @EventHandler
    fun onLogin(event: LoginEvent) {
        val connection = event.connection
        if (connection.isOnlineMode) {
            return
        }
        val handler = connection as InitialHandler
        // This profile is read before the async task runs. If it is already non-null, it is
        // injected unchanged and the fetched properties are dropped.
        var profile = handler.loginProfile
        // A null UUID registers no intent, so the login goes ahead with no fetch.
        val uuid = plugin.executor.getUUID(handler.name)
        if (uuid != null) {
            // The login waits until completeIntent is called in the finally block below.
            event.registerIntent(plugin)
            plugin.proxy.scheduler.runAsync(plugin) {
                try {
                    val call = service.profile(String.format(SFPlugin.SESSION_URL, trim(uuid)))
                    if (call.isCanceled) {
                        return@runAsync
                    }
                    val result = call.fetch() as JsonObject? ?: return@runAsync
                    val properties = arrayListOf<LoginResult.Property>()
                    // Each element needs string name, value and signature fields. A missing one
                    // throws and is caught below, so nothing is injected.
                    for (element in result.getAsJsonArray("properties")) {
                        val obj = element as JsonObject
                        val name = obj["name"].asString
                        val value = obj["value"].asString
                        val signature = obj["signature"].asString
                        properties += LoginResult.Property(name, value, signature)
                    }
                    if (profile == null) {
                        profile = LoginResult(trim(uuid), handler.name, properties.toTypedArray())
                    }
                    inject(handler, profile!!)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                } finally {
                    // Runs on every exit path, including early returns and exceptions, so the
                    // login registered above is always released even when the profile fetch fails.
                    event.completeIntent(plugin)
                }
            }
        }
    }

    // Replaces the handler's login profile through reflection.
    internal fun inject(handler: InitialHandler, profile: LoginResult) {
        // getDeclaredField searches only the runtime class's own fields, not its superclasses.
        val field = handler.javaClass.getDeclaredField("loginProfile")
        if (!field.isAccessible) {
            field.isAccessible = true
        }
        field.set(handler, profile)
    }

}
