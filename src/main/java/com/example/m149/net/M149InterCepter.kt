/*
 * Rewrites each non-GET request and its response. The body is joined with a base64 signature
 * digest, passed through RemoteED.encodeData, then gzipped. The reply is gunzipped and passed
 * through RemoteED.decodeData before the caller sees it. GET requests go on unchanged as GET. An
 * empty body, or any exception during the rewritten exchange, sends a GET to localhost instead.
 */
package com.example.m149.net

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncodeUtils
import com.example.aescbc.RemoteED
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class M149InterCepter : Interceptor {
    /**
     * Returns the input unchanged if writing fails; finish() must run before toByteArray() so the
     * gzip trailer is included.
     */
    private fun compress(data: ByteArray): ByteArray { //压缩
        var baos: ByteArrayOutputStream? = null
        var gzip: GZIPOutputStream? = null
        return try {
            baos = ByteArrayOutputStream()
            gzip = GZIPOutputStream(baos)
            gzip.write(data)
            gzip.finish()
            baos.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
            data
        } finally {
            baos?.close()
            gzip?.close()
        }
    }

    /**
     * Copies in 20 KB chunks until read returns 0 or -1; the constructor throws if the data lacks
     * a gzip header.
     */
    private fun uncompress(data: ByteArray?): ByteArray { //解压缩
        val baos = ByteArrayOutputStream()
        val bais = ByteArrayInputStream(data)
        val gzis = GZIPInputStream(bais)
        val buffer = ByteArray(1024 * 20)
        var n = 0
        while (gzis.read(buffer).also { n = it } > 0) {
            baos.write(buffer, 0, n)
        }
        gzis.close()
        return baos.toByteArray()
    }

    private fun productRequestData(body: ByteArray): ByteArray {
        // The signing SHA-1 digests are joined with ", ", base64 encoded, and appended after a
        // "||" separator.
        val hashKey = AppUtils.getAppSignaturesSHA1().joinToString()
        val encryptKey = String(EncodeUtils.base64Encode(hashKey), Charset.forName("UTF-8"))
        val sourceString = String(body, Charset.forName("UTF-8")) + "||" + encryptKey
        val encryptBody =
            RemoteED.encodeData(sourceString.toByteArray(Charset.forName("UTF-8")))
        // The encoded text is turned into UTF-8 bytes and then gzipped, the reverse of the
        // response path.
        var result = encryptBody.toByteArray(Charset.forName("UTF-8"))
        result = compress(result)
        return result
    }

    private fun buildNewRequest(oriRequest: Request, body: ByteArray): Request {
        val builder: Request.Builder = oriRequest.newBuilder()
        val oriBody = oriRequest.body
        if (oriBody != null) {
            // Keeps the original content type; a request without a body is rebuilt unchanged.
            val newBody = body.toRequestBody(oriBody.contentType(), 0, body.size)
            builder.post(newBody)
        }
        return builder.build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val body = request.body
        var builder: Request.Builder
        if (request.method.equals("get", ignoreCase = true)) {
            builder = request.newBuilder()
        } else {
            val buffer = Buffer()
            // Writing into a buffer gives the body bytes; an absent body yields an empty array,
            // which leads to the localhost path.
            body?.writeTo(buffer)
            val bodyData = buffer.readByteArray()
            if (bodyData.isNotEmpty()) {
                val realBody = productRequestData(bodyData)
                val newRequest = buildNewRequest(request, realBody)
                try {
                    var response = chain.proceed(newRequest)
                    val body = response.body
                    // bytes() reads the whole body into memory and closes it, so the response must
                    // be rebuilt from these bytes.
                    var realBody = body?.bytes()
                    if (realBody != null) {
                        // An empty reply stays empty rather than reaching the gzip reader, which
                        // would throw on it.
                        realBody = if (realBody.isNotEmpty()) {
                            realBody = uncompress(realBody)
                            val base64String = String(realBody, Charset.forName("UTF-8"))
                            RemoteED.decodeData(base64String)
                        } else {
                            "".toByteArray(Charset.forName("UTF-8"))
                        }
                    }
                    return response.newBuilder().body(
                        realBody?.run {
                            this.toResponseBody(
                                response.body?.contentType()
                            )
                        }).build()
                } catch (e: Exception) {
                }
            }
            // Empty body or failed encrypted exchange: redirect the original request to localhost
            builder = request.newBuilder().url("http://localhost")
        }
        // get() turns either branch into a bodiless GET.
        return chain.proceed(builder.get().build())
    }
}
