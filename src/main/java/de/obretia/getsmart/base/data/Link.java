/*
 * Plain holder for one link entry: a name, an address string and a description, each null until
 * set.
 */
package de.obretia.getsmart.base.data;

public class Link {

    private String name;
    private String url;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
