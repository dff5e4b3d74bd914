/*
 * Gson model holding only the procedure id returned by a save-or-update request.
 */
package com.up72.childrendub.model;

public class SaveOrUpdateModel {
    private int procedureId;

    public int getProcedureId() {
        return procedureId;
    }
}
