/*
 * Maps the Level1Account table, which links a Level1 account id (the id a Token carries) to the
 * Dna account id of its profile. The static helpers load one row by token and batch-delete rows.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import db.DynamoDbManager;

import identity.Token;

import java.util.List;

@DynamoDBTable(tableName = "Level1Account")
public class Level1AccountEntity {
    private String level1accountId;
    private String dnaAccountId;

    /**
     * The Level1 account of the token, or null when there is none.
     */
    public static Level1AccountEntity fetchByToken(Token token) {
        // The token's account id is used directly as the table's hash key.
        return DynamoDbManager.mapper().load(Level1AccountEntity.class, token.getAccountId());
    }

    public static void deleteItems(List<Level1AccountEntity> items, Token token) {
        // Deletes the given rows by their keys in batch requests.
        DynamoDbManager.mapper().batchDelete(items);
    }

    @DynamoDBHashKey
    public String getLevel1accountId() {
        return level1accountId;
    }

    public void setLevel1accountId(String level1accountId) {
        this.level1accountId = level1accountId;
    }

    @DynamoDBAttribute
    public String getDnaAccountId() {
        return dnaAccountId;
    }

    public void setDnaAccountId(String dnaAccountId) {
        this.dnaAccountId = dnaAccountId;
    }
}
