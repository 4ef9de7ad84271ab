/*
 * Holds a company name and UUID; its Deserializer builds one from a JSON response string with
 * Gson.
 */
package com.ixlatix.storagesmartentry.models

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Company(
    val name: String,
    val uuid: String
) {
    class Deserializer() : ResponseDeserializable<Company> {
        override fun deserialize(content: String): Company {
            return Gson().fromJson(content, Company::class.java)
        }
    }
}
