/*
 * Builds Retrofit instances that use Gson conversion and an OkHttp client with 60-second timeouts,
 * body-level logging and M149InterCepter. Each access to retrofit builds a fresh client, so
 * callers should keep the instance they get.
 */
package com.example.m149.net

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitUtils {
    private const val BASE_URL = "https://api.service.example"

    val logging = HttpLoggingInterceptor()

    private fun initClient(): OkHttpClient {
        val client = OkHttpClient.Builder().apply {
            connectTimeout(60, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            writeTimeout(60, TimeUnit.SECONDS)
            callTimeout(60, TimeUnit.SECONDS)
            // The shared logging interceptor's level is set on every client build, so full request
            // and response bodies are logged.
            logging.level = HttpLoggingInterceptor.Level.BODY
            addInterceptor(logging)
            // Logging was added first, so it records the request before M149InterCepter handles
            // it.
            addInterceptor(M149InterCepter())
        }.build()
        return client
    }

    // Builds a new client and Retrofit instance on every access
    val retrofit: Retrofit
        get() = Retrofit.Builder()
            .client(initClient())
            .baseUrl(System.getProperty("m149.baseUrl", BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()

}
