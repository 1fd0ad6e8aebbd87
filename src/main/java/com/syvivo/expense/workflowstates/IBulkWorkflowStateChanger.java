/*
 * Contract for a bulk workflow state change described by a Transition.
 */
package com.syvivo.expense.workflowstates;

public interface IBulkWorkflowStateChanger {

    void changeBulkWorkflowState(Transition trans);

}
