/*
 * Reads step counts and sleep sessions from Google Fit for the device's signed-in account, gated
 * on the read permissions declared in fitnessOptions. Every public call first resolves an account
 * through getAccount, so context must be set beforehand. The first successful permission check
 * caches alreadyAuthorized and starts a step-count subscription. getStepData and getSleepSessions
 * build History or Sessions API requests, block on the result, and convert it into StepActivity or
 * GoogleFitSleepSession lists. A missing account, missing permission or failed call yields an
 * empty list. This class only ever sets the two flags to true.
 */
package com.norvilix.nyx.RiseHealthKit

import android.content.Context
import com.facebook.react.ReactActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Subscription
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Tasks
import com.norvilix.nyx.utilities.RiseLogger
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Fitness Service Abstraction
 * Reads step and sleep data from Google Fit.
 */
class GoogleFitService(val logger: RiseLogger)
{
    companion object {
        const val TAG = "GoogleFitService"
    }

    /**
     * Once true, hasPermissions and requestPermissions skip the real check, and nothing in this
     * class sets it back to false, so a later revocation is not noticed here.
     */
    var alreadyAuthorized = false
    /**
     * Set only inside the listSubscriptions success callback, so it stays false until that
     * asynchronous call completes or if the call fails; a subscribe made before then lists
     * subscriptions again.
     */
    var alreadySubscribed = false

