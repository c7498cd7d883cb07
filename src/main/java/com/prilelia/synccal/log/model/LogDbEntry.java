/*
 * One stored log row; category and messageType hold enum ordinals.
 */
package com.prilelia.synccal.log.model;

import java.util.Date;

public class LogDbEntry extends DefaultEntity {
    public int category;

    public int messageType;

    public Date creationDate;

    public String message;
}
