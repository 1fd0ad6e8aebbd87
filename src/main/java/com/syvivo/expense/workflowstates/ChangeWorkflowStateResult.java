/*
 * Records the outcome of a workflow state change: the server response text, up to four error
 * throwables and a no-internet flag, each set by its own callback. isSuccess is true only when no
 * error was recorded and the flag was never set; the stored response does not affect it.
 */
package com.syvivo.expense.workflowstates;

public class ChangeWorkflowStateResult {

    private String response;
    private Throwable networkingError;
    private Throwable fatalAccelerateError;
    private Throwable editItemError;
    private Throwable addBlankError;
    private boolean noInternet;

    /**
     * Package-private, like onNetworkingError, so only classes in this package can set these two.
     */
    void onGetResponseSuccess(String response) {
        this.response = response;
    }

    void onNetworkingError(Throwable t) {
        this.networkingError = t;
    }

    public void onFatalAccelerateError(Throwable t) {
        this.fatalAccelerateError = t;
    }

    public boolean isFatalAccelerateError() {
        return fatalAccelerateError != null;
    }

    public Throwable getFatalAccelerateError() {
        return fatalAccelerateError;
    }

    public void onEditItemError(Throwable t) {
        this.editItemError = t;
    }

    public boolean isEditItemError() {
        return editItemError != null;
    }

    public Throwable getEditItemError() {
        return editItemError;
    }

    public void onAddBlankError(Throwable t) {
        this.addBlankError = t;
    }

    public boolean isAddBlankError() {
        return addBlankError != null;
    }

    public Throwable getAddBlankError() {
        return addBlankError;
    }

    public void setNoInernet() {
        this.noInternet = true;
    }

    /**
     * A callback given null counts as no error, and a second call to the same callback replaces
     * the first throwable.
     */
    public boolean isSuccess() {
        return networkingError == null
                && fatalAccelerateError == null
                && addBlankError == null
                && editItemError == null
                && !noInternet;
    }

    public boolean isNetworkingError() {
        return networkingError != null;
    }

    public Throwable getNetworkingError() {
        return networkingError;
    }

    public boolean isNoInternet() {
        return noInternet;
    }

    public String getResponse() {
        return response;
    }
}
