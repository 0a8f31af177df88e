package com.dradalin.api.signin

import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A [SignIn] in the service's JSON shape (id, status, identifier, supported_first_factors); JSON only. */
object SignInSerializer : KSerializer<SignIn> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): SignIn {
        val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull
        // Factors of a strategy this SDK does not know are left out.
        val factors = (json["supported_first_factors"] as? JsonArray).orEmpty().mapNotNull { element ->
            val factor = element.jsonObject
            Strategy.entries.firstOrNull { it.value == factor.text("strategy") }?.let { Factor(it, factor.text("safe_identifier")) }
        }
        return SignIn(json.text("id").orEmpty(), json.text("status").orEmpty(), json.text("identifier").orEmpty(), factors)
    }

    override fun serialize(encoder: Encoder, value: SignIn) {
        (encoder as JsonEncoder).encodeJsonElement(
            buildJsonObject {
                put("id", value.id)
                put("status", value.status)
                put("identifier", value.identifier)
                put("supported_first_factors", buildJsonArray {
                    value.supportedFirstFactors.forEach { factor ->
                        add(buildJsonObject {
                            put("strategy", factor.strategyType.value)
                            factor.safeIdentifier?.let { put("safe_identifier", it) }
                        })
                    }
                })
            }
        )
    }
}
