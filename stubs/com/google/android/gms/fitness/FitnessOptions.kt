// Stand-in for com.google.android.gms.fitness.FitnessOptions (play-services-fitness is not served
// by any Maven repository). It implements the real play-services-auth GoogleSignInOptionsExtension,
// so GoogleSignIn.hasPermissions/requestPermissions work on the OAuth scopes of the added types.
package com.google.android.gms.fitness

import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

class FitnessOptions private constructor(private val scopes: List<Scope>) : GoogleSignInOptionsExtension {
    companion object {
        const val ACCESS_READ = 0

        fun builder(): Builder = Builder()
    }

    override fun getExtensionType(): Int = GoogleSignInOptionsExtension.FITNESS

    override fun getImpliedScopes(): MutableList<Scope> = scopes.toMutableList()

    override fun toBundle(): Bundle = Bundle()

    class Builder {
        private val scopes = linkedSetOf<Scope>()

        fun addDataType(dataType: DataType, access: Int): Builder {
            require(access == ACCESS_READ) { "Only read access is supported" }
            scopes.add(Scope(dataType.readScope))
            return this
        }

        fun build(): FitnessOptions = FitnessOptions(scopes.toList())
    }
}
