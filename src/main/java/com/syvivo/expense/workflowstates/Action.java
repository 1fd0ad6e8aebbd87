/*
 * Defines the nine workflow actions as shared constant instances, each holding an int code from
 * Type, and maps a code to its localized label from string resources. Because the constructor is
 * private, these constants are the only Action objects, and equals compares only their codes.
 */
package com.syvivo.expense.workflowstates;

import android.content.Context;

import com.syvivo.expense.R;

public class Action {
    
    public static final Action SAVE = new Action(Type.SAVE);
    public static final Action SUBMIT = new Action(Type.SUBMIT);
    public static final Action DELETE = new Action(Type.DELETE);
    public static final Action UNDELETE = new Action(Type.UNDELETE);
    public static final Action APPROVE = new Action(Type.APPROVE);
    public static final Action DENY = new Action(Type.DENY);
    public static final Action ARCHIVE = new Action(Type.ARCHIVE);
    public static final Action UNARCHIVE = new Action(Type.UNARCHIVE);
    public static final Action UNSUBMIT = new Action(Type.UNSUBMIT);

    /**
     * Codes run 0 through 8 in the same order as the constants above; toUiName switches on these
     * values.
     */
    public static final class Type {
        public static final int SAVE = 0;
        public static final int SUBMIT = 1;
        public static final int DELETE = 2;
        public static final int UNDELETE = 3;
        public static final int APPROVE = 4;
        public static final int DENY = 5;
        public static final int ARCHIVE = 6;
        public static final int UNARCHIVE = 7;
        public static final int UNSUBMIT = 8;
    }
    
    public final int type;

    private Action(int argType) {
        this.type = argType;
    }

    /**
     * Looks the label up through the given Context, so it follows the current resource
     * configuration; the default case is reached only for a code with no case, which none of the
     * nine constants has.
     */
    public String toUiName(Context c) {
        String name;
        switch (this.type) {
            case Type.SAVE :
                name = c.getString(R.string.workflow_action_save);
                break;
            case Type.SUBMIT :
                name = c.getString(R.string.workflow_action_submit);
                break;
            case Type.DELETE :
                name = c.getString(R.string.workflow_action_delete);
                break;
            case Type.UNDELETE :
                name = c.getString(R.string.workflow_action_undelete);
                break;
            case Type.APPROVE :
                name = c.getString(R.string.workflow_action_approve);
                break;
            case Type.DENY :
                name = c.getString(R.string.workflow_action_deny);
                break;
            case Type.ARCHIVE :
                name = c.getString(R.string.workflow_action_archive);
                break;
            case Type.UNARCHIVE :
                name = c.getString(R.string.workflow_action_unarchive);
                break;
            case Type.UNSUBMIT :
                name = c.getString(R.string.workflow_action_unsubmit);
                break;
            default :
                throw new RuntimeException("failed to get action name for type " + this.type);
        }
        return name;
    }

    /**
     * Equality by code gives the same answer as identity here, since each code has exactly one
     * instance.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Action && ((Action) o).type == type;
    }

}
