/*
 * Immutable pair of an int result code and an optional message, with equals, hashCode and toString
 * based on both fields.
 */
package androidx.security.app.authenticator;

final class AutoValue_AppAuthenticator_AppAuthenticatorResult extends AppAuthenticator.AppAuthenticatorResult {

  private final int resultCode;

  private final String resultMessage;

  AutoValue_AppAuthenticator_AppAuthenticatorResult(
      int resultCode,
      String resultMessage) {
    this.resultCode = resultCode;
    // The message has no null check, so null is an allowed value and every method below handles
    // it.
    this.resultMessage = resultMessage;
  }

  @Override
  int getResultCode() {
    return resultCode;
  }

  @Override
  String getResultMessage() {
    return resultMessage;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppAuthenticator.AppAuthenticatorResult) {
      AppAuthenticator.AppAuthenticatorResult that = (AppAuthenticator.AppAuthenticatorResult) o;
      // A null message equals only another null message; otherwise String.equals decides.
      return (this.resultCode == that.getResultCode())
           && ((this.resultMessage == null) ? (that.getResultMessage() == null) : this.resultMessage.equals(that.getResultMessage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= resultCode;
    h$ *= 1000003;
    // A null message adds 0 to the hash, which keeps the hash consistent with the null case in
    // equals.
    h$ ^= (resultMessage == null) ? 0 : resultMessage.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "AppAuthenticatorResult{"
        + "resultCode=" + resultCode + ", "
        + "resultMessage=" + resultMessage
        + "}";
  }

}
