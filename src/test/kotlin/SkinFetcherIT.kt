/*
 * Tests run logins through the login function, which fires pre-login and then login against the
 * plugin loaded from the built jar. Each test then checks the cancel reason or the profile left on
 * the InitialHandler. Expected profiles are rebuilt with the same id and textures functions that
 * the local Mojang server uses to answer.
 */
package stubs

import net.md_5.bungee.connection.InitialHandler
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import pl.rennono.skinfetcher.SFPlugin
import java.util.concurrent.TimeUnit.SECONDS

class SkinFetcherIT {

    /**
     * Flattens a profile into its id and name, followed by each property's name, value and
     * signature, so it compares directly with served. Null when no profile was set.
     */
    private fun profile(handler: InitialHandler) = handler.loginProfile?.run {
        listOf(id, name) + properties.flatMap { listOf(it.name, it.value, it.signature) }
    }

    /**
     * What the local servers give for a name: its id, the name, and the textures property's value
     * and signature.
     */
    private fun served(name: String) = listOf(id(name), name, "textures") + textures(id(name))

    @Test
    fun offlineLoginGetsTheServedProfile() {
        val handler = InitialHandler("Notch", false)
        assertNull(login(handler).get(10, SECONDS))
        assertEquals(served("Notch"), profile(handler))
    }

    @Test
    fun nameWithNoAccountGoesOnWithoutProfile() {
        val handler = InitialHandler("no-account", false)
        // The local profiles endpoint drops names not matching \w{3,16}, so the hyphen leaves this
        // name without an account.
        assertNull(login(handler).get(10, SECONDS))
        assertNull(handler.loginProfile)
    }

    @Test
    fun fullQueueRefusesTheRest() {
        // Sends enough logins at once that some must be refused. Every login that isn't refused
        // must still carry its served profile.
        val handlers = (1..201).map { InitialHandler("player$it", false) }
        val reasons = handlers.map(::login).map { it.get(20, SECONDS) }
        assertTrue(SFPlugin.TRY_AGAIN_MESSAGE in reasons)
        handlers.zip(reasons).forEach { (handler, reason) ->
            if (reason == null) assertEquals(served(handler.name), profile(handler))
            else assertEquals(SFPlugin.TRY_AGAIN_MESSAGE, reason)
        }
    }

    @Test
    fun onlineLoginIsNeitherHeldNorLookedUp() {
        val handler = InitialHandler("Notch", true)
        // getNow gives "held" while the future is unfinished. So null means both events completed
        // inside login() without waiting.
        assertNull(login(handler).getNow("held"))
        assertNull(handler.loginProfile)
    }

}
