/*
 * Fetches the user's IP address from a remote endpoint in the background and stores it on User.
 * fetchUserInfoFromIpWorker launches on the IO scope, posts a JSON envelope as the form field
 * "data", then hands the response text to respHandler on the features scope's context. Both
 * methods share an atomic flag that blocks overlapping requests: it is set before the request and
 * cleared on every exit of respHandler or by the request's catch. Calls made while a request is
 * pending are dropped, not queued.
 */
package com.mirevik.common.core.workers

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.user.User
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object WorkersIP {

    /**
     * True while a request is in flight; nothing else resets it, so every exit path must clear it.
     */
    private val reqInProgress = atomic(false)

    internal fun fetchUserInfoFromIpWorker() {
        CoroutineManager.scopeIO.launch {
            // Only one request at a time; the flag is cleared once the response is handled or fails
            if (reqInProgress.compareAndSet(false, true)) {
                // Envelope carries action "sync", control "ip" and an empty data object;
                // respHandler expects "a" and "c" echoed back unchanged.
                val reqIpBody = buildJsonObject {
                    put("a", "sync")
                    put("c", "ip")
                    put("d", buildJsonObject {})
                }

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: WorkersIP: fetchUserInfoFromIpWorker: ${Json.encodeToString(reqIpBody)}")
                }

                try {
                    val resp = CoroutineManager.platform.httpClient.submitForm(
                        url = "https://ip.workers.example/rest",
                        formParameters = Parameters.build {
                            append("data", Json.encodeToString(reqIpBody))
                        }
                    )

                    val body = resp.bodyAsText()
                    // Parsing and the User update run on the features scope's context, not the IO
                    // dispatcher.
                    withContext(CoroutineManager.scopeFeatures.coroutineContext) {
                        respHandler(body)
                    }
                } catch (e: Exception) {
                    if (Util.shouldLog()) {
                        platformLog("MireVikSDK: Kmp: WorkersIP: fetchUserInfoFromIpWorker exception: ${e.message}")
                    }
                    reqInProgress.value = false
                }
            }
        }
    }

    private fun respHandler(response: String) {
        try {
            val jsonObject = Json.parseToJsonElement(response).jsonObject

            // A missing, non-boolean or false "s" counts as failure: the block is skipped and only
            // the flag is cleared.
            val status: Boolean = jsonObject["s"]?.jsonPrimitive?.booleanOrNull == true
            if (status) {
                val control = jsonObject["c"]?.jsonPrimitive?.contentOrNull ?: ""
                val action = jsonObject["a"]?.jsonPrimitive?.contentOrNull ?: ""
                // Replies for any other action or control are ignored; the flag is cleared before
                // the early return.
                if (control != "ip" || action != "sync") {
                    reqInProgress.value = false
                    return
                }

                if (Util.shouldLog()) {
                    platformLog("MireVikSDK: Kmp: WorkersIP: respHandler: response received: $response")
                }

                // Without a "d" object nothing is saved; a missing or null "ip" stores an empty
                // string and still persists it.
                jsonObject["d"]?.jsonObject?.let { data ->
                    User.ip = data["ip"]?.jsonPrimitive?.contentOrNull ?: ""
                    User.saveDataKmp()
                }


            }

            reqInProgress.value = false

        } catch (e: Exception) {
            if (Util.shouldLog()) {
                platformLog("MireVikSDK: Kmp: WorkersIP: respHandler exception: ${e.message}")
            }
            reqInProgress.value = false
        }
    }
}
