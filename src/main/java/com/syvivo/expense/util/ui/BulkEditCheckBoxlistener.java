/*
 * Keeps a shared list of selected row ids in step with checkbox ticks. Each checkbox carries its
 * row id as a tag; a tick adds that id once, and an untick removes it. The list binder first marks
 * an id so that its own programmatic toggles of that row are ignored here.
 */
package com.syvivo.expense.util.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syvivo.expense.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class BulkEditCheckBoxlistener implements CompoundButton.OnCheckedChangeListener{

    /**
     * The value -1 means the binder is toggling no row, so every user change is recorded.
     */
    private AtomicLong currentViewBinderItemId = new AtomicLong(-1);

    private List<Long> bulkEditSelectedItemIds;

    public BulkEditCheckBoxlistener(List<Long> bulkEditSelectedItemIds) {
        this.bulkEditSelectedItemIds = bulkEditSelectedItemIds;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final Long id = (Long) ((CheckBox)buttonView).getTag(R.integer.item_db_id_tag_id);
        if (currentViewBinderItemId.get() != id){
            if(isChecked) {
                    if(!bulkEditSelectedItemIds.contains(id)) {
                        bulkEditSelectedItemIds.add(id);
                    }
            } else {
                if(bulkEditSelectedItemIds.contains(id)){
                    bulkEditSelectedItemIds.remove(id);
                }
            }
        }
    }

    public void setCurrentViewBinderItemId(long id) {
        currentViewBinderItemId.set(id);
    }
}
