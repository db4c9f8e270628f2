/*
 * Finds the unit to drive for playback volume in a raw USB configuration descriptor blob. The loop
 * walks descriptors by their length bytes, gathering the current AudioControl interface's
 * class-specific entities by id, plus its output terminals. Each new interface descriptor, and the
 * end of the data, searches that group before it is reset. The search runs backwards from output
 * terminals through source ids, and featureUnitVolumeControl reads the control bitmaps of feature
 * units met on the way.
 */
package dev.brivanix.lazer

private const val USB_DESCRIPTOR_INTERFACE = 0x04
private const val USB_DESCRIPTOR_CS_INTERFACE = 0x24
private const val USB_CLASS_AUDIO = 0x01
private const val USB_SUBCLASS_AUDIO_CONTROL = 0x01
private const val UAC1_PROTOCOL = 0x00
private const val UAC2_PROTOCOL = 0x20

// AudioControl subtypes; 0x02 to 0x06 are the same in UAC 1 and UAC 2.
private const val AC_HEADER = 0x01
private const val AC_INPUT_TERMINAL = 0x02
private const val AC_OUTPUT_TERMINAL = 0x03
private const val AC_MIXER_UNIT = 0x04
private const val AC_SELECTOR_UNIT = 0x05
private const val AC_FEATURE_UNIT = 0x06
private const val UAC1_PROCESSING_UNIT = 0x07
private const val UAC1_EXTENSION_UNIT = 0x08
private const val UAC2_EFFECT_UNIT = 0x07
private const val UAC2_PROCESSING_UNIT = 0x08
private const val UAC2_EXTENSION_UNIT = 0x09
private const val UAC2_SAMPLE_RATE_CONVERTER = 0x0D

// Terminal types 0x0100..0x01FF are USB terminals; 0x0101 carries the host's stream.
private const val USB_STREAMING_TERMINAL = 0x0101

/**
 * Finds the feature unit that sets playback volume: the one nearest an output terminal on a path
 * that starts at the USB streaming input terminal. Capture paths (output terminal of USB type) are
 * skipped. The master channel is used when it has a volume control, else the first channel that
 * has one. Null when no AudioControl interface of UAC 1 or UAC 2 holds such a unit.
 */
internal fun findAndroidUacPlaybackVolumeControl(descriptors: ByteArray): AndroidUacVolumeControl? {
    // This is per-interface state. version stays null outside an AudioControl interface of known
    // protocol, which makes the loop skip that interface's class-specific descriptors.
    var version: AndroidUacVersion? = null
    var interfaceNumber = 0
    var entities = HashMap<Int, ClassSpecificInterfaceDescriptor>()
    val outputTerminals = ArrayList<ClassSpecificInterfaceDescriptor>()

    fun searchCurrentInterface(): AndroidUacVolumeControl? {
        val currentVersion = version ?: return null
        // Output terminals hold wTerminalType at byte 4 and bSourceID at byte 7. A type of 0x0301
        // masks to 0x0300 and is searched, while 0x0101 masks to 0x0100 and is skipped.
        return outputTerminals
            .filter { terminal -> (terminal.u16(4) and 0xFF00) != (USB_STREAMING_TERMINAL and 0xFF00) }
            .firstNotNullOfOrNull { terminal ->
                searchPlaybackPath(
                    entityId = terminal.u8(7),
                    entities = entities,
                    version = currentVersion,
                    interfaceNumber = interfaceNumber,
                    found = null,
                    path = emptySet(),
                )
            }
    }

    var offset = 0
    while (offset + 2 <= descriptors.size) {
        val length = descriptors[offset].toInt() and 0xFF
        // A zero or overrunning length ends the walk instead of looping or reading past the end.
        if (length < 2 || offset + length > descriptors.size) break
        when (descriptors[offset + 1].toInt() and 0xFF) {
            // Interface descriptors shorter than 9 bytes are ignored. Every other one, alternate
            // settings included, first searches the group just read, so a match returns before
            // later bytes are parsed.
            USB_DESCRIPTOR_INTERFACE -> if (length >= 9) {
                searchCurrentInterface()?.let { return it }
                entities = HashMap()
                outputTerminals.clear()
                val isAudioControl = (descriptors[offset + 5].toInt() and 0xFF) == USB_CLASS_AUDIO &&
                    (descriptors[offset + 6].toInt() and 0xFF) == USB_SUBCLASS_AUDIO_CONTROL
                interfaceNumber = descriptors[offset + 2].toInt() and 0xFF
                version = if (!isAudioControl) {
                    null
                } else {
                    when (descriptors[offset + 7].toInt() and 0xFF) {
                        UAC1_PROTOCOL -> AndroidUacVersion.Uac1
                        UAC2_PROTOCOL -> AndroidUacVersion.Uac2
                        else -> null
                    }
                }
            }

            USB_DESCRIPTOR_CS_INTERFACE -> if (version != null && length >= 4) {
                val descriptor = ClassSpecificInterfaceDescriptor(
                    offset = offset,
                    length = length,
                    subtype = descriptors[offset + 2].toInt() and 0xFF,
                    bytes = descriptors,
                )
                // The header has no entity id at byte 3, so it stays out of the map. A repeated id
                // replaces the earlier entry.
                if (descriptor.subtype != AC_HEADER) {
                    entities[descriptor.u8(3)] = descriptor
                }
                if (descriptor.subtype == AC_OUTPUT_TERMINAL && length >= 8) {
                    outputTerminals += descriptor
                }
            }
        }
        offset += length
    }
    return searchCurrentInterface()
}

