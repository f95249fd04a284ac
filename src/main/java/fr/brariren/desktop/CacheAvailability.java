/*
 * Maps cache-unavailability reason codes to French user messages and returns null for any other
 * code; a null reason throws, as a switch on a String does.
 */
package fr.brariren.desktop;

final class CacheAvailability {
  private CacheAvailability() {}

  static String message(String reason) {
    return switch (reason) {
      case "cache_range_ignored" ->
          "Cache indisponible : le serveur ne fournit pas les portions demandées";
      case "cache_validator_absent", "cache_validator_weak" ->
          "Cache indisponible : cette source n’a pas de version de fichier vérifiable";
      case "cache_live_unsupported" -> "Lecture en direct · cache disque non pris en charge";
      case "cache_format_unsupported" ->
          "Lecture réseau · ce format n’est pas encore pris en charge par le cache";
      default -> null;
    };
  }
}
