/*
 * Base class that gives a model a validation status, starting at UNKNOWN and freely settable.
 * isValid tells whether that status counts as settled.
 */
package ru.zenrenix.taxophone.provider.validation;

public abstract class StatusHolder {
  public enum ValidationStatus {
    UNKNOWN, CACHE_UNCHECKED, CACHE_CHECKED, NETWORK_VALID, NETWORK_INVALID
  }

  private ValidationStatus status = ValidationStatus.UNKNOWN;

  public ValidationStatus getStatus() {
    return status;
  }

  public void setStatus(ValidationStatus status) {
    this.status = status;
  }

  // True once the model has a checked cache or any network result.
  public static boolean isValid(StatusHolder model) {
    if (model != null) {
      switch (model.getStatus()) {
        case NETWORK_VALID:
        case CACHE_CHECKED:
        case NETWORK_INVALID:
          return true;
      }
    }
    // Null models, UNKNOWN and CACHE_UNCHECKED all fall through to false.
    return false;
  }
}
