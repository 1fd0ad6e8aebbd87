/*
 * Carries the outcome of a custom field sync from the background thread to the UI thread. It holds
 * whether the run was interactive, whether it succeeded, a message for the user, and seven value
 * lists with their labels in download order. Fields are set only by the constructors, and there
 * are no setters. The three-argument constructor serves failures and leaves every list and label
 * null. The full constructor takes the lists and labels by position, so list n pairs with label n.
 */
package com.syvivo.expense.util.asynctask.fieldsync;

import java.util.ArrayList;

public class CustomFieldsSyncTaskResult {
    /**
     * Copied from the params, so onPostExecute can pick interactive or quiet handling from the
     * result alone.
     */
    private boolean forceAll;
    private boolean success;
    /**
     * Empty on success and the error text on failure, as CustomFieldsSyncTask fills it.
     */
    private String userMessage;
    /**
     * A null list means there is no data for that field, and UpdateCustomFields then leaves the
     * stored field unchanged.
     */
    private ArrayList<String> valueArrayField1;
    private ArrayList<String> valueArrayField2;
    private ArrayList<String> valueArrayField3;
    private ArrayList<String> valueArrayField4;
    private ArrayList<String> valueArrayField5;
    private ArrayList<String> valueArrayField6;
    private ArrayList<String> valueArrayField7;
    /**
     * A null or empty label keeps the stored label when UpdateCustomFields applies the field.
     */
    private String label1;
    private String label2;
    private String label3;
    private String label4;
    private String label5;
    private String label6;
    private String label7;

    public CustomFieldsSyncTaskResult(boolean forceAll, boolean success, String userMessage) {
        // Fourteen nulls: seven lists, then seven labels.
        this(forceAll, success,
                userMessage, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * All seven lists come first, then the seven labels. The lists all share one type and the
     * labels all share another, so swapped positions still compile and only pair the wrong data.
     */
    public CustomFieldsSyncTaskResult(boolean forceAll,
                                      boolean success, String userMessage,
                                      ArrayList<String> valueArrayField1,
                                      ArrayList<String> valueArrayField2,
                                      ArrayList<String> valueArrayField3,
                                      ArrayList<String> valueArrayField4,
                                      ArrayList<String> valueArrayField5,
                                      ArrayList<String> valueArrayField6,
                                      ArrayList<String> valueArrayField7,
                                      String label1,
                                      String label2,
                                      String label3,
                                      String label4,
                                      String label5,
                                      String label6,
                                      String label7) {
        this.forceAll = forceAll;
        this.success = success;
        this.userMessage = userMessage;
        this.valueArrayField1 = valueArrayField1;
        this.valueArrayField2 = valueArrayField2;
        this.valueArrayField3 = valueArrayField3;
        this.valueArrayField4 = valueArrayField4;
        this.valueArrayField5 = valueArrayField5;
        this.valueArrayField6 = valueArrayField6;
        this.valueArrayField7 = valueArrayField7;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
        this.label7 = label7;
    }

    public boolean isForceAll() {
        return forceAll;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this result.
     */
    public ArrayList<String> getValueArrayField1() {
        return valueArrayField1;
    }

    public ArrayList<String> getValueArrayField2() {
        return valueArrayField2;
    }

    public ArrayList<String> getValueArrayField3() {
        return valueArrayField3;
    }

    public ArrayList<String> getValueArrayField4() {
        return valueArrayField4;
    }

    public ArrayList<String> getValueArrayField5() {
        return valueArrayField5;
    }

    public ArrayList<String> getValueArrayField6() {
        return valueArrayField6;
    }

    public ArrayList<String> getValueArrayField7() {
        return valueArrayField7;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public String getLabel1() {
        return label1;
    }

    public String getLabel2() {
        return label2;
    }

    public String getLabel3() {
        return label3;
    }

    public String getLabel4() {
        return label4;
    }

    public String getLabel5() {
        return label5;
    }

    public String getLabel6() {
        return label6;
    }

    public String getLabel7() {
        return label7;
    }

}
