/*
 * Immutable record of one package's signing state: its name, its current signatures, an optional
 * signing lineage and a last update time. The constructor requires the name and the current
 * signatures but accepts a null lineage. The equals, hashCode and toString methods cover all four
 * fields and treat the lineage as nullable throughout.
 */
package androidx.security.app.authenticator;

import android.content.pm.Signature;

import java.util.List;

final class AutoValue_AppSignatureVerifier_AppSigningInfo extends AppSignatureVerifier.AppSigningInfo {

  private final String packageName;

  private final List<Signature> currentSignatures;

  private final List<Signature> signingLineage;

  private final long lastUpdateTime;

  AutoValue_AppSignatureVerifier_AppSigningInfo(
      String packageName,
      List<Signature> currentSignatures,
      List<Signature> signingLineage,
      long lastUpdateTime) {
    if (packageName == null) {
      throw new NullPointerException("Null packageName");
    }
    this.packageName = packageName;
    if (currentSignatures == null) {
      throw new NullPointerException("Null currentSignatures");
    }
    this.currentSignatures = currentSignatures;
    // Neither the lineage nor the update time is checked, so a null lineage is stored as it is.
    this.signingLineage = signingLineage;
    this.lastUpdateTime = lastUpdateTime;
  }

  @Override
  List<Signature> getCurrentSignatures() {
    return currentSignatures;
  }

  @Override
  long getLastUpdateTime() {
    return lastUpdateTime;
  }

  @Override
  String getPackageName() {
    return packageName;
  }

  @Override
  List<Signature> getSigningLineage() {
    return signingLineage;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppSignatureVerifier.AppSigningInfo) {
      AppSignatureVerifier.AppSigningInfo that = (AppSignatureVerifier.AppSigningInfo) o;
      // List equality depends on order, so the same signatures in a different order make two infos
      // unequal.
      return (this.packageName.equals(that.getPackageName()))
           && (this.currentSignatures.equals(that.getCurrentSignatures()))
           && ((this.signingLineage == null) ? (that.getSigningLineage() == null) : this.signingLineage.equals(that.getSigningLineage()))
           && (this.lastUpdateTime == that.getLastUpdateTime());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= packageName.hashCode();
    h$ *= 1000003;
    h$ ^= currentSignatures.hashCode();
    h$ *= 1000003;
    // A null lineage adds 0, which matches equals treating two null lineages as equal.
    h$ ^= (signingLineage == null) ? 0 : signingLineage.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low halves; for 4294967301 (2^32 + 5) the
    // halves are 1 and 5, which gives 4.
    h$ ^= (int) ((lastUpdateTime >>> 32) ^ lastUpdateTime);
    return h$;
  }

  @Override
  public String toString() {
    return "AppSigningInfo{"
        + "packageName=" + packageName + ", "
        + "currentSignatures=" + currentSignatures + ", "
        + "signingLineage=" + signingLineage + ", "
        + "lastUpdateTime=" + lastUpdateTime
        + "}";
  }

}
