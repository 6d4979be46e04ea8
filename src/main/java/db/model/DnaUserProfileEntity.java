/*
 * Maps one row of the DnaUserProfile table, keyed by the Dna account id. A row holds the linked
 * Facebook and Vkontakte account ids, the score and the set of Level1 account ids attached to the
 * profile. The static helpers load a row through the shared mapper, and the detach helper removes
 * one Level1 id and writes the row back.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import db.DynamoDbManager;

import identity.Token;

import java.util.Set;

@DynamoDBTable(tableName = "DnaUserProfile")
public class DnaUserProfileEntity {
    private String accountId;
    private String fbAccountId;
    private String vkAccountId;
    private Double scores;
    /**
     * A string set of Level1 ids; it is null rather than empty once the last id is detached.
     */
    private Set<String> level1AccountIds;

    /**
     * The profile with this Dna account id, or null when there is none.
     */
    public static DnaUserProfileEntity fetchById(String accountId, Token token) {
        return DynamoDbManager.mapper().load(DnaUserProfileEntity.class, accountId);
    }

    /**
     * Takes the Level1 account id off the profile and saves it.
     */
    public static void dettachLevel1Account(String dnaAccountId, String level1accountId, Token token) {
        // Precondition: a profile with dnaAccountId exists, since the loaded result is used
        // directly.
        DnaUserProfileEntity profile = fetchById(dnaAccountId, token);
        if (profile.getLevel1AccountIds() != null) {
            // Removing an id that is not in the set changes nothing, but the profile is still
            // saved.
            profile.getLevel1AccountIds().remove(level1accountId);
            // DynamoDB keeps no empty set: the attribute is removed instead.
            if (profile.getLevel1AccountIds().isEmpty())
                profile.setLevel1AccountIds(null);
        }
        DynamoDbManager.mapper().save(profile);
    }

    /**
     * The Dna account id is the table's only key.
     */
    @DynamoDBHashKey
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @DynamoDBAttribute
    public String getFbAccountId() {
        return fbAccountId;
    }

    public void setFbAccountId(String fbAccountId) {
        this.fbAccountId = fbAccountId;
    }

    @DynamoDBAttribute
    public String getVkAccountId() {
        return vkAccountId;
    }

    public void setVkAccountId(String vkAccountId) {
        this.vkAccountId = vkAccountId;
    }

    @DynamoDBAttribute
    public Double getScores() {
        return scores;
    }

    public void setScores(Double scores) {
        this.scores = scores;
    }

    @DynamoDBAttribute
    public Set<String> getLevel1AccountIds() {
        return level1AccountIds;
    }

    public void setLevel1AccountIds(Set<String> level1AccountIds) {
        this.level1AccountIds = level1AccountIds;
    }
}
