/*
 * Immutable pair of a verification outcome and the last update time it was recorded against, with
 * equals, hashCode and toString based on both fields.
 */
package androidx.security.app.authenticator;

final class AutoValue_AppSignatureVerifier_CacheEntry extends AppSignatureVerifier.CacheEntry {

  private final boolean verificationResult;

  private final long lastUpdateTime;

  AutoValue_AppSignatureVerifier_CacheEntry(
      boolean verificationResult,
      long lastUpdateTime) {
    this.verificationResult = verificationResult;
    this.lastUpdateTime = lastUpdateTime;
  }

  @Override
  long getLastUpdateTime() {
    return lastUpdateTime;
  }

  @Override
  boolean getVerificationResult() {
    return verificationResult;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppSignatureVerifier.CacheEntry) {
      AppSignatureVerifier.CacheEntry that = (AppSignatureVerifier.CacheEntry) o;
      // Two entries are equal only when both the outcome and the timestamp match, so an entry
      // recorded for a different update time never equals one for the current time.
      return (this.verificationResult == that.getVerificationResult())
           && (this.lastUpdateTime == that.getLastUpdateTime());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Booleans hash to 1231 for true and 1237 for false, the same values that Boolean.hashCode
    // uses.
    h$ ^= verificationResult ? 1231 : 1237;
    h$ *= 1000003;
    // Uses the same high-XOR-low fold of the long; 4294967301 gives 1 ^ 5 = 4.
    h$ ^= (int) ((lastUpdateTime >>> 32) ^ lastUpdateTime);
    return h$;
  }

  @Override
  public String toString() {
    return "CacheEntry{"
        + "verificationResult=" + verificationResult + ", "
        + "lastUpdateTime=" + lastUpdateTime
        + "}";
  }

}