/**
 * found holds the feature unit with a volume control that lies nearest the output, and units
 * farther upstream never replace it. It is returned only when the branch ends at an input terminal
 * of type exactly 0x0101. For example, if source 2 is a feature unit with volume and its source 1
 * is such an input, unit 2 is returned. Any other input type gives null.
 */
private fun searchPlaybackPath(
    entityId: Int,
    entities: Map<Int, ClassSpecificInterfaceDescriptor>,
    version: AndroidUacVersion,
    interfaceNumber: Int,
    found: AndroidUacVolumeControl?,
    path: Set<Int>,
): AndroidUacVolumeControl? {
    // A unit already on this path means a loop in the descriptors.
    if (entityId in path) return null
    val entity = entities[entityId] ?: return null
    if (entity.subtype == AC_INPUT_TERMINAL) {
        return found.takeIf { entity.length >= 6 && entity.u16(4) == USB_STREAMING_TERMINAL }
    }
    // A feature unit without a volume control leaves control null, so a unit farther upstream can
    // still be chosen.
    val control = found ?: if (entity.subtype == AC_FEATURE_UNIT) {
        entity.featureUnitVolumeControl(version, interfaceNumber)
    } else {
        null
    }
    // Sources are tried in order, and the first branch that yields a control wins. path + entityId
    // makes a new set per branch, so only ancestors count as a loop, and sibling branches may
    // revisit a shared unit.
    return entity.sourceIds(version).firstNotNullOfOrNull { sourceId ->
        searchPlaybackPath(sourceId, entities, version, interfaceNumber, control, path + entityId)
    }
}

private fun ClassSpecificInterfaceDescriptor.featureUnitVolumeControl(
    version: AndroidUacVersion,
    interfaceNumber: Int,
): AndroidUacVolumeControl? {
    // UAC 1: bControlSize at 5 and controls from 6, one bit each (mute 0, volume 1), iFeature last.
    // UAC 2: four bytes of controls per channel from 5, two bits each; 0b11 is host programmable.
    val controlSize = if (version == AndroidUacVersion.Uac1) (if (length > 5) u8(5) else 0) else 4
    if (controlSize == 0) return null
    val firstControl = if (version == AndroidUacVersion.Uac1) 6 else 5
    // The trailing iFeature byte is left out. UAC 1 with length 10 and size 1 gives (10 - 6 - 1) /
    // 1 = 3 channels, master first. UAC 2 with length 18 gives (18 - 5 - 1) / 4 = 3.
    val controlCount = (length - firstControl - 1) / controlSize
    val controls = (0 until controlCount).map { channel ->
        var bits = 0L
        for (byte in 0 until minOf(controlSize, 4)) {
            bits = bits or (u8(firstControl + channel * controlSize + byte).toLong() shl (8 * byte))
        }
        bits
    }
    // UAC 2 needs both bits of the volume pair. 0x0F gives (0x0F shr 2) and 3 = 3, which counts as
    // a volume control; 0x07 gives 1 and does not count.
    fun hasVolume(bits: Long) = if (version == AndroidUacVersion.Uac1) {
        (bits and 0x2L) != 0L
    } else {
        ((bits shr 2) and 0x3L) == 0x3L
    }
    // Channel 0 is the master. The result is null when no channel at all has a volume control.
    val channel = controls.indices.firstOrNull { hasVolume(controls[it]) } ?: return null
    // Mute is read from the master only: bit 0 in UAC 1, and both low bits in UAC 2.
    val masterMute = controls.firstOrNull()?.let { bits ->
        if (version == AndroidUacVersion.Uac1) (bits and 0x1L) != 0L else (bits and 0x3L) == 0x3L
    } ?: false
    return AndroidUacVolumeControl(
        version = version,
        controlInterfaceNumber = interfaceNumber,
        unitId = u8(3),
        channelNumber = channel,
        hasMasterMuteControl = masterMute,
    )
}

/**
 * A feature unit or UAC 2 sample rate converter has one source id at byte 4, and a UAC 2 effect
 * unit has one at byte 6. Mixers and selectors hold a pin count at byte 4, and processing and
 * extension units at byte 6, with the ids after it. Other subtypes give no ids, ending the branch.
 */
private fun ClassSpecificInterfaceDescriptor.sourceIds(version: AndroidUacVersion): List<Int> {
    fun pins(countIndex: Int): List<Int> {
        if (length <= countIndex) return emptyList()
        return (0 until u8(countIndex))
            .map { countIndex + 1 + it }
            .filter { it < length }
            .map(::u8)
    }
    fun single(index: Int): List<Int> = if (length > index) listOf(u8(index)) else emptyList()

    return when (subtype) {
        AC_FEATURE_UNIT -> single(4)
        AC_MIXER_UNIT, AC_SELECTOR_UNIT -> pins(4)
        else -> when (version) {
            AndroidUacVersion.Uac1 -> when (subtype) {
                UAC1_PROCESSING_UNIT, UAC1_EXTENSION_UNIT -> pins(6)
                else -> emptyList()
            }

            AndroidUacVersion.Uac2 -> when (subtype) {
                UAC2_EFFECT_UNIT -> single(6)
                UAC2_PROCESSING_UNIT, UAC2_EXTENSION_UNIT -> pins(6)
                UAC2_SAMPLE_RATE_CONVERTER -> single(4)
                else -> emptyList()
            }
        }
    }
}

private fun ClassSpecificInterfaceDescriptor.u8(index: Int): Int = bytes[offset + index].toInt() and 0xFF

private fun ClassSpecificInterfaceDescriptor.u16(index: Int): Int = u8(index) or (u8(index + 1) shl 8)
