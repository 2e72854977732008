/*
 * Holds an error message and an error code, trimming each one on the way in through both the
 * constructor and the setters, while null stays null.
 */
package net.telrenor.data.integration.soap.recallchek;

public class SoapError {
  private String error;
  private String errorCode;
  
  public SoapError() {
    super();
  }
  
  public SoapError(String error, String errorCode) {
    // For example, " timeout " is stored as "timeout".
    this.error = error != null ? error.trim() : null;
    this.errorCode = errorCode != null ? errorCode.trim() : null;
  }

  public void setError(String error) {
    this.error = error != null ? error.trim() : null;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode != null ? errorCode.trim() : null;
  }
  
  public String getError() {
    return error;
  }
  
  public String getErrorCode() {
    return errorCode;
  }
}
