/*
 * Contract for stored records: primary key accessors and a pre-save hook.
 */
package com.prilelia.synccal.log.model;

public interface Entity {
    int getPk();

    void setPk(int pk);

    void preSave();
}
