package com.allevo.hypermodes.data

/**
 * Sealed, so an exhaustive `when` over triggers must cover each subtype; adding one breaks those
 * matches.
 */
sealed class ModeTrigger {

    data class Time(
        val schedule: ModeSchedule,
    ) : ModeTrigger()

    data class App(
        val packageNames: Set<String>,
    ) : ModeTrigger()

    /**
     * Defaults to threshold 20 with operator "below"; neither value is checked here.
     */
    data class Battery(
        val threshold: Int = 20,
        val operator: String = "below",
    ) : ModeTrigger()

    data class Wifi(
        val ssids: Set<String>,
    ) : ModeTrigger()

    data class Bluetooth(
        val deviceAddresses: Set<String>,
        val matchAnyCarAudio: Boolean = false,
    ) : ModeTrigger()

    data class Location(
        val id: String,
        val target: LocationTarget,
        val transition: LocationTransition,
    ) : ModeTrigger()

    data class Intent(
        val activateAction: String? = null,
        val deactivateAction: String? = null,
        val packageName: String? = null,
    ) : ModeTrigger()

    /**
     * Holds no data, so one shared instance serves every use.
     */
    object Music : ModeTrigger()

    data class Nfc(
        val tagId: String = "",
    ) : ModeTrigger()

    data class Holiday(
        val kind: String = "节假日",
    ) : ModeTrigger()
}
