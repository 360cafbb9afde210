/*
 * Holds one process-wide instance with the balance, option list, link list and user last received,
 * so screens and tests read and reset the same values. getInstance creates the instance on its
 * first call. The setters keep exactly the references they are given, and null means nothing is
 * loaded.
 */
package de.obretia.getsmart.base.data;

import java.util.ArrayList;

/**
 * the app's in-memory cache of what the server sent: balance, options, links, user
 */
public class DataHandler {

    private static DataHandler instance;

    private String balance;
    private ArrayList<Option> options;
    private ArrayList<Link> links;
    private User user;

    public static synchronized DataHandler getInstance() {
        if (instance == null)
            instance = new DataHandler();
        return instance;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Linear search that returns the first option with this code; returns null when no list is
     * loaded, when nothing matches or when code is null, and skips options whose own code is null.
     */
    public Option getOptionFromList(String code) {
        if (options != null) {
            for (Option opt : options) {
                if (opt.getCode() != null && opt.getCode().equals(code))
                    return opt;
            }
        }
        return null;
    }
}