    /**
     * The same options are used for the extension account lookup, the permission check and the
     * permission prompt, so a type added here is also a type the user is asked to grant.
     */
    private var fitnessOptions: GoogleSignInOptionsExtension? =
        FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_SLEEP_SEGMENT, FitnessOptions.ACCESS_READ)
            .build()

    /**
     * Must be set before any public call: getAccount returns null without it, and
     * requestPermissions casts it to ReactActivity to show the prompt.
     */
    var context: Context? = null

    /**
     * Prefers the last signed-in account and otherwise falls back to the account GoogleSignIn
     * provides for these fitness options, so a null result here mostly means context was not set.
     */
    private fun getAccount(): GoogleSignInAccount? {
        logger.d("getAccount", null, TAG)
        if (context == null) {
            logger.e("getAccount: missing context", null, TAG)
            return null
        }
        var account = GoogleSignIn.getLastSignedInAccount(context!!)
        if (account == null) {
            logger.i("getAccount: last account was null, using getAccountForExtension", TAG)
            account = GoogleSignIn.getAccountForExtension(context!!, fitnessOptions!!)
        }
        logger.d("getAccount: " + account, null, TAG)
        return account
    }

    /**
     * Returns the account even when permission is still missing, because requestPermissions only
     * starts the prompt; callers must still check hasPermissions, as subscribe does.
     */
    private fun getAccountWithPermission(): GoogleSignInAccount? {
        logger.d("getAccountWithPermission", null, TAG)
        val account = getAccount()
        requestPermissions(account)
        return account
    }

    /**
     * Checks in order: cached flag, null account, then the real check. A first true result also
     * starts subscribe as a side effect.
     */
    fun hasPermissions(googleSignInAccount: GoogleSignInAccount?): Boolean {
        logger.i("hasPermissions", TAG)
        if (alreadyAuthorized) {
            logger.d("hasPermissions: alreadyAuthorized", null, TAG)
            return true
        } else if (googleSignInAccount == null) {
            logger.d("hasPermissions: missing googleSignInAccount", null, TAG)
            return false
        } else {
            val hasPermissions = GoogleSignIn.hasPermissions(googleSignInAccount, fitnessOptions!!)
            if (hasPermissions) {
                // The flag must be set before subscribe runs: subscribe calls hasPermissions
                // again, and the flag makes that call return true at once instead of re-entering
                // this branch.
                alreadyAuthorized = true
                subscribe(googleSignInAccount)
            }
            logger.d("hasPermissions: $hasPermissions", null, TAG)
            return hasPermissions
        }
    }

    fun hasPermissions(): Boolean {
        logger.i("hasPermissions", TAG)
        return hasPermissions(getAccount())
    }

    /**
     * Only prompts when authorization is not cached, account and context exist, and a fresh check
     * fails. That check can itself set the flag and subscribe.
     */
    fun requestPermissions(googleSignInAccount: GoogleSignInAccount?) {
        logger.i("requestPermissions", TAG)
        if (alreadyAuthorized) {
            logger.d("requestPermissions: alreadyAuthorized", null, TAG)
        } else if (googleSignInAccount == null || context == null) {
            logger.d("requestPermissions: missing googleSignInAccount or context", null, TAG)
        } else if (!hasPermissions(googleSignInAccount)) {
            logger.d("requestPermissions: !hasPermissions", null, TAG)
            // Request code 1 identifies this prompt. The user's answer goes to the activity's
            // result handling and is not returned here. If context is not a ReactActivity, this
            // cast throws.
            GoogleSignIn.requestPermissions(
                context as ReactActivity,
                1,
                googleSignInAccount,
                fitnessOptions!!,
            )
        } else {
            logger.d("requestPermissions: hasPermissions", null, TAG)
        }
    }

    fun requestPermissions() {
        logger.d("requestPermissions", null, TAG)
        requestPermissions(getAccount())
    }

    /**
     * Lists existing recording subscriptions asynchronously and adds a step-count subscription
     * only when none exists, so repeated calls do not create duplicates. The method returns before
     * the listing finishes.
     */
    fun subscribe(googleSignInAccount: GoogleSignInAccount?) {
        logger.d("subscribe", null, TAG)
        if (alreadySubscribed) {
            logger.d("subscribe: already subscribed", null, TAG)
        } else {
            if (googleSignInAccount == null || !hasPermissions(googleSignInAccount)) {
                logger.d("subscribe: missing googleSignInAccount or no permissions", null, TAG)
            } else {
                // Subscribe to an incoming data type unless a subscription already exists.
                val client = Fitness.getRecordingClient(context!!, googleSignInAccount)
                client.listSubscriptions()
                    .addOnSuccessListener(
                        OnSuccessListener<MutableList<Subscription?>?> { subscriptions ->
                            logger.i(
                                "subscribe: found " + subscriptions!!.size + " existing subscriptions",
                                TAG
                            )
                            // Only the step-delta type is matched. For example, a list that holds
                            // only a sleep subscription still counts as "no match" and leads to a
                            // new step subscription.
                            val match =
                                subscriptions.stream()
                                    .filter { subscription: Subscription? -> subscription!!.dataType == DataType.TYPE_STEP_COUNT_DELTA }
                                    .findFirst()
                                    .orElse(null)

                            // If there is no match, subscribe.
                            if (match == null) {
                                // Subscribes to the DataType across all possible data sources.
                                logger.i("subscribe: subscribing to TYPE_STEP_COUNT_DELTA", TAG)
                                // alreadySubscribed is set right after this call is issued,
                                // without waiting for the task it returns.
                                client.subscribe(DataType.TYPE_STEP_COUNT_DELTA)
                            } else {
                                logger.i("subscribe: found TYPE_STEP_COUNT_DELTA subscription", TAG)
                            }
                            alreadySubscribed = true
                        }
                    )
            }
        }
    }

    /**
     * Also starts the permission prompt when needed. If permission is not granted yet, subscribe
     * just logs; a later successful hasPermissions check calls subscribe itself.
     */
    fun subscribe() {
        subscribe(getAccountWithPermission())
    }

    /**
     * Aggregates sampleType samples into aggregateType buckets of bucketDuration units over the
     * epoch-millisecond range. It blocks the calling thread on Tasks.await, which the Play
     * services API forbids on the main thread. It returns null when there is no account, no
     * permission, or an ExecutionException or InterruptedException.
     */
    private fun readHistoryData(
        sampleType: DataType,
        aggregateType: DataType,
        startDate: Long,
        endDate: Long,
        bucketDuration: Int,
        bucketTimeUnit: TimeUnit
    ): DataReadResponse? {
        logger.i(
            "readHistoryData: querying for " + sampleType.name + " between " + LongToDescriptionString(
                startDate
            ) + " and " + LongToDescriptionString(endDate),
            TAG
        )

        // Build the request to read the data
        val readRequest = DataReadRequest.Builder()
            .aggregate(sampleType, aggregateType)
            .setTimeRange(startDate, endDate, TimeUnit.MILLISECONDS)
            .bucketByTime(bucketDuration, bucketTimeUnit)
            .build()

        val googleSignInAccount = getAccount()
        // This permission check can also trigger the first subscribe, as in hasPermissions.
        if (googleSignInAccount == null || !hasPermissions(googleSignInAccount)) {
            logger.i("readHistoryData: missing googleSignInAccount or no permissions", TAG)
            return null
        } else {
            // Invoke the History API to fetch the data with the query
            val response =
                Fitness.getHistoryClient(context!!, googleSignInAccount).readData(readRequest)
            try {
                // Waits with no timeout until Google Fit answers.
                return Tasks.await(response)
            } catch (e: ExecutionException) {
                logger.e("readHistoryData: ExecutionException", e, TAG)
            } catch (e: InterruptedException) {
                logger.e("readHistoryData: InterruptedException", e, TAG)
            }
            return null
        }
    }

    /**
     * Uses one-minute buckets, so a one-hour range asks for up to 60 buckets, which
     * StepActivity.create converts. Failure returns an empty list, so callers cannot tell "no
     * steps" from "no access".
     */
    fun getStepData(startDate: Long, endDate: Long): MutableList<StepActivity> {
        logger.d("getStepData", null, TAG)
        val readData = readHistoryData(
            DataType.TYPE_STEP_COUNT_DELTA,
            DataType.AGGREGATE_STEP_COUNT_DELTA,
            startDate,
            endDate,
            1,
            TimeUnit.MINUTES
        )
        if (readData == null) {
            return mutableListOf<StepActivity>()
        } else {
            return StepActivity.create(readData)
        }
    }

    /**
     * Reads the sessions of the given data type, including sleep sessions from all apps,
     * within the given time interval.
     */
    private fun readHistorySession(
        sampleType: DataType,
        startDate: Long,
        endDate: Long
    ): SessionReadResponse? {
        // Uses the same account check, blocking await and null-on-failure rules as
        // readHistoryData, but with no bucketing: the response holds whole sessions.
        logger.i(
            "readHistorySession: querying for " + sampleType.name + " between " + LongToDescriptionString(
                startDate
            ) + " and " + LongToDescriptionString(endDate),
            TAG
        )
        // Build the request to read the data
        val readRequest = SessionReadRequest.Builder()
            .read(sampleType)
            .includeSleepSessions()
            .readSessionsFromAllApps()
            .setTimeInterval(startDate, endDate, TimeUnit.MILLISECONDS)
            .build()

        val googleSignInAccount = getAccount()
        if (googleSignInAccount == null || !hasPermissions(googleSignInAccount)) {
            logger.i("readHistorySession: missing googleSignInAccount or no permissions", TAG)
            return null
        } else {
            val response =
                Fitness.getSessionsClient(context!!, googleSignInAccount).readSession(readRequest)
            try {
                return Tasks.await(response)
            } catch (e: ExecutionException) {
                logger.e("readHistorySession: ExecutionException", e, TAG)
            } catch (e: InterruptedException) {
                logger.e("readHistorySession: InterruptedException", e, TAG)
            }
            return null
        }
    }

    /**
     * Failure gives an empty list. Otherwise GoogleFitSleepSession.create converts the response,
     * using the same logger.
     */
    fun getSleepSessions(startDate: Long, endDate: Long): List<GoogleFitSleepSession> {
        logger.i("getSleepSession", TAG)
        val readData = readHistorySession(
            DataType.TYPE_SLEEP_SEGMENT,
            startDate,
            endDate
        )
        if (readData == null) {
            return mutableListOf<GoogleFitSleepSession>()
        } else {
            return GoogleFitSleepSession.create(readData, logger)
        }
    }
}
