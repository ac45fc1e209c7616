/*
 * Declares Retrofit calls: a batch lookup that posts a JSON array of names, and a profile fetch by
 * full URL.
 */
package pl.rennono.skinfetcher.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface APIService {

    @POST("/profiles/minecraft")
    fun uuid(@Body body: JsonArray): Call<JsonArray>

    @GET
    fun profile(@Url url: String): Call<JsonObject>

}
