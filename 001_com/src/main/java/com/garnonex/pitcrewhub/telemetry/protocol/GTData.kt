/*
 * Turns one raw telemetry packet, given as a byte array, into an immutable GTData snapshot. The
 * companion's parse reads each field from a fixed byte offset through the readIntLe, readFloatLe,
 * readShortLe and readByte helpers. It then rescales a few of the values and splits packed bytes
 * into separate fields. No state is kept between calls, so each packet is decoded on its own and
 * packets can be parsed in any order.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

/**
 * Holds one decoded packet. inRace and isPaused repeat bits that flags already carries, and
 * currentGear and suggestedGear share a single source byte, so changing how flags or that byte is
 * read changes those derived fields too.
 */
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
    val carId: Int
) {
    companion object {
        /**
         * The offsets are not contiguous: bytes 0x28, 0x40, 0x93 to 0xA3, 0xD4 to 0xF3 and 0x100
         * are never read. The last read is a four-byte int at 0x124, so a packet needs at least
         * 0x128 bytes to supply carId. parse itself does not check the array length or compare
         * magic against any value.
         */
        fun parse(ddata: ByteArray): GTData {
            // toInt sign-extends the byte, so a byte with its top bit set gives a negative flags
            // value. Only bits 0 and 1 are tested, and those stay correct either way. For example,
            // a raw 3 makes both inRace and isPaused true.
            val flags = readByte(ddata, 0x8E).toInt()
            // low nibble: current gear, high nibble: suggested gear
            val gears = readByte(ddata, 0x90).toInt()
            // Several values are rescaled here. rideHeight is multiplied by 1000, so 0.085 becomes
            // 85, and carSpeed is multiplied by 3.6, so 50 becomes 180. boost has 1 subtracted, so
            // 1.8 becomes 0.8. Throttle and brake are masked with 0xFF before dividing, so a raw
            // 255 gives 100 rather than a negative value, and 128 gives about 50.2.
            return GTData(
                magic = readIntLe(ddata, 0x00),
                positionX = readFloatLe(ddata, 0x04),
                positionY = readFloatLe(ddata, 0x08),
                positionZ = readFloatLe(ddata, 0x0C),
                velocityX = readFloatLe(ddata, 0x10),
                velocityY = readFloatLe(ddata, 0x14),
                velocityZ = readFloatLe(ddata, 0x18),
                rotationPitch = readFloatLe(ddata, 0x1C),
                rotationYaw = readFloatLe(ddata, 0x20),
                rotationRoll = readFloatLe(ddata, 0x24),
                angularVelocityX = readFloatLe(ddata, 0x2C),
                angularVelocityY = readFloatLe(ddata, 0x30),
                angularVelocityZ = readFloatLe(ddata, 0x34),
                rideHeight = readFloatLe(ddata, 0x38).let { it * 1000f },
                rpm = readFloatLe(ddata, 0x3C),
                currentFuel = readFloatLe(ddata, 0x44),
                fuelCapacity = readFloatLe(ddata, 0x48),
                carSpeed = readFloatLe(ddata, 0x4C).let { it * 3.6f },
                boost = readFloatLe(ddata, 0x50) - 1.0f,
                oilPressure = readFloatLe(ddata, 0x54),
                waterTemp = readFloatLe(ddata, 0x58),
                oilTemp = readFloatLe(ddata, 0x5C),
                tyreTempFL = readFloatLe(ddata, 0x60),
                tyreTempFR = readFloatLe(ddata, 0x64),
                tyreTempRL = readFloatLe(ddata, 0x68),
                tyreTempRR = readFloatLe(ddata, 0x6C),
                packageId = readIntLe(ddata, 0x70),
                currentLap = readShortLe(ddata, 0x74),
                totalLaps = readShortLe(ddata, 0x76),
                bestLap = readIntLe(ddata, 0x78),
                lastLap = readIntLe(ddata, 0x7C),
                timeOnTrack = readIntLe(ddata, 0x80),
                currentPosition = readShortLe(ddata, 0x84),
                totalPositions = readShortLe(ddata, 0x86),
                rpmRevWarning = readShortLe(ddata, 0x88),
                rpmRevLimiter = readShortLe(ddata, 0x8A),
                estimatedTopSpeed = readShortLe(ddata, 0x8C),
                flags = flags,
                inRace = (flags and 1) == 1,
                isPaused = (flags ushr 1 and 1) == 1,
                currentGear = (gears and 0xF).toByte(),
                suggestedGear = ((gears ushr 4) and 0xF).toByte(),
                // raw 0..255 scaled to percent
                throttle = (readByte(ddata, 0x91).toInt() and 0xFF) / 2.55f,
                brake = (readByte(ddata, 0x92).toInt() and 0xFF) / 2.55f,
                wheelVelocityFL = readFloatLe(ddata, 0xA4),
                wheelVelocityFR = readFloatLe(ddata, 0xA8),
                wheelVelocityRL = readFloatLe(ddata, 0xAC),
                wheelVelocityRR = readFloatLe(ddata, 0xB0),
                tyreRadiusFL = readFloatLe(ddata, 0xB4),
                tyreRadiusFR = readFloatLe(ddata, 0xB8),
                tyreRadiusRL = readFloatLe(ddata, 0xBC),
                tyreRadiusRR = readFloatLe(ddata, 0xC0),
                suspensionFL = readFloatLe(ddata, 0xC4),
                suspensionFR = readFloatLe(ddata, 0xC8),
                suspensionRL = readFloatLe(ddata, 0xCC),
                suspensionRR = readFloatLe(ddata, 0xD0),
                clutch = readFloatLe(ddata, 0xF4),
                clutchEngaged = readFloatLe(ddata, 0xF8),
                rpmAfterClutch = readFloatLe(ddata, 0xFC),
                gear1Ratio = readFloatLe(ddata, 0x104),
                gear2Ratio = readFloatLe(ddata, 0x108),
                gear3Ratio = readFloatLe(ddata, 0x10C),
                gear4Ratio = readFloatLe(ddata, 0x110),
                gear5Ratio = readFloatLe(ddata, 0x114),
                gear6Ratio = readFloatLe(ddata, 0x118),
                gear7Ratio = readFloatLe(ddata, 0x11C),
                gear8Ratio = readFloatLe(ddata, 0x120),
                carId = readIntLe(ddata, 0x124)
            )
        }
    }
}
