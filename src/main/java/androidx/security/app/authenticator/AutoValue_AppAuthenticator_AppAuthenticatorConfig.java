/*
 * Immutable value holding the authenticator configuration: a nested permission allow map, expected
 * identities keyed by string, and the name of a digest algorithm. The constructor rejects any null
 * argument, and the getters return the stored references. The equals, hashCode and toString
 * methods are all built from the same three fields, so configs that are equal always hash alike.
 */
package androidx.security.app.authenticator;

import java.util.Map;
import java.util.Set;

final class AutoValue_AppAuthenticator_AppAuthenticatorConfig extends AppAuthenticator.AppAuthenticatorConfig {

  private final Map<String, Map<String, Set<String>>> permissionAllowMap;

  private final Map<String, Set<String>> expectedIdentities;

  private final String digestAlgorithm;

  AutoValue_AppAuthenticator_AppAuthenticatorConfig(
      Map<String, Map<String, Set<String>>> permissionAllowMap,
      Map<String, Set<String>> expectedIdentities,
      String digestAlgorithm) {
    // The checks run in field order, so when several arguments are null the exception names
    // permissionAllowMap first.
    if (permissionAllowMap == null) {
      throw new NullPointerException("Null permissionAllowMap");
    }
    // The map is stored as passed and not copied, so later changes by the caller show through the
    // getter and alter equals and hashCode.
    this.permissionAllowMap = permissionAllowMap;
    if (expectedIdentities == null) {
      throw new NullPointerException("Null expectedIdentities");
    }
    this.expectedIdentities = expectedIdentities;
    if (digestAlgorithm == null) {
      throw new NullPointerException("Null digestAlgorithm");
    }
    this.digestAlgorithm = digestAlgorithm;
  }

  @Override
  String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  @Override
  Map<String, Set<String>> getExpectedIdentities() {
    return expectedIdentities;
  }

  @Override
  Map<String, Map<String, Set<String>>> getPermissionAllowMap() {
    return permissionAllowMap;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any object of the parent type is compared through its getters, so equality does not require
    // the same concrete class.
    if (o instanceof AppAuthenticator.AppAuthenticatorConfig) {
      AppAuthenticator.AppAuthenticatorConfig that = (AppAuthenticator.AppAuthenticatorConfig) o;
      return (this.permissionAllowMap.equals(that.getPermissionAllowMap()))
           && (this.expectedIdentities.equals(that.getExpectedIdentities()))
           && (this.digestAlgorithm.equals(that.getDigestAlgorithm()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Multiplying before each XOR makes the result depend on field order, so swapping two field
    // values usually changes the hash.
    h$ *= 1000003;
    h$ ^= permissionAllowMap.hashCode();
    h$ *= 1000003;
    h$ ^= expectedIdentities.hashCode();
    h$ *= 1000003;
    h$ ^= digestAlgorithm.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "AppAuthenticatorConfig{"
        + "permissionAllowMap=" + permissionAllowMap + ", "
        + "expectedIdentities=" + expectedIdentities + ", "
        + "digestAlgorithm=" + digestAlgorithm
        + "}";
  }

}
