// Stand-in for the BungeeCord proxy's own InitialHandler; the members no job calls throw.
package net.md_5.bungee.connection

import net.md_5.bungee.api.connection.PendingConnection
import java.lang.reflect.Proxy

class InitialHandler(private val name: String, private val onlineMode: Boolean) : PendingConnection by
    (Proxy.newProxyInstance(PendingConnection::class.java.classLoader, arrayOf(PendingConnection::class.java))
        { _, method, _ -> throw UnsupportedOperationException(method.name) } as PendingConnection) {

    var loginProfile: LoginResult? = null

    override fun getName() = name
    override fun isOnlineMode() = onlineMode

}
