/*
 * Resolves UI text for the four languages that the table lists. Keyed text comes from a fixed
 * StringKey table through get(), which falls back to English and then to the key's name. Card
 * titles that arrive as English strings go through localizeCardTitle, a separate table of exact
 * matches and prefixes. Inside composition, stringRes and I18n.string take the language from
 * LocalAppLanguage, while direct callers of get() or localizeCardTitle default to
 * SettingsManager's current setting.
 */
package com.garnonex.pitcrewhub.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.garnonex.pitcrewhub.SettingsManager

/**
 * It emits no UI and only returns the text that I18n holds for the key.
 */
@Composable
@ReadOnlyComposable
fun stringRes(key: StringKey): String {
    // Goes through I18n.string rather than get(), so the language comes from LocalAppLanguage
    // instead of SettingsManager.
    return I18n.string(key)
}

/**
 * Single lookup point for UI text. Being an object, the table below is built once, on first access
 * to I18n, under the JVM's class-initialisation lock. After that it is only read, never changed.
 */
object I18n {
    /**
     * Every key here lists all four languages, with ENGLISH as the one get() falls back to when a
     * language is missing. mapOf keeps only the last entry when a StringKey repeats, and it does
     * so silently. When adding a key, give it a new StringKey and at least an ENGLISH value. A key
     * absent from this table still renders, but as its enum name.
     */
    private val translations: Map<StringKey, Map<AppLanguage, String>> = mapOf(
        StringKey.APP_NAME to mapOf(
            AppLanguage.ENGLISH to "Pit Crew Hub",
            AppLanguage.PORTUGUESE_BRAZIL to "Pit Crew Hub",
            AppLanguage.SPANISH_SPAIN to "Pit Crew Hub",
            AppLanguage.FRENCH to "Pit Crew Hub"
        ),
        StringKey.APP_TAGLINE to mapOf(
            AppLanguage.ENGLISH to "Sim Racing Telemetry Tooling",
            AppLanguage.PORTUGUESE_BRAZIL to "Ferramentas de Telemetria para Sim Racing",
            AppLanguage.SPANISH_SPAIN to "Herramientas de Telemetría para Sim Racing",
            AppLanguage.FRENCH to "Outils de Télémétrie pour le Sim Racing"
        ),
        StringKey.DRIVER_DEFAULT_NAME to mapOf(
            AppLanguage.ENGLISH to "Driver",
            AppLanguage.PORTUGUESE_BRAZIL to "Piloto",
            AppLanguage.SPANISH_SPAIN to "Piloto",
            AppLanguage.FRENCH to "Pilote"
        ),
        StringKey.NAV_HOME to mapOf(
            AppLanguage.ENGLISH to "Home",
            AppLanguage.PORTUGUESE_BRAZIL to "Início",
            AppLanguage.SPANISH_SPAIN to "Inicio",
            AppLanguage.FRENCH to "Accueil"
        ),
        StringKey.NAV_TELEMETRY_GROUP to mapOf(
            AppLanguage.ENGLISH to "Telemetry",
            AppLanguage.PORTUGUESE_BRAZIL to "Telemetria",
            AppLanguage.SPANISH_SPAIN to "Telemetría",
            AppLanguage.FRENCH to "Télémétrie"
        ),
        StringKey.NAV_DASHBOARD to mapOf(
            AppLanguage.ENGLISH to "Live Dashboard",
            AppLanguage.PORTUGUESE_BRAZIL to "Painel ao Vivo",
            AppLanguage.SPANISH_SPAIN to "Panel en Vivo",
            AppLanguage.FRENCH to "Tableau de Bord en Direct"
        ),
        StringKey.NAV_HISTORY to mapOf(
            AppLanguage.ENGLISH to "History",
            AppLanguage.PORTUGUESE_BRAZIL to "Histórico",
            AppLanguage.SPANISH_SPAIN to "Historial",
            AppLanguage.FRENCH to "Historique"
        ),
        StringKey.NAV_REFERENCE_LAPS to mapOf(
            AppLanguage.ENGLISH to "Reference Laps",
            AppLanguage.PORTUGUESE_BRAZIL to "Voltas de Referência",
            AppLanguage.SPANISH_SPAIN to "Vueltas de Referencia",
            AppLanguage.FRENCH to "Tours de Référence"
        ),
        StringKey.NAV_COMPARE_LAPS to mapOf(
            AppLanguage.ENGLISH to "Compare Lap",
            AppLanguage.PORTUGUESE_BRAZIL to "Comparar Voltas",
            AppLanguage.SPANISH_SPAIN to "Comparar Vueltas",
            AppLanguage.FRENCH to "Comparer les Tours"
        ),
        StringKey.NAV_SHARE_LAP to mapOf(
            AppLanguage.ENGLISH to "Share Lap",
            AppLanguage.PORTUGUESE_BRAZIL to "Compartilhar Volta",
            AppLanguage.SPANISH_SPAIN to "Compartir Vuelta",
            AppLanguage.FRENCH to "Partager un Tour"
        ),
        StringKey.NAV_IMPORT_LAP to mapOf(
            AppLanguage.ENGLISH to "Import Lap",
            AppLanguage.PORTUGUESE_BRAZIL to "Importar Volta",
            AppLanguage.SPANISH_SPAIN to "Importar Vuelta",
            AppLanguage.FRENCH to "Importer un Tour"
        ),
        StringKey.NAV_LIVE_BROADCAST to mapOf(
            AppLanguage.ENGLISH to "Live Broadcast",
            AppLanguage.PORTUGUESE_BRAZIL to "Transmissão ao Vivo",
            AppLanguage.SPANISH_SPAIN to "Transmisión en Vivo",
            AppLanguage.FRENCH to "Diffusion en Direct"
        ),
        StringKey.NAV_GT_SPORT_MODE to mapOf(
            AppLanguage.ENGLISH to "GT Sport Mode",
            AppLanguage.PORTUGUESE_BRAZIL to "Modo GT Sport",
            AppLanguage.SPANISH_SPAIN to "Modo GT Sport",
            AppLanguage.FRENCH to "Mode GT Sport"
        ),
        StringKey.NAV_DRIVER_STATS to mapOf(
            AppLanguage.ENGLISH to "Driver Stats",
            AppLanguage.PORTUGUESE_BRAZIL to "Estatísticas do Piloto",
            AppLanguage.SPANISH_SPAIN to "Estadísticas del Piloto",
            AppLanguage.FRENCH to "Statistiques du Pilote"
        ),
        StringKey.NAV_DAILY_RACES to mapOf(
            AppLanguage.ENGLISH to "Daily Races",
            AppLanguage.PORTUGUESE_BRAZIL to "Corridas Diárias",
            AppLanguage.SPANISH_SPAIN to "Carreras Diarias",
            AppLanguage.FRENCH to "Courses Quotidiennes"
        ),
        StringKey.NAV_TIME_TRIALS to mapOf(
            AppLanguage.ENGLISH to "Time Trials",
            AppLanguage.PORTUGUESE_BRAZIL to "Tomadas de Tempo",
            AppLanguage.SPANISH_SPAIN to "Contrarreloj",
            AppLanguage.FRENCH to "Contre-la-montre"
        ),
        StringKey.NAV_SETTINGS_GROUP to mapOf(
            AppLanguage.ENGLISH to "Settings",
            AppLanguage.PORTUGUESE_BRAZIL to "Configurações",
            AppLanguage.SPANISH_SPAIN to "Ajustes",
            AppLanguage.FRENCH to "Paramètres"
        ),
        StringKey.NAV_USER_PROFILE to mapOf(
            AppLanguage.ENGLISH to "User Profile",
            AppLanguage.PORTUGUESE_BRAZIL to "Perfil do Usuário",
            AppLanguage.SPANISH_SPAIN to "Perfil de Usuario",
            AppLanguage.FRENCH to "Profil Utilisateur"
        ),
        StringKey.NAV_SETTINGS to mapOf(
            AppLanguage.ENGLISH to "Settings",
            AppLanguage.PORTUGUESE_BRAZIL to "Configurações",
            AppLanguage.SPANISH_SPAIN to "Ajustes",
            AppLanguage.FRENCH to "Paramètres"
        ),
        StringKey.NAV_ABOUT to mapOf(
            AppLanguage.ENGLISH to "About & Support",
            AppLanguage.PORTUGUESE_BRAZIL to "Sobre & Suporte",
            AppLanguage.SPANISH_SPAIN to "Acerca de & Soporte",
            AppLanguage.FRENCH to "À Propos & Support"
        ),
        StringKey.NAV_PATREON to mapOf(
            AppLanguage.ENGLISH to "Patreon Supporter",
            AppLanguage.PORTUGUESE_BRAZIL to "Apoiador Patreon",
            AppLanguage.SPANISH_SPAIN to "Colaborador de Patreon",
            AppLanguage.FRENCH to "Soutien Patreon"
        ),
        StringKey.NAV_LOGOUT to mapOf(
            AppLanguage.ENGLISH to "Logout",
            AppLanguage.PORTUGUESE_BRAZIL to "Sair da Conta",
            AppLanguage.SPANISH_SPAIN to "Cerrar Sesión",
            AppLanguage.FRENCH to "Déconnexion"
        ),
        StringKey.DIALOG_EXIT_TITLE to mapOf(
            AppLanguage.ENGLISH to "Exit Application",
            AppLanguage.PORTUGUESE_BRAZIL to "Fechar Aplicativo",
            AppLanguage.SPANISH_SPAIN to "Salir de la Aplicación",
            AppLanguage.FRENCH to "Quitter l'Application"
        ),
        StringKey.DIALOG_EXIT_MSG to mapOf(
            AppLanguage.ENGLISH to "Are you sure you want to close Pit Crew Hub? Your login and settings will remain saved.",
            AppLanguage.PORTUGUESE_BRAZIL to "Deseja realmente fechar o Pit Crew Hub? Seu login e configurações permanecerão salvos.",
            AppLanguage.SPANISH_SPAIN to "¿Seguro que deseas cerrar Pit Crew Hub? Tu inicio de sesión y ajustes se mantendrán guardados.",
            AppLanguage.FRENCH to "Voulez-vous vraiment fermer Pit Crew Hub ? Votre connexion et vos paramètres resteront enregistrés."
        ),
        StringKey.ACTION_EXIT to mapOf(
            AppLanguage.ENGLISH to "Exit",
            AppLanguage.PORTUGUESE_BRAZIL to "Sair",
            AppLanguage.SPANISH_SPAIN to "Salir",
            AppLanguage.FRENCH to "Quitter"
        ),
        StringKey.ACTION_CANCEL to mapOf(
            AppLanguage.ENGLISH to "Cancel",
            AppLanguage.PORTUGUESE_BRAZIL to "Cancelar",
            AppLanguage.SPANISH_SPAIN to "Cancelar",
            AppLanguage.FRENCH to "Annuler"
        ),
        StringKey.ACTION_SAVE to mapOf(
            AppLanguage.ENGLISH to "Save",
            AppLanguage.PORTUGUESE_BRAZIL to "Salvar",
            AppLanguage.SPANISH_SPAIN to "Guardar",
            AppLanguage.FRENCH to "Enregistrer"
        ),
        StringKey.ACTION_RESET to mapOf(
            AppLanguage.ENGLISH to "Reset",
            AppLanguage.PORTUGUESE_BRAZIL to "Redefinir",
            AppLanguage.SPANISH_SPAIN to "Restablecer",
            AppLanguage.FRENCH to "Réinitialiser"
        ),
        StringKey.ACTION_CONFIRM to mapOf(
            AppLanguage.ENGLISH to "Confirm",
            AppLanguage.PORTUGUESE_BRAZIL to "Confirmar",
            AppLanguage.SPANISH_SPAIN to "Confirmar",
            AppLanguage.FRENCH to "Confirmer"
        ),
        StringKey.ACTION_CLOSE to mapOf(
            AppLanguage.ENGLISH to "Close",
            AppLanguage.PORTUGUESE_BRAZIL to "Fechar",
            AppLanguage.SPANISH_SPAIN to "Cerrar",
            AppLanguage.FRENCH to "Fermer"
        ),
        StringKey.ACTION_CLEAR to mapOf(
            AppLanguage.ENGLISH to "Clear",
            AppLanguage.PORTUGUESE_BRAZIL to "Limpar",
            AppLanguage.SPANISH_SPAIN to "Limpiar",
            AppLanguage.FRENCH to "Effacer"
        ),
        StringKey.ACTION_DELETE to mapOf(
            AppLanguage.ENGLISH to "Delete",
            AppLanguage.PORTUGUESE_BRAZIL to "Excluir",
            AppLanguage.SPANISH_SPAIN to "Eliminar",
            AppLanguage.FRENCH to "Supprimer"
        ),
        StringKey.STATUS_CONNECTED to mapOf(
            AppLanguage.ENGLISH to "Connected",
            AppLanguage.PORTUGUESE_BRAZIL to "Conectado",
            AppLanguage.SPANISH_SPAIN to "Conectado",
            AppLanguage.FRENCH to "Connecté"
        ),
        StringKey.STATUS_WAITING_GT7 to mapOf(
            AppLanguage.ENGLISH to "Waiting for GT7",
            AppLanguage.PORTUGUESE_BRAZIL to "Aguardando GT7",
            AppLanguage.SPANISH_SPAIN to "Esperando a GT7",
            AppLanguage.FRENCH to "En attente de GT7"
        ),
        StringKey.STATUS_CONNECTING to mapOf(
            AppLanguage.ENGLISH to "Connecting…",
            AppLanguage.PORTUGUESE_BRAZIL to "Conectando…",
            AppLanguage.SPANISH_SPAIN to "Conectando…",
            AppLanguage.FRENCH to "Connexion en cours…"
        ),
        StringKey.STATUS_DISCONNECTED to mapOf(
            AppLanguage.ENGLISH to "Disconnected",
            AppLanguage.PORTUGUESE_BRAZIL to "Desconectado",
            AppLanguage.SPANISH_SPAIN to "Desconectado",
            AppLanguage.FRENCH to "Déconnecté"
        ),
        StringKey.STATUS_NO_SIGNAL to mapOf(
            AppLanguage.ENGLISH to "No Signal",
            AppLanguage.PORTUGUESE_BRAZIL to "Sem Sinal",
            AppLanguage.SPANISH_SPAIN to "Sin Señal",
            AppLanguage.FRENCH to "Pas de Signal"
        ),
        StringKey.SETTINGS_LANGUAGE_TITLE to mapOf(
            AppLanguage.ENGLISH to "Language & Region (Experimental)",
            AppLanguage.PORTUGUESE_BRAZIL to "Idioma e Região (Experimental)",
            AppLanguage.SPANISH_SPAIN to "Idioma y Región (Experimental)",
            AppLanguage.FRENCH to "Langue et Région (Expérimental)"
        ),
        StringKey.SETTINGS_LANGUAGE_HEADER to mapOf(
            AppLanguage.ENGLISH to "LANGUAGE & REGION (EXPERIMENTAL)",
            AppLanguage.PORTUGUESE_BRAZIL to "IDIOMA E REGIÃO (EXPERIMENTAL)",
            AppLanguage.SPANISH_SPAIN to "IDIOMA Y REGIÓN (EXPERIMENTAL)",
            AppLanguage.FRENCH to "LANGUE ET RÉGION (EXPÉRIMENTAL)"
        ),
        StringKey.SETTINGS_LANGUAGE_DESC to mapOf(
            AppLanguage.ENGLISH to "Select application display language and voice reports",
            AppLanguage.PORTUGUESE_BRAZIL to "Selecione o idioma de exibição e dos relatórios de voz",
            AppLanguage.SPANISH_SPAIN to "Selecciona el idioma de visualización y de los avisos por voz",
            AppLanguage.FRENCH to "Sélectionnez la langue d'affichage et des rapports vocaux"
        ),
        StringKey.SETTINGS_UNIT_SYSTEM_TITLE to mapOf(
            AppLanguage.ENGLISH to "Measurement System",
            AppLanguage.PORTUGUESE_BRAZIL to "Sistema de Medidas",
            AppLanguage.SPANISH_SPAIN to "Sistema de Medición",
            AppLanguage.FRENCH to "Système d'Unités"
        ),
        StringKey.SETTINGS_UNIT_SYSTEM_HEADER to mapOf(
            AppLanguage.ENGLISH to "MEASUREMENT SYSTEM",
            AppLanguage.PORTUGUESE_BRAZIL to "SISTEMA DE MEDIDAS",
            AppLanguage.SPANISH_SPAIN to "SISTEMA DE MEDICIÓN",
            AppLanguage.FRENCH to "SYSTÈME D'UNITÉS"
        ),
        StringKey.SETTINGS_UNIT_SYSTEM_DESC to mapOf(
            AppLanguage.ENGLISH to "Metric (km/h, L) or Imperial (mph, gal)",
            AppLanguage.PORTUGUESE_BRAZIL to "Métrico (km/h, L) ou Imperial (mph, gal)",
            AppLanguage.SPANISH_SPAIN to "Métrico (km/h, L) o Imperial (mph, gal)",
            AppLanguage.FRENCH to "Métrique (km/h, L) ou Impérial (mph, gal)"
        ),
        StringKey.UNIT_METRIC to mapOf(
            AppLanguage.ENGLISH to "Metric",
            AppLanguage.PORTUGUESE_BRAZIL to "Métrico",
            AppLanguage.SPANISH_SPAIN to "Métrico",
            AppLanguage.FRENCH to "Métrique"
        ),
        StringKey.UNIT_METRIC_DESC to mapOf(
            AppLanguage.ENGLISH to "km/h, kilometers, Liters, Celsius",
            AppLanguage.PORTUGUESE_BRAZIL to "km/h, quilômetros, Litros, Celsius",
            AppLanguage.SPANISH_SPAIN to "km/h, kilómetros, Litros, Celsius",
            AppLanguage.FRENCH to "km/h, kilomètres, Litres, Celsius"
        ),
        StringKey.UNIT_IMPERIAL to mapOf(
            AppLanguage.ENGLISH to "Imperial",
            AppLanguage.PORTUGUESE_BRAZIL to "Imperial",
            AppLanguage.SPANISH_SPAIN to "Imperial",
            AppLanguage.FRENCH to "Impérial"
        ),
        StringKey.UNIT_IMPERIAL_DESC to mapOf(
            AppLanguage.ENGLISH to "mph, miles, Gallons, Fahrenheit",
            AppLanguage.PORTUGUESE_BRAZIL to "mph, milhas, Galões, Fahrenheit",
            AppLanguage.SPANISH_SPAIN to "mph, millas, Galones, Fahrenheit",
            AppLanguage.FRENCH to "mph, miles, Gallons, Fahrenheit"
        ),
        StringKey.SETTINGS_TELEMETRY_RATE_TITLE to mapOf(
            AppLanguage.ENGLISH to "Telemetry Frequency",
            AppLanguage.PORTUGUESE_BRAZIL to "Frequência da Telemetria",
            AppLanguage.SPANISH_SPAIN to "Frecuencia de Telemetría",
            AppLanguage.FRENCH to "Fréquence de Télémétrie"
        ),
        StringKey.SETTINGS_TELEMETRY_RATE_HEADER to mapOf(
            AppLanguage.ENGLISH to "TELEMETRY FREQUENCY",
            AppLanguage.PORTUGUESE_BRAZIL to "FREQUÊNCIA DA TELEMETRIA",
            AppLanguage.SPANISH_SPAIN to "FRECUENCIA DE TELEMETRÍA",
            AppLanguage.FRENCH to "FRÉQUENCE DE TÉLÉMÉTRIE"
        ),
        StringKey.SETTINGS_TELEMETRY_RATE_DESC to mapOf(
            AppLanguage.ENGLISH to "UDP telemetry reception and dashboard update rate",
            AppLanguage.PORTUGUESE_BRAZIL to "Taxa de recebimento UDP e atualização do painel",
            AppLanguage.SPANISH_SPAIN to "Tasa de recepción UDP y actualización del panel",
            AppLanguage.FRENCH to "Taux de réception UDP et rafraîchissement du tableau"
        ),
        StringKey.SETTINGS_PS_CONNECTION_TITLE to mapOf(
            AppLanguage.ENGLISH to "Gran Turismo 7 Connection",
            AppLanguage.PORTUGUESE_BRAZIL to "Conexão com Gran Turismo 7",
            AppLanguage.SPANISH_SPAIN to "Conexión con Gran Turismo 7",
            AppLanguage.FRENCH to "Connexion Gran Turismo 7"
        ),
        StringKey.SETTINGS_PS_CONNECTION_HEADER to mapOf(
            AppLanguage.ENGLISH to "PLAYSTATION 4/5 IP ADDRESS",
            AppLanguage.PORTUGUESE_BRAZIL to "ENDEREÇO IP DO PLAYSTATION 4/5",
            AppLanguage.SPANISH_SPAIN to "DIRECCIÓN IP DE PLAYSTATION 4/5",
            AppLanguage.FRENCH to "ADRESSE IP PLAYSTATION 4/5"
        ),
        StringKey.SETTINGS_PS_CONNECTION_DESC to mapOf(
            AppLanguage.ENGLISH to "PlayStation console IP address and port configuration",
            AppLanguage.PORTUGUESE_BRAZIL to "Configuração de IP e portas do console PlayStation",
            AppLanguage.SPANISH_SPAIN to "Configuración de IP y puertos de la consola PlayStation",
            AppLanguage.FRENCH to "Configuration IP et ports de la console PlayStation"
        ),
        StringKey.SETTINGS_SHIFT_TONES_TITLE to mapOf(
            AppLanguage.ENGLISH to "Audio & Shift Tones",
            AppLanguage.PORTUGUESE_BRAZIL to "Áudio e Sinais de Marcha",
            AppLanguage.SPANISH_SPAIN to "Audio y Tonos de Cambio",
            AppLanguage.FRENCH to "Audio et Signaux de Rapport"
        ),
        StringKey.SETTINGS_SHIFT_TONES_HEADER to mapOf(
            AppLanguage.ENGLISH to "AUDIO & SHIFT TONES",
            AppLanguage.PORTUGUESE_BRAZIL to "ÁUDIO E SINAIS DE MARCHA",
            AppLanguage.SPANISH_SPAIN to "AUDIO Y TONOS DE CAMBIO",
            AppLanguage.FRENCH to "AUDIO ET SIGNAUX DE RAPPORT"
        ),
        StringKey.SETTINGS_SHIFT_TONES_DESC to mapOf(
            AppLanguage.ENGLISH to "Audible shift beeps at optimal engine RPM",
            AppLanguage.PORTUGUESE_BRAZIL to "Bipes audíveis no RPM ideal para troca de marcha",
            AppLanguage.SPANISH_SPAIN to "Avisos sonoros en el régimen óptimo de RPM",
            AppLanguage.FRENCH to "Bips sonores au régime moteur optimal"
        ),
        StringKey.SETTINGS_CREW_CHIEF_TITLE to mapOf(
            AppLanguage.ENGLISH to "Crew Chief Voice & Spotter",
            AppLanguage.PORTUGUESE_BRAZIL to "Voz do Chefe de Equipe",
            AppLanguage.SPANISH_SPAIN to "Voz del Jefe de Equipo",
            AppLanguage.FRENCH to "Voix du Chef d'Équipe"
        ),
        StringKey.SETTINGS_CREW_CHIEF_HEADER to mapOf(
            AppLanguage.ENGLISH to "CREW CHIEF VOICE",
            AppLanguage.PORTUGUESE_BRAZIL to "VOZ DO CHEFE DE EQUIPE",
            AppLanguage.SPANISH_SPAIN to "VOZ DEL JEFE DE EQUIPO",
            AppLanguage.FRENCH to "VOIX DU CHEF D'ÉQUIPE"
        ),
        StringKey.SETTINGS_CREW_CHIEF_DESC to mapOf(
            AppLanguage.ENGLISH to "Real-time voice reports, pit strategy, and speech engine",
            AppLanguage.PORTUGUESE_BRAZIL to "Relatórios de voz ao vivo, estratégia de box e sintetizador",
            AppLanguage.SPANISH_SPAIN to "Informes por voz en tiempo real, estrategia de boxes y sintetizador",
            AppLanguage.FRENCH to "Rapports vocaux en direct, stratégie des stands et moteur vocal"
        ),
        StringKey.SETTINGS_TIRE_VOICE_TITLE to mapOf(
            AppLanguage.ENGLISH to "Tire Overheating Voice Reports",
            AppLanguage.PORTUGUESE_BRAZIL to "Alertas de Voz para Pneus Superaquecidos",
            AppLanguage.SPANISH_SPAIN to "Avisos de Voz por Neumáticos Sobrecalentados",
            AppLanguage.FRENCH to "Alertes Vocales de Surchauffe des Pneus"
        ),
        StringKey.SETTINGS_TIRE_VOICE_DESC to mapOf(
            AppLanguage.ENGLISH to "Announce voice warnings when tires overheat or exceed thermal threshold",
            AppLanguage.PORTUGUESE_BRAZIL to "Emitir avisos sonoros quando os pneus excederem a temperatura ideal",
            AppLanguage.SPANISH_SPAIN to "Emitir avisos sonoros cuando los neumáticos superen la temperatura óptima",
            AppLanguage.FRENCH to "Annoncer des alertes vocales lorsque les pneus surchauffent"
        ),
        StringKey.SETTINGS_DISPLAY_CARDS_TITLE to mapOf(
            AppLanguage.ENGLISH to "Display Cards Theme",
            AppLanguage.PORTUGUESE_BRAZIL to "Tema dos Cartões",
            AppLanguage.SPANISH_SPAIN to "Tema de las Tarjetas",
            AppLanguage.FRENCH to "Thème des Cartes"
        ),
        StringKey.SETTINGS_DISPLAY_CARDS_HEADER to mapOf(
            AppLanguage.ENGLISH to "DISPLAY CARDS THEME",
            AppLanguage.PORTUGUESE_BRAZIL to "TEMA DOS CARTÕES",
            AppLanguage.SPANISH_SPAIN to "TEMA DE LAS TARJETAS",
            AppLanguage.FRENCH to "THÈME DES CARTES"
        ),
        StringKey.SETTINGS_DISPLAY_CARDS_DESC to mapOf(
            AppLanguage.ENGLISH to "Card styling, border glow, and contrast background",
            AppLanguage.PORTUGUESE_BRAZIL to "Estilo visual, bordas e plano de fundo de alto contraste",
            AppLanguage.SPANISH_SPAIN to "Estilo visual, bordes iluminados y fondos de alto contraste",
            AppLanguage.FRENCH to "Style visuel, bordures lumineuses et fond contrasté"
        ),

        // Dashboard Cards titles
        StringKey.CARD_SPEEDOMETER to mapOf(
            AppLanguage.ENGLISH to "Speedometer",
            AppLanguage.PORTUGUESE_BRAZIL to "Velocímetro",
            AppLanguage.SPANISH_SPAIN to "Velocímetro",
            AppLanguage.FRENCH to "Compteur de Vitesse"
        ),
        StringKey.CARD_TACHOMETER to mapOf(
            AppLanguage.ENGLISH to "RPM & Gears",
            AppLanguage.PORTUGUESE_BRAZIL to "RPM e Marchas",
            AppLanguage.SPANISH_SPAIN to "RPM y Marchas",
            AppLanguage.FRENCH to "Régime et Vitesses"
        ),
        StringKey.CARD_PEDALS to mapOf(
            AppLanguage.ENGLISH to "Pedals & Inputs",
            AppLanguage.PORTUGUESE_BRAZIL to "Pedais e Comandos",
            AppLanguage.SPANISH_SPAIN to "Pedales y Mandos",
            AppLanguage.FRENCH to "Pédales et Commandes"
        ),
        StringKey.CARD_COASTING to mapOf(
            AppLanguage.ENGLISH to "Coasting Analyzer",
            AppLanguage.PORTUGUESE_BRAZIL to "Analisador de Coasting",
            AppLanguage.SPANISH_SPAIN to "Analizador de Inercia",
            AppLanguage.FRENCH to "Analyseur de Roue Libre"
        ),
        StringKey.CARD_TYRES to mapOf(
            AppLanguage.ENGLISH to "Tires & Temps",
            AppLanguage.PORTUGUESE_BRAZIL to "Pneus e Temperaturas",
            AppLanguage.SPANISH_SPAIN to "Neumáticos y Temperaturas",
            AppLanguage.FRENCH to "Pneus et Températures"
        ),
        StringKey.CARD_PERFECT_TIRES to mapOf(
            AppLanguage.ENGLISH to "Perfect Tires",
            AppLanguage.PORTUGUESE_BRAZIL to "Pneus Perfeitos",
            AppLanguage.SPANISH_SPAIN to "Neumáticos Perfectos",
            AppLanguage.FRENCH to "Pneus Parfaits"
        ),
        StringKey.CARD_SUSPENSION to mapOf(
            AppLanguage.ENGLISH to "3D Suspension",
            AppLanguage.PORTUGUESE_BRAZIL to "Suspensão 3D",
            AppLanguage.SPANISH_SPAIN to "Suspensión 3D",
            AppLanguage.FRENCH to "Suspension 3D"
        ),
        StringKey.CARD_LIVE_TIMER to mapOf(
            AppLanguage.ENGLISH to "Live Lap Timer",
            AppLanguage.PORTUGUESE_BRAZIL to "Cronômetro ao Vivo",
            AppLanguage.SPANISH_SPAIN to "Cronómetro en Vivo",
            AppLanguage.FRENCH to "Chronomètre en Direct"
        ),
        StringKey.CARD_LAP_HISTORY to mapOf(
            AppLanguage.ENGLISH to "Lap History",
            AppLanguage.PORTUGUESE_BRAZIL to "Histórico de Voltas",
            AppLanguage.SPANISH_SPAIN to "Historial de Vueltas",
            AppLanguage.FRENCH to "Historique des Tours"
        ),
        StringKey.CARD_DELTA to mapOf(
            AppLanguage.ENGLISH to "Stint Delta",
            AppLanguage.PORTUGUESE_BRAZIL to "Delta do Stint",
            AppLanguage.SPANISH_SPAIN to "Delta de Stint",
            AppLanguage.FRENCH to "Delta de Relais"
        ),
        StringKey.CARD_SESSION_STATS to mapOf(
            AppLanguage.ENGLISH to "Session Stats",
            AppLanguage.PORTUGUESE_BRAZIL to "Estatísticas da Sessão",
            AppLanguage.SPANISH_SPAIN to "Estadísticas de Sesión",
            AppLanguage.FRENCH to "Statistiques de Session"
        ),
        StringKey.CARD_FUEL_STRATEGY to mapOf(
            AppLanguage.ENGLISH to "Fuel Strategy",
            AppLanguage.PORTUGUESE_BRAZIL to "Estratégia de Combustível",
            AppLanguage.SPANISH_SPAIN to "Estrategia de Combustible",
            AppLanguage.FRENCH to "Stratégie Carburant"
        ),
        StringKey.CARD_WEATHER to mapOf(
            AppLanguage.ENGLISH to "Weather & Track",
            AppLanguage.PORTUGUESE_BRAZIL to "Clima e Pista",
            AppLanguage.SPANISH_SPAIN to "Tiempo y Pista",
            AppLanguage.FRENCH to "Météo et Piste"
        ),
        StringKey.CARD_RADAR to mapOf(
            AppLanguage.ENGLISH to "Proximity Radar",
            AppLanguage.PORTUGUESE_BRAZIL to "Radar de Proximidade",
            AppLanguage.SPANISH_SPAIN to "Radar de Proximidad",
            AppLanguage.FRENCH to "Radar de Proximité"
        ),

        // Shared Dashboard Labels
        StringKey.LBL_LAP to mapOf(
            AppLanguage.ENGLISH to "Lap",
            AppLanguage.PORTUGUESE_BRAZIL to "Volta",
            AppLanguage.SPANISH_SPAIN to "Vuelta",
            AppLanguage.FRENCH to "Tour"
        ),
        StringKey.LBL_TIME to mapOf(
            AppLanguage.ENGLISH to "Time",
            AppLanguage.PORTUGUESE_BRAZIL to "Tempo",
            AppLanguage.SPANISH_SPAIN to "Tiempo",
            AppLanguage.FRENCH to "Temps"
        ),
        StringKey.LBL_BEST to mapOf(
            AppLanguage.ENGLISH to "Best",
            AppLanguage.PORTUGUESE_BRAZIL to "Melhor",
            AppLanguage.SPANISH_SPAIN to "Mejor",
            AppLanguage.FRENCH to "Meilleur"
        ),
        StringKey.LBL_LAST to mapOf(
            AppLanguage.ENGLISH to "Last",
            AppLanguage.PORTUGUESE_BRAZIL to "Última",
            AppLanguage.SPANISH_SPAIN to "Última",
            AppLanguage.FRENCH to "Dernier"
        ),
        StringKey.LBL_DELTA to mapOf(
            AppLanguage.ENGLISH to "Delta",
            AppLanguage.PORTUGUESE_BRAZIL to "Delta",
            AppLanguage.SPANISH_SPAIN to "Delta",
            AppLanguage.FRENCH to "Delta"
        ),
        StringKey.LBL_FUEL to mapOf(
            AppLanguage.ENGLISH to "Fuel",
            AppLanguage.PORTUGUESE_BRAZIL to "Combustível",
            AppLanguage.SPANISH_SPAIN to "Combustible",
            AppLanguage.FRENCH to "Carburant"
        ),
        StringKey.LBL_TIRES to mapOf(
            AppLanguage.ENGLISH to "Tires",
            AppLanguage.PORTUGUESE_BRAZIL to "Pneus",
            AppLanguage.SPANISH_SPAIN to "Neumáticos",
            AppLanguage.FRENCH to "Pneus"
        ),
        StringKey.LBL_GEAR to mapOf(
            AppLanguage.ENGLISH to "Gear",
            AppLanguage.PORTUGUESE_BRAZIL to "Marcha",
            AppLanguage.SPANISH_SPAIN to "Marcha",
            AppLanguage.FRENCH to "Rapport"
        ),
        StringKey.LBL_SPEED to mapOf(
            AppLanguage.ENGLISH to "Speed",
            AppLanguage.PORTUGUESE_BRAZIL to "Velocidade",
            AppLanguage.SPANISH_SPAIN to "Velocidad",
            AppLanguage.FRENCH to "Vitesse"
        ),
        StringKey.LBL_RPM to mapOf(
            AppLanguage.ENGLISH to "RPM",
            AppLanguage.PORTUGUESE_BRAZIL to "RPM",
            AppLanguage.SPANISH_SPAIN to "RPM",
            AppLanguage.FRENCH to "Tr/min"
        ),
        StringKey.LBL_THROTTLE to mapOf(
            AppLanguage.ENGLISH to "Throttle",
            AppLanguage.PORTUGUESE_BRAZIL to "Acelerador",
            AppLanguage.SPANISH_SPAIN to "Acelerador",
            AppLanguage.FRENCH to "Accélérateur"
        ),
        StringKey.LBL_BRAKE to mapOf(
            AppLanguage.ENGLISH to "Brake",
            AppLanguage.PORTUGUESE_BRAZIL to "Freio",
            AppLanguage.SPANISH_SPAIN to "Freno",
            AppLanguage.FRENCH to "Frein"
        ),
        StringKey.LBL_CLUTCH to mapOf(
            AppLanguage.ENGLISH to "Clutch",
            AppLanguage.PORTUGUESE_BRAZIL to "Embreagem",
            AppLanguage.SPANISH_SPAIN to "Embrague",
            AppLanguage.FRENCH to "Embrayage"
        )
    )

