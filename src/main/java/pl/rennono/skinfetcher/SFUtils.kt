package pl.rennono.skinfetcher

import retrofit2.Call
import java.util.UUID

// The call's body, or null; callable as fetch(call) and as call.fetch().
val fetch: Call<*>.() -> Any? = { execute().body() }

// Mojang's ids are the UUID's 32 hex digits without dashes.
fun String.toUUID() = UUID(take(16).toULong(16).toLong(), drop(16).toULong(16).toLong())

/**
 * Inverse of toUUID: the 32 hex digits without dashes.
 */
fun trim(uuid: UUID) = uuid.toString().replace("-", "")
