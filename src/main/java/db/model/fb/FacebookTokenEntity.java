/*
 * Binds the shared social token row shape to the FacebookToken table, keyed by the Facebook
 * account id of a profile.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import db.DynamoDbManager;
import db.model.SocialTokenEntity;

import identity.Token;

import org.joda.time.LocalDateTime;

@DynamoDBTable(tableName = "FacebookToken")
public class FacebookTokenEntity extends SocialTokenEntity {

    /**
     * The token row of this Facebook account id, or null when there is none.
     */
    public static FacebookTokenEntity fetchById(String accountId, Token token) {
        return DynamoDbManager.mapper().load(FacebookTokenEntity.class, accountId);
    }

    public static void updateToken(String accountId, String accessToken, LocalDateTime expireTime, LocalDateTime refreshTime, Token token) {
        // Saving a fresh entity replaces every stored attribute, so a null time leaves none
        // stored.
        saveToken(new FacebookTokenEntity(), accountId, accessToken, expireTime, refreshTime);
    }
}
