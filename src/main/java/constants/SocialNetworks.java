package constants;

public enum SocialNetworks {
    Facebook("fb_"),
    Vkontakte("vk_");

    private final String tableIdPrefix;

    SocialNetworks(String tableIdPrefix) {
        this.tableIdPrefix = tableIdPrefix;
    }

    /**
     * The prefix that stored social friend ids of this network carry.
     */
    public String getTableIdPrefix() {
        return tableIdPrefix;
    }
}
