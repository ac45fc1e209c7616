// Stand-in for the BungeeCord proxy's own LoginResult, a login profile.
package net.md_5.bungee.connection

class LoginResult(val id: String, val name: String, val properties: Array<Property>) {
    class Property(val name: String, val value: String, val signature: String)
}
