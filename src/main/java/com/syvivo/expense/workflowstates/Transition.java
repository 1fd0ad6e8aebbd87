/*
 * Pairs a target state code with the Action leading to it, both fixed at construction.
 */
package com.syvivo.expense.workflowstates;

public class Transition {

    public final int targetState;
    public final Action action;

    public Transition(int targetState, Action action) {
        this.targetState = targetState;
        this.action = action;
    }

}
