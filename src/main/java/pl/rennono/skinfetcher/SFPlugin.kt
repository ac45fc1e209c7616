/*
 * Builds the plugin's HTTP client and, on enable, starts an APIExecutor on the proxy scheduler and
 * registers the login listeners. Both the API base URL and the session URL template come from
 * system properties, with Mojang's servers as the defaults.
 */
package pl.rennono.skinfetcher

import net.md_5.bungee.api.plugin.Plugin
import pl.rennono.skinfetcher.api.APIExecutor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class SFPlugin : Plugin() {

    lateinit var executor: APIExecutor

    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("skinfetcher.api", "https://api.mojang.com"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <T> service(service: Class<T>): T = retrofit.create(service)

    override fun onEnable() {
        executor = APIExecutor(this)
        // The first run comes one second after enabling, then one every second.
        proxy.scheduler.schedule(this, executor, 1, 1, TimeUnit.SECONDS)
        proxy.pluginManager.registerListener(this, SFListeners(this))
    }

    companion object {
        const val TRY_AGAIN_MESSAGE = "Too many players are joining, try again in a moment."
        /**
         * The %s takes the profile id. The property is read once, when the companion object is
         * initialized.
         */
        val SESSION_URL: String = System.getProperty("skinfetcher.session",
            "https://sessionserver.mojang.com/session/minecraft/profile/%s?unsigned=false")
    }

}
