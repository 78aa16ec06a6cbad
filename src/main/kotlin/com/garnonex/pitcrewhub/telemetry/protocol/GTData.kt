/*
 * Decodes one telemetry packet from raw bytes into an immutable record, and derives driver-aid and
 * steering readings from it. The companion parse reads every field at a fixed offset added to a
 * caller-given start, scaling a few of them on the way. It uses the given length to decide whether
 * the later fields exist, and those it skips stay NaN. The computed properties then read only the
 * stored fields, and report 0 or false instead of NaN when an optional field is missing.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

// Data class to hold all of the parsed telemetry info
data class GTData(
    val magic: Int,
    val positionX: Float,
    val positionY: Float,
    val positionZ: Float,
    val velocityX: Float,
    val velocityY: Float,
    val velocityZ: Float,
    val rotationPitch: Float,
    val rotationYaw: Float,
    val rotationRoll: Float,
    val angularVelocityX: Float,
    val angularVelocityY: Float,
    val angularVelocityZ: Float,
    val rideHeight: Float,
    val rpm: Float,
    val currentFuel: Float,
    val fuelCapacity: Float,
    val carSpeed: Float,
    val boost: Float,
    val oilPressure: Float,
    val waterTemp: Float,
    val oilTemp: Float,
    val tyreTempFL: Float,
    val tyreTempFR: Float,
    val tyreTempRL: Float,
    val tyreTempRR: Float,
    val packageId: Int,
    val currentLap: Short,
    val totalLaps: Short,
    val bestLap: Int,
    val lastLap: Int,
    val timeOnTrack: Int,
    val currentPosition: Short,
    val totalPositions: Short,
    val rpmRevWarning: Short,
    val rpmRevLimiter: Short,
    val estimatedTopSpeed: Short,
    val flags: Int,
    val inRace: Boolean,
    val isPaused: Boolean,
    val currentGear: Byte,
    val suggestedGear: Byte,
    val throttle: Float,
    val brake: Float,
    val wheelVelocityFL: Float,
    val wheelVelocityFR: Float,
    val wheelVelocityRL: Float,
    val wheelVelocityRR: Float,
    val tyreRadiusFL: Float,
    val tyreRadiusFR: Float,
    val tyreRadiusRL: Float,
    val tyreRadiusRR: Float,
    val suspensionFL: Float,
    val suspensionFR: Float,
    val suspensionRL: Float,
    val suspensionRR: Float,
    val clutch: Float,
    val clutchEngaged: Float,
    val rpmAfterClutch: Float,
    val gear1Ratio: Float,
    val gear2Ratio: Float,
    val gear3Ratio: Float,
    val gear4Ratio: Float,
    val gear5Ratio: Float,
    val gear6Ratio: Float,
    val gear7Ratio: Float,
    val gear8Ratio: Float,
    val carId: Int,
    // Packets of 316 bytes and more (heartbeat 'B' and '~') add the wheel rotation and the sway,
    // heave and surge accelerations after carId; shorter packets leave them NaN.
    val wheelRotationRadians: Float = Float.NaN,
    val sway: Float = Float.NaN,
    val heave: Float = Float.NaN,
    val surge: Float = Float.NaN,
    // The 344-byte '~' packet adds the pedal as the driver presses it (throttle) and the brake
    // after ABS, 0 to 100 like throttle and brake; shorter packets leave them NaN.
    val throttleUnfiltered: Float = Float.NaN,
    val brakeFiltered: Float = Float.NaN,
    // The rotation's fourth (w) component at 0x28, beside pitch, yaw and roll as x, y and z.
    val rotationW: Float = Float.NaN
) {
    // True only when both extended pedal values are present. parse sets them together from one
    // length check, so a parsed packet has both or neither. A hand-built record with just one of
    // them set counts as not extended. The two cut properties check this first, so a NaN never
    // reaches their subtraction.
    val hasExtendedInputs: Boolean
        get() = !throttleUnfiltered.isNaN() && !brakeFiltered.isNaN()

    /** How much of the pressed throttle traction control takes away, in points of 100. */
    val tcsCutPercent: Float
        get() = if (hasExtendedInputs) (throttleUnfiltered - throttle).coerceAtLeast(0f) else 0f

    /** How much of the pressed brake ABS releases, in points of 100. */
    val absCutPercent: Float
        get() = if (hasExtendedInputs) (brake - brakeFiltered).coerceAtLeast(0f) else 0f

    // A cut above one point of 100 counts as intervention. In a parsed packet both pedal values
    // are raw bytes divided by 2.55, so one raw step is about 0.39 points. A gap of two steps
    // (0.78) stays false, and a gap of three (1.18) turns true. For example, a throttleUnfiltered
    // of 80 and a throttle of 60 give a cut of 20, so this is true.
    val isTcsIntervening: Boolean
        get() = tcsCutPercent > 1f

    // The same one-point threshold applies to ABS. A brake of 100 with a brakeFiltered of 98.8
    // gives 1.2 and reads true. When brakeFiltered exceeds brake, the cut is clamped to 0 and this
    // stays false.
    val isAbsIntervening: Boolean
        get() = absCutPercent > 1f

    /** The steering wheel angle in degrees, 0 when the packet has no wheel rotation. */
    val steeringAngleDegrees: Float
        get() = if (wheelRotationRadians.isNaN()) 0f else wheelRotationRadians * (180f / Math.PI.toFloat())

    // Holds parse, the entry point from bytes. The record keeps only primitive copies of what it
    // reads, so the array can be reused once parse returns.
    companion object {
        /**
         * Every offset is relative to offset, so the packet can sit anywhere in a larger buffer.
         * The last field, carId, is four bytes at 0x124, so ddata needs at least offset + 0x128
         * bytes. Some byte ranges are never read, such as 0x40, 0x94 to 0xA3, 0xD4 to 0xF3
         * and 0x100.
         */
        fun parse(ddata: ByteArray, offset: Int = 0, length: Int = ddata.size - offset): GTData {
            // length defaults to everything after offset, so a caller can pass a shorter length
            // when the buffer holds more than one packet. Reaching PACKET_B's size unlocks the
            // wheel rotation and the three accelerations. The four bytes at 0x12C, between them,
            // are skipped.
            val extended = length >= Gt7PacketType.PACKET_B.packetSize
            // A separate gate, checked on its own, for the two pedal bytes at 0x13C and 0x13D.
            // Each byte is divided by 2.55, so a raw 255 becomes 100 and a raw 51 becomes 20.
            val extendedInputs = length >= Gt7PacketType.PACKET_TILDE.minAcceptedSize
            // Several fields are scaled as they are read: ride height is multiplied by 1000, car
            // speed by 3.6 (so 50 becomes 180), and boost has 1 subtracted (so 1.5 becomes 0.5).
            // Byte 0x8E is read three times: whole as flags, bit 0 as inRace and bit 1 as
            // isPaused. Byte 0x90 splits into nibbles, low for currentGear and high for
            // suggestedGear, so 0x53 gives gear 3 with 5 suggested. Throttle and brake are masked
            // to 0 to 255 before dividing. rotationW at 0x28 is read for every length, unlike the
            // other defaulted fields.
            return GTData(
                magic = readIntLe(ddata, 0x00 + offset),
                positionX = readFloatLe(ddata, 0x04 + offset),
                positionY = readFloatLe(ddata, 0x08 + offset),
                positionZ = readFloatLe(ddata, 0x0C + offset),
                velocityX = readFloatLe(ddata, 0x10 + offset),
                velocityY = readFloatLe(ddata, 0x14 + offset),
                velocityZ = readFloatLe(ddata, 0x18 + offset),
                rotationPitch = readFloatLe(ddata, 0x1C + offset),
                rotationYaw = readFloatLe(ddata, 0x20 + offset),
                rotationRoll = readFloatLe(ddata, 0x24 + offset),
                angularVelocityX = readFloatLe(ddata, 0x2C + offset),
                angularVelocityY = readFloatLe(ddata, 0x30 + offset),
                angularVelocityZ = readFloatLe(ddata, 0x34 + offset),
                rideHeight = readFloatLe(ddata, 0x38 + offset) * 1000,
                rpm = readFloatLe(ddata, 0x3C + offset),
                currentFuel = readFloatLe(ddata, 0x44 + offset),
                fuelCapacity = readFloatLe(ddata, 0x48 + offset),
                carSpeed = readFloatLe(ddata, 0x4C + offset) * 3.6f,
                boost = readFloatLe(ddata, 0x50 + offset) - 1f,
                oilPressure = readFloatLe(ddata, 0x54 + offset),
                waterTemp = readFloatLe(ddata, 0x58 + offset),
                oilTemp = readFloatLe(ddata, 0x5C + offset),
                tyreTempFL = readFloatLe(ddata, 0x60 + offset),
                tyreTempFR = readFloatLe(ddata, 0x64 + offset),
                tyreTempRL = readFloatLe(ddata, 0x68 + offset),
                tyreTempRR = readFloatLe(ddata, 0x6C + offset),
                packageId = readIntLe(ddata, 0x70 + offset),
                currentLap = readShortLe(ddata, 0x74 + offset),
                totalLaps = readShortLe(ddata, 0x76 + offset),
                bestLap = readIntLe(ddata, 0x78 + offset),
                lastLap = readIntLe(ddata, 0x7C + offset),
                timeOnTrack = readIntLe(ddata, 0x80 + offset),
                currentPosition = readShortLe(ddata, 0x84 + offset),
                totalPositions = readShortLe(ddata, 0x86 + offset),
                rpmRevWarning = readShortLe(ddata, 0x88 + offset),
                rpmRevLimiter = readShortLe(ddata, 0x8A + offset),
                estimatedTopSpeed = readShortLe(ddata, 0x8C + offset),
                flags = readByte(ddata, 0x8E + offset),
                inRace = (readByte(ddata, 0x8E + offset) and 1) == 1,
                isPaused = ((readByte(ddata, 0x8E + offset) ushr 1) and 1) == 1,
                currentGear = (readByte(ddata, 0x90 + offset) and 0x0F).toByte(),
                suggestedGear = (readByte(ddata, 0x90 + offset) ushr 4).toByte(),
                throttle = (readByte(ddata, 0x91 + offset) and 0xFF) / 2.55f,
                brake = (readByte(ddata, 0x92 + offset) and 0xFF) / 2.55f,
                wheelVelocityFL = readFloatLe(ddata, 0xA4 + offset),
                wheelVelocityFR = readFloatLe(ddata, 0xA8 + offset),
                wheelVelocityRL = readFloatLe(ddata, 0xAC + offset),
                wheelVelocityRR = readFloatLe(ddata, 0xB0 + offset),
                tyreRadiusFL = readFloatLe(ddata, 0xB4 + offset),
                tyreRadiusFR = readFloatLe(ddata, 0xB8 + offset),
                tyreRadiusRL = readFloatLe(ddata, 0xBC + offset),
                tyreRadiusRR = readFloatLe(ddata, 0xC0 + offset),
                suspensionFL = readFloatLe(ddata, 0xC4 + offset),
                suspensionFR = readFloatLe(ddata, 0xC8 + offset),
                suspensionRL = readFloatLe(ddata, 0xCC + offset),
                suspensionRR = readFloatLe(ddata, 0xD0 + offset),
                clutch = readFloatLe(ddata, 0xF4 + offset),
                clutchEngaged = readFloatLe(ddata, 0xF8 + offset),
                rpmAfterClutch = readFloatLe(ddata, 0xFC + offset),
                gear1Ratio = readFloatLe(ddata, 0x104 + offset),
                gear2Ratio = readFloatLe(ddata, 0x108 + offset),
                gear3Ratio = readFloatLe(ddata, 0x10C + offset),
                gear4Ratio = readFloatLe(ddata, 0x110 + offset),
                gear5Ratio = readFloatLe(ddata, 0x114 + offset),
                gear6Ratio = readFloatLe(ddata, 0x118 + offset),
                gear7Ratio = readFloatLe(ddata, 0x11C + offset),
                gear8Ratio = readFloatLe(ddata, 0x120 + offset),
                carId = readIntLe(ddata, 0x124 + offset),
                wheelRotationRadians = if (extended) readFloatLe(ddata, 0x128 + offset) else Float.NaN,
                sway = if (extended) readFloatLe(ddata, 0x130 + offset) else Float.NaN,
                heave = if (extended) readFloatLe(ddata, 0x134 + offset) else Float.NaN,
                surge = if (extended) readFloatLe(ddata, 0x138 + offset) else Float.NaN,
                throttleUnfiltered = if (extendedInputs) readByte(ddata, 0x13C + offset) / 2.55f else Float.NaN,
                brakeFiltered = if (extendedInputs) readByte(ddata, 0x13D + offset) / 2.55f else Float.NaN,
                rotationW = readFloatLe(ddata, 0x28 + offset)
            )
        }
    }
}
