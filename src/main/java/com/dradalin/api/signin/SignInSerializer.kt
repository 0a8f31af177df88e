/*
 * Converts a SignIn to and from the service's snake_case JSON through the private Wire shape.
 * Serializing writes each factor as its strategy's wire value and safe identifier. Deserializing
 * decodes Wire first, then keeps only the factors whose strategy matches a known Strategy.
 */
package com.dradalin.api.signin

import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A [SignIn] in the service's own shape (snake_case; factors of unknown strategies left out). */
object SignInSerializer : KSerializer<SignIn> {
    /**
     * The defaults let a payload with no identifier or factor list still decode.
     */
    @Serializable
    private class Wire(
        val id: String,
        val status: String,
        val identifier: String = "",
        @SerialName("supported_first_factors") val factors: List<WireFactor> = emptyList(),
    )

    @Serializable
    private class WireFactor(val strategy: String, @SerialName("safe_identifier") val safeIdentifier: String? = null)

    /**
     * Reusing Wire's descriptor gives formats the same fields that serialize and deserialize write
     * and read.
     */
    override val descriptor: SerialDescriptor = Wire.serializer().descriptor

    override fun serialize(encoder: Encoder, value: SignIn) =
        encoder.encodeSerializableValue(
            Wire.serializer(),
            Wire(value.id, value.status, value.identifier, value.supportedFirstFactors.map { WireFactor(it.strategyType.value, it.safeIdentifier) }),
        )

    override fun deserialize(decoder: Decoder): SignIn {
        val wire = decoder.decodeSerializableValue(Wire.serializer())
        // A strategy this SDK does not know is dropped instead of failing the decode, so three
        // factors with one unknown strategy yield two.
        val factors = wire.factors.mapNotNull { factor ->
            Strategy.entries.firstOrNull { it.value == factor.strategy }?.let { Factor(it, factor.safeIdentifier) }
        }
        return SignIn(wire.id, wire.status, wire.identifier, factors)
    }
}
