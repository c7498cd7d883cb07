/*
 * Base entity that keeps the primary key in a field and does nothing before saving.
 */
package com.prilelia.synccal.log.model;

public class DefaultEntity implements Entity {
    private int pk;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    @Override
    public void preSave() {
        // Nothing to do
    }
}
