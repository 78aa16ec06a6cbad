/*
 * Builds the spoken crew-chief phrases in four languages and returns them as plain strings. Each
 * function maps its inputs and an AppLanguage to one sentence, with no state shared between calls,
 * so they can be called in any order. Every function branches on language in a when expression
 * that lists all four languages without an else, so the compiler rejects this object if a language
 * constant is added without a phrase for it. Int values are interpolated with default formatting,
 * while values passed in as strings are inserted verbatim. Two reports return null when there is
 * nothing to say.
 */
package com.garnonex.pitcrewhub.i18n

object VoiceReports {

    /**
     * trackName is inserted exactly as given, whether empty or untranslated; only the surrounding
     * words change with the language.
     */
    fun getWelcomeMessage(trackName: String, language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Bem-vindo ao $trackName"
            AppLanguage.SPANISH_SPAIN -> "Bienvenido a $trackName"
            AppLanguage.FRENCH -> "Bienvenue à $trackName"
            AppLanguage.ENGLISH -> "Welcome to $trackName"
        }
    }

    fun getNotOnTrackMessage(language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Fora da pista"
            AppLanguage.SPANISH_SPAIN -> "Fuera de pista"
            AppLanguage.FRENCH -> "Pas en piste"
            AppLanguage.ENGLISH -> "Not on track"
        }
    }

    /**
     * The acknowledgement word here is typed again as a literal in getSessionResetDoneMessage and
     * in the prefix of getAllSystemsNominalMessage, so changing it here alone leaves those phrases
     * using the old word.
     */
    fun getCopyMessage(language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Copiado"
            AppLanguage.SPANISH_SPAIN -> "Copiado"
            AppLanguage.FRENCH -> "Bien reçu"
            AppLanguage.ENGLISH -> "Copy"
        }
    }

    /**
     * Only the French sentence has a space before the question mark, and only the Spanish one
     * opens with an inverted mark; both are part of the literals and are returned unchanged.
     */
    fun getConfirmResetSessionMessage(language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Confirmar redefinição das estatísticas da sessão?"
            AppLanguage.SPANISH_SPAIN -> "¿Confirmar reinicio de las estadísticas de la sesión?"
            AppLanguage.FRENCH -> "Confirmer la réinitialisation des statistiques de la session ?"
            AppLanguage.ENGLISH -> "Confirm reset session stats?"
        }
    }

    /**
     * The leading acknowledgement is part of each literal rather than built from getCopyMessage,
     * so the two must be kept in step by hand.
     */
    fun getSessionResetDoneMessage(language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Copiado. Estatísticas da sessão redefinidas."
            AppLanguage.SPANISH_SPAIN -> "Copiado. Estadísticas de la sesión reiniciadas."
            AppLanguage.FRENCH -> "Bien reçu. Statistiques de session réinitialisées."
            AppLanguage.ENGLISH -> "Copy. Session stats reset."
        }
    }

    fun getCancelledMessage(language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Cancelado."
            AppLanguage.SPANISH_SPAIN -> "Cancelado."
            AppLanguage.FRENCH -> "Annulé."
            AppLanguage.ENGLISH -> "Cancelled."
        }
    }

    /**
     * prefixCopy only prepends the acknowledgement with its trailing space, e.g. English with true
     * gives "Copy. All systems nominal." and with false just "All systems nominal."
     */
    fun getAllSystemsNominalMessage(prefixCopy: Boolean, language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> (if (prefixCopy) "Copiado. " else "") + "Todos os sistemas normais."
            AppLanguage.SPANISH_SPAIN -> (if (prefixCopy) "Copiado. " else "") + "Todos los sistemas nominales."
            AppLanguage.FRENCH -> (if (prefixCopy) "Bien reçu. " else "") + "Tous les systèmes fonctionnent normalement."
            AppLanguage.ENGLISH -> (if (prefixCopy) "Copy. " else "") + "All systems nominal."
        }
    }

    fun getTtsCheckMessage(language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Verificação de voz do Pit Crew Hub. Chefe de equipe pronto."
            AppLanguage.SPANISH_SPAIN -> "Comprobación de voz de Pit Crew Hub. Jefe de equipo listo."
            AppLanguage.FRENCH -> "Vérification vocale de Pit Crew Hub. Chef d'équipe prêt."
            AppLanguage.ENGLISH -> "Pit Crew Hub Text-To-Speech check. Crew chief ready."
        }
    }

    /**
     * Cases are tried top to bottom and the first match wins, so combination checks must stay
     * ahead of single-tire checks. Three hot tires are reported as a pair: flHot, frHot and rlHot
     * all true hit the front-pair case, "Both front tires". A diagonal pair such as flHot and
     * rrHot has no case of its own and reports only the front-left tire. With no flag set, the
     * generic plural warning is returned rather than an empty string.
     */
    fun getTireOverheatingWarning(flHot: Boolean, frHot: Boolean, rlHot: Boolean, rrHot: Boolean, language: AppLanguage): String {
        return when (language) {
            // The same order of checks is repeated in each language block; reordering one block
            // alone makes languages report different tires for the same flags.
            AppLanguage.PORTUGUESE_BRAZIL -> when {
                flHot && frHot && rlHot && rrHot -> "Atenção. Todos os pneus estão superaquecendo."
                flHot && frHot -> "Atenção. Ambos os pneus dianteiros estão superaquecendo."
                rlHot && rrHot -> "Atenção. Ambos os pneus traseiros estão superaquecendo."
                flHot && rlHot -> "Atenção. Ambos os pneus esquerdos estão superaquecendo."
                frHot && rrHot -> "Atenção. Ambos os pneus direitos estão superaquecendo."
                flHot -> "Atenção. Pneu dianteiro esquerdo superaquecendo."
                frHot -> "Atenção. Pneu dianteiro direito superaquecendo."
                rlHot -> "Atenção. Pneu traseiro esquerdo superaquecendo."
                rrHot -> "Atenção. Pneu traseiro direito superaquecendo."
                else -> "Atenção. Pneus estão superaquecendo."
            }
            AppLanguage.SPANISH_SPAIN -> when {
                flHot && frHot && rlHot && rrHot -> "Aviso. Todos los neumáticos se están sobrecalentando."
                flHot && frHot -> "Aviso. Ambos neumáticos delanteros se están sobrecalentando."
                rlHot && rrHot -> "Aviso. Ambos neumáticos traseros se están sobrecalentando."
                flHot && rlHot -> "Aviso. Ambos neumáticos izquierdos se están sobrecalentando."
                frHot && rrHot -> "Aviso. Ambos neumáticos derechos se están sobrecalentando."
                flHot -> "Aviso. Neumático delantero izquierdo sobrecalentado."
                frHot -> "Aviso. Neumático delantero derecho sobrecalentado."
                rlHot -> "Aviso. Neumático trasero izquierdo sobrecalentado."
                rrHot -> "Aviso. Neumático trasero derecho sobrecalentado."
                else -> "Aviso. Los neumáticos se están sobrecalentando."
            }
            AppLanguage.FRENCH -> when {
                flHot && frHot && rlHot && rrHot -> "Attention. Tous les pneus sont en surchauffe."
                flHot && frHot -> "Attention. Les deux pneus avant sont en surchauffe."
                rlHot && rrHot -> "Attention. Les deux pneus arrière sont en surchauffe."
                flHot && rlHot -> "Attention. Les deux pneus gauches sont en surchauffe."
                frHot && rrHot -> "Attention. Les deux pneus droits sont en surchauffe."
                flHot -> "Attention. Pneu avant gauche en surchauffe."
                frHot -> "Attention. Pneu avant droit en surchauffe."
                rlHot -> "Attention. Pneu arrière gauche en surchauffe."
                rrHot -> "Attention. Pneu arrière droit en surchauffe."
                else -> "Attention. Les pneus sont en surchauffe."
            }
            AppLanguage.ENGLISH -> when {
                flHot && frHot && rlHot && rrHot -> "Warning. All tires are overheating."
                flHot && frHot -> "Warning. Both front tires are overheating."
                rlHot && rrHot -> "Warning. Both rear tires are overheating."
                flHot && rlHot -> "Warning. Both left tires are overheating."
                frHot && rrHot -> "Warning. Both right tires are overheating."
                flHot -> "Warning. Front left tire is overheating."
                frHot -> "Warning. Front right tire is overheating."
                rlHot -> "Warning. Rear left tire is overheating."
                rrHot -> "Warning. Rear right tire is overheating."
                else -> "Warning. Tires are overheating."
            }
        }
    }

    /**
     * Whether the gap is ahead or behind comes only from ahead; formattedSec is inserted as given,
     * so any sign or rounding in it is spoken as is. E.g. "0.4" with ahead true gives "0.4 seconds
     * ahead of best lap."
     */
    fun getDeltaReport(formattedSec: String, ahead: Boolean, language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> if (ahead) "$formattedSec segundos à frente da melhor volta." else "$formattedSec segundos atrás da melhor volta."
            AppLanguage.SPANISH_SPAIN -> if (ahead) "$formattedSec segundos por delante de la mejor vuelta." else "$formattedSec segundos por detrás de la mejor vuelta."
            AppLanguage.FRENCH -> if (ahead) "$formattedSec secondes d'avance sur le meilleur tour." else "$formattedSec secondes de retard sur le meilleur tour."
            AppLanguage.ENGLISH -> if (ahead) "$formattedSec seconds ahead of best lap." else "$formattedSec seconds behind best lap."
        }
    }

    /**
     * A totalPositions of zero or below drops the field size, e.g. (3, 0) gives "Position 3."; pos
     * is not checked against totalPositions.
     */
    fun getPositionReport(pos: Int, totalPositions: Int, language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> if (totalPositions > 0) "Posição $pos de $totalPositions carros." else "Posição $pos."
            AppLanguage.SPANISH_SPAIN -> if (totalPositions > 0) "Posición $pos de $totalPositions coches." else "Posición $pos."
            AppLanguage.FRENCH -> if (totalPositions > 0) "Position $pos sur $totalPositions voitures." else "Position $pos."
            AppLanguage.ENGLISH -> if (totalPositions > 0) "Position $pos of $totalPositions cars." else "Position $pos."
        }
    }

    /**
     * remaining is totalLaps minus lap: lap 8 of 10 gives "Lap 8 of 10, 2 laps to finish.", lap 10
     * of 10 gives remaining 0 and "Final lap of 10.", and any lap past totalLaps also yields the
     * final-lap sentence. A totalLaps of zero or below reports only the lap number.
     */
    fun getLapReport(lap: Int, totalLaps: Int, language: AppLanguage): String {
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> if (totalLaps > 0) {
                val remaining = totalLaps - lap
                if (remaining > 0) "Volta $lap de $totalLaps, $remaining voltas restantes para o final." else "Última volta de $totalLaps."
            } else "Volta $lap."
            AppLanguage.SPANISH_SPAIN -> if (totalLaps > 0) {
                val remaining = totalLaps - lap
                if (remaining > 0) "Vuelta $lap de $totalLaps, $remaining vueltas restantes para el final." else "Última vuelta de $totalLaps."
            } else "Vuelta $lap."
            AppLanguage.FRENCH -> if (totalLaps > 0) {
                val remaining = totalLaps - lap
                if (remaining > 0) "Tour $lap sur $totalLaps, $remaining tours restants jusqu'à l'arrivée." else "Dernier tour sur $totalLaps."
            } else "Tour $lap."
            AppLanguage.ENGLISH -> if (totalLaps > 0) {
                val remaining = totalLaps - lap
                if (remaining > 0) "Lap $lap of $totalLaps, $remaining laps to finish." else "Final lap of $totalLaps."
            } else "Lap $lap."
        }
    }

    /**
     * The checks run in a fixed precedence: isEv wins over isTimeTrial, which wins over the fuel
     * figures, so an electric car in time trial still gets the battery sentence. battPct is spoken
     * as given, with no clamping to 0–100. Laps on fuel are mentioned only alongside liters; with
     * formattedFuelLiters null and neither flag set the result is null, even if
     * formattedLapsOnFuel is present.
     */
    fun getFuelReport(isEv: Boolean, battPct: Int, isTimeTrial: Boolean, formattedFuelLiters: String?, formattedLapsOnFuel: String?, language: AppLanguage): String? {
        return when {
            isEv -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Veículo elétrico, bateria em $battPct por cento."
                AppLanguage.SPANISH_SPAIN -> "Vehículo eléctrico, batería al $battPct por ciento."
                AppLanguage.FRENCH -> "Véhicule électrique, batterie à $battPct pour cent."
                AppLanguage.ENGLISH -> "Electric vehicle, battery at $battPct percent."
            }
            isTimeTrial -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Combustível ilimitado no modo Time Trial."
                AppLanguage.SPANISH_SPAIN -> "Combustible ilimitado en modo Contrarreloj."
                AppLanguage.FRENCH -> "Carburant illimité en mode Contre-la-montre."
                AppLanguage.ENGLISH -> "Unlimited fuel in Time Trial mode."
            }
            formattedFuelLiters != null -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> if (formattedLapsOnFuel != null) "Combustível $formattedFuelLiters litros, $formattedLapsOnFuel voltas restantes." else "Combustível $formattedFuelLiters litros."
                AppLanguage.SPANISH_SPAIN -> if (formattedLapsOnFuel != null) "Combustible $formattedFuelLiters litros, $formattedLapsOnFuel vueltas restantes." else "Combustible $formattedFuelLiters litros."
                AppLanguage.FRENCH -> if (formattedLapsOnFuel != null) "Carburant $formattedFuelLiters litres, $formattedLapsOnFuel tours restants." else "Carburant $formattedFuelLiters litres."
                AppLanguage.ENGLISH -> if (formattedLapsOnFuel != null) "Fuel $formattedFuelLiters liters, $formattedLapsOnFuel laps remaining." else "Fuel $formattedFuelLiters liters."
            }
            else -> null
        }
    }

    /**
     * fuelToFinish overrides pitByLap entirely. Otherwise a pit call is made only while pitByLap
     * is strictly later than lap: pitByLap 12 on lap 9 gives "Pit by lap 12 to avoid an empty
     * tank.", while pitByLap 9 on lap 9 gives null.
     */
    fun getPitWindowReport(pitByLap: Int, lap: Int, totalLaps: Int, fuelToFinish: Boolean, language: AppLanguage): String? {
        if (fuelToFinish) {
            return when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Combustível até o final, sem necessidade de parada."
                AppLanguage.SPANISH_SPAIN -> "Combustible hasta el final, no se necesita parada en boxes."
                AppLanguage.FRENCH -> "Carburant jusqu'à l'arrivée, aucun arrêt nécessaire."
                AppLanguage.ENGLISH -> "Fuel to the finish, no pit stop needed."
            }
        }
        if (pitByLap > lap) {
            return when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Parar nos boxes até a volta $pitByLap para evitar tanque vazio."
                AppLanguage.SPANISH_SPAIN -> "Entrar a boxes en la vuelta $pitByLap para evitar quedarse sin combustible."
                AppLanguage.FRENCH -> "Arrêt au stand au tour $pitByLap pour éviter la panne sèche."
                AppLanguage.ENGLISH -> "Pit by lap $pitByLap to avoid an empty tank."
            }
        }
        return null
    }

    /**
     * Works in two steps: the position key is first turned into the language's tire name, then set
     * into that language's sentence; English skips the lookup and uses the key itself. Matching is
     * exact and case-sensitive, so a key such as "Front Left" stays in English inside a translated
     * sentence.
     */
    fun getHottestTireReport(tirePositionKey: String, tempC: Int, language: AppLanguage): String {
        // Position keys are English; unknown keys are spoken unchanged.
        val localizedTire = when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> when (tirePositionKey) {
                "front left" -> "dianteiro esquerdo"
                "front right" -> "dianteiro direito"
                "rear left" -> "traseiro esquerdo"
                "rear right" -> "traseiro direito"
                else -> tirePositionKey
            }
            AppLanguage.SPANISH_SPAIN -> when (tirePositionKey) {
                "front left" -> "delantero izquierdo"
                "front right" -> "delantero derecho"
                "rear left" -> "trasero izquierdo"
                "rear right" -> "trasero derecho"
                else -> tirePositionKey
            }
            AppLanguage.FRENCH -> when (tirePositionKey) {
                "front left" -> "avant gauche"
                "front right" -> "avant droit"
                "rear left" -> "arrière gauche"
                "rear right" -> "arrière droit"
                else -> tirePositionKey
            }
            AppLanguage.ENGLISH -> tirePositionKey
        }
        // tempC is an Int, so the temperature is always spoken as a whole number of degrees.
        return when (language) {
            AppLanguage.PORTUGUESE_BRAZIL -> "Pneu mais quente é o $localizedTire a $tempC graus."
            AppLanguage.SPANISH_SPAIN -> "El neumático más caliente es el $localizedTire a $tempC grados."
            // The article is elided to "l'" before the tire name, which fits all four mapped names
            // since each starts with a vowel; an unmapped key is also placed after "l'".
            AppLanguage.FRENCH -> "Le pneu le plus chaud est l'$localizedTire à $tempC degrés."
            AppLanguage.ENGLISH -> "Hottest tire is $localizedTire at $tempC degrees."
        }
    }
}
