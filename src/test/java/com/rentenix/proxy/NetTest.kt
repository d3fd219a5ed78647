/*
 * Checks the network layer against ApiServerStandIn. Main picks its server from the served list,
 * and the Retrofit API decodes the served VPS list while the server reads back the common payload.
 * M149InterCepter sends empty bodies, and exchanges that fail, to localhost as GET. request treats
 * code 200 or status 200 as success.
 */
package com.rentenix.proxy

import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.example.m149.App
import com.example.m149.activity.NewStartActivity
import com.example.m149.net.ApiService
import com.example.m149.net.M149InterCepter
import com.example.m149.net.ResultData
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.getCommonResponse
import com.example.m149.net.request
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ApiServerStandIn

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private lateinit var host: AndroidHost

    @Before
    fun stand() {
        ApiServerStandIn.start()
        SPStaticUtils.put("isFirst", false)
        host = AndroidHost()
    }

    @Test
    fun mainShowsTheServerChosenFromTheServedList() {
        host.launch(NewStartActivity::class.java, 8000)
        // Group names follow the order in which servers first appear in the served list.
        assertEquals(listOf("United States", "Japan", "Germany", "United Kingdom"), App.groups.map { it.groupName })
        assertEquals("US 1", host.top.findViewById<TextView>(R.id.serverName).text)
    }

    @Test
    fun callsAreEncodedAndGzippedBothWays() {
        // Calls the Retrofit API directly, without any screen, so only the encoding path is
        // exercised.
        val vps = runBlocking { RetrofitUtils.retrofit.create(ApiService::class.java).getVps() }
        assertEquals(listOf("US 1", "US 2", "JP 1", "DE 1", "GB 1"), vps.data!!.freeServer!!.map { it.servername })
        // the server decoded the request body back to the common payload
        assertEquals(getCommonResponse().keySet(), JsonParser.parseString(ApiServerStandIn.bodies.last()).asJsonObject.keySet())
    }

    @Test
    fun emptyBodiesAndFailedExchangesGoToLocalhostAsGet() {
        val sent = ArrayList<Request>()
        // The second interceptor records each request that reaches it and throws for every host
        // but localhost, where it answers 200 with an empty body.
        val client = OkHttpClient.Builder().addInterceptor(M149InterCepter()).addInterceptor { chain ->
            sent += chain.request()
            if (chain.request().url.host != "localhost") throw IOException("refused")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody()).build()
        }.build()
        fun post(body: String) = client.newCall(Request.Builder().url("http://127.0.0.1:9/conf").post(body.toRequestBody()).build()).execute()
        post("")
        // An empty body is never posted: the only request sent is the GET to localhost.
        assertEquals(listOf("GET localhost"), sent.map { it.method + " " + it.url.host })
        sent.clear()
        post("{}")
        // A non-empty body is posted first, and after that exchange fails the request is sent
        // again as GET to localhost.
        assertEquals(listOf("POST 127.0.0.1", "GET localhost"), sent.map { it.method + " " + it.url.host })
    }

    @Test
    fun requestCountsCodeOrStatus200AsSuccess() {
        val seen = ArrayList<Boolean>()
        runBlocking {
            // The first two have 200 in one of their first two fields and count as success. The
            // third has neither and counts as failure. A plain string that is not a ResultData
            // counts as success.
            for (r in listOf(ResultData(200, 500, null, null), ResultData(500, 200, null, null), ResultData<Any>(500, null, null, "x"), "plain")) {
                request(r, { _, _, ok -> seen += ok })
            }
        }
        assertEquals(listOf(true, true, false, true), seen)
    }
}
