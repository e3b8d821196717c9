/*
 * Lists recovery point states, each with a display label that can differ from the constant name.
 * States are classified through two fixed arrays checked by linear scans.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public enum RecoveryPointStatus {
    TODO("TODO"),
    STARTED("STARTED"),
    ERROR("ERROR"),
    FINISHED("FINISHED"),
    UNALLOCATED("DELETE UNALLOCATED BLOCKS"),
    RESIZED("DELETE BLOCKS RESIZED"),
    OVERWRITTEN("DELETE OVERWRITTEN BLOCKS");

    private String label;
    
    RecoveryPointStatus(String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return label;
    }

    public static final RecoveryPointStatus[] FinishedStates = new RecoveryPointStatus[] { FINISHED, ERROR };
    
    /**
     * Only FINISHED and ERROR count as finished, and a null status matches nothing and returns
     * false.
     */
    public static Boolean isFinished(RecoveryPointStatus status) {
        for (RecoveryPointStatus st : FinishedStates) if(status == st) return true;
        return false;
    }
    
    public static final RecoveryPointStatus[] HasDetailsStates = new RecoveryPointStatus[] { STARTED, FINISHED, ERROR, UNALLOCATED, RESIZED, OVERWRITTEN };
    
    public static Boolean isHasDetails(RecoveryPointStatus status) {
        for (RecoveryPointStatus st : HasDetailsStates) if(status == st) return true;
        return false;
    }
}
