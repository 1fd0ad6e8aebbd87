/*
 * Pairs a summary message for the user with the per-expense results of a bulk edit, and flattens
 * both into an Android Bundle and back. toBundle writes the summary, a count and four indexed
 * string keys per entry; fromBundle reads the count and then the same keys in the same index
 * order. The key constants are the only link between the two methods, so any change to one side
 * must be made on the other as well.
 */
package com.syvivo.expense.model.bulkedit.serverresponse;

import android.os.Bundle;

import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ServerResponse {
    
    private static final String KEY_USER_SUMMARY_MESSAGE = "user_summary_msg";
    
    private static final String KEY_EXPENSE_RESPONSES_SIZE = "expense_responses_size";
    
    /**
     * Per-entry keys are a prefix plus the list index, e.g. entry 2's return code is stored under
     * "rc_2" and its ID under "id_2".
     */
    private static final String KEY_EXPENSE_ID = "id_";
    
    private static final String KEY_NEW_STATE = "ns_";
    
    private static final String KEY_RETURN_CODE = "rc_";
    
    private static final String KEY_USER_MESSAGE = "um_";
    
    private String userSummaryMessage;
    
    private List<ExpenseResponse> expenseResponses;

    public ServerResponse(String userSummaryMessage, List<ExpenseResponse> expenseResponses) {
        super();
        this.userSummaryMessage = userSummaryMessage;
        this.expenseResponses = expenseResponses;
    }

    public String getUserSummaryMessage() {
        return userSummaryMessage;
    }

    public List<ExpenseResponse> getExpenseResponses() {
        return expenseResponses;
    }

    @Override
    public String toString() {
        // Each entry is printed on its own indented line inside brackets, or the word null is
        // printed when the list is absent.
        StringBuilder sb = new StringBuilder(256)
            .append("{ userSummaryMessage: ").append(StringHelper.getForToString(userSummaryMessage))
            .append(", expenseResponses: ");
        if (expenseResponses != null) {
            sb.append("[");
            for (ExpenseResponse er : expenseResponses) {
                sb.append("\n  ");
                sb.append(er.toString());
            }
            sb.append("\n]");
        } else {
            sb.append("null ");
        }
        sb.append("}");
        return sb.toString();
    }
    
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(KEY_USER_SUMMARY_MESSAGE, userSummaryMessage);
        // A null list writes no size key, so fromBundle reads a size of 0 and rebuilds an empty
        // list; a round trip turns null into an empty list.
        if (expenseResponses != null) {
            int size = expenseResponses.size();
            b.putInt(KEY_EXPENSE_RESPONSES_SIZE, size);
            for (int i = 0; i < size; i++) {
                ExpenseResponse er = expenseResponses.get(i);
                b.putString(KEY_EXPENSE_ID + i, er.getExpenseID());
                b.putString(KEY_NEW_STATE + i, er.getNewState());
                b.putString(KEY_RETURN_CODE + i, er.getReturnCode());
                b.putString(KEY_USER_MESSAGE + i, er.getUserMessage());
            }
        }
        return b;
    }
    
    public static ServerResponse fromBundle(Bundle b) {
        String userSummaryMessage = b.getString(KEY_USER_SUMMARY_MESSAGE);
        // A missing size key defaults to 0, so a Bundle without entries yields an empty list and a
        // summary that may be null.
        int size = b.getInt(KEY_EXPENSE_RESPONSES_SIZE, 0);
        List<ExpenseResponse> expenseResponses = new ArrayList<ExpenseResponse>(size);
        for (int i = 0; i < size; i++) {
            // Any per-entry key missing from the Bundle comes back as a null field in the rebuilt
            // ExpenseResponse.
            String expenseID = b.getString(KEY_EXPENSE_ID + i);
            String newState = b.getString(KEY_NEW_STATE + i);
            String returnCode = b.getString(KEY_RETURN_CODE + i);
            String userMessage = b.getString(KEY_USER_MESSAGE + i);
            expenseResponses.add(new ExpenseResponse(expenseID, newState, returnCode, userMessage));
        }
        return new ServerResponse(userSummaryMessage, expenseResponses);
    }

}
