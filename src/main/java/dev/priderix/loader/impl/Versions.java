package dev.priderix.loader.impl;

/**
 * Sehr kleiner Vergleicher für die Versionsbereiche in den Metadaten, ohne
 * vollständiges SemVer: {@code 1.2.3-beta.1} gilt gegen {@code >=1.2}.
 */
public final class Versions {

  private Versions() {}

  /**
   * {@code version} gegen einen Bereich wie {@code >=1 <2}. Ein leerer Bereich passt
   * immer. Mehrere Alternativen trennt {@code ||}.
   */
  public static boolean matches(String version, String range) {
    if (range == null || range.isBlank()) {
      return true;
    }
    // Example: ">=1.20 <1.21 || 1.21.x" passes when either side matches completely.
    for (String alternative : range.split("\\|\\|")) {
      if (allMatch(version, alternative.trim())) {
        return true;
      }
    }
    return false;
  }

  private static boolean allMatch(String version, String spec) {
    // Constraints are split at whitespace, so an operator must be written directly against its
    // version, as in ">=1.2".
    for (String part : spec.split("\\s+")) {
      if (!single(version, part)) {
        return false;
      }
    }
    return true;
  }

  private static boolean single(String version, String constraint) {
    if (constraint.isEmpty() || constraint.equals("*")) {
      return true;
    }
    String op = "";
    // Two-character operators are tried first. Otherwise ">=1" would be read as ">" followed by
    // "=1".
    for (String candidate : new String[] {">=", "<=", ">", "<", "="}) {
      if (constraint.startsWith(candidate)) {
        op = candidate;
        break;
      }
    }
    String target = constraint.substring(op.length()).trim();
    // "1.2.x", "1.2.*"
    if (op.isEmpty() && (target.endsWith(".x") || target.endsWith(".*"))) {
      // "1.2.x" gives the prefix "1.2", which matches "1.2" and "1.2.5" but not "1.20".
      String prefix = target.substring(0, target.length() - 2);
      return core(version).equals(prefix) || core(version).startsWith(prefix + ".");
    }
    int cmp = compare(version, target);
    return switch (op) {
      case ">=" -> cmp >= 0;
      case "<=" -> cmp <= 0;
      case ">" -> cmp > 0;
      case "<" -> cmp < 0;
      // No operator means equality by compare, so "1.2" equals "1.2.0".
      default -> cmp == 0;
    };
  }

  /**
   * Vergleicht zwei Versionen Abschnitt für Abschnitt: numerisch, wenn beide Abschnitte
   * Zahlen sind, sonst lexikographisch. Fehlende Abschnitte zählen als "0".
   */
  public static int compare(String a, String b) {
    String[] left = core(a).split("[.\\-]");
    String[] right = core(b).split("[.\\-]");
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      String x = i < left.length ? left[i] : "0";
      String y = i < right.length ? right[i] : "0";
      int cmp;
      if (x.matches("\\d+") && y.matches("\\d+")) {
        cmp = Long.compare(Long.parseLong(x), Long.parseLong(y));
      } else {
        // Example: "1.2.3-beta" is newer than "1.2.3", because "beta" is compared with "0" and
        // sorts after it.
        cmp = x.compareTo(y);
      }
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }

  /** Build-Metadaten hinter '+' ignorieren. "1.2.3+g1a2b" gilt als "1.2.3". */
  private static String core(String version) {
    int plus = version.indexOf('+');
    return (plus >= 0 ? version.substring(0, plus) : version).trim();
  }
}
