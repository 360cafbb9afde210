/*
 * Holds one bookable option: its name, code, description and whether it is active; DataHandler
 * finds options by their code.
 */
package de.obretia.getsmart.base.data;

public class Option {

    private String name;
    private String code;
    private String description;
    private boolean active;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * sets the state from the server's status text (Aktiv / Inaktiv)
     */
    public void setState(String state) {
        // Any text other than XMLHELPER.OPT_ACTIVE, null included, leaves the option inactive;
        // this writes the same field as setActive.
        this.active = XMLHELPER.OPT_ACTIVE.equals(state);
    }
}
