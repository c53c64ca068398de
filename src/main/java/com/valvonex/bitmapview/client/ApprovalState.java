/*
 * Holds the editable state of one approval: a target label, a comment and an all-pages flag. Each
 * setter marks the state dirty only when the new value differs from the old one, so callers can
 * poll isDirty and reset it with setDirty once they have acted on the change.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Log;

public final class ApprovalState {
	private String comment;
	private boolean allPages,dirty;
    private KeyedLabel target;

    public ApprovalState(KeyedLabel target, String comment, boolean allPages){
        this.target = target;
        this.comment=comment;
        this.allPages=allPages;
        this.dirty=false;
    }

    public final boolean isAllPages(){ return allPages; }
    public final void setAllPages(boolean allPages){ if(this.allPages!=allPages){
        if(Log.debug) Log.logMessage("New approval allpages flag: "+allPages);
        this.allPages=allPages; dirty=true; } }
    public final KeyedLabel getTarget(){
        return target;
    }
    public final void setTarget(KeyedLabel target) {
        if(!this.target.equals(target)) {
            this.target = target;
            dirty=true;
        }
    }
    public final String getComment(){ return comment; }
    public final void setComment(String comment){ if(!this.comment.equals(comment)){
        if(Log.debug) Log.logMessage("New approval comment: "+comment);
        this.comment=comment; dirty=true; } }
    public final boolean isDirty(){ return dirty; }

    /**
     * Counts as having a page only when the target's key is non-null.
     */
    public final boolean hasPage() {
        return target.key != null;
    }
    public final void setDirty(boolean dirty){ this.dirty=dirty; }
}
