/*
 * Contract for moving one item to the workflow state given by its code.
 */
package com.syvivo.expense.workflowstates;

public interface IItemWorkflowStateChanger {

    void changeItemWorkflowState(int toWorkflowState);

}
