/*
 * Keeps a membership account and its entitlement in SecureMembershipStore and refreshes them
 * through JSON HTTP calls to baseUrl. The suspend methods run on the IO dispatcher and load the
 * stored record before calling request. saveResponse then parses each successful reply and saves
 * it with clock and boot readings. The synchronous checks read only the store and pass the stored
 * entitlement and the store's estimated time through MembershipCachePolicy. Each method treats an
 * "unauthorized" error code in its own way: it downgrades to Free, registers again, returns null
 * or clears the store.
 */
package com.torrotix.android.membership

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant

class MembershipRepository(
    context: Context,
    private val baseUrl: String = "https://api.example/api/android/v1"
) {
    private val secureStore = SecureMembershipStore(context.applicationContext)

    /**
     * Returns Free when nothing is stored; otherwise the policy decides what still applies at the
     * store's estimated time.
     */
    fun cachedEntitlement(): MembershipEntitlement =
        secureStore.load()
            ?.entitlement
            ?.let { MembershipCachePolicy.effective(it, secureStore.estimatedNow()) }
            ?: MembershipEntitlement.Free

    /**
     * Time left until the policy deadline, capped at one minute. For example, 5 minutes left gives
     * 60_000, 250 ms left gives 250, and a passed deadline gives 60_000. A missing record,
     * deadline or clock also falls back to one minute.
     */
    fun localRecheckDelayMillis(): Long {
        val stored = secureStore.load() ?: return 60_000L
        val deadline = MembershipCachePolicy.deadline(stored.entitlement)
            ?: return 60_000L
        val now = secureStore.estimatedNow() ?: return 60_000L
        return Duration.between(now, deadline)
            .toMillis()
            .takeIf { it > 0L }
            ?.coerceIn(1L, 60_000L)
            ?: 60_000L
    }

    fun hasProAccess(): Boolean = cachedEntitlement().plan != MembershipPlan.FREE

    /**
     * True when a trial or paid plan is stored but the policy no longer grants access.
     */
    fun needsVerification(): Boolean {
        val stored = secureStore.load() ?: return false
        return stored.entitlement.plan != MembershipPlan.FREE && !hasProAccess()
    }

    /**
     * Counts only 30-day and lifetime plans. A 30-day plan qualifies while validUntil is after the
     * estimated time, or when that time is unknown. A lifetime plan qualifies whenever the policy
     * denies access.
     */
    fun paidVerificationDue(): Boolean {
        val stored = secureStore.load() ?: return false
        if (stored.entitlement.plan != MembershipPlan.THIRTY_DAY &&
            stored.entitlement.plan != MembershipPlan.LIFETIME
        ) {
            return false
        }
        val now = secureStore.estimatedNow()
        return (stored.entitlement.plan == MembershipPlan.LIFETIME ||
            stored.entitlement.validUntil?.let { now == null || it.isAfter(now) } == true) &&
            !hasProAccess()
    }

    /**
     * Carries only the user id, so the recovery code stays unset here.
     */
    fun cachedAccount(): MembershipAccount? =
        secureStore.load()?.let { MembershipAccount(userId = it.userId) }

    /**
     * Registers a new account when nothing is stored. A rejected token ends in
     * manual_recovery_required, and other API errors propagate.
     */
    suspend fun refresh(): MembershipResult = withContext(Dispatchers.IO) {
        val stored = secureStore.load() ?: return@withContext register()
        try {
            val response = request("GET", "/entitlement", token = stored.authToken)
            saveResponse(stored.userId, stored.authToken, stored.recoveryCode, response)
        } catch (error: MembershipApiException) {
            if (error.code != "unauthorized") throw error
            // Token rejected: keep the account but drop the cached entitlement.
            secureStore.save(stored.copy(entitlement = MembershipEntitlement.Free))
            throw MembershipApiException("manual_recovery_required")
        }
    }

    /**
     * Never registers: returns null when nothing is stored or when the token is rejected, after
     * downgrading to Free.
     */
    suspend fun refreshExisting(): MembershipResult? = withContext(Dispatchers.IO) {
        val stored = secureStore.load() ?: return@withContext null
        try {
            saveResponse(
                userId = stored.userId,
                authToken = stored.authToken,
                recoveryCode = stored.recoveryCode,
                response = request("GET", "/entitlement", token = stored.authToken)
            )
        } catch (error: MembershipApiException) {
            if (error.code != "unauthorized") throw error
            secureStore.save(stored.copy(entitlement = MembershipEntitlement.Free))
            null
        }
    }

    suspend fun redeem(code: String): MembershipResult = withContext(Dispatchers.IO) {
        // register() saves the new record, so the load below should find it; checkNotNull throws
        // otherwise.
        var created = if (secureStore.load() == null) register() else null
        var stored = checkNotNull(secureStore.load())
        val response = try {
            request(
                method = "POST",
                path = "/activation/redeem",
                token = stored.authToken,
                body = JSONObject().put("code", code)
            )
        } catch (error: MembershipApiException) {
            // On a rejected token, registers a fresh account and retries the redeem once with its
            // token.
            if (error.code != "unauthorized") throw error
            created = register()
            stored = checkNotNull(secureStore.load())
            request(
                method = "POST",
                path = "/activation/redeem",
                token = stored.authToken,
                body = JSONObject().put("code", code)
            )
        }
        saveResponse(stored.userId, stored.authToken, stored.recoveryCode, response)
            .let {
                // Reveals the recovery code only when this call registered an account, because
                // saveResponse hides it by default.
                val recoveryCode = created?.account?.recoveryCode
                if (recoveryCode != null) {
                    it.copy(account = it.account.copy(recoveryCode = recoveryCode))
                } else {
                    it
                }
            }
    }

    suspend fun deactivate(): Unit = withContext(Dispatchers.IO) {
        val stored = secureStore.load() ?: return@withContext
        try {
            request("POST", "/account/deactivate", token = stored.authToken)
        } catch (error: MembershipApiException) {
            // Still clears locally when the server rejects the token; other errors leave the store
            // untouched.
            if (error.code != "unauthorized") throw error
        }
        secureStore.clear()
    }

    private fun register(): MembershipResult {
        // The only caller that sets revealRecoveryCode, so a new recovery code reaches the caller
        // once.
        val response = request("POST", "/account/register")
        return saveResponse(
            userId = response.getString("userId"),
            authToken = response.getString("authToken"),
            recoveryCode = response.getString("recoveryCode"),
            response = response,
            revealRecoveryCode = true
        )
    }

    private fun saveResponse(
        userId: String,
        authToken: String,
        recoveryCode: String,
        response: JSONObject,
        revealRecoveryCode: Boolean = false
    ): MembershipResult {
        val entitlement = response.getJSONObject("entitlement")
        // Unknown plan strings fall back to FREE.
        val plan = when (entitlement.getString("plan")) {
            "trial" -> MembershipPlan.TRIAL
            "thirty_day" -> MembershipPlan.THIRTY_DAY
            "lifetime" -> MembershipPlan.LIFETIME
            else -> MembershipPlan.FREE
        }
        val parsed = MembershipEntitlement(
            plan = plan,
            validUntil = entitlement.optString("validUntil")
                .takeIf { it.isNotBlank() && it != "null" }
                ?.let(Instant::parse),
            serverTime = Instant.parse(entitlement.getString("serverTime"))
        )
        // Stamps the check with the monotonic clock, the wall clock and the boot count.
        secureStore.save(
            StoredMembership(
                userId = userId,
                authToken = authToken,
                recoveryCode = recoveryCode,
                entitlement = parsed,
                elapsedRealtimeAtCheck = SystemClock.elapsedRealtime(),
                wallTimeAtCheck = Instant.now(),
                bootCountAtCheck = secureStore.bootCount()
            )
        )
        return MembershipResult(
            account = MembershipAccount(
                userId = userId,
                recoveryCode = recoveryCode.takeIf { revealRecoveryCode }
            ),
            entitlement = parsed
        )
    }

    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): JSONObject {
        // Non-2xx replies throw MembershipApiException with the body's "error" field or
        // http_<status>; for example, a 503 without JSON gives "http_503".
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("accept", "application/json")
            if (token != null) setRequestProperty("authorization", "Bearer $token")
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("content-type", "application/json; charset=utf-8")
            // The body must be written before responseCode is read, because reading it sends the
            // request.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        try {
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, so the text may be null and becomes an empty string.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }
            val json = runCatching {
                // An empty or unparseable body becomes an empty object.
                JSONObject(text.orEmpty())
            }.getOrElse { JSONObject() }
            if (statusCode !in 200..299) {
                throw MembershipApiException(json.optString("error", "http_$statusCode"))
            }
            return json
        } finally {
            // Runs after success and after a thrown error alike.
            connection.disconnect()
        }
    }
}
