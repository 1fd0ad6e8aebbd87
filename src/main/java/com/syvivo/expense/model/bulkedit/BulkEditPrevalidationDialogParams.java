package com.syvivo.expense.model.bulkedit;

import com.syvivo.expense.workflowstates.Transition;

/**
 * Holds info for bulkedit confirmation dialog: the change of state
 * which user wants to apply and number of items that violate such
 * change.
 */
public class BulkEditPrevalidationDialogParams {
	
    /**
     * Items the chosen transition cannot be applied to.
     */
    public final int invalidItemsCount;
    public final Transition transition;
    
    /**
     * Both fields are final and set only here.
     */
    public BulkEditPrevalidationDialogParams(int invalidItemsCount, Transition transition) {
    	
		this.invalidItemsCount = invalidItemsCount;
		this.transition = transition;
	}
}