    /**
     * The default is read from SettingsManager.getAppLanguage() on every call, not captured once.
     * Non-composable callers therefore see a language change on their next call. This never throws
     * and never returns null.
     */
    fun get(key: StringKey, language: AppLanguage = SettingsManager.getAppLanguage()): String {
        // An unknown key yields its enum constant name, e.g. "NAV_HOME". An untranslated string
        // shows up visibly in the UI instead of crashing or rendering blank.
        val langMap = translations[key] ?: return key.name
        // Order of fallback: the requested language, then ENGLISH, then the key name. An entry
        // that lists some languages but not ENGLISH falls straight to the key name for every
        // missing language.
        return langMap[language] ?: langMap[AppLanguage.ENGLISH] ?: key.name
    }

    /**
     * Translates card titles that arrive as English display strings rather than as StringKeys. It
     * is a separate table from the one above, so editing a title here does not change the matching
     * CARD_* entry, or the reverse. Titles it does not recognise are returned unchanged, so
     * callers can pass any title through it.
     */
    fun localizeCardTitle(title: String, language: AppLanguage = SettingsManager.getAppLanguage()): String {
        // English input is already in its final form, so both the exact matches and the prefix
        // checks are skipped.
        if (language == AppLanguage.ENGLISH) return title
        // String cases in a Kotlin when compare with equals. A match needs the whole title, with
        // the same case and spacing. "Gear & Shift " or "gear & shift" falls through to the prefix
        // checks and is most likely returned untranslated.
        return when (title) {
            "Gear & Shift" -> when (language) {
                // Each inner when names the three non-English languages. Any other AppLanguage
                // reaches else and keeps the English title.
                AppLanguage.PORTUGUESE_BRAZIL -> "Marcha e Trocas"
                AppLanguage.SPANISH_SPAIN -> "Marcha y Cambios"
                // French keeps the ampersand, while Portuguese and Spanish spell the conjunction
                // out; the LED variant below follows the same pattern.
                AppLanguage.FRENCH -> "Vitesse & Passage"
                else -> title
            }
            "Gear & Shift (LED)" -> when (language) {
                // This must stay a separate exact case. "Gear & Shift" as a case compares whole
                // strings, so it would not catch the "(LED)" variant.
                AppLanguage.PORTUGUESE_BRAZIL -> "Marcha e Trocas (LED)"
                // The LED variant's strings are the base variant's texts plus " (LED)". They are
                // separate literals, so rewording the base case does not carry over here.
                AppLanguage.SPANISH_SPAIN -> "Marcha y Cambios (LED)"
                AppLanguage.FRENCH -> "Vitesse & Passage (LED)"
                else -> title
            }
            "Reference Lap" -> when (language) {
                // Singular "Reference Lap" is a different title from the NAV_REFERENCE_LAPS key in
                // the table. This case serves only titles passed in as strings.
                AppLanguage.PORTUGUESE_BRAZIL -> "Volta de Referência"
                AppLanguage.SPANISH_SPAIN -> "Vuelta de Referencia"
                AppLanguage.FRENCH -> "Tour de Référence"
                else -> title
            }
            "Simple Delta" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Delta Simples"
                AppLanguage.SPANISH_SPAIN -> "Delta Simple"
                // French and Spanish read the same here. Each still needs its own branch, because
                // a language without one reaches else and keeps "Simple Delta" in English.
                AppLanguage.FRENCH -> "Delta Simple"
                else -> title
            }
            "Stint Delta" -> when (language) {
                // Matched only as a whole title. The CARD_DELTA entry in the table above is looked
                // up by key and does not pass through here.
                AppLanguage.PORTUGUESE_BRAZIL -> "Delta do Stint"
                AppLanguage.SPANISH_SPAIN -> "Delta del Stint"
                // Equals CARD_DELTA's French value in the table, but the two are independent
                // literals, so they stay in step only by hand.
                AppLanguage.FRENCH -> "Delta de Relais"
                else -> title
            }
            "Fuel & Shift Strategy" -> when (language) {
                // These three texts equal CARD_FUEL_STRATEGY's values in the table. They are
                // separate literals, so one can change without the other.
                AppLanguage.PORTUGUESE_BRAZIL -> "Estratégia de Combustível"
                AppLanguage.SPANISH_SPAIN -> "Estrategia de Combustible"
                AppLanguage.FRENCH -> "Stratégie Carburant"
                else -> title
            }
            "Suspension" -> when (language) {
                // Plain "Suspension" is a different title from CARD_SUSPENSION's "3D Suspension";
                // each is translated by its own path.
                AppLanguage.PORTUGUESE_BRAZIL -> "Suspensão"
                AppLanguage.SPANISH_SPAIN -> "Suspensión"
                // The French text equals the English input, so a FRENCH call returns the same
                // string that came in, through its own branch.
                AppLanguage.FRENCH -> "Suspension"
                else -> title
            }
            "Track Map" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Mapa do Circuito"
                AppLanguage.SPANISH_SPAIN -> "Mapa del Circuito"
                AppLanguage.FRENCH -> "Carte du Circuit"
                else -> title
            }
            "Track Time" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Horário da Pista"
                AppLanguage.SPANISH_SPAIN -> "Hora de la Pista"
                AppLanguage.FRENCH -> "Heure du Circuit"
                else -> title
            }
            "DR Trend" -> when (language) {
                // "DR" stays as it is in all three languages; only the word around it changes.
                AppLanguage.PORTUGUESE_BRAZIL -> "Tendência DR"
                AppLanguage.SPANISH_SPAIN -> "Tendencia DR"
                AppLanguage.FRENCH -> "Tendance DR"
                else -> title
            }
            "DR Status" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Status DR"
                AppLanguage.SPANISH_SPAIN -> "Estado DR"
                AppLanguage.FRENCH -> "Statut DR"
                else -> title
            }
            "Session Info" -> when (language) {
                // All three shorten "Information" to an "Info" form, as the English title does.
                AppLanguage.PORTUGUESE_BRAZIL -> "Info da Sessão"
                AppLanguage.SPANISH_SPAIN -> "Info de Sesión"
                AppLanguage.FRENCH -> "Infos de Session"
                else -> title
            }
            "Engine Temps" -> when (language) {
                // All three use the abbreviation "Temp." rather than the full word.
                AppLanguage.PORTUGUESE_BRAZIL -> "Temp. do Motor"
                AppLanguage.SPANISH_SPAIN -> "Temp. del Motor"
                AppLanguage.FRENCH -> "Temp. Moteur"
                else -> title
            }
            "Turbo & Oil Press" -> when (language) {
                // "Turbo" is kept unchanged in all three translations; only the rest of the title
                // is translated.
                AppLanguage.PORTUGUESE_BRAZIL -> "Turbo e Óleo"
                AppLanguage.SPANISH_SPAIN -> "Turbo y Aceite"
                AppLanguage.FRENCH -> "Turbo & Huile"
                else -> title
            }
            "Telemetry History" -> when (language) {
                // Unlike Gear History and Pedal Inputs History below, this title is an exact case,
                // so a suffixed form such as "Telemetry History 10s" is not translated.
                AppLanguage.PORTUGUESE_BRAZIL -> "Histórico de Telemetria"
                AppLanguage.SPANISH_SPAIN -> "Historial de Telemetría"
                AppLanguage.FRENCH -> "Historique de Télémétrie"
                else -> title
            }
            "Speed" -> when (language) {
                // Exact match only. A longer title that begins with "Speed" does not reach this
                // case and passes through unchanged.
                AppLanguage.PORTUGUESE_BRAZIL -> "Velocidade"
                // The three texts equal LBL_SPEED's values in the table, kept as separate
                // literals.
                AppLanguage.SPANISH_SPAIN -> "Velocidad"
                AppLanguage.FRENCH -> "Vitesse"
                else -> title
            }
            "Tyres" -> when (language) {
                // The match uses the spelling "Tyres". A title spelled "Tires" does not match and
                // is returned as-is.
                AppLanguage.PORTUGUESE_BRAZIL -> "Pneus"
                // Portuguese and French both use "Pneus", which is also LBL_TIRES's value for
                // those languages. LBL_TIRES is reached by key, and this case only by the string
                // "Tyres".
                AppLanguage.SPANISH_SPAIN -> "Neumáticos"
                AppLanguage.FRENCH -> "Pneus"
                else -> title
            }
            "Centripetal Accel" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Acel. Centrípeta"
                AppLanguage.SPANISH_SPAIN -> "Acel. Centrípeta"
                AppLanguage.FRENCH -> "Accél. Centripète"
                else -> title
            }
            "Steering Rotation" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Rotação do Volante"
                AppLanguage.SPANISH_SPAIN -> "Rotación del Volante"
                AppLanguage.FRENCH -> "Rotation du Volant"
                else -> title
            }
            "Lap History" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Histórico de Voltas"
                AppLanguage.SPANISH_SPAIN -> "Historial de Vueltas"
                // The same texts as CARD_LAP_HISTORY. A card whose title comes through the key and
                // one that passes "Lap History" here show the same text only while the two are
                // kept in step.
                AppLanguage.FRENCH -> "Historique des Tours"
                else -> title
            }
            "Time Trial" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Contra-relógio"
                AppLanguage.SPANISH_SPAIN -> "Contrarreloj"
                // The Spanish and French texts equal NAV_TIME_TRIALS' values in the table.
                AppLanguage.FRENCH -> "Contre-la-montre"
                else -> title
            }
            "Driver Inputs" -> when (language) {
                AppLanguage.PORTUGUESE_BRAZIL -> "Entradas do Piloto"
                AppLanguage.SPANISH_SPAIN -> "Entradas del Piloto"
                AppLanguage.FRENCH -> "Entrées Pilote"
                else -> title
            }
            else -> when {
                // Reached only after every exact case has failed. The prefix test is
                // case-sensitive and anchored at the start of the title. It keeps whatever follows
                // the prefix, so variants of the title share one translation.
                title.startsWith("Gear History") -> {
                    // Only the three non-English languages can reach this point, since ENGLISH
                    // returned at the top of the function. else catches any other AppLanguage
                    // value.
                    when (language) {
                        // Keeps the text after the prefix as-is. "Gear History (Lap 3)" becomes
                        // "Histórico de Marcha (Lap 3)", and a bare "Gear History" becomes just
                        // "Histórico de Marcha". removePrefix strips only the leading occurrence,
                        // and startsWith above guarantees that occurrence exists.
                        AppLanguage.PORTUGUESE_BRAZIL -> "Histórico de Marcha" + title.removePrefix("Gear History")
                        // Spanish uses the plural "Marchas", so "Gear History" alone becomes
                        // "Historial de Marchas" with an empty suffix.
                        AppLanguage.SPANISH_SPAIN -> "Historial de Marchas" + title.removePrefix("Gear History")
                        AppLanguage.FRENCH -> "Historique de Vitesse" + title.removePrefix("Gear History")
                        else -> title
                    }
                }
                // The two prefixes share no leading text, so the order of these two checks does
                // not change the result for any title.
                title.startsWith("Pedal Inputs History") -> {
                    when (language) {
                        // Same suffix rule as Gear History. "Pedal Inputs History 10s" becomes
                        // "Histórico de Pedais 10s". Any suffix stays in English.
                        AppLanguage.PORTUGUESE_BRAZIL -> "Histórico de Pedais" + title.removePrefix("Pedal Inputs History")
                        AppLanguage.SPANISH_SPAIN -> "Historial de Pedales" + title.removePrefix("Pedal Inputs History")
                        AppLanguage.FRENCH -> "Historique des Pédales" + title.removePrefix("Pedal Inputs History")
                        else -> title
                    }
                }
                else -> title
            }
        }
    }

    /**
     * Callable only from composition. ReadOnlyComposable holds because the body only reads a
     * composition local and calls the plain get(). get()'s fallback to ENGLISH and then to the key
     * name applies unchanged.
     */
    @Composable
    @ReadOnlyComposable
    fun string(key: StringKey): String {
        // Reading LocalAppLanguage.current subscribes the calling composable to that local. When a
        // different language is provided higher in the tree, text rendered through this call
        // recomposes with it.
        val currentLang = LocalAppLanguage.current
        // Passes the language explicitly so get() does not use its SettingsManager default. Inside
        // composition, the text follows the provided local even if the two values differ.
        return get(key, currentLang)
    }
}
