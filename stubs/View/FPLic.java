/*
 * Stand-in for the licence server check used by LocalServerConnection. It always refuses: no
 * licence key passes checkLicense().
 */
package View;

public final class FPLic {
  public FPLic(String key, String licSuffix, String defSuffix) {
  }

  public boolean checkLicense() {
    return false;
  }
}
