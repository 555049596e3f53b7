/*
 * Serializable holder of public fields for one staff member's customer service contact details,
 * with no logic.
 */
package com.dramerix.manywine.model;

import java.io.Serializable;

public class CustomServiceInfo implements Serializable {

    public int staffUserId;

    public String staffName;

    public String staffContact;

    public String customServicePhone;

    public String customServiceQQ;
}
