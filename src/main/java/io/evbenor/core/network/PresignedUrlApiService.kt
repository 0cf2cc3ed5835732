package io.evbenor.core.network

import io.evbenor.core.network.models.PresignedUrlRequest
import io.evbenor.core.network.models.PresignedUrlResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

/**
 * Uploads files in two steps: asks the backend for a presigned upload URL, then PUTs the bytes there.
 */
class PresignedUrlApiService(private val baseUrl: String) : BaseApiService() {

    private val client: HttpClient = HttpClient(OkHttp) {
        expectSuccess = true
        install(ContentNegotiation) {
            json(BaseApiService.json)
        }
    }

    /**
     * Returns the link under which the uploaded file can be read. Throws when either step fails.
     * The upload URL is presigned, so the auth token goes only to the backend, not to it.
     */
    suspend fun uploadFile(fileName: String, bytes: ByteArray, authToken: String): String {
        val presignedResponse = client.post("${baseUrl.trimEnd('/')}/v1/files/presigned") {
            bearerAuth(authToken)
            contentType(ContentType.Application.Json)
            setBody(PresignedUrlRequest(name = fileName))
        }
        val presigned = BaseApiService.json.decodeFromString<PresignedUrlResponse>(presignedResponse.bodyAsText())

        client.put(presigned.uploadUrl) {
            contentType(ContentType.Application.OctetStream)
            setBody(bytes)
        }
        return presigned.link
    }
}
