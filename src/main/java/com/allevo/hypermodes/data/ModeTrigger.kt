/*
 * Describes the serializable conditions that can activate a mode, one subclass per trigger kind,
 * each holding only the data that kind needs; as a sealed hierarchy it is encoded with a type
 * discriminator so stored triggers decode to the right subclass.
 */
package com.allevo.hypermodes.data

import kotlinx.serialization.Serializable

@Serializable
sealed class ModeTrigger {

    @Serializable
    data class Time(
        val schedule: ModeSchedule,
    ) : ModeTrigger()

    @Serializable
    data class App(
        val packageNames: Set<String>,
    ) : ModeTrigger()

    /**
     * Operator is free text defaulting to "below", and nothing here limits threshold or operator
     * values.
     */
    @Serializable
    data class Battery(
        val threshold: Int = 20,
        val operator: String = "below",
    ) : ModeTrigger()

    @Serializable
    data class Wifi(
        val ssids: Set<String>,
    ) : ModeTrigger()

    @Serializable
    data class Bluetooth(
        val deviceAddresses: Set<String>,
        val matchAnyCarAudio: Boolean = false,
    ) : ModeTrigger()

    @Serializable
    data class Location(
        val id: String,
        val target: LocationTarget,
        val transition: LocationTransition,
    ) : ModeTrigger()

    /**
     * Every field is optional, so any action may be absent.
     */
    @Serializable
    data class Intent(
        val activateAction: String? = null,
        val deactivateAction: String? = null,
        val packageName: String? = null,
    ) : ModeTrigger()

    /**
     * Carries no data, so every Music trigger is the same single instance.
     */
    @Serializable
    object Music : ModeTrigger()

    @Serializable
    data class Nfc(
        val tagId: String = "",
    ) : ModeTrigger()

    @Serializable
    data class Holiday(
        val kind: String = "节假日",
    ) : ModeTrigger()
}
