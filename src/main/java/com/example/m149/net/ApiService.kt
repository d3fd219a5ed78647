/*
 * Declares four suspending POST endpoints whose JSON body defaults to the shared device payload
 * from getCommonResponse; two return ResultData envelopes, two raw response bodies.
 */
package com.example.m149.net

import com.example.m149.bean.ConfigBean
import com.example.m149.bean.VpsBean
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

interface  ApiService {

    @POST("/conf")
    suspend fun getConfig(@Body body: JsonObject = getCommonResponse()): ResultData<ConfigBean>

    @POST("/new/vpslist")
    suspend fun getVps(@Body body: JsonObject = getCommonResponse()): ResultData<VpsBean>

    /**
     * Raw ResponseBody return, so callers must read or close it.
     */
    @POST("/client/useserver")
    suspend fun upState(@Body body: JsonObject = getCommonResponse()): ResponseBody

    @POST("/report/values")
    suspend fun upAdValue(@Body body: JsonObject = getCommonResponse()): ResponseBody
}
