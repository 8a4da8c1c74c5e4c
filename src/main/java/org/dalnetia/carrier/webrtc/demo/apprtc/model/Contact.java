/*
 * Serializable holder of a contact's id, name and address; RuntimeData matches contacts by id and
 * stores its list of them as Gson JSON.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.model;

import java.io.Serializable;

public class Contact implements Serializable {
    private String id;
    /**
     * May be null or "Unknown" until RuntimeData.mergeContact supplies a real name.
     */
    private String name;
    private String address;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
