package org.dalnetia.carrier.webrtc.demo.apprtc.model;

/**
 * One row of the contact list: a group header (title) or a contact.
 */
public class ContactItem {
    private String title;
    private Contact contact;

    public ContactItem(String title) {
        this.title = title;
    }

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    /**
     * Any item made without a contact is a header. Contact rows have a null title.
     */
    public boolean isHeadSticky() {
        return contact == null;
    }

    public String getTitle() {
        return title;
    }

    public Contact getContact() {
        return contact;
    }
}
