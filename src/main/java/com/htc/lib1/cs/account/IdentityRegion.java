package com.htc.lib1.cs.account;

import java.io.Serializable;
import java.util.UUID;

/**
 * A region of the account service: a country and the servers that hold its accounts. The field
 * names are those of the JSON objects of the regions list (see {@link RegionsHelper}).
 */
public class IdentityRegion implements Serializable {
    private static final long serialVersionUID = 1L;

    private UUID id;
    private String name;
    private String countryCode;
    private String serverUri;
    private String profileServerUri;
    private boolean newsletterDefaultOn;

    /**
     * @param id Region id.
     * @param name Display name.
     * @param countryCode 2-letter ISO country code.
     * @param serverUri Base URI of the account server of the region.
     * @param profileServerUri Base URI of the profile server of the region.
     * @param newsletterDefaultOn Whether the newsletter is preselected for the region.
     */
    public IdentityRegion(UUID id, String name, String countryCode, String serverUri,
            String profileServerUri, boolean newsletterDefaultOn) {
        this.id = id;
        this.name = name;
        this.countryCode = countryCode;
        this.serverUri = serverUri;
        this.profileServerUri = profileServerUri;
        this.newsletterDefaultOn = newsletterDefaultOn;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getServerUri() {
        return serverUri;
    }

    public String getProfileServerUri() {
        return profileServerUri;
    }

    public boolean isNewsletterDefaultOn() {
        return newsletterDefaultOn;
    }

    /**
     * Two regions are equal when their ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdentityRegion)) {
            return false;
        }
        IdentityRegion other = (IdentityRegion) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "IdentityRegion{id=" + id + ", name=" + name + ", countryCode=" + countryCode
                + ", serverUri=" + serverUri + ", profileServerUri=" + profileServerUri
                + ", newsletterDefaultOn=" + newsletterDefaultOn + "}";
    }
}
