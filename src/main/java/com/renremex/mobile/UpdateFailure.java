/*
 * Checked exception that carries a failure code, such as the manifest_invalid thrown by
 * WebsiteUpdatePolicy.
 */
package com.renremex.mobile;

public final class UpdateFailure extends Exception {

    public final String message;

    public UpdateFailure(String message) {
        super(message);
        this.message = message;
    }
}
