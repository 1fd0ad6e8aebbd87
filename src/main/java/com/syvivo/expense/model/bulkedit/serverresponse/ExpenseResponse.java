/*
 * Read-only holder for the server's reply about one expense in a bulk edit: its ID, new state,
 * return code and a message for the user, with success judged from the return code.
 */
package com.syvivo.expense.model.bulkedit.serverresponse;

import com.syvivo.expense.util.StringHelper;

public class ExpenseResponse {
    
    private static final String ZERO = "0";
    
    private String expenseID;
    
    private String newState;
    
    private String returnCode;
    
    private String userMessage;

    public ExpenseResponse(String expenseID, String newState, String returnCode, String userMessage) {
        super();
        this.expenseID = expenseID;
        this.newState = newState;
        this.returnCode = returnCode;
        this.userMessage = userMessage;
    }

    public String getExpenseID() {
        return expenseID;
    }

    public String getNewState() {
        return newState;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public String getUserMessage() {
        return userMessage;
    }
    
    /**
     * Success means the return code is exactly the string "0"; a null code, "00" or " 0" all count
     * as failure, and calling equals on the constant avoids a null check.
     */
    public boolean isSuccessful() {
        return ZERO.equals(returnCode);
    }

    @Override
    public String toString() {
        return "{ expenseID: " + StringHelper.getForToString(expenseID) +
                ", newState: " + StringHelper.getForToString(newState) +
                ", returnCode: " + StringHelper.getForToString(returnCode) +
                ", userMessage: " + StringHelper.getForToString(userMessage) + "}";
    }

}
